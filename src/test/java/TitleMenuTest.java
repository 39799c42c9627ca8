/*
 * Plays SanMIDlet's title menu by key presses: the logo, the five-entry menu that wraps around,
 * the help and about screens, exit, choosing a ruler for a new game, and loading a save. Each test
 * starts the MIDlet again in the headless host. The load test uses Phone.restart, so that the
 * record store written by the first run is still there.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 6: the title menu that SanMIDlet shows.
 */
public class TitleMenuTest {

	@Test
	public void startShowsTheLogoThenAMenuOfFiveThatWraps() throws Exception {
		// Starts the MIDlet directly instead of through Phone.start, which would wait out the logo
		// this test has to see.
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SanMIDlet"});
		MenuCanvas title = (MenuCanvas) Phone.shown(MenuCanvas.class);
		assertEquals(0, title.splashDone);
		Phone.paint(title);
		// RIGHT during the logo is ignored, so the menu stays on entry 0.
		Phone.press(title, Phone.RIGHT);
		assertEquals("keys wait for the logo", 0, title.menuIndex);
		// 3.3 seconds is enough for splashDone to become 1.
		Thread.sleep(3300);
		assertEquals(1, title.splashDone);
		// LEFT from entry 0 wraps to 4, and RIGHT from 4 wraps back to 0.
		Phone.press(title, Phone.LEFT);
		assertEquals(4, title.menuIndex);
		Phone.paint(title);
		Phone.press(title, Phone.RIGHT);
		assertEquals(0, title.menuIndex);
		for (int i = 1; i <= 4; i++) {
			Phone.press(title, Phone.RIGHT);
			assertEquals(i, title.menuIndex);
			Phone.paint(title);
		}
	}

	@Test
	public void helpShowsAndAnyKeyReturns() throws Exception {
		MenuCanvas title = Phone.start();
		Phone.press(title, Phone.RIGHT);
		Phone.press(title, Phone.RIGHT);
		// Entry 2 opens help (screen state 1); any key returns to the menu.
		Phone.press(title, Phone.FIRE);
		assertEquals(1, title.screenState);
		Phone.paint(title);
		Phone.press(title, Phone.UP);
		assertEquals(0, title.screenState);
	}

	@Test
	public void aboutShowsAndAnyKeyReturns() throws Exception {
		MenuCanvas title = Phone.start();
		for (int i = 0; i < 3; i++)
			Phone.press(title, Phone.RIGHT);
		// Entry 3 opens about (screen state 2); FIRE returns to the menu on the same canvas.
		Phone.press(title, Phone.FIRE);
		assertEquals(2, title.screenState);
		Phone.paint(title);
		Phone.press(title, Phone.FIRE);
		assertEquals(0, title.screenState);
		assertSame(title, SanMIDlet.display.getCurrent());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		MenuCanvas title = Phone.start();
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof SanMIDlet);
		// LEFT from entry 0 wraps to entry 4, exit.
		Phone.press(title, Phone.LEFT);
		Phone.press(title, Phone.FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof SanMIDlet);
	}

	@Test
	public void newGameChoosesARulerAndStartsAsHisNation() throws Exception {
		StrategyCanvas game = Phone.rulerChoice(Phone.start());
		// Waits 200 ms to show that the ruler choice does not move on by itself.
		Thread.sleep(200);
		assertEquals("the ruler choice stays up", 2, game.state);
		Phone.paint(game);
		// LEFT from ruler 0 wraps to 6, and three RIGHT presses go 6, 0, 1, 2.
		Phone.press(game, Phone.LEFT);
		assertEquals(6, game.nationIndex);
		Phone.paint(game);
		Phone.press(game, Phone.RIGHT);
		Phone.press(game, Phone.RIGHT);
		Phone.press(game, Phone.RIGHT);
		assertEquals(2, game.nationIndex);
		Phone.press(game, Phone.FIRE);
		assertEquals(1, game.state);
		WarGame war = Phone.war();
		assertEquals(2, war.currentNation);
		assertEquals("袁绍", war.getCurrentNation().unit.name);
		assertEquals(2000, war.getCurrentNation().food);
		int generals = 0;
		for (int i = 0; i < WarGame.armyCount; i++) {
			if (war.armies[i].owner == 2) {
				assertEquals(1000, war.armies[i].soldiers);
				generals++;
			}
		}
		// Nation 2 starts with two or more generals, each with 1000 soldiers.
		assertTrue(generals >= 2);
		Phone.paint(game);

		// every ruler starts centred on his own city, with his nation's generals in it
		String[] rulers = {"曹操", "刘备", "袁绍", "马腾", "孙策", "董卓", "刘璋"};
		MapRenderer map = Phone.map(game);
		for (int n = 0; n < 7; n++) {
			// selectNation is called directly for each of the seven rulers, on the game already
			// running.
			game.selectNation(n);
			Unit ruler = war.getCurrentNation().unit;
			assertEquals(rulers[n], ruler.name);
			City city = map.cityAtCursor();
			assertEquals(n, city.owner);
			assertEquals(ruler.x + ruler.y * 20, map.cursorIndex);
			assertTrue(war.getArmiesAt(city.index).size() >= 2);
		}
	}

	@Test
	public void loadFromTheTitleOpensTheSavedGame() throws Exception {
		MenuCanvas title = Phone.start();
		Phone.press(title, Phone.RIGHT);
		Phone.press(title, Phone.FIRE);
		// Entry 1, load, does nothing while no save exists.
		assertSame("no save: the menu stays", title, SanMIDlet.display.getCurrent());
		assertEquals(0, title.screenState);

		StrategyCanvas game = Phone.newGame(3);
		Phone.moveTo(game, 2, 5);
		// Ends one month first, so the save holds a turn other than the first one.
		Phone.press(game, Phone.BACK, Phone.FIRE);
		Phone.press(game, Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals("保存完毕", Phone.messages(game).lastElement());
		WarGame war = Phone.war();
		int turn = war.turn;
		String saved = SaveTest.snapshot(war);

		// restart starts a new MIDlet but keeps the record store, so the save made above is still
		// there.
		title = Phone.restart();
		Phone.press(title, Phone.RIGHT);
		Phone.press(title, Phone.FIRE);
		game = (StrategyCanvas) Phone.shown(StrategyCanvas.class);
		// Waits 300 ms, so that a late switch to the ruler choice would be caught.
		Thread.sleep(300);
		assertEquals("the main map, not the ruler choice", 1, game.state);
		assertEquals(3, war.currentNation);
		assertEquals(turn, war.turn);
		// The cursor comes back at (2,5), where it stood when the game was saved.
		assertEquals(2 + 5 * 20, Phone.map(game).cursorIndex);
		assertEquals(saved, SaveTest.snapshot(war));
		Phone.paint(game);
	}
}
