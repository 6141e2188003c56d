/*
 * Checks that the order list opens its detail, payment and goods screens from their links, with
 * each link passed as to_url. It also checks that the list loads other list URLs in place and
 * closes on the back URL. The payment tests check that the result is OK only after the payback URL
 * is reached, and that only then does the list reload its web view. The last test checks that five
 * address flows each return from their edit and add pages to their list, and that each closes from
 * its list.
 */
package com.velvezo.main;

import static com.velvezo.main.WebScreensTest.go;
import static com.velvezo.main.WebScreensTest.loaded;
import static com.velvezo.main.WebScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.velvezo.function.comFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressOrderTest {
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	/**
	 * Counts reload() calls recorded on the screen's web_context WebView.
	 */
	private static int reloads(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.web_context)).getReloadInvocations();
	}

	/**
	 * Each call consumes one started intent, so the calls must follow the order of the go() steps.
	 */
	private static void assertOpens(Activity from, Class<?> screen, String url) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getStringExtra("to_url"));
	}

	@Test
	public void orderListOpensItsScreensFromTheirLinksAndClosesOnBack() {
		orderlistActivity list = open(orderlistActivity.class, null);
		String des = comFunction.orderdesurl + "/oid/5.html", goods = comFunction.goodsifno + "3.html";
		String pay = comFunction.paymenturl2 + "5";
		go(list, des);
		assertOpens(list, orderdesActivity.class, des);
		go(list, pay);
		assertOpens(list, orderPaymentActivity.class, pay);
		go(list, goods);
		assertOpens(list, goodsinfoActivity.class, goods);
		// A list URL with a query string matches no screen link, so it stays in this screen.
		String other = comFunction.orderlisturl + "?type=2";
		go(list, other);
		assertEquals(other, loaded(list));
		assertFalse(list.isFinishing());
		go(list, comFunction.backurl);
		assertTrue(list.isFinishing());
	}

	/** Opens payment from the order list; returns its intent to the list. */
	private static Intent payFrom(orderlistActivity list) {
		go(list, comFunction.paymenturl2 + "5");
		// Payment is started for a result, so its intent is taken from the queue of activities
		// started for a result.
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	@Test
	public void paymentReachingPaybackReturnsAResultAndTheOrderListReloads() {
		orderlistActivity list = open(orderlistActivity.class, null);
		Intent toPay = payFrom(list);
		orderPaymentActivity pay = open(orderPaymentActivity.class, toPay.getStringExtra("to_url"));
		go(pay, comFunction.paybackurl + "success");
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		// Delivers the payment screen's result code and intent to the list as the answer to toPay.
		shadowOf(list).receiveResult(toPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		// An OK result must cause exactly one reload.
		assertEquals(1, reloads(list));
	}

	@Test
	public void paymentLeftWithoutReachingPaybackLeavesTheOrderListAsItIs() {
		orderlistActivity list = open(orderlistActivity.class, null);
		Intent toPay = payFrom(list);
		orderPaymentActivity pay = open(orderPaymentActivity.class, toPay.getStringExtra("to_url"));
		// the plain order list is not the payment result
		go(pay, comFunction.orderlisturl);
		// No setResult call was made, so the code stays at the default RESULT_CANCELED, and no
		// reload follows.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
		shadowOf(list).receiveResult(toPay, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertEquals(0, reloads(list));
	}

	@Test
	public void eachAddressFlowGoesBackFromEditAndAddToItsListAndClosesFromTheList() {
		// Each row holds a list URL, an edit URL and an add URL. Edit URLs take the id either as
		// "?id=3" or appended directly, following each flow's own form.
		String[][] flows = {
				{ comFunction.shipaddressurl, comFunction.shipaddressediturl + "?id=3", comFunction.shipaddressaddurl },
				{ comFunction.indexshipaddressurl, comFunction.indexshipaddressediturl + "3", comFunction.indexshipaddressaddurl },
				{ comFunction.serviceshipaddressurl, comFunction.serviceshipaddressediturl + "3", comFunction.serviceshipaddressaddurl },
				{ comFunction.repairaddress, comFunction.repairaddressedit + "?id=3", comFunction.repairaddressadd },
				{ comFunction.ordershipaddressurl, comFunction.ordershipaddressediturl + "3", comFunction.ordershipaddressaddurl } };
		for (String[] flow : flows) {
			shipaddressActivity screen = open(shipaddressActivity.class, flow[0]);
			for (String page : new String[] { flow[1], flow[2] }) {
				go(screen, page);
				assertEquals(page, loaded(screen));
				go(screen, comFunction.backurl);
				// After back from an edit or add page, the screen must show the flow's list URL
				// again and stay open. The page serves as the failure message.
				assertEquals(page, flow[0], loaded(screen));
				assertFalse(page, screen.isFinishing());
			}
			// The hardware back key on the list page itself closes the screen.
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(flow[0], screen.isFinishing());
		}
		// back from a page outside the flows closes the screen too
		shipaddressActivity screen = open(shipaddressActivity.class, comFunction.shipaddressurl);
		go(screen, comFunction.goodsifno + "3.html");
		go(screen, comFunction.backurl);
		assertTrue(screen.isFinishing());
	}
}
