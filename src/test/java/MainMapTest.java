/*
 * Plays the main map by key presses alone, the way a user would, and checks the canvas state, the
 * map cursor, the message queue and the world after each step. Each test starts a new MIDlet
 * through Phone.newGame, so a test takes over nothing from the one before except what the record
 * store keeps. A map position is stored as x + y * 20, so the cursor and view offsets below are
 * read as column plus 20 times row. The state numbers are the canvas's own: for example, 1 is the
 * main map, 4 is a march waiting for a direction and 3 is a battle.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 7 to 15 and 18 to 20: the main map and its menus, played as 曹操 from 许昌 (12,7) unless
 * a job needs another ruler.
 */
public class MainMapTest {
	/**
	 * Shorter names for Phone's key codes.
	 */
	static final int FIRE = Phone.FIRE, UP = Phone.UP, DOWN = Phone.DOWN, RIGHT = Phone.RIGHT, BACK = Phone.BACK;

	@Test
	public void browseMovesTheCursorAndScrollsTheView() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		MapRenderer map = Phone.map(game);
		// The cursor starts on 许昌 at (12,7), that is 152, and the view's corner sits three columns
		// left and three rows up at (9,4), that is 89.
		assertEquals(12 + 7 * 20, map.cursorIndex);
		assertEquals(9 + 4 * 20, map.viewOffset);
		// One LEFT moves the cursor and the view together, to (11,7) and (8,4).
		Phone.press(game, Phone.LEFT);
		assertEquals(11 + 7 * 20, map.cursorIndex);
		assertEquals(8 + 4 * 20, map.viewOffset);
		// Paints once for each headerTicker value 0, 5, 10, 15 and 20, so that an exception in any
		// band fails the test.
		for (int band = 0; band <= 20; band += 5) {
			game.headerTicker = band;
			Phone.paint(game);
		}
		Phone.moveTo(game, 19, 0);
		// At (19,0) the view's corner stays at column 14 instead of following the cursor to 16.
		assertEquals("the view stops at the map's edge", 14, map.viewOffset);
		Phone.moveTo(game, 0, 14);
		assertEquals(10 * 20, map.viewOffset);
		// DOWN on the bottom row leaves the cursor at (0,14), that is 280.
		Phone.press(game, DOWN);
		assertEquals(14 * 20, map.cursorIndex);
		assertEquals("成都", map.cityAtCursor().name);
		assertEquals("刘璋军", Phone.war().getNation(map.cityAtCursor().owner).describe());
		Phone.paint(game);
	}

	@Test
	public void selectOnOtherCitiesAndGroundQueuesWhatIsThere() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Phone.moveTo(game, 14, 2);
		Phone.press(game, FIRE);
		City city = Phone.map(game).cityAtCursor();
		int troops = Phone.war().troopsAt(city);
		// Selecting another nation's city queues one line giving its owner, its count of generals
		// and troopsAt for the city.
		assertEquals("邺城城×袁绍军将领3人守军:" + troops + "人", Phone.messages(game).firstElement());
		Phone.paint(game);
		Phone.press(game, UP);
		// A key press while a message is shown only clears it; the cursor stays where it was.
		assertTrue("a key clears the message", Phone.messages(game).isEmpty());
		assertEquals(14 + 2 * 20, Phone.map(game).cursorIndex);

		Phone.moveTo(game, 16, 0);
		Phone.press(game, FIRE);
		assertEquals("北平城中立城无守军", Phone.messages(game).firstElement());
		// This FIRE only clears the neutral city's message, so the next FIRE falls on empty
		// ground.
		Phone.press(game, FIRE);
		Phone.moveTo(game, 15, 0);
		Phone.press(game, FIRE);
		assertEquals("请选城或部队", Phone.messages(game).firstElement());
		assertEquals(1, game.state);
	}

	@Test
	public void cityInfoShowsAndAnyKeyReturns() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		// FIRE on an own city opens its menu (state 10), and the first entry shows the city info
		// (state 5).
		Phone.press(game, FIRE);
		assertEquals(10, game.state);
		Phone.paint(game);
		Phone.press(game, FIRE);
		assertEquals(5, game.state);
		Phone.paint(game);
		Phone.press(game, UP);
		assertEquals(1, game.state);
	}

	@Test
	public void developFarmingThenCommerce() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		City city = Phone.map(game).cityAtCursor();
		Army nation = Phone.war().getCurrentNation();
		int food = city.population, trade = city.wealth, gold = nation.gold;
		// Reaches the develop menu (state 11); the first entry, farming, then leads through state
		// 12 to the result in state 15.
		Phone.press(game, FIRE, DOWN, FIRE);
		assertEquals(11, game.state);
		Phone.press(game, FIRE);
		assertEquals(12, game.state);
		Phone.paint(game);
		Phone.press(game, FIRE);
		assertEquals(15, game.state);
		Phone.paint(game);
		// Farming adds 31 to 60 population and costs one token and 50 gold.
		assertTrue(city.population >= food + 31 && city.population <= food + 60);
		assertEquals(4, Phone.war().getActions());
		assertEquals(gold - 50, nation.gold);
		// Leaves the result and goes through the menus again with two DOWN presses to commerce,
		// which adds 21 to 30 wealth for another token and 50 gold.
		Phone.press(game, FIRE, FIRE, DOWN, FIRE, FIRE, DOWN, FIRE);
		assertTrue(city.wealth >= trade + 21 && city.wealth <= trade + 30);
		assertEquals(3, Phone.war().getActions());
		assertEquals(gold - 100, nation.gold);
		Phone.press(game, FIRE);
		assertEquals(1, game.state);
	}

	@Test
	public void generalsListShowsEachGeneral() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, FIRE);
		assertEquals(13, game.state);
		Phone.press(game, FIRE);
		assertEquals(16, game.state);
		ListMenu list = (ListMenu) Phone.get(game, "menu");
		// Three entries, one for each general who starts in 许昌.
		assertEquals(3, list.getItemCount());
		Phone.paint(game);
		Phone.press(game, DOWN, FIRE);
		assertEquals(17, game.state);
		Phone.paint(game);
		Phone.press(game, FIRE);
		assertEquals(1, game.state);
	}

	@Test
	public void recruitOffersAFreeGeneralToViewAndHire() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Army nation = Phone.war().getCurrentNation();
		// 5000 gold covers the offered general's price of maxSoldiers.
		nation.gold = 5000;
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
		assertEquals(18, game.state);
		// The offer is held in the canvas's private pickedGeneral field, which is cleared to null
		// once he is hired.
		Unit offered = (Unit) Phone.get(game, "pickedGeneral");
		assertEquals(255, offered.owner);
		Phone.press(game, FIRE);
		assertEquals(24, game.state);
		Phone.press(game, FIRE);
		assertEquals(17, game.state);
		Phone.paint(game);
		Unit ruler = Phone.war().getCurrentNation().unit;
		// Moves the ruler out of 许昌 to (13,7), so that he can be selected as an army of his own on
		// the map.
		ruler.x = 13;
		Phone.press(game, FIRE);
		Phone.moveTo(game, 13, 7);
		Phone.press(game, FIRE, BACK);
		assertSame("an own army selected on the map", ruler, Phone.war().getSelectedArmy());
		Phone.moveTo(game, 12, 7);
		// Back in 许昌 with the ruler still the selected army, the hire must place the offered
		// general, not the ruler.
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, FIRE, DOWN, FIRE);
		assertEquals(19, game.state);
		assertEquals("the ruler is not hired again", 13, ruler.x);
		Phone.paint(game);
		assertEquals(0, offered.owner);
		assertEquals(12, offered.x);
		assertEquals(7, offered.y);
		// The price is the offered general's maxSoldiers, paid out of the nation's gold.
		assertEquals(5000 - offered.maxSoldiers(), nation.gold);
		assertNull(Phone.get(game, "pickedGeneral"));
	}

	@Test
	public void conscriptFillsAGeneralFor500Gold() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
		assertEquals(14, game.state);
		Phone.press(game, FIRE);
		assertEquals(20, game.state);
		Phone.press(game, FIRE);
		assertEquals(17, game.state);
		// Conscripting brings the ruler to 2000 soldiers and leaves 500 gold.
		assertEquals(2000, Phone.war().getCurrentNation().unit.soldiers);
		assertEquals(500, Phone.war().getCurrentNation().gold);
	}

	@Test
	public void marchFromTheBottomRowMovesTheGeneral() throws Exception {
		// Ruler 6 starts in 成都 at (0,14), on the bottom row of the map.
		StrategyCanvas game = Phone.newGame(6);
		Unit ruler = Phone.war().getCurrentNation().unit;
		assertEquals(14 * 20, Phone.map(game).cursorIndex);
		// Opens the city menu, picks march (state 22) and then the general (state 4, waiting for a
		// direction).
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE);
		assertEquals(22, game.state);
		Phone.press(game, FIRE);
		assertEquals(4, game.state);
		Phone.paint(game);
		Phone.press(game, RIGHT);
		// The general steps one tile to (1,14) for one token, and the canvas goes back to the map.
		assertEquals(1, ruler.x);
		assertEquals(14, ruler.y);
		assertEquals(4, Phone.war().getActions());
		assertEquals(1, game.state);

		Phone.war().actions = 0;
		Phone.moveTo(game, 0, 14);
		Phone.press(game, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE);
		// With no token left, the march is refused with this message, and the map stays up.
		assertEquals("本月已无令牌", Phone.messages(game).lastElement());
		assertEquals(1, game.state);
	}

	/** Stands the general at (x,y), selects him there and orders 移动 in one direction. */
	static void march(StrategyCanvas game, Unit general, int x, int y, int direction) throws Exception {
		// The position is set first, so that the cursor lands on the general and FIRE, DOWN, FIRE
		// opens his march at once.
		general.x = x;
		general.y = y;
		// Old messages are cleared so that lastElement is the one this march queues.
		Phone.messages(game).removeAllElements();
		Phone.moveTo(game, x, y);
		Phone.press(game, FIRE, DOWN, FIRE);
		assertEquals(4, game.state);
		Phone.press(game, direction);
	}

	@Test
	public void marchTakesEntersOrFightsForWhatLiesAhead() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		WarGame war = Phone.war();
		Unit general = war.armies[7];
		march(game, general, 16, 7, RIGHT);
		assertEquals("下邳 is taken", 0, war.findTown(17, 7).owner);
		assertEquals(17, general.x);
		assertEquals("我军占领了下邳", Phone.messages(game).lastElement());

		march(game, general, 13, 7, Phone.LEFT);
		assertEquals("许昌 is entered", 12, general.x);
		assertEquals(3, war.getActions());

		City nanpi = war.findTown(19, 2);
		// Moves army 15 to x 255, which is off the map, so the march finds the town at (19,2)
		// without a garrison.
		war.armies[15].x = 255;
		int food = nanpi.population, gold = nanpi.wealth;
		march(game, general, 18, 2, RIGHT);
		assertEquals(0, nanpi.owner);
		// Taking the town halves its population and wealth with integer division.
		assertEquals(food / 2, nanpi.population);
		assertEquals(gold / 2, nanpi.wealth);

		// Puts an own army on (13,9), below the marcher; the tile to his left at (12,8) is a
		// mountain.
		war.armies[8].x = 13;
		war.armies[8].y = 9;
		march(game, general, 13, 8, DOWN);
		Phone.press(game, Phone.LEFT);
		// Both blocked moves leave him at (13,8), spend no token and keep the canvas waiting for a
		// direction.
		assertEquals("an own army and a mountain stop him for free", 13 + 8 * 20, general.x + general.y * 20);
		assertEquals(2, war.getActions());
		assertEquals(4, game.state);

		Phone.press(game, BACK);
		march(game, general, 13, 2, RIGHT);
		// Marching into 邺城 at (14,2), which has a garrison, starts a battle (state 3) and spends
		// the last token.
		assertEquals("邺城's garrison fights", 3, game.state);
		assertEquals(1, war.getActions());
	}

	@Test
	public void armyInfoShowsTheGeneral() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		Unit ruler = Phone.war().getCurrentNation().unit;
		ruler.x = 13;
		Phone.moveTo(game, 13, 7);
		Phone.press(game, FIRE);
		// FIRE on an own army that is away from any city opens its army info (state 41) and makes
		// him the selected army.
		assertEquals(41, game.state);
		assertSame(ruler, Phone.war().getSelectedArmy());
		Phone.paint(game);
		Phone.press(game, FIRE);
		assertEquals(17, game.state);
		Phone.paint(game);
	}

	@Test
	public void smallMapShowsAndAnyKeyReturns() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		// BACK opens the game menu; its second entry shows the small map (state 7).
		Phone.press(game, BACK, DOWN, FIRE);
		assertEquals(7, game.state);
		Phone.paint(game);
		Phone.press(game, UP);
		assertEquals(1, game.state);
	}

	@Test
	public void saveWritesOneRecord() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		// The fourth entry of the game menu saves.
		Phone.press(game, BACK, DOWN, DOWN, DOWN, FIRE);
		assertEquals("保存完毕", Phone.messages(game).lastElement());
		// A second save overwrites the record, so the store named "store" still holds one record
		// of 1767 bytes.
		Phone.press(game, BACK, DOWN, DOWN, DOWN, FIRE);
		RecordStore store = RecordStore.openRecordStore("store", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(1767, store.getRecord(1).length);
		store.closeRecordStore();
	}

	@Test
	public void loadInTheGameBringsTheSaveBack() throws Exception {
		StrategyCanvas game = Phone.newGame(0);
		// The third entry of the game menu loads; with no save yet it only queues a message.
		Phone.press(game, BACK, DOWN, DOWN, FIRE);
		assertEquals("目前没有存盘记录。", Phone.messages(game).lastElement());
		assertEquals(1, game.state);
		Phone.press(game, FIRE);

		// Saves, and the extra FIRE clears the 保存完毕 message before the world is captured.
		Phone.press(game, BACK, DOWN, DOWN, DOWN, FIRE, FIRE);
		String saved = SaveTest.snapshot(Phone.war());
		// Spends a token on farming, so that the world differs from the save before it is loaded
		// back.
		Phone.press(game, FIRE, DOWN, FIRE, FIRE, FIRE);
		assertEquals(4, Phone.war().getActions());
		Phone.press(game, FIRE, BACK, DOWN, DOWN, FIRE);
		assertEquals(1, game.state);
		assertEquals(saved, SaveTest.snapshot(Phone.war()));
	}
}
