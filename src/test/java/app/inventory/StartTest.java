/*
 * Runs the real start-up path rather than Host.newGame: the title canvas gets a fire press, and
 * the test then polls every 50 ms, for up to 100 rounds, until the engine exists, its state is 4
 * and no dialog is open. Each open dialog is answered with another fire press. It then checks that
 * the new game starts on map 1, with the hero first in units at (6,12) on level 1 and alive.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void fireOnTheTitleStartsANewGameOnTheFirstMap() throws Exception {
		TextUtil canvas = Host.start();
		assertEquals(0, TextUtil.screenCode);
		assertFalse("no save yet, so no continue", MainMIDlet.hasSaveData);
		canvas.keyPressed(-5);
		canvas.keyReleased(-5);
		for (int i = 0; i < 100 && (canvas.engine == null || canvas.engine.state != 4 || DialogView.lines != null); ++i) {
			Thread.sleep(50);
			if (DialogView.lines != null) {
				canvas.keyPressed(-5);
				canvas.keyReleased(-5);
			}
		}
		AppContext game = canvas.engine;
		assertEquals(1, TextUtil.screenCode);
		assertEquals(1, game.mapId);
		assertSame(game.player, game.units.elementAt(0));
		assertEquals(6, game.player.state[0]);
		assertEquals(12, game.player.state[1]);
		assertEquals(1, game.player.attrs[25]);
		assertTrue(game.player.hp[0] > 0);
	}
}
