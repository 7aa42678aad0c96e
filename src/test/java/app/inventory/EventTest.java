/*
 * Drives the game's scripted events end to end through Host: each test starts a fresh game, puts
 * the hero before an event with talk, presses through the dialogue, and checks the quest tables,
 * gold, inventory, flags and units the script changed. Host.said collects the lines shown, so
 * tests clear it before talking and then look for the expected text.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {

	/** Puts the hero on (x, y) facing dir, presses fire, and plays the event to its end, answering with `answer`. */
	static void talk(AppContext game, int x, int y, int dir, int answer) {
		game.moveCamera(game.mapId, x, y, dir, false);
		Host.ticks(game, 2, 0);
		Host.press(game, -5, answer);
		assertEquals("the talk started", 17, game.state);
		for (int i = 0; i < 400 && (game.state != 4 || !game.runners.isEmpty()); ++i) {
			Host.press(game, game.menus.isEmpty() ? 0 : -5, answer);
		}
		assertEquals("back in play", 4, game.state);
	}

	/**
	 * Matches on the id kept in state[13], and returns null when no unit on the map has it.
	 */
	private static Unit unit(AppContext game, int id) {
		for (int i = 0; i < game.units.size(); ++i) {
			Unit u = (Unit) game.units.elementAt(i);
			if (u.state[13] == id) {
				return u;
			}
		}
		return null;
	}

	@Test
	public void theElderTalksAndOffersAQuestThatTheLogThenLists() throws Exception {
		AppContext game = Host.newGame();
		// Cleared first so the checks below see only this talk's lines.
		Host.said.removeAllElements();
		talk(game, 5, 8, 2, -5);
		assertTrue(Host.said.contains("年轻人，最近村外森林里的史莱姆越来越多了。"));
		assertEquals(1, game.tasks[0][0]);
		assertEquals(1, game.cells[1][1]);
		// With selectedIndex 5 and activeTask -1, onIndexChanged(-2) fills the log's labels, and
		// the last primary label ends in the kill count, 0/3 before any kill.
		InventoryView.selectedIndex = 5;
		game.activeTask = -1;
		TaskMenu log = new TaskMenu(game);
		log.onIndexChanged(-2);
		assertEquals("消灭史莱姆", log.labelsSecondary[0]);
		assertTrue(log.labelsPrimary[log.labelsPrimary.length - 1].endsWith("0/3"));
	}

	@Test
	public void killsCompleteTheFirstQuestAndTheElderRewardsIt() throws Exception {
		AppContext game = Host.newGame();
		talk(game, 5, 8, 2, -5);
		game.moveCamera(2, 2, 12, 1, false);
		// Each row-1 unit is defeated and followed by three ticks so the kill is counted; three
		// kills bring tasks[0][4] to 3 and the quest to state 2.
		for (int i = 0; i < game.units.size(); ++i) {
			Unit u = (Unit) game.units.elementAt(i);
			if (u.rowIndex == 1) {
				u.onDefeat();
				Host.ticks(game, 3, 0);
			}
		}
		assertEquals(3, game.tasks[0][4]);
		assertEquals("done, to hand in", 2, game.tasks[0][0]);
		game.moveCamera(1, 5, 8, 2, false);
		int gold = game.player.gold;
		talk(game, 5, 8, 2, -5);
		assertEquals(gold + 200, game.player.gold);
		assertEquals(3, game.tasks[0][0]);
		assertEquals(2, game.cells[1][1]);
	}

	@Test
	public void theSecondQuestWantsThreePeltsAndTakesThemForItsReward() throws Exception {
		AppContext game = Host.newGame();
		// Setting cells[1][1] to 2, as the reward talk in the test above leaves it, makes the
		// elder offer quest 11.
		game.cells[1][1] = 2;
		talk(game, 5, 8, 2, -5);
		assertEquals(1, game.tasks[11][0]);
		talk(game, 5, 8, 2, -5);
		assertEquals("not yet", 1, game.tasks[11][0]);
		// The grant alone, with no talk, moves quest 11 to state 2.
		game.player.grantReward(1, 5, 3, true);
		assertEquals("three pelts finish it", 2, game.tasks[11][0]);
		int gold = game.player.gold;
		talk(game, 5, 8, 2, -5);
		assertEquals(0, game.player.inventory[1 + game.player.slotBaseD][2]);
		assertEquals(gold + 300, game.player.gold);
		assertEquals(3, game.tasks[11][0]);
	}

	@Test
	public void theInnRestoresHitPointsAndManaThenOffersTheSaveScreen() throws Exception {
		AppContext game = Host.newGame();
		// Low hp and mana make the refill visible: with no gold the inn refuses, then with 150
		// gold the night costs 100 and leaves 50.
		game.player.hp[0] = 10;
		game.player.attrs[4] = 1;
		Host.said.removeAllElements();
		talk(game, 13, 8, 2, -5);
		assertTrue("no money, no room", Host.said.contains("欢迎下次再来。"));
		assertEquals(10, game.player.hp[0]);
		game.player.gold = 150;
		talk(game, 13, 8, 2, -5);
		assertTrue(Host.said.contains("住一晚要100金，要住吗？"));
		assertEquals(50, game.player.gold);
		assertEquals(game.player.hp[1], game.player.hp[0]);
		assertEquals(game.player.attrs[6], game.player.attrs[4]);
		assertEquals(103, TextUtil.screenCode);
		assertTrue(game.textUtil.saveScreen != null);
		// screenCode is static, so it is reset to keep the save screen out of later tests.
		TextUtil.screenCode = 1;
	}

	@Test
	public void theChestAndTheGateAskForPaymentAndStayShut() throws Exception {
		AppContext game = Host.newGame();
		Host.said.removeAllElements();
		talk(game, 10, 10, 2, -5);
		assertTrue(Host.said.contains("宝箱已锁"));
		assertTrue(Host.said.contains(game.texts[117]));
		assertTrue(Host.said.contains(game.texts[108]));
		assertEquals(0, game.textUtil.flags[4]);
		assertEquals(0, game.player.inventory[186 - game.player.slotBaseB][2]);
		assertTrue(unit(game, 5).state[7] >= 0);
		talk(game, 20, 18, 1, -5);
		assertTrue(Host.said.contains(game.texts[110]));
		assertEquals(0, game.textUtil.flags[6]);
		assertNotEquals(7, game.cells[1][5]);
		assertTrue("the guard still bars the way", unit(game, 6).state[7] >= 0);
	}

	@Test
	public void theChildWalksAndTheCameraPansInTheScene() throws Exception {
		AppContext game = Host.newGame();
		talk(game, 9, 17, 2, -5);
		Unit child = unit(game, 7);
		assertTrue("he walked with the camera on him", child.moved);
		assertEquals("and was put back home at the end", 9, child.state[0]);
		assertEquals(16, child.state[1]);
		// targetX must land on the tile's centre, 20 * TILE + TILE / 2.
		game.tileToPixel(20, 10, new short[2]);
		assertEquals(20 * AppContext.TILE + AppContext.TILE / 2, game.targetX);
		assertFalse(game.holding);
	}

	@Test
	public void aMoveWordForAUnitThatIsNotOnTheMapIsPassedOver() throws Exception {
		AppContext game = Host.newGame();
		// opcode 9 for unit 31: walk to (5, 5), then wait for the moves
		game.scripts[31] = new int[]{9 << 20 | 31 << 15 | 5 << 6 | 5, 9 << 20 | 31 << 15 | 1 << 12};
		// Unit 31 is not on the map, so the move word is passed over and execution stops at the
		// wait word without a forced move.
		ScriptRunner runner = new ScriptRunner(31, 0, 0, null);
		game.scriptRunner.execute(runner);
		assertEquals("it stops at the wait", 10, runner.nextState);
		assertFalse(game.forceMove);
	}

	@Test
	public void theOldManTellsTheFlightStory() throws Exception {
		AppContext game = Host.newGame();
		talk(game, 24, 10, 2, -5);
		assertEquals(0, game.player.flightStage);
	}

	@Test
	public void theMapScriptMarksTheElderAndTheBushGivesHerbs() throws Exception {
		AppContext game = Host.newGame();
		assertTrue("the quest marker", unit(game, 2).overlay != null);
		talk(game, 4, 19, 0, -5);
		// Thirty ticks give the script time to hand over the herbs and remove the bush.
		Host.ticks(game, 30, 0);
		assertEquals("two herbs", 2, game.player.inventory[3 + game.player.slotBaseD][2]);
		assertTrue("the bush is gone", unit(game, 11).state[7] < 0);
	}
}
