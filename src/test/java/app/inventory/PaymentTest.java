/*
 * Checks the payment flow in consumeResource: Host.answer runs the call on the test thread while
 * its presser answers the confirmation dialog. NetworkState.status keeps the outcome of the send,
 * and in this headless host it ends at 5, which the first assert calls a failed send. The last
 * test replaces consumeResource with one that always pays, and checks what the two paid events
 * grant.
 */
package app.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaymentTest {

	@Test
	public void aPaymentAsksSendsItsSmsAndAnswersUnpaid() throws Exception {
		final AppContext game = Host.newGame();
		// paid starts true, so the assert shows that the call itself returned false.
		final boolean[] paid = {true};
		Host.said.removeAllElements();
		Host.answer(-5, new Runnable() {
			public void run() {
				paid[0] = game.consumeResource(6, game.payBase + game.payOffset, 6);
			}
		});
		assertFalse(paid[0]);
		assertEquals("the send failed", 5, NetworkState.status);
		assertTrue(Host.said.contains(game.texts[116]));
		assertTrue(Host.said.contains(game.texts[108]));
	}

	@Test
	public void noToTheQuestionSendsNothing() throws Exception {
		final AppContext game = Host.newGame();
		// status is cleared first, so any send attempt would leave it nonzero.
		NetworkState.status = 0;
		final boolean[] paid = {true};
		Host.answer(-7, new Runnable() {
			public void run() {
				paid[0] = game.consumeResource(3, game.payBase + game.payOffset, 3);
			}
		});
		assertFalse(paid[0]);
		assertEquals(0, NetworkState.status);
	}

	@Test
	public void aMessageThatWasSentGrantsTheChestAndTheFullVersion() throws Exception {
		Host.start();
		// This subclass approves every fee, so talking to the chest at (10,10) must grant flag 4,
		// item 186, 500 gold and the open chest cell. The guard at (20,18) must then set flag 6
		// and open his cell.
		AppContext game = Host.newGame(new AppContext(Host.canvas) {
			boolean consumeResource(int fee, int index, int alternative) {
				return true;
			}
		});
		EventTest.talk(game, 10, 10, 2, -5);
		assertEquals(1, game.textUtil.flags[4]);
		assertEquals("the stone in the chest", 1, game.player.inventory[186 - game.player.slotBaseB][2]);
		assertEquals(500, game.player.gold);
		assertEquals("the chest is open", 7, game.cells[1][4]);
		EventTest.talk(game, 20, 18, 1, -5);
		assertEquals(1, game.textUtil.flags[6]);
		assertEquals("the guard lets the hero by", 7, game.cells[1][5]);
		assertTrue("and the game was saved", MainMIDlet.hasSaveData);
	}
}
