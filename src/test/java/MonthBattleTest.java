/*
 * Plays battles, the end of a month and the two endings by key presses, and waits with
 * Phone.waitFor for what the game's own thread carries out. Battles run on by themselves after the
 * march that starts them, so the tests wait for the soldier counts and then press FIRE to leave
 * the battle screen. Each test starts its own MIDlet through Phone.newGame.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 16, 17 and 21: battles, the next month and the endings, played as 曹操 from 许昌 (12,7).
 */
public class MonthBattleTest {
	static final int FIRE = Phone.FIRE, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT;

	/** Puts 颜良 of 袁绍 on the road east of 许昌 and marches 曹操 into him; neither has a skill. */
	static Unit attack(StrategyCanvas game, int ourSoldiers, int theirSoldiers) throws Exception {
		// 颜良 is stood on (13,7) for nation 2 with the given soldiers, and all skills on both sides
		// are cleared so that no special attack changes the outcome.
		Unit ruler = Phone.war().getCurrentNation().unit;
		Unit enemy = Phone.war().armies[13];
		enemy.setSlots(2, 13, 7, theirSoldiers);
		ruler.soldiers = ourSoldiers;
		ruler.hasCharge = ruler.hasCavalry = ruler.hasArchers = ruler.hasCounter = ruler.hasHeal = ruler.hasFireDragon = 0;
		enemy.hasCharge = enemy.hasCavalry = enemy.hasArchers = enemy.hasCounter = enemy.hasHeal = enemy.hasFireDragon = 0;
		// The same key path as the march test: 许昌's menu, march, the ruler, then RIGHT into
		// (13,7).
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE, RIGHT);
		return enemy;
	}

	@Test
	public void battlePlaysByItselfThenWipesOutTheDefenderAndPromotesTheWinner() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Unit ruler = Phone.war().getCurrentNation().unit;
		ruler.rank = 0;
		ruler.kills = 0;
		Unit enemy = attack(game, 1000, 1);
		assertEquals(3, game.state);
		assertEquals(4, Phone.war().getActions());
		// A key press during the battle does not end it.
		Phone.press(game, FIRE);
		assertEquals("the battle has not ended", 3, game.state);
		// The battle plays on the game's own thread, so the test waits until the defender is down
		// to 0.
		Phone.waitFor(() -> enemy.soldiers == 0);
		Phone.press(game, FIRE);
		assertEquals(1, game.state);
		assertEquals(255, enemy.owner);
		// One kill from rank 0 gives rank 2, as in BattleRulesTest.
		assertEquals(2, ruler.rank);
		assertEquals("曹操晋升为卑将,可统辖军队6000人", Phone.messages(game).lastElement());
	}

	@Test
	public void nextMonthPlaysTheComputerNationsAndReturnsTheTokens() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		WarGame war = Phone.war();
		war.actions = 2;
		int turn = war.turn;
		// Keeps the second entry of each war timer, so that every one can be checked to drop by
		// exactly one.
		int[] timers = new int[war.warTimers.length];
		for (int i = 0; i < timers.length; i++)
			timers[i] = war.warTimers[i][1];
		// BACK opens the game menu, whose first entry ends the month.
		Phone.press(game, Phone.BACK, FIRE);
		assertEquals(1, game.state);
		assertEquals(turn + 1, war.turn);
		assertEquals("196年2月", war.getDateText());
		// Tokens are back to 5, although 2 were left.
		assertEquals(5, war.getActions());
		for (int i = 0; i < timers.length; i++)
			assertEquals(timers[i] - 1, war.warTimers[i][1]);
		assertEquals("回合开始,请主公下令", Phone.messages(game).lastElement());
		Phone.paint(game);

		// an army too big to feed: half of it deserts and the food warning follows
		Phone.messages(game).removeAllElements();
		war.getCurrentNation().food = 0;
		// With no food, 60000 soldiers cannot be fed, so half of them desert and 30000 remain.
		war.getCurrentNation().unit.soldiers = 60000;
		Phone.press(game, Phone.BACK, FIRE);
		assertEquals(30000, war.getCurrentNation().unit.soldiers);
		List<?> told = Phone.messages(game);
		// The three messages come in this order: the desertion, the food warning, then the start
		// of the turn.
		assertEquals(Arrays.asList("大事不好,军粮不够,本国半数军队逃亡", "本国库存的粮食难以支持本月的军粮", "回合开始,请主公下令"),
				told.subList(told.size() - 3, told.size()));
	}

	@Test
	public void owningEveryCityShowsTheWinEndingAndAKeyQuits() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		// Giving every town to nation 0 is enough; the game's own thread sees it and shows ending
		// 0.
		for (int i = 0; i < WarGame.townCount; i++)
			Phone.war().towns[i].owner = 0;
		Phone.waitFor(() -> game.state == 6);
		assertEquals(0, game.resultIndex);
		Phone.paint(game);
		// On the ending screen a key quits, after which the current MIDlet is no longer a
		// SanMIDlet.
		Phone.press(game, FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SanMIDlet);
	}

	@Test
	public void losingTheRulersArmyShowsTheFailEnding() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Unit ruler = Phone.war().getCurrentNation().unit;
		// One soldier against 5000 makes the ruler's army lose, which brings ending 1.
		attack(game, 1, 5000);
		Phone.waitFor(() -> ruler.soldiers == 0);
		Phone.press(game, FIRE);
		Phone.waitFor(() -> game.state == 6);
		assertEquals(1, game.resultIndex);
		Phone.paint(game);

		// a computer nation takes the last general: handleDefeat and reset, as WarGame.battle runs them
		StrategyCanvas fallen = Phone.newGame(0);
		WarGame war = Phone.war();
		Unit last = war.getCurrentNation().unit;
		// Frees every other general of nation 0, so the ruler is the last one it has.
		for (int i = 0; i < WarGame.armyCount; i++)
			if (war.armies[i] != last && war.armies[i].owner == 0)
				war.armies[i].owner = 255;
		// Runs on the display's event thread, where key presses run, and in the order named above.
		Phone.onDevice(() -> {
			war.handleDefeat(last);
			last.reset();
		});
		Phone.waitFor(() -> fallen.state == 6);
		assertEquals(1, fallen.resultIndex);
		// The nation keeps the fallen ruler as its unit, since it has no general left to take
		// over.
		assertSame(last, war.getCurrentNation().unit);
		Phone.paint(fallen);
	}
}
