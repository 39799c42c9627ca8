/**
 * Callbacks for a battle display; FadingLabel calls onTurnEnd when drawn after fading.
 */
public interface BattleListener {
	public void showMessage(String message);
	public void startBattle(Unit unit1,Unit unit2);
	public void showEnding(boolean win);
	public void onTurnEnd();
	public void setState(int state);
}
