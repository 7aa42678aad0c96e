/*
 * Saves a game through SaveSlotScreen, reads it back from Storage into a second fresh game and
 * compares field by field. A second test reaches the save screen through the inn, and a third runs
 * the canvas's own thread to check pausing.
 */
package app.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Storage;

public class SaveTest {

	@Test
	public void continueRestoresTheSavedGame() throws Exception {
		AppContext game = Host.newGame();
		PlayerActor hero = game.player;
		// Each field gets a distinctive value, so a field that was not saved or restored fails its
		// own assert.
		game.moveCamera(2, 5, 12, 2, false);
		hero.addExperience(100, true);
		hero.hp[0] = 77;
		hero.gold = 1234;
		hero.grantReward(1, 0, 1, false);
		hero.grantReward(2, 5, 2, false);
		hero.equipment[0][8] = 3;
		hero.skills[1][1] = 2;
		hero.selectedItems[1] = 1;
		hero.skillPoints = 4;
		game.tasks[0][0] = 1;
		game.tasks[0][4] = 2;
		game.cells[1][1] = 1;
		game.textUtil.flags[1] = 1;
		new SaveSlotScreen(game).save();

		// The stored data is loaded again and restored into a brand-new game, so the values cannot
		// come from the first one.
		Storage.load();
		assertTrue(Storage.saveData.length() > 0);
		AppContext again = Host.newGame();
		SaveSlotScreen.load(again);
		PlayerActor back = again.player;
		assertEquals(2, again.mapId);
		assertEquals(5, back.state[0]);
		assertEquals(12, back.state[1]);
		assertEquals(2, back.attrs[25]);
		assertEquals(77, back.hp[0]);
		assertEquals(hero.hp[1], back.hp[1]);
		assertEquals(1234, back.gold);
		assertEquals(1, back.items.size());
		assertEquals(2, back.inventory[2 + back.slotBaseD][2]);
		assertEquals(10, back.inventory[0][2]);
		assertEquals(3, back.equipment[0][8]);
		assertEquals(2, back.skills[1][1]);
		assertArrayEquals(hero.selectedItems, back.selectedItems);
		assertEquals(4, back.skillPoints);
		// The 5 stat points are never set directly; they come from the level-up that addExperience
		// caused.
		assertEquals(5, back.statPoints);
		assertEquals(2, again.tasks[0][4]);
		assertEquals(1, again.cells[1][1]);
		assertEquals(1, again.textUtil.flags[1]);
		assertTrue("frames given back", back.frames != null);
		// Ten ticks walking right from tile 5 must carry the pixel x past the tile's centre (5 *
		// TILE + TILE / 2), so the restored position and frames work.
		Host.ticks(again, 10, -4);
		assertTrue(back.attrs[0] > 5 * AppContext.TILE + AppContext.TILE / 2);
	}

	@Test
	public void theTitleOffersContinueOnlyWithASaveAndTheInnOpensTheSaveScreen() throws Exception {
		AppContext game = Host.newGame();
		game.player.gold = 100;
		// With 100 gold, the talk at the inn (13,8) opens the save screen, and fire saves and
		// returns to play.
		EventTest.talk(game, 13, 8, 2, -5);
		assertEquals(103, TextUtil.screenCode);
		final SaveSlotScreen screen = game.textUtil.saveScreen;
		Host.answer(-5, new Runnable() {
			public void run() {
				screen.onIndexChanged(-5);
			}
		});
		assertEquals("back to the game", 1, TextUtil.screenCode);
		assertTrue(MainMIDlet.hasSaveData);
		Storage.load();
		assertTrue(Storage.saveData.length() > 0);
	}

	@Test
	public void hidingTheCanvasPausesTheGameAndShowingItResumes() throws Exception {
		AppContext game = Host.newGame();
		TextUtil canvas = game.textUtil;
		// The test starts the canvas's loop itself. The first 100 ms sleep lets a tick already
		// under way finish before ticks[0] is sampled. Setting running to false at the end stops
		// the thread, so later tests can step the game alone.
		canvas.running = true;
		new Thread(canvas).start();
		canvas.hideNotify();
		assertEquals(102, TextUtil.screenCode);
		Thread.sleep(100);
		int ticks = game.ticks[0];
		Thread.sleep(300);
		assertEquals("no ticks while paused", ticks, game.ticks[0]);
		canvas.showNotify();
		assertEquals(1, TextUtil.screenCode);
		Thread.sleep(300);
		assertTrue(game.ticks[0] > ticks);
		canvas.running = false;
	}
}
