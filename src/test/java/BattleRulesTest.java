/*
 * Checks the battle and general rules by calling BattleScreen and Unit methods directly, with no
 * key presses, and asserting the numbers they leave on the armies. Before each test,
 * Phone.freshWorld reloads the shared world and parks the canvas in state -1, so nothing one test
 * changes reaches the next. resolveAttack picks its attack type at random, so the attack tests
 * draw up to 1000 times until the outcome they need has come up.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the battle screen and of a general's rank and soldiers. The player is 曹操.
 */
public class BattleRulesTest {
	/**
	 * Static so that freshWorld starts the MIDlet only for the first test; later calls pass the
	 * same canvas back in and get it returned.
	 */
	static StrategyCanvas game;
	WarGame war;

	@Before
	public void newWorld() throws Exception {
		game = Phone.freshWorld(game);
		war = Phone.war();
	}

	@Test
	public void eachAttackTakesWhatItsSkillSaysAndNoMore() throws Exception {
		Unit attacker = war.armies[7], target = war.armies[13];
		// Rank and bonus 0 with all six skills set lets every attack type come up; for types 4 and
		// 5 the attacker is expected to end at exactly 5000.
		attacker.rank = attacker.bonus = 0;
		attacker.hasCharge = attacker.hasCavalry = attacker.hasArchers = 1;
		attacker.hasCounter = attacker.hasHeal = attacker.hasFireDragon = 1;
		attacker.soldiers = 5000;
		BattleScreen screen = new BattleScreen();
		screen.setCombatants(attacker, target);
		Set<Integer> seen = new HashSet<Integer>();
		// Stops as soon as seven different attack types have been seen, or after 1000 draws; the
		// assertion after the loop fails if any type never came up.
		for (int draw = 0; draw < 1000 && seen.size() < 7; draw++) {
			// Both sides are reset on each draw, so every expected value is worked out from the
			// same 4800 against 1200.
			attacker.soldiers = 4800;
			target.soldiers = 1200;
			int[] result = screen.resolveAttack(attacker, target);
			seen.add(result[0]);
			// Entry k-1 is what the target keeps out of 1200 after attack type k: types 1 to 4
			// leave 400, 200, 400 and 700, type 5 takes nothing, and type 6 leaves none.
			int[] targetLeft = {400, 200, 400, 700, 1200, 0};
			if (result[0] == 7) {
				// Type 7 takes between 4800/30 = 160 and 4800/21 = 228 soldiers (integer
				// division), so the target keeps 972 to 1040.
				assertTrue(target.soldiers >= 1200 - 4800 / 21 && target.soldiers <= 1200 - 4800 / 30);
			} else {
				assertEquals("attack " + result[0], targetLeft[result[0] - 1], target.soldiers);
			}
			// result[1] is the target's change, negative for a loss; type 1, for example, leaves
			// 400 of 1200, so result[1] is -800.
			if (result[0] != 5)
				assertEquals(target.soldiers - 1200, result[1]);
			// Types 4 and 5 raise the attacker from 4800 to 5000; every other type leaves his 4800
			// as it was.
			if (result[0] == 4 || result[0] == 5)
				assertEquals("capped at his capacity or his starting soldiers", 5000, attacker.soldiers);
			else
				assertEquals(4800, attacker.soldiers);
			Thread.sleep(1);
		}
		assertEquals("every attack comes up: " + seen, 7, seen.size());
	}

	@Test
	public void aHealIsCappedAtTheHealersOwnStartingSoldiers() throws Exception {
		Unit ours = war.armies[7], theirs = war.armies[13];
		ours.hasCharge = ours.hasCavalry = ours.hasArchers = ours.hasCounter = ours.hasFireDragon = 0;
		ours.hasHeal = 1;
		// 3000 is what he holds when setCombatants runs; inside the loop he is reset to 500 before
		// each draw.
		ours.soldiers = 3000;
		theirs.soldiers = 1000;
		BattleScreen screen = new BattleScreen();
		// The healer is named second here, although he is the attacker in resolveAttack below.
		screen.setCombatants(theirs, ours);
		int type = 0;
		// Draws until type 5, the heal, comes up or 1000 draws have passed.
		for (int draw = 0; draw < 1000 && type != 5; draw++) {
			ours.soldiers = 500;
			type = screen.resolveAttack(ours, theirs)[0];
		}
		assertEquals(5, type);
		assertEquals("the attacker, named second, heals up to his own 3000", 1500, ours.soldiers);
	}

	@Test
	public void theBattleEndsWhenASideHasNoSoldiersOrAfterTenRounds() throws Exception {
		Unit ours = war.armies[7], ruler = war.armies[4];
		ours.rank = ours.kills = 0;
		BattleScreen screen = new BattleScreen();
		screen.setCombatants(ours, ruler);
		assertFalse(screen.checkBattleEnd());
		// The map is drawn into an off-screen image before drawRound(11); after round 11
		// checkBattleEnd reports the end with both sides still standing.
		screen.drawMap(Image.createImage(128, 128).getGraphics());
		screen.drawRound(11);
		assertTrue("ten rounds are the most", screen.checkBattleEnd());

		// Emptying the defender ends the battle: he gets owner 255, his nation's unit passes to
		// army 13, and the winner's kills go from 0 to 1.
		ruler.soldiers = 0;
		assertTrue(screen.checkBattleEnd());
		assertEquals(255, ruler.owner);
		assertSame("袁绍's successor", war.armies[13], war.nations[2].unit);
		assertEquals(1, ours.kills);
		// One kill takes rank 0 to rank 2, and the result text reports the new rank and its
		// capacity of 6000.
		assertEquals("夏侯惇晋升为卑将,可统辖军队6000人", screen.getResultText());

		Unit other = war.armies[14];
		screen = new BattleScreen();
		screen.setCombatants(ours, other);
		ours.soldiers = 0;
		assertTrue(screen.checkBattleEnd());
		assertEquals(255, ours.owner);
		assertEquals(1, other.kills);
		// This time our side is emptied: the other general gains the kill, our general gets owner
		// 255, and no result text is set.
		assertNull(screen.getResultText());
	}

	@Test
	public void killsRaiseTheRankAndTheRankTheCapacity() {
		Unit u = war.armies[40];
		u.rank = u.kills = 0;
		// Each promote call adds one kill and works the rank out from the total: 1 kill gives rank
		// 2, 3 kills give rank 3, and 30 or more reach rank 9, which is the top.
		u.promote();
		assertEquals(2, u.rank);
		assertTrue(u.hasRankedUp());
		u.kills = 2;
		u.promote();
		assertEquals(3, u.rank);
		u.kills = 29;
		u.rank = 8;
		u.promote();
		assertEquals(9, u.rank);
		u.promote();
		assertEquals(9, u.rank);
		assertEquals(31, u.kills);
		assertFalse(u.hasRankedUp());
		// Rank 9 gives 9500 and rank 2 gives 6000; both fit 5000 plus 500 per rank.
		assertEquals(9500, u.troopCapacity());
		u.rank = 6;
		u.kills = 0;
		u.promote();
		// Kills 0 becomes 1, which would mean rank 2, but the rank already held, 6, is kept.
		assertEquals("a kill never lowers the rank", 6, u.rank);

		u.rank = 3;
		u.bonus = 2;
		// Clears all six skills, then sets only cavalry and heal, so 1130 is pinned for exactly
		// these two.
		u.hasCharge = u.hasCavalry = u.hasArchers = u.hasCounter = u.hasHeal = u.hasFireDragon = 0;
		u.hasCavalry = u.hasHeal = 1;
		assertEquals(1130, u.maxSoldiers());

		u.rank = 0;
		u.soldiers = 1000;
		// At rank 0 the capacity is 5000; regenerate returns the change it made, up to 1000 (here
		// 1000 for a general at 1000).
		assertEquals(1000, u.regenerate());
		u.soldiers = 4800;
		// 4800 gains only 200, because the soldiers are capped at the 5000 capacity.
		assertEquals(200, u.regenerate());
		assertEquals(5000, u.soldiers);
		u.soldiers = 6000;
		// A general above capacity is cut back to 5000, and the return value is the negative
		// change, -1000.
		assertEquals(-1000, u.regenerate());
		assertEquals(5000, u.soldiers);
	}
}
