/*
 * Checks that the save record brings the whole world back. snapshot writes every saved field as
 * text. The test sets unusual values, saves, reloads the world as another ruler with a few further
 * changes, loads, and compares the two snapshots. Because snapshot prints only names, assertSame
 * also checks that the restored references point at the world's own armies and towns.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The save record: saveGame writes it and loadGame reads every field back.
 */
public class SaveTest {

	/** Every field that the save record holds, as text. */
	static String snapshot(WarGame war) {
		StringBuffer sb = new StringBuffer();
		// The world's counters come first, then one line per nation, town and army, then the war
		// timers and each nation's town and army.
		sb.append(war.turn + " " + war.currentNation + " " + war.actions + "\n");
		for (int i = 0; i < WarGame.nationCount; i++) {
			Army n = war.nations[i];
			// A nation with no unit is written as "-", so a null unit shows up in the comparison.
			sb.append(n.slot + " " + (n.unit == null ? "-" : n.unit.name) + " " + n.food + " " + n.gold + "\n");
		}
		for (int i = 0; i < WarGame.townCount; i++) {
			City c = war.towns[i];
			sb.append(c.index + c.name + " " + c.x + " " + c.y + " " + c.owner + " " + c.population + " " + c.wealth + "\n");
		}
		for (int i = 0; i < WarGame.armyCount; i++) {
			Unit u = war.armies[i];
			sb.append(u.index + u.name + " " + u.x + " " + u.y + " " + u.owner + " " + u.morale + " " + u.rank + " "
					+ u.bonus + " " + u.hasCharge + u.hasCavalry + u.hasArchers + u.hasCounter + u.hasHeal + u.hasFireDragon
					+ " " + u.kills + " " + u.soldiers + "\n");
		}
		for (int i = 0; i < war.warTimers.length; i++)
			sb.append(war.warTimers[i][0] + ":" + war.warTimers[i][1] + " ");
		for (int i = 0; i < WarGame.nationCount; i++)
			sb.append((war.nationTowns[i] == null ? "-" : war.nationTowns[i].name) + "/"
					+ (war.nationArmies[i] == null ? "-" : war.nationArmies[i].name) + " ");
		return sb.toString();
	}

	@Test
	public void theSaveRecordRestoresEveryField() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		WarGame war = Phone.war();
		war.turn = 2400;
		war.actions = 1;
		// Leaves nation 5 without a unit; after loading it must be null again, not some army.
		war.nations[5].unit = null;
		war.nations[1].unit = war.armies[11];
		war.nations[2].food = 54321;
		war.nations[2].gold = 777;
		City town = war.towns[3];
		town.owner = 255;
		town.population = 999;
		town.wealth = 1000;
		Unit general = war.armies[40];
		// A general with the highest values the rules allow: rank 9, its capacity of 9500, 30
		// kills and all six skills.
		general.setSlots(0, 12, 7, 9500);
		general.rank = 9;
		general.bonus = 15;
		general.kills = 30;
		general.morale = 7;
		general.hasCharge = general.hasCavalry = general.hasArchers = 1;
		general.hasCounter = general.hasHeal = general.hasFireDragon = 1;
		for (int i = 0; i < war.warTimers.length; i++)
			war.warTimers[i][1] = i * 12;
		war.nationTowns[2] = war.towns[7];
		war.nationArmies[2] = war.armies[13];
		war.nationTowns[4] = null;
		war.nationArmies[4] = null;
		String saved = snapshot(war);

		game.saveGame();
		// Reloads the world as ruler 4, then sets one saved entry to null and one saved null to an
		// army, so that the load has to restore both kinds.
		war.init(4);
		war.nationTowns[2] = null;
		war.nationArmies[4] = war.armies[1];
		game.loadGame();

		assertEquals(saved, snapshot(war));
		assertNull("the 999 marker", war.nations[5].unit);
		assertSame(war.armies[11], war.nations[1].unit);
		// snapshot compares names only, so identity shows that the references point at the world's
		// own objects.
		assertSame(war.towns[7], war.nationTowns[2]);
		assertSame(war.armies[13], war.nationArmies[2]);
	}
}
