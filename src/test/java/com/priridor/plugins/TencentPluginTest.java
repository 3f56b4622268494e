/*
 * Robolectric tests of TencentPlugin as the page drives it. Each action goes through the web
 * view's "cordova" interface with a JSON array of string arguments. The tests read three things:
 * the returned status JSON, the last URL loaded into the web view (the JavaScript callbacks into
 * tencentApi), and the Open API answers logged under the tag IRequestListener.onComplete:. Sign-in
 * is answered by pressing a button of the latest alert dialog, so login has to come before any
 * action that needs a session. Every test starts from a fresh Main built in startMain.
 */
package com.priridor.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.priridor.cloudedog.Main;
import com.priridor.cloudedog.MainTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.DroidGap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TencentPluginTest {
	/**
	 * JUnit deletes the files made here after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Main main;

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Calls the plug-in as the page does, through the web view's JavaScript interface. */
	private JSONObject exec(String action, String... args) throws Exception {
		// The object registered as "cordova" is the DroidGap itself. Its exec finds the plug-in by
		// service name and answers JSON with status and message. The callback id is a fixed
		// string.
		DroidGap bridge = (DroidGap) shadowOf(MainTest.webView(main)).getJavascriptInterface("cordova");
		return new JSONObject(bridge.exec("TencentPlugin", action, "TencentPlugin1", new JSONArray(args).toString()));
	}

	private String page() {
		return shadowOf(MainTest.webView(main)).getLastLoadedUrl();
	}

	/**
	 * Idling the main looper lets work posted by the click, such as the URL the plug-in loads, run
	 * before the test reads it. The dialog is returned so tests can tell dialog instances apart.
	 */
	private AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** The last answer of the Open API, as the plug-in logs it. */
	private JSONObject lastAnswer() throws Exception {
		// Throws if nothing has been logged under this tag yet, so it is only called after a
		// request.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("IRequestListener.onComplete:");
		return new JSONObject(logs.get(logs.size() - 1).msg);
	}

	private void login() throws Exception {
		exec("login");
		click(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void loginLogoutAndAccessToken() throws Exception {
		assertEquals("OK", exec("login").getString("status"));
		// Cancel reports errorCode -1 and stores no token. A null message leaves the key out of
		// the JSON, which isNull also treats as true.
		AlertDialog cancelled = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:tencentApi.didLogin(false, {errorCode:-1})", page());
		assertTrue(exec("GetAccessToken").isNull("message"));

		exec("login");
		AlertDialog authorized = click(DialogInterface.BUTTON_POSITIVE);
		assertNotSame(cancelled, authorized);
		// The openId has to be 32 upper-case hex digits, with openType 0.
		assertTrue(page(), page().matches("javascript:tencentApi\\.didLogin\\(true, \\{openId:'[0-9A-F]{32}',openType:0\\}\\)"));
		JSONObject token = exec("GetAccessToken");
		assertEquals("OK", token.getString("status"));
		assertEquals(32, token.getString("message").length());

		// Blanking the page first proves that a login with a live session calls didLogin again by
		// itself, since the latest dialog is still the authorized one.
		main.loadUrl("about:blank");
		exec("login");
		assertSame(authorized, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(page().startsWith("javascript:tencentApi.didLogin(true, {openId:'"));

		// After logout the token is gone, and the next login has to open a fresh dialog.
		assertEquals("OK", exec("logout").getString("status"));
		assertTrue(exec("GetAccessToken").isNull("message"));
		exec("login");
		assertNotSame(authorized, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void requestsReachTheOpenApi() throws Exception {
		login();
		exec("addTopic", "a topic");
		// The answer echoes the parameters, so con carries the topic text, and ret 0 shows the
		// session was valid.
		assertEquals("shuoshuo/add_topic", lastAnswer().getString("graph_path"));
		assertEquals("a topic", lastAnswer().getString("con"));
		assertEquals(0, lastAnswer().getInt("ret"));
		exec("getUserInfo");
		assertEquals("user/get_simple_userinfo", lastAnswer().getString("graph_path"));
		exec("addPicUrl");
		assertEquals("t/add_pic_url", lastAnswer().getString("graph_path"));
		// An unknown action is answered with INVALID_ACTION rather than an exception.
		assertEquals("INVALID_ACTION", exec("noSuchAction").getString("status"));
	}

	@Test
	public void addShareSendsItsFiveFields() throws Exception {
		login();
		// The five arguments map in order to title, comment, summary, images and url.
		assertEquals("OK", exec("addShare", "title", "comment", "summary", "images", "http://example.com").getString("status"));
		assertEquals("javascript:tencentApi.addShareResponse(true,{errorCode:0})", page());
		JSONObject answer = lastAnswer();
		assertEquals("share/add_share", answer.getString("graph_path"));
		for (String field : new String[] { "title", "comment", "summary", "images" }) {
			assertEquals(field, answer.getString(field));
		}
		assertEquals("http://example.com", answer.getString("url"));
	}

	@Test
	public void withoutSessionRequestsAskToSignInAgain() throws Exception {
		// With no login first, the answer has ret 100030 and the plug-in opens a sign-in dialog.
		exec("addTopic", "a topic");
		assertEquals(100030, lastAnswer().getInt("ret"));
		AlertDialog reAuth = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(reAuth.isShowing());

		exec("addPicUrl");
		assertEquals(100030, lastAnswer().getInt("ret"));
		// A second failing request reuses the dialog already showing instead of opening another
		// one.
		assertSame(reAuth, ShadowAlertDialog.getLatestAlertDialog());
		exec("addShare", "title", "comment", "summary", "images", "http://example.com");
		// addShare passes the failing ret on to the page as its errorCode.
		assertEquals("javascript:tencentApi.addShareResponse(false,{errorCode:100030})", page());
	}

	@Test
	public void uploadPicSendsTheFileOutsideTheAppData() throws Exception {
		login();
		File picture = folder.newFile("picture.png");
		// A byte array is echoed as its length, so picture 1500 means the whole file was read and
		// sent.
		Files.write(picture.toPath(), new byte[1500]);
		exec("uploadPic", Uri.fromFile(picture).toString());
		// Cuts the answer JSON out of the callback URL.
		JSONObject answer = new JSONObject(page().replaceAll("^javascript:tencentApi\\.uploadPicResponse\\(true,(.*)\\)$", "$1"));
		assertEquals("photo/upload_pic", answer.getString("graph_path"));
		assertEquals(1500, answer.getInt("picture"));

		File inside = new File(main.getApplicationInfo().dataDir, "private.png");
		Files.write(inside.toPath(), new byte[10]);
		// A file in the app's own data directory is refused with a bare false and no answer
		// object.
		exec("uploadPic", Uri.fromFile(inside).toString());
		assertEquals("javascript:tencentApi.uploadPicResponse(false)", page());

		exec("logout");
		// Without a session the page gets false followed by an answer object.
		exec("uploadPic", Uri.fromFile(picture).toString());
		assertTrue(page(), page().startsWith("javascript:tencentApi.uploadPicResponse(false,{"));
	}

	@Test
	public void pickedPictureIsUploaded() throws Exception {
		login();
		File picture = folder.newFile("picked.png");
		Files.write(picture.toPath(), new byte[700]);
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		main.startActivityForResult(pick, 1000);
		// The result reaches DroidGap's onActivityResult, which forwards it to the plug-in
		// registered for activity results; the 700 bytes then come back as picture.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(page(), page().startsWith("javascript:tencentApi.uploadPicResponse(true,"));
		assertTrue(page(), page().contains("\"picture\":700"));
	}
}
