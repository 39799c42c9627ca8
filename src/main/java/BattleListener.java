/**
 * Battle callbacks; FadingLabel calls onTurnEnd when its fade finishes.
 */
public interface BattleListener {
	public void showMessage(String message);
	public void startBattle(Unit unit1,Unit unit2);
	public void endBattle(Unit unit1,Unit unit2);
	public void setPaused(boolean pause);
	public void onTurnEnd();
	public void onSelect(int index);
}
