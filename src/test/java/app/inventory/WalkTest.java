/*
 * Checks movement: held arrow keys move the hero's pixel position (attrs[0], attrs[1]) and the
 * view follows him, while walls and people block him. Walking off the edge of a map loads the
 * neighbouring map on the matching tile.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {

	/**
	 * Writes the tile and its pixel position together, so the two stay in step before the next
	 * tick.
	 */
	private static void putHero(AppContext game, int tx, int ty) {
		game.player.state[0] = (byte) tx;
		game.player.state[1] = (byte) ty;
		game.tileToPixel(tx, ty, game.player.attrs);
	}

	@Test
	public void arrowsWalkTheHeroAndTheViewFollows() throws Exception {
		AppContext game = Host.newGame();
		int x = game.player.attrs[0];
		int y = game.player.attrs[1];
		// Fifteen ticks of -4 must move him more than 20 pixels, with state[9] 1 and state[7] 5.
		// Four idle ticks later he stands still. Key 56 then moves him down, and viewport[6] must
		// equal half the screen width minus his x.
		Host.ticks(game, 15, -4);
		assertTrue(game.player.attrs[0] > x + 20);
		assertEquals(1, game.player.state[9]);
		assertEquals(5, game.player.state[7]);
		Host.ticks(game, 4, 0);
		assertEquals("stops when the key is let go", 0, game.player.state[10]);
		Host.ticks(game, 15, 56);
		assertTrue(game.player.attrs[1] > y + 20);
		assertEquals(TextUtil.screenWidth / 2 - game.player.attrs[0], game.viewport[6]);
	}

	@Test
	public void wallsAndPeopleStopHim() throws Exception {
		final AppContext game = Host.newGame();
		putHero(game, 1, 10);
		// From (1,10), walking left stops at column 1 beside the wall. From (5,9), walking up
		// stops at row 8, next to the elder on (5,7); any dialog that bump opens is answered with
		// -7.
		Host.ticks(game, 10, -3);
		assertEquals("the wall at x 0", 1, game.player.state[0]);
		assertTrue(game.player.attrs[0] >= AppContext.TILE);
		putHero(game, 5, 9);
		Host.answer(-7, new Runnable() {
			public void run() {
				Host.ticks(game, 10, -1);
			}
		});
		assertEquals("the elder at (5, 7) is in the way", 8, game.player.state[1]);
	}

	/**
	 * Holds the key for at most 60 ticks until mapId changes, releases it, then runs two idle
	 * ticks so the new map settles.
	 */
	private static void walkUntilMapChanges(AppContext game, int key) {
		int map = game.mapId;
		game.canvas.keyPressed(key);
		for (int i = 0; i < 60 && game.mapId == map; ++i) {
			game.tick();
		}
		game.canvas.keyReleased(key);
		Host.ticks(game, 2, 0);
	}

	@Test
	public void theExitsJoinTheTwoMapsBothWays() throws Exception {
		AppContext game = Host.newGame();
		// From (26,12), walking right enters map 2 at (2,12) in state 4, and walking left returns
		// to map 1 at column 27 with state[9] 3.
		putHero(game, 26, 12);
		walkUntilMapChanges(game, -4);
		assertEquals(2, game.mapId);
		assertEquals(2, game.player.state[0]);
		assertEquals(12, game.player.state[1]);
		assertEquals(4, game.state);
		walkUntilMapChanges(game, -3);
		assertEquals(1, game.mapId);
		assertEquals(27, game.player.state[0]);
		assertEquals(3, game.player.state[9]);
	}
}
