/*
 * Tests of WarGame's monthly rules: wars, battles, conquest, succession, income and events. Before
 * each test a fresh world is built, and the war object and its message log are taken from it.
 * Non-public steps such as resolveWars, battle and settleEconomy are called by name through
 * Phone.call. Assertions then check the changed numbers and the exact report strings.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that WarGame runs a month by: wars, battles, conquest, succession and the economy. The
 * player is 曹操 (nation 0), whose towns are 许昌 (12,7) and 陈留 (14,5).
 */
public class WarRulesTest {
	/**
	 * Static, so each new world is built from the one the previous test left behind.
	 */
	static StrategyCanvas game;
	WarGame war;
	Vector messages;

	@Before
	public void newWorld() throws Exception {
		game = Phone.freshWorld(game);
		war = Phone.war();
		messages = Phone.messages(game);
	}

	/**
	 * Each row of warTimers is a key followed by its timer. Returns the timer of the first row
	 * with a matching key, and fails with the key if no row matches.
	 */
	int timerOf(int key) {
		for (int i = 0; i < war.warTimers.length; i++)
			if (war.warTimers[i][0] == key)
				return war.warTimers[i][1];
		throw new AssertionError(key);
	}

	@Test
	public void warTimersAreKeyedByPairAndCountDownToWar() throws Exception {
		Army[] n = war.nations;
		war.setWar(n[5], n[2], 0);
		// The expected keys put the lower nation index first: nations 5 and 2 give 25, and nations
		// 1 and 4 give 14. Lookups work in either order.
		assertEquals(0, timerOf(25));
		assertEquals(0, war.getWarTimer(n[2], n[5]));
		war.setWar(n[1], n[4], 9);
		assertEquals(9, timerOf(14));
		String before = Arrays.deepToString(war.warTimers);
		// A nation paired with itself must add no row, and its timer reads as 255.
		war.setWar(n[1], n[1], 0);
		assertEquals("no pair of one nation", before, Arrays.deepToString(war.warTimers));
		assertEquals(255, war.getWarTimer(n[1], n[1]));

		// One resolveWars call lowers 1 to 0, which logs a declaration, and lowers 9 to 8. A timer
		// already at 0 stays there and logs nothing, so exactly one message is expected.
		war.setWar(n[3], n[0], 1);
		Phone.call(war, "resolveWars");
		assertEquals(0, war.getWarTimer(n[0], n[3]));
		assertEquals(0, war.getWarTimer(n[5], n[2]));
		assertEquals(8, war.getWarTimer(n[1], n[4]));
		assertEquals(Arrays.asList("曹操军与马腾军宣战"), messages);
	}

	/** 颜良 of 袁绍 against 典韦 of 曹操, equal but for their soldiers, on the road east of 许昌. */
	Unit[] fighters(int attackers, int defenders) {
		Unit attacker = war.armies[13], defender = war.armies[9];
		attacker.setSlots(2, 13, 8, attackers);
		defender.setSlots(0, 13, 7, defenders);
		for (Unit u : new Unit[] {attacker, defender}) {
			// Rank, bonus, kills and every skill flag are cleared, so only the soldier counts
			// decide the battle.
			u.rank = u.bonus = u.kills = 0;
			u.hasCharge = u.hasCavalry = u.hasArchers = u.hasCounter = u.hasHeal = u.hasFireDragon = 0;
		}
		return new Unit[] {attacker, defender};
	}

	@Test
	public void battleLeavesTheWinnerSeventyPercentAndSendsTheLoserHome() throws Exception {
		// The winner keeps 70 percent (5000 to 3500) and gains a kill. The losing defender keeps
		// half (900 to 450).
		Unit[] f = fighters(5000, 900);
		Phone.call(war, "battle", f[0], f[1]);
		assertEquals(3500, f[0].soldiers);
		assertEquals(1, f[0].kills);
		assertEquals(450, f[1].soldiers);
		assertEquals("back to 许昌", 12, f[1].x);
		assertEquals(7, f[1].y);
		assertEquals("袁绍军和曹操军发生战斗", messages.lastElement());

		// A losing attacker keeps a third (900 to 300) and returns to 邺城. A nation-0 winner gains
		// no kill, but the same winner owned by nation 5 does.
		f = fighters(900, 5000);
		Phone.call(war, "battle", f[0], f[1]);
		assertEquals(3500, f[1].soldiers);
		assertEquals("the player's defender is not promoted", 0, f[1].kills);
		assertEquals(300, f[0].soldiers);
		assertEquals("back to 邺城", 14, f[0].x);
		assertEquals(2, f[0].y);

		f = fighters(900, 5000);
		f[1].owner = 5;
		Phone.call(war, "battle", f[0], f[1]);
		assertEquals(1, f[1].kills);

		f = fighters(900, 5000);
		// Taking every town from nation 2 leaves the losing attacker nowhere to retreat to.
		for (int i = 0; i < WarGame.townCount; i++)
			if (war.towns[i].owner == 2)
				war.towns[i].owner = 255;
		Phone.call(war, "battle", f[0], f[1]);
		assertEquals("with no town left the loser is released", 255, f[0].owner);
		assertEquals("袁绍军和曹操军发生战斗", messages.lastElement());
	}

	@Test
	public void occupyTownNeedsMoreSoldiersThanTheWholeGarrison() throws Exception {
		City xuchang = war.getTown(9);
		Unit attacker = war.armies[13];
		// Soldiers equal to the whole garrison are not enough: the attacker is released and the
		// town keeps its owner.
		attacker.setSlots(2, 13, 7, war.troopsAt(xuchang));
		Phone.call(war, "occupyTown", attacker, xuchang);
		assertEquals(255, attacker.owner);
		assertEquals(255, attacker.x);
		assertEquals(0, xuchang.owner);

		attacker = war.armies[14];
		attacker.setSlots(2, 13, 7, war.troopsAt(xuchang) + 1);
		Vector garrison = war.getArmiesAt(9);
		Phone.call(war, "occupyTown", attacker, xuchang);
		assertEquals(2, xuchang.owner);
		assertEquals(12, attacker.x);
		assertEquals(7, attacker.y);
		for (int i = 0; i < garrison.size(); i++)
			assertEquals(255, ((Unit) garrison.elementAt(i)).owner);
		assertTrue(war.getArmiesAt(9).contains(attacker));
		assertEquals(1, war.getArmiesAt(9).size());
		// The garrison's defeat is reported before the capture, because 曹操 was in the garrison.
		assertEquals(Arrays.asList("曹操战败下野，典韦成为新君主", "袁绍军占领了许昌"), messages);
	}

	@Test
	public void defeatedRulersAreSucceededByTheStrongestOrTheNationFalls() throws Exception {
		// Army 7 is not a ruler, so its defeat changes no succession.
		war.handleDefeat(war.armies[7]);
		assertSame("a general's defeat changes no ruler", war.armies[0], war.nations[0].unit);
		war.handleDefeat(war.armies[0]);
		assertEquals(255, war.armies[0].owner);
		assertSame(war.armies[9], war.nations[0].unit);
		assertEquals("曹操战败下野，典韦成为新君主", messages.lastElement());

		// Releasing armies 16 to 18 leaves 马腾's nation with no one to succeed him, so it loses its
		// ruler and its towns.
		for (int i = 16; i <= 18; i++)
			war.armies[i].owner = 255;
		war.handleDefeat(war.armies[1]);
		assertNull(war.nations[3].unit);
		assertEquals(0, war.countTownsOf(3));
		assertEquals("马腾战败下野，该国灭亡", messages.lastElement());
	}

	@Test
	public void incomeAndUpkeepAndDesertionWhenFoodRunsOut() throws Exception {
		Army me = war.nations[0], other = war.nations[2];
		int food = 0, gold = 0, otherFood = 0;
		for (int i = 0; i < WarGame.townCount; i++) {
			if (war.towns[i].owner == 0) {
				food += war.towns[i].population;
				gold += war.towns[i].wealth;
			} else if (war.towns[i].owner == 2) {
				otherFood += war.towns[i].population;
			}
		}
		int troops = war.troopsOf(me);
		me.food = 1000;
		me.gold = 0;
		other.food = 0;
		Phone.call(war, "settleEconomy");
		// Food gains the owned towns' population, less one tenth of the troops. Gold gains the
		// towns' wealth.
		assertEquals(1000 + food - troops / 10, me.food);
		assertEquals(gold, me.gold);
		assertEquals("only the player pays upkeep", otherFood, other.food);
		assertEquals(0, war.desertion);

		// After income, food becomes -troops/10. It is clamped to 0, sets desertion, and halves
		// only the player's armies.
		me.food = -food;
		int[] soldiers = new int[WarGame.armyCount];
		for (int i = 0; i < soldiers.length; i++)
			soldiers[i] = war.armies[i].soldiers;
		Phone.call(war, "settleEconomy");
		assertEquals(0, me.food);
		assertEquals(1, war.desertion);
		for (int i = 0; i < soldiers.length; i++)
			assertEquals(war.armies[i].owner == 0 ? soldiers[i] / 2 : soldiers[i], war.armies[i].soldiers);
	}

	@Test
	public void eventsNeverTakeMoreThanThereIs() throws Exception {
		Army me = war.getCurrentNation();
		me.food = 600;
		me.gold = 300;
		// The first argument changes gold and the second changes food. The returned pair holds the
		// amounts actually moved. A loss takes at most what is held: 600 food against -1000 takes
		// 600.
		int[] lost = (int[]) Phone.call(war, "applyEvent", 0, -1000);
		assertEquals(0, me.food);
		assertEquals(600, lost[0]);
		assertEquals(300, me.gold);
		lost = (int[]) Phone.call(war, "applyEvent", -1000, 0);
		assertEquals(0, me.gold);
		assertEquals(300, lost[1]);
		int[] gained = (int[]) Phone.call(war, "applyEvent", 1000, 0);
		assertEquals(1000, me.gold);
		assertEquals(1000, gained[1]);
		gained = (int[]) Phone.call(war, "applyEvent", 0, 1000);
		assertEquals(1000, me.food);
		assertEquals(1000, gained[0]);
	}
}
