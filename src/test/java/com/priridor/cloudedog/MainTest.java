/*
 * Robolectric tests of Main's start-up and of its SMS path. One builds the activity and checks the
 * splash dialog's image and the first page address loaded. The other broadcasts a received-SMS
 * intent carrying three raw PDUs, runs the main looper, and parses the JavaScript URL the web view
 * last loaded to see what the page got. The webView helper is shared with TencentPluginTest, which
 * reaches the page the same way.
 */
package com.priridor.cloudedog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Assumes the WebView is the first child of the content frame; any other view in that place
	 * makes the cast throw.
	 */
	public static WebView webView(Main main) {
		return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Reads two hex digits per byte, so "0AFF" gives {10, -1} after the byte cast; an odd last
	 * digit is dropped by the integer division.
	 */
	static byte[] pdu(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	@Test
	public void startsWithTheSplashAndLoadsThePage() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The splash has to be the latest dialog recorded during setup; a dialog shown later would
		// make these checks read the wrong one.
		Dialog splash = ShadowDialog.getLatestDialog();
		ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(splash.isShowing());
		assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("file:///android_asset/www/index.html?theme=Iphone", shadowOf(webView(main)).getLastLoadedUrl());
	}

	@Test
	public void incomingSmsReachThePage() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// getMessagesFromIntent reads the "pdus" array, one SmsMessage per entry, and parses each
		// entry in the "format" given, here 3GPP.
		Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] { pdu("00040B915155214365F700004210203040500009C8329BFD064D9B53"),
						pdu("00040B915155674523F100004210203040600007C3309B0D6A9701"),
						pdu("00040B915155674523F100004210203040700018D372583E4683F0AEF1BBFDFAC57B25990C9D2EC964") })
				.putExtra("format", "3gpp");
		main.sendBroadcast(intent);
		// Broadcast delivery is posted to the main looper, so the looper has to be idled before
		// the page URL exists.
		shadowOf(Looper.getMainLooper()).idle();

		// The web view percent-decodes a javascript: URL before it runs it.
		String url = Uri.decode(shadowOf(webView(main)).getLastLoadedUrl());
		String prefix = "javascript:app.sms.onSmsReceived(";
		assertTrue(url, url.startsWith(prefix) && url.endsWith(")"));
		// Strips the call prefix and the closing parenthesis, leaving the JSON array of messages.
		JSONArray messages = new JSONArray(url.substring(prefix.length(), url.length() - 1));
		assertEquals(3, messages.length());
		JSONObject first = messages.getJSONObject(0), second = messages.getJSONObject(1);
		assertEquals("Hello SMS", first.getString("content"));
		assertEquals("+15551234567", first.getString("number"));
		assertEquals(1704164645000L, first.getLong("time"));
		assertEquals("Call me", second.getString("content"));
		assertEquals("+15557654321", second.getString("number"));
		assertEquals(1704164646000L, second.getLong("time"));
		// This content still reads %22 after the single decode above, so it checks that a percent
		// sign in a message survives the web view's own decoding instead of turning into a quote.
		assertEquals("Search x.com/?q=%22hi%22", messages.getJSONObject(2).getString("content"));
	}
}
