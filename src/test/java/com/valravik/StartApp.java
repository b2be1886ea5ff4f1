/*
 * Starts the app the way a launcher would and follows the chain of screens it opens by itself, at
 * most eight of them. Each screen is built from the intent the previous one started, given time to
 * settle, drawn to a PNG and has its visible texts printed. A dialog still showing is also
 * captured and, when it has a positive button, answered with it before the next started activity
 * is read. The PNG counter and the output directory are shared by every capture in one run.
 */
package com.valravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its manifest declares it (the launcher activity, on a phone with a SIM), walks the screens it
 * opens by itself, answering a dialog with its first button, and saves a PNG of each screen under target/screens
 * while printing the texts it shows. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Relative to the working directory; start() creates it before the first save.
	 */
	private final File dir = new File("target/screens");
	/**
	 * Numbers each capture so the files sort in the order they were taken, e.g. the first is
	 * "1-MainActivity.png".
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		// Must happen before the first activity is built, since the screens read the SIM while
		// they start.
		Support.sim();
		Context app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Ends when the last screen started nothing, or after eight screens so a cycle of screens
		// cannot loop forever.
		for (int screens = 0; next != null && screens < 8; screens++) {
			// asSubclass throws if the intent names a class that is not an Activity; setup()
			// drives create, start and resume.
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			settle();
			save(activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The latest dialog may already be dismissed, so only one still showing is captured
			// and answered.
			if (dialog != null && dialog.isShowing()) {
				save(activity.getClass().getSimpleName() + " dialog", dialog.getWindow().getDecorView());
				// Other dialogs, or alert dialogs without a positive button, are only captured and
				// stay open.
				if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) != null)
					((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				settle();
			}
			// Null when this screen started nothing, which ends the loop.
			next = shadowOf(activity).getNextStartedActivity();
		}
	}

	private void settle() throws InterruptedException {
		// About three seconds in total: the real sleep lets background threads finish, and the
		// looper advance runs work they posted, including delayed posts due within each 100 ms.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void save(String name, View view) throws Exception {
		// Width fixed at 480 pixels, height whatever the content needs up to 800.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Bitmap.createBitmap rejects a zero width or height, so an empty view still yields a 1x1
		// image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// A dialog capture named "MainActivity dialog" as the second shot becomes
		// "2-MainActivity-dialog.png".
		File file = new File(dir, (++shot) + "-" + name.replace(' ', '-') + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		StringBuilder texts = new StringBuilder();
		collect(view, texts);
		System.out.println("Screen " + name + " (" + file + "):" + texts);
	}

	private static void collect(View view, StringBuilder texts) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
