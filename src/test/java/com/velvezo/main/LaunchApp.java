/*
 * Walks the app from the manifest's launcher intent to mainActivity, one activity at a time, with
 * a StubServer running for the whole walk. start builds and resumes each screen, runs the main
 * looper's pending work and prints the screen. TestSupport.nextStarted then supplies the intent
 * that screen fires next. Once mainActivity is reached, the code waits for the home tab's
 * background loads and draws the whole window into a bitmap. The finally block stops the server
 * even if a step fails or times out.
 */
package com.velvezo.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvezo.server.StubServer;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its users would, with Robolectric as the host and the stand-in server beside it:
 * the manifest's launcher intent, then each screen that it leads to, up to mainActivity's home tab.
 * Prints every screen with its visible texts and toasts, and saves the home tab as
 * target/velvezo-home.png. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		StubServer server = TestSupport.startServer();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// The launcher intent comes from the manifest's launcher activity and carries an
			// explicit component, which start needs to load the class.
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity screen = start(intent);
			// Ends only when a started screen is a mainActivity. A screen that never starts
			// another makes nextStarted fail after its 10-second limit.
			while (!(screen instanceof mainActivity)) {
				screen = start(TestSupport.nextStarted(screen));
			}
			// The home tab's view is the first child of ll_main.
			final View home = ((LinearLayout) screen.findViewById(R.id.ll_main)).getChildAt(0);
			// Waits until at least one goods-type row exists and iv_two holds a loaded bitmap, so
			// the saved picture is of a filled screen.
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((ViewGroup) home.findViewById(R.id.ll_gt)).getChildCount() > 0
							&& ((ImageView) home.findViewById(R.id.iv_two)).getDrawable() instanceof BitmapDrawable;
				}
			});
			print("home tab", home);
			View window = screen.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and the class's NATIVE graphics
			// mode makes draw produce real pixels.
			Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(png));
			// The path is relative to the working directory, so a target folder must already exist
			// there.
			FileOutputStream out = new FileOutputStream("target/velvezo-home.png");
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("saved target/velvezo-home.png");
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume and makes it visible.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs the work that setup posted to the main looper, so the printed texts include it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		print(cls.getSimpleName(), activity.getWindow().getDecorView());
		return activity;
	}

	private void print(String name, View root) {
		System.out.println("== " + name);
		printTexts(root);
		List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (int i = 0; i < toasts.size(); i++) {
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Clears the recorded toasts so the next print shows only those raised after this one.
		ShadowToast.reset();
	}

	private void printTexts(View view) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
