/*
 * Exercises combat on a fresh game from Host.newGame: a helper moves the hero onto map 2 and picks
 * out the unit standing on a given tile, and the tests then press keys, step ticks and read the
 * units' arrays. In each unit, hp[0] is the current and hp[1] the maximum hit points, as the
 * asserts compare them. Host.ticks holds a key across the ticks it runs, and Host.press answers
 * any dialog the step opens. The last test calls the path finder directly and checks the path it
 * builds.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FightTest {

	// the forest, the hero on (hx, hy) facing right, and the unit that stands on (ux, uy)
	private static Unit forest(AppContext game, int hx, int hy, int ux, int uy) {
		game.moveCamera(2, hx, hy, 1, false);
		Host.ticks(game, 2, 0);
		for (int i = 0; i < game.units.size(); ++i) {
			Unit u = (Unit) game.units.elementAt(i);
			if (u.state[0] == ux && u.state[1] == uy) {
				u.attrs[8] = 0;
				return u;
			}
		}
		return null;
	}

	/**
	 * Holds key 53 (the 5 key) for one tick, then runs five ticks with no key, so the next round
	 * is a new press rather than a held key.
	 */
	private static void attack(AppContext game, int times) {
		for (int i = 0; i < times; ++i) {
			Host.ticks(game, 1, 53);
			Host.ticks(game, 5, 0);
		}
	}

	@Test
	public void fireHitsAMonsterAndQuickPressesChainACombo() throws Exception {
		AppContext game = Host.newGame();
		Unit slime = forest(game, 7, 15, 8, 15);
		attack(game, 1);
		// One hit leaves a single popup whose first int is the damage: for example, a maximum of
		// 30 and a current of 24 must show 6.
		assertTrue(slime.hp[0] < slime.hp[1]);
		assertEquals("its damage number", 1, slime.popups.size());
		int first = ((int[]) slime.popups.elementAt(0))[0];
		assertEquals(slime.hp[1] - slime.hp[0], first);
		// The second press comes after only five idle ticks, and the asserts expect it to chain:
		// state[12] becomes 1 and state[10] becomes 3.
		attack(game, 1);
		assertEquals("the second press in the last frames chains", 1, game.player.state[12]);
		assertEquals(3, game.player.state[10]);
	}

	@Test
	public void aDeadMonsterGivesExperienceAndLootThatTheHeroPicksUp() throws Exception {
		AppContext game = Host.newGame();
		Unit slime = forest(game, 7, 15, 8, 15);
		// With hp[0] at 1, the one attack kills the slime, and the 40 idle ticks give the death
		// time to finish and drop its loot.
		slime.state[14] = 100;
		slime.hp[0] = 1;
		attack(game, 1);
		Host.ticks(game, 40, 0);
		assertTrue(slime.state[7] < 0);
		assertEquals(15, game.player.expBar[0]);
		// Loot is a short[] in the spawner's spawnPoints: [0] is the gold amount, [1] and [2] are
		// pixel coordinates, and [3] is expected to be 4.
		Vector drops = game.spawner.spawnPoints;
		assertTrue(drops.size() >= 1);
		short[] gold = (short[]) drops.elementAt(0);
		assertEquals(4, gold[3]);
		// Dividing the pixel coordinates by TILE gives the loot's tile, and the hero is put there
		// in both tile and pixel form; one tick then picks up the drop, which adds gold[0] to the
		// starting gold and removes the entry.
		game.player.state[0] = (byte) (gold[1] / AppContext.TILE);
		game.tileToPixel(gold[1] / AppContext.TILE, gold[2] / AppContext.TILE, game.player.attrs);
		Host.ticks(game, 1, 0);
		assertEquals(gold[0], game.player.gold);
		assertFalse(drops.contains(gold));
	}

	@Test
	public void enoughExperienceRaisesTheLevel() throws Exception {
		AppContext game = Host.newGame();
		int maxHp = game.player.hp[1];
		// 100 experience from level 1 gives level 2 (attrs[25]), 30 more maximum hit points, 5
		// stat points, 1 skill point and a next threshold of 201.
		game.player.addExperience(100, true);
		assertEquals(2, game.player.attrs[25]);
		assertEquals(maxHp + 30, game.player.hp[1]);
		assertEquals(5, game.player.statPoints);
		assertEquals("a skill point a level", 1, game.player.skillPoints);
		assertEquals(201, game.player.expBar[1]);
	}

	@Test
	public void anAggressiveMonsterChasesAndHitsTheHero() throws Exception {
		AppContext game = Host.newGame();
		// The hero starts at (5,14) and the slime at (8,15), a Manhattan distance of 3 + 1 = 4.
		// The loop stops at the first lost hit point, or after 2000 ticks.
		Unit slime = forest(game, 5, 14, 8, 15);
		assertNotNull(slime);
		for (int i = 0; i < 2000 && game.player.hp[0] == game.player.hp[1]; ++i) {
			Host.ticks(game, 1, 0);
		}
		assertTrue(game.player.hp[0] < game.player.hp[1]);
		// it started four tiles off and strikes from up to three
		assertTrue(Math.abs(slime.state[0] - 5) + Math.abs(slime.state[1] - 14) < 4);
	}

	@Test
	public void hittingTheNamedMonsterShowsItsBar() throws Exception {
		AppContext game = Host.newGame();
		Unit chief = forest(game, 26, 22, 27, 22);
		// state[39] is set before the hit; the asserts then expect the boss panel, a running
		// forceTimer, the chief's label on the player and durations[1] equal to the chief's
		// current hit points.
		chief.state[39] = 1;
		attack(game, 1);
		assertTrue(game.bossInfoShown);
		assertTrue(game.player.forceTimer > 0);
		assertEquals("山贼头目", game.player.label);
		assertEquals(chief.hp[0], game.player.durations[1]);
	}

	@Test
	public void whenHisHitPointsRunOutTheRefusedReviveEndsTheGame() throws Exception {
		AppContext game = Host.newGame();
		Unit slime = forest(game, 7, 15, 8, 15);
		// The hero has one hit point left and the slime gets 500 in attrs[10] and attrs[11] and
		// action (3,3,3). Each no-key press answers the revive dialog with -5, for at most 200
		// ticks, until gameFailed is set.
		game.player.hp[0] = 1;
		slime.attrs[10] = slime.attrs[11] = 500;
		slime.setAction(3, 3, 3);
		int ticks = 0;
		while (!game.gameFailed && ticks++ < 200) {
			Host.press(game, 0, -5);
		}
		assertTrue(game.gameFailed);
		assertEquals(0, game.player.hp[0]);
		assertEquals(0, game.textUtil.flags[6]);
	}

	@Test
	public void thePathfinderSearchesFromTheStartTileAroundWalls() throws Exception {
		AppContext game = Host.newGame();
		// From (2,7) to (9,7) the path has 7 entries and starts at (3,7), one step past the start:
		// 9 - 2 = 7 steps, so the start tile is not stored.
		game.pathFinder.findPath((byte) 2, (byte) 7, (byte) 9, (byte) 7, AppContext.DIRECTIONS);
		Vector path = game.pathFinder.path;
		assertEquals(7, path.size());
		assertEquals(3, ((byte[]) path.elementAt(0))[0]);
		assertEquals(7, ((byte[]) path.elementAt(0))[1]);
		// A straight path from (5,2) to (5,6) would take 4 steps; the path still ends on (5,6) but
		// needs more than 4 to get round the house.
		game.pathFinder.findPath((byte) 5, (byte) 2, (byte) 5, (byte) 6, AppContext.DIRECTIONS);
		byte[] last = (byte[]) game.pathFinder.path.lastElement();
		assertEquals(5, last[0]);
		assertEquals(6, last[1]);
		assertTrue("around the house at rows 3-5", game.pathFinder.path.size() > 4);
	}
}
