/*
 * Checks that each refused city command spends nothing and changes nothing. The helper city()
 * joins 许昌's population and wealth, the nation's gold and the tokens left into one string; the
 * string is taken before a refused call and compared after it. The canvas's command methods are
 * called directly, private ones through Phone.call, on the world that freshWorld reloads before
 * each test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * What refuses a city command: each refusal spends no token, no gold and changes nothing. The
 * player is 曹操 in 许昌.
 */
public class CommandRulesTest {
	static StrategyCanvas game;
	WarGame war;
	Army me;
	City xuchang;

	@Before
	public void newWorld() throws Exception {
		game = Phone.freshWorld(game);
		war = Phone.war();
		me = war.getCurrentNation();
		xuchang = war.getTown(9);
	}

	/**
	 * One string lets a single assertEquals cover all four values and print them all when it
	 * fails.
	 */
	String city() {
		return xuchang.population + " " + xuchang.wealth + " " + me.gold + " " + war.getActions();
	}

	@Test
	public void developIsRefusedWithoutTokenGeneralGoldOrRoom() {
		String before = city();
		war.actions = 0;
		game.developCity(xuchang, 0);
		// Tokens go back to 5, the count held in the snapshot, so that only a change made by
		// developCity would show in the comparison.
		war.actions = 5;
		assertEquals("no token", before, city());

		// Moves the three generals in 许昌 from x 12 to 13, so no general stands in the city; they
		// are put back after the check.
		Unit[] generals = {war.armies[0], war.armies[7], war.armies[8]};
		for (int i = 0; i < generals.length; i++)
			generals[i].x = 13;
		game.developCity(xuchang, 1);
		assertEquals("no general", before, city());
		for (int i = 0; i < generals.length; i++)
			generals[i].x = 12;

		// 49 is one short of the 50 gold that one development costs, as MainMapTest shows.
		me.gold = 49;
		before = city();
		game.developCity(xuchang, 0);
		assertEquals("under 50 gold", before, city());

		me.gold = 1000;
		// Population and wealth both at 1000 are treated as full; neither kind of development is
		// allowed.
		xuchang.population = 1000;
		xuchang.wealth = 1000;
		before = city();
		game.developCity(xuchang, 0);
		game.developCity(xuchang, 1);
		assertEquals("output at 1000", before, city());
	}

	@Test
	public void conscriptIsRefusedUnder500GoldOrWhenTheGeneralIsFull() {
		Unit general = war.armies[7];
		general.soldiers = 1000;
		me.gold = 499;
		game.conscript(xuchang, general);
		assertEquals(1000, general.soldiers);
		assertEquals(499, me.gold);

		me.gold = 1000;
		// A general already at his troop capacity has no room, so the 500 gold must stay unspent.
		general.soldiers = general.troopCapacity();
		game.conscript(xuchang, general);
		assertEquals(general.troopCapacity(), general.soldiers);
		assertEquals(1000, me.gold);
	}

	@Test
	public void hiringIsRefusedWhenGoldIsShortOrNoGeneralIsFree() throws Exception {
		Unit free = war.armies[40];
		// Hiring costs the general's maxSoldiers in gold, as MainMapTest shows, so this is one
		// short.
		me.gold = free.maxSoldiers() - 1;
		Phone.call(game, "assignGeneral", xuchang, free);
		assertEquals(255, free.owner);
		assertEquals(free.maxSoldiers() - 1, me.gold);

		// Gives every general with owner 255 to owner 6, so no free general is left;
		// recruitGeneral then selects nobody and the canvas shows state 17.
		for (int i = 0; i < WarGame.armyCount; i++)
			if (war.armies[i].owner == 255)
				war.armies[i].owner = 6;
		Phone.call(game, "recruitGeneral", xuchang);
		assertNull(war.getSelectedArmy());
		assertEquals(17, game.state);
	}
}
