import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts SanMIDlet in MicroEmulator's headless host and presses the device's keys, as a user does.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8;

	/** Starts the MIDlet and waits out its logo: the title menu. */
	static MenuCanvas start() throws Exception {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SanMIDlet"});
		MenuCanvas title = (MenuCanvas) shown(MenuCanvas.class);
		waitFor(() -> title.splashDone == 1);
		return title;
	}

	/** What the display shows, once it is of the given class: the display changes screens a moment later. */
	static Object shown(Class type) throws Exception {
		waitFor(() -> type.isInstance(SanMIDlet.display.getCurrent()));
		return SanMIDlet.display.getCurrent();
	}

	/** Starts the MIDlet again on the same phone, so the record store keeps what was saved. */
	static MenuCanvas restart() throws Exception {
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();
		MenuCanvas title = start();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		return title;
	}

	/** Entry 0 of the title menu: the game canvas, once it shows the ruler choice. */
	static StrategyCanvas rulerChoice(MenuCanvas title) throws Exception {
		press(title, FIRE);
		StrategyCanvas game = (StrategyCanvas) shown(StrategyCanvas.class);
		waitFor(() -> game.state == 2);
		return game;
	}

	/** A new game as ruler n of the ruler choice, on the main map. */
	static StrategyCanvas newGame(int n) throws Exception {
		StrategyCanvas game = rulerChoice(start());
		for (int i = 0; i < n; i++)
			press(game, RIGHT);
		press(game, FIRE);
		return game;
	}

	/**
	 * The rule tests' game, started once per test class, as 曹操: the world loaded anew, no message
	 * queued and the canvas in state -1, where its paints play no rule.
	 */
	static StrategyCanvas freshWorld(StrategyCanvas game) throws Exception {
		if (game == null)
			game = newGame(0);
		game.state = -1;
		war().init(0);
		messages(game).removeAllElements();
		return game;
	}

	/**
	 * Runs work on the display's event thread, where the device runs key presses and paints, and
	 * rethrows what it throws.
	 */
	static void onDevice(final Runnable work) throws Exception {
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		SanMIDlet.display.callSerially(() -> {
			try {
				work.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("the display hangs");
		if (thrown[0] != null)
			throw new AssertionError(thrown[0]);
	}

	static void press(Canvas canvas, int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			int key = keys[i];
			onDevice(() -> {
				if (canvas instanceof MenuCanvas)
					((MenuCanvas) canvas).keyPressed(key);
				else
					((StrategyCanvas) canvas).keyPressed(key);
			});
		}
	}

	/** Paints the canvas into an image, so that what it throws fails the test. */
	static void paint(Canvas canvas) throws Exception {
		onDevice(() -> {
			Graphics g = Image.createImage(176, 176).getGraphics();
			if (canvas instanceof MenuCanvas)
				((MenuCanvas) canvas).paint(g);
			else
				((StrategyCanvas) canvas).paint(g);
		});
	}

	/** Waits for what the game's own thread brings about, five seconds at the most. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		if (!condition.getAsBoolean())
			throw new AssertionError("it did not happen");
	}

	static MapRenderer map(StrategyCanvas game) throws Exception {
		return (MapRenderer) get(game, "mapPanel");
	}

	/** Moves the map cursor with the arrow keys. */
	static void moveTo(StrategyCanvas game, int x, int y) throws Exception {
		MapRenderer map = map(game);
		while (map.cursorIndex % 20 < x) press(game, RIGHT);
		while (map.cursorIndex % 20 > x) press(game, LEFT);
		while (map.cursorIndex / 20 < y) press(game, DOWN);
		while (map.cursorIndex / 20 > y) press(game, UP);
	}

	static Vector messages(StrategyCanvas game) throws Exception {
		return (Vector) get(game, "messageQueue");
	}

	static WarGame war() {
		return WarGame.getInstance();
	}

	static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Calls a method that the game keeps private, by name and number of arguments. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Method[] methods = target.getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				methods[i].setAccessible(true);
				return methods[i].invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
