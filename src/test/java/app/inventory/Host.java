package app.inventory;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host, once for the test JVM, and drives its canvas. */
final class Host {
	/**
	 * One canvas is shared by every test in the JVM, so static state carries over from one test to
	 * the next.
	 */
	static TextUtil canvas;

	static synchronized TextUtil start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[]{"--usesystemclassloader", "app.inventory.MainMIDlet"});
			// This polls for up to 100 × 50 ms = 5 s. If the canvas never shows, it stays null.
			for (int i = 0; i < 100 && canvas == null; ++i) {
				Thread.sleep(50);
				if (MainMIDlet.instance != null && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof TextUtil) {
					canvas = (TextUtil) Display.getDisplay(MainMIDlet.instance).getCurrent();
				}
			}
		}
		return canvas;
	}

	/** A new game that the test steps itself: the canvas's own game thread is stopped first. */
	static AppContext newGame() throws Exception {
		start();
		return newGame(new AppContext(canvas));
	}

	static AppContext newGame(final AppContext game) throws Exception {
		// The canvas's own loop is stopped, with 120 ms for it to finish, before the engine is
		// swapped. Otherwise two threads would tick the game.
		canvas.running = false;
		Thread.sleep(120);
		// This clears any dialog left open by an earlier test.
		DialogView.reset();
		canvas.engine = game;
		// Screen code 1 is in-game play.
		TextUtil.screenCode = 1;
		answer(-7, new Runnable() {
			public void run() {
				game.newGame();
			}
		});
		ticks(game, 2, 0);
		return game;
	}

	/** Runs an action, answering each dialog that it opens with `key`. */
	static void answer(final int key, Runnable action) {
		final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		Thread presser = new Thread() {
			public void run() {
				// The presser polls every 80 ms. A dialog that stays open is recorded in said
				// again on each press.
				while (!done.get()) {
					TextUtil.sleep(80);
					String[] lines = DialogView.lines;
					if (lines != null && !done.get()) {
						StringBuffer text = new StringBuffer();
						for (int i = 0; i < lines.length; ++i) {
							text.append(lines[i]);
						}
						said.addElement(text.toString());
						canvas.keyPressed(key);
						canvas.keyReleased(key);
					}
				}
			}
		};
		presser.start();
		action.run();
		done.set(true);
	}

	/** Hands keys to the top screen, each dialog they open answered with `answer`. */
	static void keys(final AppContext game, int answer, int... keys) {
		for (int i = 0; i < keys.length; ++i) {
			final int key = keys[i];
			answer(answer, new Runnable() {
				public void run() {
					((InventoryView) game.menus.lastElement()).onIndexChanged(key);
				}
			});
		}
	}

	/** Steps the game n ticks with a key held (0 none). */
	static void ticks(AppContext game, int n, int key) {
		// The key stays held for all n ticks and is released after the last one.
		if (key != 0) {
			canvas.keyPressed(key);
		}
		for (int i = 0; i < n; ++i) {
			game.tick();
		}
		if (key != 0) {
			canvas.keyReleased(key);
		}
	}

	/** The text of each dialog that press() answered. */
	static java.util.Vector said = new java.util.Vector();

	/** Presses a key once and steps one tick; a dialog it opens is answered with `answer`, pressed until it closes. */
	static void press(final AppContext game, final int key, int answer) {
		answer(answer, new Runnable() {
			public void run() {
				canvas.keyPressed(key);
				game.tick();
				canvas.keyReleased(key);
			}
		});
	}
}
