/*
 * Drives memberActivity and settingActivity against the StubServer that the Server rule starts
 * before each test. A test sets up a login with TestSupport.logIn, or writes the stored settings
 * directly, then builds a screen and clicks a row. It then waits on the main looper for a toast,
 * an icon or a stored setting to change. The rule can also swap the StubServer for a server with a
 * fixed reply and restore it later, which feeds the screens refused, unreadable or cut-off
 * replies.
 */
package com.velvezo.main;

import static com.velvezo.main.ServerJobsTest.centre;
import static com.velvezo.main.TestSupport.logIn;
import static com.velvezo.main.TestSupport.sp;
import static com.velvezo.main.ServerJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvezo.function.comFunction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The member centre and the settings: the app's own code against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MemberSettingTest {
	@Rule
	public final TestSupport.Server server = new TestSupport.Server();

	/** The text of the next toast after the given number shown. */
	private static String toastAfter(int shown) throws Exception {
		// ShadowToast keeps counting across the whole test unless reset, so callers pass how many
		// toasts came before. For example, toastAfter(1) returns the second toast's text once it
		// shows.
		TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static int pushIcon(settingActivity setting) {
		// getCreatedFromResId gives the resource id the drawable was built from, so the icons are
		// compared by id, not by pixels.
		return shadowOf(((ImageView) setting.findViewById(R.id.iv_select)).getDrawable()).getCreatedFromResId();
	}

	// ---- member centre

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws the avatar's circle for real
	public void memberCentreShowsNameCoinsAndRoundAvatar() throws Exception {
		// logIn writes mid, mtoken, mispush and mpw before the screen is built, so memberActivity
		// reads a valid login.
		logIn("1", "123456");
		memberActivity member = Robolectric.buildActivity(memberActivity.class).setup().get();
		TextView header = (TextView) member.findViewById(R.id.tv_header);
		// the server's m1.png (64 px, 0xFAC800) cut round at 150 dp
		TestSupport.waitFor(() -> centre(header.getCompoundDrawables()[1]) == 0xFFFAC800);
		Bitmap avatar = ((BitmapDrawable) header.getCompoundDrawables()[1]).getBitmap();
		// 150 dp in pixels, for example 150 at density 1 or 300 at density 2.
		assertEquals((int) (150 * member.getResources().getDisplayMetrics().density), avatar.getWidth());
		// A corner pixel of 0 means the area outside the circle is transparent.
		assertEquals(0, avatar.getPixel(0, 0));
		assertEquals("zhangsan", text(header));
		assertEquals("120积分", text(member.findViewById(R.id.tv_myscon)));
	}

	@Test
	public void expiredOrReplacedTokenIsClearedWithItsMessage() throws Exception {
		// Writes a token that the server is expected to refuse, without logging in first.
		sp().edit().putString("mid", "1").putString("mtoken", "expired").commit();
		Robolectric.buildActivity(memberActivity.class).setup();
		assertEquals("登录已过期，请重新登录", toastAfter(0));
		// The token is cleared to "", not removed, so a null default still reads "".
		assertEquals("", sp().getString("mtoken", null));

		// The second login gives the member a new token at the server. Storing the first token
		// again makes the app present one that was replaced, and the next toast is the second of
		// the test.
		String replaced = logIn("1", "123456");
		logIn("1", "123456");
		sp().edit().putString("mtoken", replaced).commit();
		Robolectric.buildActivity(memberActivity.class).setup();
		assertEquals("您的账号已在其他设备登录，请重新登录", toastAfter(1));
		assertEquals("", sp().getString("mtoken", null));
	}

	// ---- settings

	@Test
	public void pushSwitchSetsPushOnTheServerAndSwapsTheIcon() throws Exception {
		logIn("1", "123456");
		settingActivity setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		// logIn stored mispush as 1, which shows as icon_on.
		assertEquals(R.drawable.icon_on, pushIcon(setting));
		setting.findViewById(R.id.rl_push).performClick();
		TestSupport.waitFor(() -> pushIcon(setting) == R.drawable.icon_off);
		assertEquals("0", sp().getString("mispush", ""));
		// A fresh login at the server echoes the member's push setting in its redirect query,
		// which shows the change reached the server.
		assertTrue(TestSupport.redirectOf(comFunction.API_URL + "index?mid=1&password=123456", null).contains("&mispush=0&"));
	}

	@Test
	public void refusedOrUnreadablePushReplyChangesNothing() throws Exception {
		logIn("1", "123456");
		// The token is overwritten after the login, so the server refuses the push request.
		sp().edit().putString("mtoken", "expired").commit();
		settingActivity setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		setting.findViewById(R.id.rl_push).performClick();
		assertEquals("Login expired, please log in again", toastAfter(0));
		assertEquals("1", sp().getString("mispush", ""));
		assertEquals(R.drawable.icon_on, pushIcon(setting));
		// a reply that is not the API's JSON is no success either
		server.replaceWith("<html>busy</html>", false);
		setting.findViewById(R.id.rl_push).performClick();
		assertTrue(toastAfter(1).contains("JSONException"));
		assertEquals("1", sp().getString("mispush", ""));
		assertEquals(R.drawable.icon_on, pushIcon(setting));
	}

	@Test
	public void updateRowOffersTheNewVersionAndDownloadsAndInstallsIt() throws Exception {
		// The file is deleted first, so its presence afterwards proves a fresh download.
		ServerJobsTest.APK.delete();
		// The welcome version check stores the 1.1 version that the settings row reads.
		ServerJobsTest.start();
		settingActivity setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		assertEquals("发现新版本：1.1", text(setting.findViewById(R.id.tv_updata)));
		assertEquals(View.VISIBLE, setting.findViewById(R.id.iv_new).getVisibility());
		setting.findViewById(R.id.rl_updata).performClick();
		ServerJobsTest.acceptUpdate(setting);
	}

	@Test
	public void aDownloadCutOffToastsLeavesNoFileAndTheNextTryInstallsTheWholeApk() throws Exception {
		ServerJobsTest.APK.delete();
		ServerJobsTest.start();
		settingActivity setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		// With cut, the reply is sent with length 0, which HttpServer sends chunked. The handler
		// then throws before the final chunk, so the reader meets a premature end.
		server.replaceWith("PK partial", true);
		setting.findViewById(R.id.rl_updata).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
		assertTrue(toastAfter(0).contains("Premature EOF"));
		assertFalse(ServerJobsTest.APK.exists());
		// A failed download starts no install screen.
		assertNull(shadowOf(setting).getNextStartedActivity());
		// Puts the StubServer back on the same port, so the same row click can run the whole
		// update.
		server.restore();
		setting.findViewById(R.id.rl_updata).performClick();
		ServerJobsTest.acceptUpdate(setting);
	}

	@Test
	public void withoutANewVersionTheUpdateRowSaysSoAndOffersNothing() throws Exception {
		// No start() call here, so no newer version is stored.
		settingActivity setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		assertEquals("已是最新版本", text(setting.findViewById(R.id.tv_updata)));
		assertEquals(View.GONE, setting.findViewById(R.id.iv_new).getVisibility());
		setting.findViewById(R.id.rl_updata).performClick();
		// With no new version, a click on the row opens no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
