/*
 * Robolectric tests for the "GOOGLEPAY:" commands that reach Java through ScryerJNI.handleCommand,
 * covering price lookup, placing an order, verifying a purchase and consuming it, failure toasts
 * and the logged partner events. Game binds a PlayBillingService and starts the game activity.
 * verifyURL starts a local verify server that records each request body and answers with the
 * purchase token it finds there. Verification and consumption finish off the test thread, so the
 * tests poll store.owns until the token is gone.
 */
package com.tordetix.scryer.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingService;
import com.sun.net.httpserver.HttpServer;
import com.tordetix.invade.GameActivity;
import com.tordetix.scryer.Game;
import com.tordetix.scryer.ScryerJNI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class GooglePayInterfaceTest {
	HttpServer server;
	/**
	 * A Vector, so that the server's handler threads and the test thread can add to it and read it
	 * under the list's own locking.
	 */
	List<String> received = new Vector<String>();

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** The game's verify server on 127.0.0.1: answers each receipt's purchase token. */
	String verifyURL() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/verify", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			received.add(body);
			// Pulls the token out of the URL-encoded receipt JSON in the form body. For example,
			// "...purchaseToken%22%3A%22token-1%22..." becomes the reply "token-1\n". If nothing
			// matches, replaceAll leaves the whole body as the reply.
			byte[] token = body.replaceAll(".*purchaseToken%22%3A%22(.*?)%22.*", "$1\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, token.length);
			exchange.getResponseBody().write(token);
			exchange.close();
		});
		server.start();
		// The uid=7 query must come back as the first form field of the verify body, as the
		// assertion on the receipt checks.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/verify?uid=7";
	}

	@Test
	public void pricesAreAskedThenRead() throws Exception {
		PlayBillingService store = Game.bindBilling();
		store.addProduct("gold", 990000, "USD");
		Game.start();
		ShadowLooper.idleMainLooper();
		// The comma-separated list may hold empty entries and unknown ids. getSkuDetails in
		// PlayBillingService skips ids that are not in its catalogue, so silver gets no price.
		assertEquals("true", ScryerJNI.handleCommand("GOOGLEPAY:requestItemPrices", "gold,,silver,"));
		// 990000 micros is 0.99 USD, which addProduct formats as "$0.99". An id with no known
		// price answers "???".
		assertEquals("$0.99", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalPrice", "gold"));
		assertEquals("???", ScryerJNI.handleCommand("GOOGLEPAY:getItemLocalPrice", "silver"));
		assertEquals("true", ScryerJNI.handleCommand("SDK:CHARGE:supportLocalPrice", ""));
	}

	@Test
	public void anOrderWithoutBillingFails() throws Exception {
		Game.start();
		// The argument is tab-separated: the verify URL, the order id, then two product fields.
		// With no billing service bound, the order fails with a toast and two partner events.
		ScryerJNI.handleCommand("GOOGLEPAY:placeOrder", verifyURL() + "\torder-1\tgold\tgold");
		assertEquals("GooglePlay service is not ready.", ShadowToast.getTextOfLatestToast());
		assertEquals("[30014, 30012]", Game.logs("partnerEvent").toString());
	}

	@Test
	public void aPurchaseIsVerifiedAndConsumedAndACancelFails() throws Exception {
		PlayBillingService store = Game.bindBilling();
		GameActivity game = Game.start().get();
		ShadowLooper.idleMainLooper();
		assertEquals("true", ScryerJNI.handleCommand("GOOGLEPAY:placeOrder", verifyURL() + "\torder-1\tgold\tgold"));
		// A placed order launches the store's buy intent as an IntentSender for a result, which is
		// why a request must be recorded.
		assertNotNull(shadowOf(game).getLastIntentSenderRequest());

		String[] purchase = store.addPurchase("gold", "token-1");
		// Builds the result that the buy flow would return from the signed purchase that
		// addPurchase recorded, as the buy intent itself leads nowhere.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0])
				.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		shadowOf(game).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_OK, result);
		// Verification and consumption run off the main thread, so the test waits up to 10 s for
		// the store to lose the token.
		for (int i = 0; i < 200 && store.owns("token-1"); i++)
			Thread.sleep(50);
		// The body must be the uid query field, followed by the URL-encoded receipt JSON that
		// begins with productId, and then a signature field.
		assertTrue(received.get(0).startsWith("uid=7&receipt=%7B%22productId%22%3A%22gold%22"));
		assertTrue(received.get(0).contains("&signature="));
		assertFalse(store.owns("token-1"));

		// A user cancel, with RESPONSE_CODE 1, must show no toast and add no partner event beyond
		// the two logged when the order was placed.
		shadowOf(game).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("[30014, 30012]", Game.logs("partnerEvent").toString());

		// RESULT_OK with no purchase data or signature must end in this toast.
		shadowOf(game).callOnActivityResult(IabHelperV3.REQUEST_CODE, Activity.RESULT_OK, new Intent());
		assertEquals("Null purchase data or signature data.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterARestartOwnedPurchasesAreVerifiedWithTheSavedUrl() throws Exception {
		Game.start();
		// No billing is bound yet, so this order fails, but the verify URL is kept and the later
		// start uses it.
		ScryerJNI.handleCommand("GOOGLEPAY:placeOrder", verifyURL() + "\torder-1\tgold\tgold");
		PlayBillingService store = Game.bindBilling();
		store.addPurchase("gold", "token-2");
		// On this second start an already owned purchase is found, verified at the saved URL and
		// consumed. The loop runs the main looper each round so that those steps can proceed.
		Game.start();
		for (int i = 0; i < 200 && store.owns("token-2"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertFalse(store.owns("token-2"));
		assertTrue(received.get(0).startsWith("uid=7&receipt="));
	}
}
