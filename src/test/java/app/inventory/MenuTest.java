/*
 * Drives the pause menu: key -6 opens it and -4 moves to the next tab, and while tab t is open
 * game.state is 6 + t, and 4 during play. Host.keys hands each key straight to the top menu's
 * onIndexChanged and answers every dialog with the given key. Host.said records the joined text of
 * each answered dialog, so a test clears it first and then checks which messages appeared. The
 * tests cover stat points and their reset, the bag's item actions, the quest log, the skill reset,
 * crafting and the system menu.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {

	// opens the pause menu on tab t
	private static void tab(AppContext game, int t) {
		Host.ticks(game, 1, -6);
		for (int i = 0; i < 7 && game.state != 6 + t; ++i) {
			Host.ticks(game, 1, 0);
			Host.ticks(game, 1, -4);
		}
		Host.ticks(game, 1, 0);
		assertEquals(6 + t, game.state);
	}

	@Test
	public void theSoftKeyOpensTheMenuWhoseTabsMakeARingAndBackReturnsToPlay() throws Exception {
		AppContext game = Host.newGame();
		tab(game, 0);
		assertTrue(game.menus.lastElement() instanceof StatsPanel);
		// -3 on the first tab wraps to the last tab, -4 comes back, and -7 closes the menu, which
		// empties the menus stack and returns state to 4.
		Host.ticks(game, 1, -3);
		Host.ticks(game, 1, 0);
		assertTrue("left of the first tab is the last", game.menus.lastElement() instanceof MenuScreen);
		Host.ticks(game, 1, -4);
		Host.ticks(game, 1, 0);
		Host.ticks(game, 1, -7);
		assertEquals(4, game.state);
		assertTrue(game.menus.isEmpty());
	}

	@Test
	public void everyTabPaints() throws Exception {
		AppContext game = Host.newGame();
		// One active task gives the quest tab something to draw. Each of the 7 rounds paints the
		// open tab into a screen-sized image, backs out with -7 and moves on with -4; the test
		// passes if nothing throws.
		game.tasks[0][0] = 1;
		Image image = Image.createImage(TextUtil.screenWidth, TextUtil.screenHeight);
		Host.ticks(game, 1, -6);
		for (int t = 0; t < 7; ++t) {
			Host.ticks(game, 1, 0);
			Host.ticks(game, 1, -2);
			game.paint(image.getGraphics());
			Host.ticks(game, 1, -7);
			Host.ticks(game, 1, -4);
		}
	}

	@Test
	public void aFreePointRaisesAnAttributeAndTheResetCostsTenThousandGold() throws Exception {
		AppContext game = Host.newGame();
		PlayerActor hero = game.player;
		hero.statPoints = 1;
		tab(game, 0);
		// Three -2 presses reach an attribute and -5 spends the one free point: attrs[9] goes from
		// 5 to 6, allocated[2] to 1 and maximum hit points from 120 to 125.
		Host.keys(game, -5, -2, -2, -2, -5);
		assertEquals(6, hero.attrs[9]);
		assertEquals(1, hero.allocated[2]);
		assertEquals(0, hero.statPoints);
		assertEquals(125, hero.hp[1]);
		Host.keys(game, -5, -5);
		assertEquals("no free point, no change", 6, hero.attrs[9]);
		Host.said.removeAllElements();
		// Key 48 asks for a reset. With 0 gold the dialog reports too little money and nothing
		// changes; with 10500 gold the reset costs 10000, leaving 500, and restores attrs[9] 5,
		// the free point and 120 hit points.
		Host.keys(game, -5, 48);
		assertTrue(Host.said.contains("金钱不足"));
		assertEquals(6, hero.attrs[9]);
		hero.gold = 10500;
		Host.keys(game, -5, 48);
		assertEquals(5, hero.attrs[9]);
		assertEquals(1, hero.statPoints);
		assertEquals(500, hero.gold);
		assertEquals(120, hero.hp[1]);
	}

	@Test
	public void theBagEquipsUsesRefinesInlaysEnchantsAndDiscards() throws Exception {
		AppContext game = Host.newGame();
		PlayerActor hero = game.player;
		// Item ids 147, 186 and 176 go to inventory rows id - 139, as the asserts index them.
		// Equipping the iron sword sets attrs[21] to 16 and attrs[7] to 7, and moves the wooden
		// sword (id 0) into items.
		hero.grantReward(1, 0, 1, false);
		hero.grantReward(147, 6, 1, false);
		hero.grantReward(186, 6, 1, false);
		hero.grantReward(176, 6, 1, false);
		tab(game, 1);
		Host.keys(game, -5, -2, -2, -5, -5);
		assertEquals("the iron sword", 2, hero.equipment[0][0]);
		assertEquals(16, hero.attrs[21]);
		assertEquals(7, hero.attrs[7]);
		assertEquals("the wooden sword went to the bag", 0, ((short[]) hero.items.elementAt(0))[0]);
		// Refining uses up item 186 and raises attrs[21] by 2 * 3, from 16 to 22. The inlay then
		// uses up 147 and raises attrs[7] from 7 to 10, and the enchant uses up 176.
		Host.keys(game, -5, -1, -5, -5, -5);
		assertEquals("refined +1", 1, hero.equipment[0][8]);
		assertEquals(16 + 2 * 3, hero.attrs[21]);
		assertEquals(0, hero.inventory[186 - 139][2]);
		Host.keys(game, -5, -5, -2, -5, -5, -5);
		assertEquals("the ruby in the first hole", 1, hero.equipment[0][5]);
		assertEquals(10, hero.attrs[7]);
		assertEquals(0, hero.inventory[147 - 139][2]);
		Host.keys(game, -5, -5, -2, -2, -5, -5, -5);
		assertEquals("the crit enchant", 3, hero.equipment[0][4]);
		assertEquals(0, hero.inventory[176 - 139][2]);
		// The small potion takes hit points from 20 to 70 and its stack from 10 to 9. Discard
		// answered with -7 keeps the stack; answered with -5 it drops the whole stack to 0.
		hero.hp[0] = 20;
		Host.keys(game, -5, -3, -2, -5, -5);
		assertEquals("a small potion", 70, hero.hp[0]);
		assertEquals(9, hero.inventory[0][2]);
		Host.keys(game, -7, -5, -2, -2, -5);
		assertEquals("a no keeps it", 9, hero.inventory[0][2]);
		Host.keys(game, -5, -5, -2, -2, -5);
		assertEquals("discarded", 0, hero.inventory[0][2]);
	}

	@Test
	public void theQuestLogOpensAgainOnItsFirstTitle() throws Exception {
		AppContext game = Host.newGame();
		// Three active tasks let the -2 presses scroll the list before -7 closes it and -2 reopens
		// it. The private firstVisible field is read by reflection to show the list starts at the
		// top again.
		game.tasks[0][0] = game.tasks[1][0] = game.tasks[2][0] = 1;
		tab(game, 5);
		Host.keys(game, 0, -2, -2, -2, -7, -2);
		java.lang.reflect.Field firstVisible = TaskMenu.class.getDeclaredField("firstVisible");
		firstVisible.setAccessible(true);
		assertEquals(0, firstVisible.getInt(game.menus.lastElement()));
	}

	@Test
	public void theSkillResetCostsTenThousandGoldAndGivesThePointsBack() throws Exception {
		AppContext game = Host.newGame();
		PlayerActor hero = game.player;
		// Learning spends the one point on skills[1][1]. With exactly 10000 gold the reset leaves
		// 0 gold, clears both skill levels, returns 2 points (the learned level plus the starting
		// skill's) and sets slot 0 of selectedItems to -1.
		hero.skillPoints = 1;
		tab(game, 2);
		Host.keys(game, -5, -2, -4, -5, -5);
		assertEquals(1, hero.skills[1][1]);
		Host.said.removeAllElements();
		Host.keys(game, -5, 48);
		assertTrue(Host.said.contains("金钱不足"));
		assertEquals(1, hero.skills[1][1]);
		hero.gold = 10000;
		Host.keys(game, -5, 48);
		assertEquals(0, hero.skills[1][1]);
		assertEquals(0, hero.skills[0][1]);
		assertEquals("both levels back as points", 2, hero.skillPoints);
		assertEquals(-1, hero.selectedItems[0]);
		assertEquals(0, hero.gold);
	}

	@Test
	public void aRecipeComposesOnlyWithAllItsIngredients() throws Exception {
		AppContext game = Host.newGame();
		PlayerActor hero = game.player;
		tab(game, 3);
		Host.said.removeAllElements();
		// With only small potions the recipe fails with texts[44]; after one herb is added (reward
		// 3 of kind 5), 2 of the 10 potions and the herb make 1 medium potion.
		Host.keys(game, -5, -2, -5);
		assertTrue(Host.said.contains(game.texts[44]));
		assertEquals(10, hero.inventory[0][2]);
		hero.grantReward(3, 5, 1, false);
		Host.keys(game, -5, -5);
		assertEquals("two small potions and a herb make a medium one", 1, hero.inventory[1][2]);
		assertEquals(8, hero.inventory[0][2]);
		assertEquals(0, hero.inventory[3 + hero.slotBaseD][2]);
	}

	@Test
	public void theSystemMenuSavesOpensTheMallHelpsAndReturnsToTheTitle() throws Exception {
		AppContext game = Host.newGame();
		tab(game, 6);
		// The second entry opens the save screen (screenCode 103) and leaves state at 4;
		// screenCode is set back to 1 by hand before the next round.
		Host.keys(game, -5, -2, -5);
		assertEquals(103, TextUtil.screenCode);
		assertEquals(4, game.state);
		TextUtil.screenCode = 1;
		tab(game, 6);
		Host.keys(game, -5, -2, -2, -5);
		Host.ticks(game, 1, 0);
		assertTrue(game.menus.lastElement() instanceof ShopMenu);
		Host.ticks(game, 1, -7);
		assertEquals(4, game.state);
		tab(game, 6);
		Host.said.removeAllElements();
		// Help text is compared after removing newlines, because the presser joins a dialog's
		// lines with no separator. The final entry answered with -5 returns to the title, which
		// sets gameFailed.
		Host.keys(game, -5, -2, -2, -2, -5, -2, -5);
		assertTrue(Host.said.contains(game.textUtil.texts[5]));
		assertTrue(Host.said.contains(game.textUtil.texts[6].replace("\n", "")));
		Host.keys(game, -5, -2, -5);
		assertTrue(game.gameFailed);
	}
}
