/*
 * Covers casting from number keys and flight on key 0. The helper puts the hero on map 2 with a
 * slime standing at (8,15). Casting sets the hero's action in state[10], spends MP from attrs[4],
 * and starts a cooldown that blocks a second cast. The skill's effect is a SkillEffect in the
 * spawner's sprites, which moves each tick until it hits and is spent.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {

	/**
	 * Works like the forest helper of the fight tests, but for the slime on (8,15) it also clears
	 * state[24] and state[39].
	 */
	private static Unit slimeAhead(AppContext game, int hx) {
		game.moveCamera(2, hx, 15, 1, false);
		Host.ticks(game, 2, 0);
		for (int i = 0; i < game.units.size(); ++i) {
			Unit u = (Unit) game.units.elementAt(i);
			if (u.state[0] == 8 && u.state[1] == 15) {
				u.attrs[8] = 0;
				u.state[24] = u.state[39] = 0;
				return u;
			}
		}
		return null;
	}

	@Test
	public void keyOneCastsTheStartingSkillWhoseEffectFliesAndHits() throws Exception {
		AppContext game = Host.newGame();
		Unit slime = slimeAhead(game, 5);
		int mp = game.player.attrs[4];
		// Key 49 casts slot 1: action 6, 5 MP spent, charges[0] counting and skills[0][4] at 0.
		// The effect's x is sampled three ticks later, and it must be larger one tick after.
		Host.ticks(game, 1, 49);
		assertEquals(6, game.player.state[10]);
		assertEquals(mp - 5, game.player.attrs[4]);
		assertTrue("the slot's cooldown runs", game.player.charges[0] > 0);
		assertEquals(0, game.player.skills[0][4]);
		Host.ticks(game, 3, 0);
		SkillEffect effect = (SkillEffect) game.spawner.sprites.elementAt(0);
		int x = effect.values[0];
		Host.ticks(game, 1, 0);
		assertTrue("it flies", effect.values[0] > x);
		for (int i = 0; i < 20 && slime.hp[0] == slime.hp[1]; ++i) {
			Host.ticks(game, 1, 0);
		}
		assertTrue(slime.hp[0] < slime.hp[1]);
		assertTrue("spent once it hits", effect.attrs[3] < 0);
		// A second 49 press during the cooldown spends no MP. After 40 more ticks skills[0][4] is
		// back up to skills[0][2].
		Host.ticks(game, 1, 49);
		assertEquals("no second cast while it cools down", mp - 5, game.player.attrs[4]);
		Host.ticks(game, 40, 0);
		assertEquals(game.player.skills[0][2], game.player.skills[0][4]);
	}

	@Test
	public void aSkillLearnedInTheMenuAndPutOnKeyThreeCasts() throws Exception {
		AppContext game = Host.newGame();
		game.player.skillPoints = 1;
		// The static selectedIndex is set before SkillScreen is built. The key list learns skill 1
		// with the one point and binds it to the second slot, which key 51 casts as action 61.
		InventoryView.selectedIndex = 2;
		SkillScreen screen = new SkillScreen(game);
		int[] keys = {-2, -4, -5, -5, -5, -2, -5, -4, -5, -7, -7};
		for (int i = 0; i < keys.length; ++i) {
			screen.onIndexChanged(keys[i]);
		}
		assertEquals(1, game.player.skills[1][1]);
		assertEquals(0, game.player.skillPoints);
		assertEquals(1, game.player.selectedItems[1]);
		Unit slime = slimeAhead(game, 7);
		int mp = game.player.attrs[4];
		Host.ticks(game, 1, 51);
		assertEquals(61, game.player.state[10]);
		assertTrue(game.player.attrs[4] < mp);
		for (int i = 0; i < 20 && slime.hp[0] == slime.hp[1]; ++i) {
			Host.ticks(game, 1, 0);
		}
		assertTrue(slime.hp[0] < slime.hp[1]);
	}

	@Test
	public void keyZeroWaitsForTheFlightStoryThenAsksForThePaidFlight() throws Exception {
		AppContext game = Host.newGame();
		Host.said.removeAllElements();
		// Before the flight story the 48 press only shows a message. With flightStage 0 it asks
		// for the paid flight instead (texts 113 and 108) and leaves flag 7 and
		// SpriteSpawner.toggled unchanged.
		Host.press(game, 48, -5);
		assertTrue(Host.said.contains("未开启飞行剧情"));
		assertFalse(SpriteSpawner.toggled);
		game.player.flightStage = 0;
		Host.said.removeAllElements();
		Host.press(game, 48, -5);
		assertTrue(Host.said.contains(game.texts[113]));
		assertTrue(Host.said.contains(game.texts[108]));
		assertEquals(0, game.textUtil.flags[7]);
		assertFalse(SpriteSpawner.toggled);
	}

	@Test
	public void onceFlightIsOwnedKeyZeroTakesOffAndLands() throws Exception {
		AppContext game = Host.newGame();
		game.player.flightStage = 0;
		// With flag 7 set, key 48 takes off (toggled on, action 12), walking right gives action
		// 11, and another 48 after four idle ticks lands (action 0).
		game.textUtil.flags[7] = 1;
		Host.ticks(game, 1, 48);
		assertTrue(SpriteSpawner.toggled);
		assertEquals(12, game.player.state[10]);
		Host.ticks(game, 10, -4);
		assertEquals(11, game.player.state[10]);
		Host.ticks(game, 4, 0);
		Host.ticks(game, 1, 48);
		assertFalse(SpriteSpawner.toggled);
		assertEquals(0, game.player.state[10]);
	}
}
