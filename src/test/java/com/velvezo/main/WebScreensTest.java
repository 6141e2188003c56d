/*
 * Tests the WebView screens by calling each screen's own WebViewClient with the URLs its pages
 * would visit, and then checking what the screen loads, stores or starts. The Server rule runs a
 * StubServer around each test, and setUp creates the picture folders first. open builds a screen
 * with or without a to_url, go plays a page link, and loaded reads the last URL the screen loaded.
 * Picture, scanner and dialler flows answer the screens' activity results by hand through
 * Robolectric shadows.
 */
package com.velvezo.main;

import static com.velvezo.main.TestSupport.logIn;
import static com.velvezo.main.TestSupport.redirectOf;
import static com.velvezo.main.TestSupport.sp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvezo.function.comFunction;
import com.velvezo.net.httpUtil;
import com.zbar.lib.CaptureActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * The folder for the app's saved pictures. The tests read uploaded files back from here.
	 */
	private static final String IMG = "/sdcard/velvezo/img/";
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	@Before
	public void setUp() throws Exception {
		new File(IMG).mkdirs();
		new File("/sdcard/velvezo/tmp/").mkdirs();
	}

	static <T extends Activity> T open(Class<T> screen, String toUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// A null toUrl adds no extra, so the screen falls back to its own URL.
		return Robolectric.buildActivity(screen, toUrl == null ? intent : intent.putExtra("to_url", toUrl)).setup().get();
	}

	/** Does the WebView's part: the page asks to go to url. */
	static void go(Activity screen, String url) {
		WebView web = (WebView) screen.findViewById(R.id.web_context);
		// Calling shouldOverrideUrlLoading directly runs the app's link handling without any page
		// loading.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static String loaded(Activity screen) {
		// This is the last URL passed to loadUrl, which includes javascript: calls.
		return shadowOf((WebView) screen.findViewById(R.id.web_context)).getLastLoadedUrl();
	}

	@Test
	public void eachScreenLoadsItsOwnUrlOrTheCallersToUrl() {
		// Each pair is a screen and the URL it loads when given no to_url.
		Object[][] own = { { loginActivity.class, comFunction.loginurl }, { messageActivity.class, comFunction.messageurl },
				{ accountActivity.class, comFunction.accounturl }, { couponlistActivity.class, comFunction.couponlisturl },
				{ cartActivity.class, comFunction.carturl }, { aroundActivity.class, comFunction.aroundurl },
				{ servicelistActivity.class, comFunction.manyserviceurl }, { regtosActivity.class, comFunction.regtosurl },
				{ orderlistActivity.class, comFunction.orderlisturl } };
		for (Object[] s : own) {
			assertEquals(s[1], loaded(open((Class<? extends Activity>) s[0], null)));
		}
		// The second group loads whatever to_url names, so any URL serves.
		String url = comFunction.goodsifno + "3.html";
		for (Class<? extends Activity> s : Arrays.asList(comWebViewActivity.class, shopActivity.class,
				serviceActivity.class, goodsinfoActivity.class, otherActivity.class, orderdesActivity.class,
				orderPaymentActivity.class, shipaddressActivity.class)) {
			assertEquals(url, loaded(open(s, url)));
		}
	}

	@Test
	public void loginRedirectStoresTheMemberAndClosesTheScreen() throws Exception {
		loginActivity login = open(loginActivity.class, null);
		// Posts the login form to the page's URL and keeps the redirect, which go then hands to
		// the screen.
		String to = redirectOf(loaded(login), "username=zhangsan&password=123456");
		go(login, to);
		String token = sp().getString("mtoken", "");
		// The "&" after the token makes sure the whole stored token appears in the query, not just
		// a prefix of it.
		assertTrue(token.length() > 0 && to.contains("mtoken=" + token + "&"));
		assertEquals("1", sp().getString("mid", ""));
		assertEquals("1", sp().getString("mispush", ""));
		assertEquals("123456", sp().getString("mpw", ""));
		assertTrue(login.isFinishing());
	}

	@Test
	public void reachingTheLoginPageFromAnotherScreenClearsTheLoginAndBackClosesIt() throws Exception {
		logIn("1", "123456");
		accountActivity account = open(accountActivity.class, null);
		// Going to loginurl from another screen clears all four login keys to "" and loads the
		// login page in place.
		go(account, comFunction.loginurl);
		assertEquals(comFunction.loginurl, loaded(account));
		for (String key : new String[] { "mid", "mtoken", "mispush", "mpw" }) {
			assertEquals(key, "", sp().getString(key, null));
		}
		assertFalse(account.isFinishing());
		// backurl finishes the screen.
		go(account, comFunction.backurl);
		assertTrue(account.isFinishing());
	}

	/** Taps the mlogoshow link, picks a picture from the album and crops it. */
	private static void pickAndCrop(Activity screen) {
		go(screen, comFunction.mlogoshow);
		// Item 0 of the picture dialog leads to the album.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity s = shadowOf(screen);
		Intent album = s.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// Answers the album request with a picked image URI, after which the screen asks for a
		// crop.
		s.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = s.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		// The crop answers with a 100 by 100 single-colour bitmap under the "data" extra.
		s.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
	}

	@Test
	public void croppedAccountPictureIsSavedAsJpegAndUploadedAsTheLogo() throws Exception {
		logIn("1", "123456");
		accountActivity account = open(accountActivity.class, null);
		pickAndCrop(account);
		// The upload runs in the background, so the wait polls until the success toast shows.
		TestSupport.waitFor(() -> "图片上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// Reads the profile back through the app's own httpUtil, using the stored token.
		String reply = httpUtil.queryStringForPost("getProfile", Arrays.asList(
				new BasicNameValuePair("app_mid", "1"), new BasicNameValuePair("mtoken", sp().getString("mtoken", ""))));
		String logo = new JSONObject(reply).getJSONObject("data").getString("m_logo");
		// The name is the member id 1 followed by 14 digits and .jpg.
		assertTrue(logo, logo.matches("Uploads/mlogo/mlogo_1_\\d{14}\\.jpg"));
		// substring(14) drops "Uploads/mlogo/", which is 14 characters, leaving a name such as
		// mlogo_1_ plus its digits and .jpg.
		byte[] saved = Files.readAllBytes(new File(IMG + logo.substring(14)).toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xff, saved[0]);
		assertEquals((byte) 0xd8, saved[1]);
		// The local copy must equal the file the server stored under Public.
		assertArrayEquals(saved, Files.readAllBytes(new File("target/stub-server/Public/" + logo).toPath()));
		// One reload after a successful upload.
		assertEquals(1, shadowOf((WebView) account.findViewById(R.id.web_context)).getReloadInvocations());
	}

	@Test
	public void failedUploadShowsTheFailureToastAndKeepsThePage() throws Exception {
		logIn("1", "123456");
		accountActivity account = open(accountActivity.class, null);
		// The server stops after the page has opened, so only the upload meets the failure.
		server.stop();
		pickAndCrop(account);
		TestSupport.waitFor(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed upload leaves the page without a reload.
		assertEquals(0, shadowOf((WebView) account.findViewById(R.id.web_context)).getReloadInvocations());
	}

	@Test
	public void feedbackPhotoGoesUncroppedToUpfeedbackAndItsNameIntoThePage() throws Exception {
		logIn("1", "123456");
		comWebViewActivity feedback = open(comWebViewActivity.class, comFunction.feedbackurl);
		go(feedback, comFunction.mlogoshow);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent album = shadowOf(feedback).getNextStartedActivityForResult().intent;
		// the album hands back a picture of its own
		Uri picked = Uri.parse("content://media/external/images/media/9");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Reads of the picked URI through the content resolver now return these JPEG bytes.
		shadowOf(feedback.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		shadowOf(feedback).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		// The screen reports the uploaded name by loading a javascript: URL that calls reloadmap
		// with the name.
		TestSupport.waitFor(() -> loaded(feedback).startsWith("javascript:reloadmap('ms_1_"));
		// Keeps only the argument inside ('...').
		String name = loaded(feedback).replaceAll(".*\\('(.*)'\\)", "$1");
		assertTrue(new File(IMG + name).isFile());
		assertTrue(new File("target/stub-server/Public/Uploads/feedback/" + name).isFile());
		// A feedback photo goes up without a crop request.
		assertNull(shadowOf(feedback).getNextStartedActivityForResult());
	}

	/** Taps scan on the home screen, types code into the scanner and confirms; returns the scanner's intent. */
	private static Intent scan(homeActivity home, String code) {
		home.findViewById(R.id.tv_scan).performClick();
		Intent toScanner = shadowOf(home).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
		CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, toScanner).setup().get();
		// The test expects the scanner's form to hold the text field at index 0 and the confirm
		// button at index 1.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		// Hands the scanner's result code and intent back to home, as the system would on return.
		shadowOf(home).receiveResult(toScanner, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		return toScanner;
	}

	@Test
	public void scannedDigitsOpenTheirGoodsScanPage() {
		homeActivity home = open(homeActivity.class, null);
		scan(home, "6901234");
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(comWebViewActivity.class.getName(), page.getComponent().getClassName());
		// Scanned digits open goodsscan followed by the code and ".html".
		assertEquals(comFunction.goodsscan + "6901234.html", page.getStringExtra("to_url"));
	}

	@Test
	public void scannedTextThatIsNotDigitsShowsTheToastAndACancelledScanNothing() {
		homeActivity home = open(homeActivity.class, null);
		// Text that is not only digits gives a toast, and the cancelled result after it starts
		// nothing.
		Intent toScanner = scan(home, "http://example.com/12");
		assertEquals("扫描到的信息不是商品地址！", ShadowToast.getTextOfLatestToast());
		shadowOf(home).receiveResult(toScanner, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void telLinkOpensTheDialler() {
		comWebViewActivity page = open(comWebViewActivity.class, comFunction.vanotice);
		go(page, "tel:400-800-1234");
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());
		// The tel: link opens the dialler with the same URI, and the page's own URL stays the last
		// one loaded.
		assertEquals(comFunction.vanotice, loaded(page));
	}
}
