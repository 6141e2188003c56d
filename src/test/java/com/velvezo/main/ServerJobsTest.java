/*
 * Runs the welcome start, the update offer and the home tab against the StubServer that the Server
 * rule starts before each test. welcomeActivity's version check stores what it learns in the app's
 * settings, then logs a stored member in through its WebView and opens mainActivity. The tests do
 * the WebView's network part themselves with redirectOf and feed the result to the app's
 * WebViewClient. The static helpers are shared with MemberSettingTest: they read stored settings
 * and the next opened screen, take the centre colour of loaded pictures, and walk the update
 * dialog.
 */
package com.velvezo.main;

import static org.junit.Assert.assertArrayEquals;
import static com.velvezo.main.TestSupport.logIn;
import static com.velvezo.main.TestSupport.redirectOf;
import static com.velvezo.main.TestSupport.sp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvezo.function.comFunction;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start, the update and the home tab: the app's own code against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	/**
	 * The app downloads the update here. acceptUpdate compares it byte for byte with the server's
	 * copy.
	 */
	static final File APK = new File("/sdcard/velvezo/tmp/velvezo_1_1.apk");
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	/** The stored settings of these keys, joined by "|" ("" for a missing one). */
	static String stored(String... keys) {
		// For example, with vsn_name "1.1" and no vsn_code stored, stored("vsn_name", "vsn_code")
		// gives "1.1|".
		return Arrays.stream(keys).map(key -> sp().getString(key, "")).collect(Collectors.joining("|"));
	}

	/** The screen that the given one opens next, and the to_url it gets. */
	static String opened(Activity a) throws Exception {
		Intent next = TestSupport.nextStarted(a);
		// The short class name of an app activity starts with ".", so ".mainActivity" with no
		// to_url gives "mainActivity null".
		return next.getComponent().getShortClassName().replace(".", "") + " " + next.getStringExtra("to_url");
	}

	/** Starts the app (the version check) and answers the intent that opens mainActivity. */
	static Intent start() throws Exception {
		// nextStarted idles the looper until welcome starts its next screen, and fails after 10
		// seconds.
		return TestSupport.nextStarted(Robolectric.buildActivity(welcomeActivity.class).setup().get());
	}

	static int centre(Bitmap b) {
		// Integer halving, so a 64 px square is read at (32, 32).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The colour in the middle of a loaded picture; 0 for none. */
	static int centre(Drawable d) {
		// Returning 0 for anything not bitmap-backed lets waits poll until a picture has arrived.
		return d instanceof BitmapDrawable ? centre(((BitmapDrawable) d).getBitmap()) : 0;
	}

	static int centre(View image) {
		return centre(((ImageView) image).getDrawable());
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The update dialog: both versions, then its yes: the server's APK downloaded and installed. */
	static void acceptUpdate(Activity screen) throws Exception {
		// The latest dialog must be the update prompt. Its texts set the installed 1.0 against the
		// offered 1.1.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("当前版本：1.0", text(d.findViewById(R.id.tv_v_d_title)));
		assertEquals("发现新版本 1.1，是否立即更新？", text(d.findViewById(R.id.tv_v_d_content)));
		d.findViewById(R.id.tv_yes).performClick();
		// The install intent starts only after the download completes.
		Intent install = TestSupport.nextStarted(screen);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(APK), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/Public/apk/velvezo_1.1.apk").toPath()),
				Files.readAllBytes(APK.toPath()));
	}

	private static WebView loginWeb(welcomeActivity welcome) throws Exception {
		WebView web = (WebView) welcome.findViewById(R.id.web_context);
		// The login page loads after the background version check, so the wait polls until some
		// URL has been loaded.
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return web;
	}

	// ---- start

	@Test
	public void startStoresTheNewVersionAndLogsTheStoredMemberIn() throws Exception {
		// A stored member id and password make welcome log in by itself.
		sp().edit().putString("mid", "1").putString("mpw", "123456").commit();
		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		WebView web = loginWeb(welcome);
		// The version name, code and APK path from the server are stored as three settings.
		assertEquals("1.1|2|../../Public/apk/velvezo_1.1.apk", stored("vsn_name", "vsn_code", "vsn_apppath"));
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(comFunction.API_URL + "index?mid=1&password=123456", url);

		// redirectOf performs the GET without following redirects. It returns the Location with
		// the member's data in its query, which then goes to the app's WebViewClient as a page
		// redirect would.
		String to = redirectOf(url, null);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, to);
		// The regex takes the mtoken value out of the redirect's query.
		assertEquals("1|" + to.replaceFirst(".*mtoken=([^&]*).*", "$1") + "|1|123456", stored("mid", "mtoken", "mispush", "mpw"));
		assertEquals("mainActivity null", opened(welcome));
	}

	@Test
	public void upToDateAppStoresNoVersionAndAWrongPasswordToastsAndOpensMain() throws Exception {
		// the server compares with the installed versionCode, which the app sends
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
		sp().edit().putString("mid", "1").putString("mpw", "wrong").commit();
		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		WebView web = loginWeb(welcome);
		// Against installed versionCode 2, the server reports nothing newer, so no version is
		// stored.
		assertEquals("||", stored("vsn_name", "vsn_code", "vsn_apppath"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirectOf(shadowOf(web).getLastLoadedUrl(), null));
		// The wrong password's redirect leads to the failure toast and an empty stored token.
		assertEquals("自动登录失败", ShadowToast.getTextOfLatestToast());
		assertEquals("", sp().getString("mtoken", null));
		assertEquals("mainActivity null", opened(welcome));
	}

	@Test
	public void aLoginPageThatCannotLoadToastsAndOpensMain() throws Exception {
		sp().edit().putString("mid", "1").putString("mpw", "123456").commit();
		welcomeActivity welcome = Robolectric.buildActivity(welcomeActivity.class).setup().get();
		WebView web = loginWeb(welcome);
		// Reports a load error as the WebView would, which takes the same failure path as a
		// refused login.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused",
				shadowOf(web).getLastLoadedUrl());
		assertEquals("自动登录失败", ShadowToast.getTextOfLatestToast());
		assertEquals("mainActivity null", opened(welcome));
	}

	@Test
	public void withoutTheServerStartStoresNoVersionAndOpensMain() throws Exception {
		// With the server down before welcome starts, the version request fails, yet the app still
		// opens main.
		server.stop();
		assertEquals(mainActivity.class.getName(), start().getComponent().getClassName());
		assertEquals("", stored("vsn_name"));
	}

	// ---- update

	@Test
	public void mainOffersTheNewVersionOnceAndItsYesDownloadsAndInstallsTheApk() throws Exception {
		APK.delete();
		// mainActivity gets the intent that start() returned, after the version check stored 1.1.
		mainActivity main = Robolectric.buildActivity(mainActivity.class, start()).setup().get();
		// vsn_code is empty again once main has set up, which the test name ties to offering the
		// version once.
		assertEquals("", stored("vsn_code"));
		acceptUpdate(main);
	}

	// ---- home

	private homeActivity loadedHome() throws Exception {
		// Banner and goods-type pictures load asynchronously, so the wait covers three rows, the
		// iv_four tile and the last row's picture.
		homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.ll_gt);
		TestSupport.waitFor(() -> rows.getChildCount() == 3 && centre(home.findViewById(R.id.iv_four)) != 0
				&& centre(rows.getChildAt(2).findViewById(R.id.iv_gtype)) != 0);
		return home;
	}

	@Test
	public void closingHomeStopsItsBannerTimer() throws Exception {
		// destroy runs onDestroy, and the private executor is read by reflection to check that it
		// has shut down.
		homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().destroy().get();
		assertTrue(((ExecutorService) ReflectionHelpers.getField(home, "scheduledExecutorService")).isShutdown());
	}

	@Test
	public void homeShowsTheServersBannersTilesAndGoodsTypes() throws Exception {
		homeActivity home = loadedHome();
		// Parallel arrays: index i gives the tile's name and picture views together with the
		// expected texts and colours of tile i and row i.
		int[] names = {R.id.tv_two, R.id.tv_three, R.id.tv_four}, tiles = {R.id.iv_two, R.id.iv_three, R.id.iv_four};
		String[] tileNames = {"家政保洁", "家电维修", "送水上门"}, rowNames = {"新鲜果蔬", "粮油副食", "日用百货"};
		int[] tileColours = {0xFFF0A028, 0xFF7850C8, 0xFF28AAAA}, rowColours = {0xFFC85A8C, 0xFF5A783C, 0xFF64646E};
		ViewGroup rows = (ViewGroup) home.findViewById(R.id.ll_gt);
		for (int i = 0; i < 3; i++) {
			assertEquals(tileNames[i], text(home.findViewById(names[i])));
			assertEquals(tileColours[i], centre(home.findViewById(tiles[i])));
			assertEquals(rowNames[i], text(rows.getChildAt(i).findViewById(R.id.tv_gtype)));
			assertEquals(rowColours[i], centre(rows.getChildAt(i).findViewById(R.id.iv_gtype)));
		}

		// at page 1 the pager holds all three pages (the auto-advance moves it only while the looper runs)
		ViewPager pager = (ViewPager) home.findViewById(R.id.vp_map);
		Set<Integer> banners = new HashSet<>();
		// The auto-advance may have moved the pager, so each round sets item 1 again. That keeps
		// one page on each side as a child, three in all.
		TestSupport.waitFor(() -> {
			pager.setCurrentItem(1);
			banners.clear();
			for (int i = 0; i < pager.getChildCount(); i++) {
				banners.add(centre(pager.getChildAt(i)));
			}
			return pager.getChildCount() == 3 && !banners.contains(0);
		});
		assertEquals(Set.of(0xFFDC3C3C, 0xFF3C8CDC, 0xFF3CB45A), banners);
		// the dots as drawn: one a page, the current one selected
		StringBuilder dots = new StringBuilder();
		// The Canvas records each bitmap the indicator draws, by centre colour. With item 1
		// current, ".o." means the middle dot is the one drawn in the selected colour.
		home.findViewById(R.id.pv_map_list).draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint p) {
				dots.append(centre(b) == 0xFF2BAF5B ? "o" : centre(b) == 0xFFD6D6D6 ? "." : "?");
			}

			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
				// Sends bitmaps drawn with rectangles to the same record, whichever overload the
				// indicator uses.
				drawBitmap(b, 0f, 0f, p);
			}
		});
		assertEquals(".o.", dots.toString());
		// a tap opens the tapped banner's page (the third: goods 7); a goods page in goodsinfoActivity
		pager.setCurrentItem(2);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (centre(pager.getChildAt(i)) == 0xFF3CB45A) {
				pager.getChildAt(i).performClick();
			}
		}
		assertEquals("goodsinfoActivity " + comFunction.goodsifno + "7.html", opened(home));
	}

	@Test
	public void tilesAskForLoginUntilLoggedInAndRowsOpenTheirShop() throws Exception {
		homeActivity home = loadedHome();
		// Before any login, a tile opens loginActivity without a to_url.
		home.findViewById(R.id.rl_two).performClick();
		assertEquals("loginActivity null", opened(home));
		logIn("1", "123456");
		home.findViewById(R.id.rl_three).performClick();
		// Once logged in, the same kind of tile opens its service page, here with id 2.
		assertEquals("serviceActivity " + comFunction.indexserviceurl + "2", opened(home));
		((ViewGroup) home.findViewById(R.id.ll_gt)).getChildAt(1).performClick();
		// The second row opens its shop for goods type 5.
		assertEquals("shopActivity " + comFunction.service_model_gtyp + "5", opened(home));
	}

	@Test
	public void withoutTheServerHomeToastsItsErrorAndShowsNothing() throws Exception {
		server.stop();
		homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
		// With the server down, home shows exactly one toast, whose text is "601".
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("601", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.ll_gt)).getChildCount());
		// The pager's adapter holds no pages.
		assertEquals(0, ((ViewPager) home.findViewById(R.id.vp_map)).getAdapter().getCount());
	}
}
