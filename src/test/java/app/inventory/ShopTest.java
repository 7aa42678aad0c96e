/*
 * Tests the merchant's shop: the helper walks the hero to him and answers his script until the
 * shop screen is on the menus stack with state 16. Host.keys then drives buying, selling, the
 * refusals for too little gold, and the paid entries, which only ask and change nothing here.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

	// talks to the merchant, whose script opens the shop
	private static ShopScreen shop(AppContext game) {
		// Moves to map 1 at (21,8) beside the merchant, talks with -5, then steps with no key for
		// at most 20 ticks, answering each dialog with -5, until a menu opens.
		game.moveCamera(1, 21, 8, 2, false);
		Host.ticks(game, 2, 0);
		Host.press(game, -5, -5);
		for (int i = 0; i < 20 && game.menus.isEmpty(); ++i) {
			Host.press(game, 0, -5);
		}
		assertEquals(16, game.state);
		return (ShopScreen) game.menus.lastElement();
	}

	@Test
	public void aPotionBoughtWithEnoughGoldGoesToTheBagForItsPrice() throws Exception {
		AppContext game = Host.newGame();
		game.player.gold = 100;
		shop(game);
		// Two small potions are bought at 20 each: the stack goes from 10 to 12 and the gold from
		// 100 to 60.
		Host.keys(game, -5, -5, -2, -5, -4, -5);
		assertEquals(12, game.player.inventory[0][2]);
		assertEquals(100 - 2 * 20, game.player.gold);
	}

	@Test
	public void tooLittleGoldSaysSoAndBuysNothing() throws Exception {
		AppContext game = Host.newGame();
		game.player.gold = 50;
		shop(game);
		Host.said.removeAllElements();
		// With 50 gold both the iron sword and the medium potions bring up texts[85], and neither
		// the bag nor the gold changes.
		Host.keys(game, -5, -5, -4, -5);
		assertTrue(Host.said.contains(game.texts[85]));
		assertEquals(50, game.player.gold);
		assertEquals("no iron sword", 0, game.player.items.size());
		Host.keys(game, -5, -2, -5, -4, -4, -4, -5);
		assertTrue(Host.said.contains(game.texts[85]));
		assertEquals("no medium potions", 0, game.player.inventory[1][2]);
		assertEquals(50, game.player.gold);
	}

	@Test
	public void sellingPaysATenthOfThePrice() throws Exception {
		AppContext game = Host.newGame();
		game.player.grantReward(1, 0, 1, false);
		shop(game);
		// Selling the one bag item (reward 1 of kind 0) pays 60, the tenth of its price that the
		// test name states.
		Host.keys(game, -5, -2, -5, -5);
		assertEquals(60, game.player.gold);
		assertEquals(0, game.player.items.size());
	}

	@Test
	public void zeroAsksForTheDiscardCardAndTheMallEntriesAskAndChangeNothing() throws Exception {
		AppContext game = Host.newGame();
		shop(game);
		Host.said.removeAllElements();
		// Key 48 asks for payment with texts[116] and texts[108], yet flag 0 stays 0.
		Host.keys(game, -5, -5, 48);
		assertTrue(Host.said.contains(game.texts[116]));
		assertTrue(Host.said.contains(game.texts[108]));
		assertEquals(0, game.textUtil.flags[0]);
		Host.keys(game, -5, -7, -7);
		assertEquals(4, game.state);
		// With flightStage 0 and selectX 7, setMode opens a ShopMenu. Its three paid entries show
		// texts 111, 115 and 113, but the level, the gold and flags 0, 1 and 7 stay unchanged.
		game.player.flightStage = 0;
		game.selectX = 7;
		game.setMode(0, 16, true);
		Host.ticks(game, 1, 0);
		assertTrue(game.menus.lastElement() instanceof ShopMenu);
		Host.keys(game, -5, -5, -2, -5, -2, -5, -2, -5);
		assertTrue(Host.said.contains(game.texts[111]));
		assertTrue(Host.said.contains(game.texts[115]));
		assertTrue(Host.said.contains(game.texts[113]));
		assertEquals(1, game.player.attrs[25]);
		assertEquals(0, game.player.gold);
		assertEquals(0, game.textUtil.flags[1] + game.textUtil.flags[7] + game.textUtil.flags[0]);
	}
}
