package com.valravik.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.ui.ActivityGlobal;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Accounts on the API stand-in, a logged-in session, waiting for background work, and dialog rows. */
final class Support {
	private static int count;

	static Account register(String gender, String... profile) {
		Account a = NetAccess.register("profile" + System.nanoTime() + "_" + (count++) + "@test", "pw", gender)
				.getResult();
		HashMap<String, String> edit = new HashMap<String, String>();
		for (int i = 0; i + 1 < profile.length; i += 2)
			edit.put(profile[i], profile[i + 1]);
		if (!edit.isEmpty())
			assertTrue(NetAccess.editProfileMore(a, edit).getResult());
		return a;
	}

	static Account login(Account a) {
		ActivityGlobal.showing = false;
		AppFactory.saveSession(NetAccess.login(a.getLogin(), a.getPassword()).getResult());
		return AppFactory.getSession();
	}

	static EditViewProfileActivity profile(Intent intent) throws Exception {
		final EditViewProfileActivity activity = Robolectric.buildActivity(EditViewProfileActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), EditViewProfileActivity.class)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded(activity);
			}
		});
		return activity;
	}

	/** The base section has arrived: the header shows the nickname (or the id). */
	static boolean loaded(Activity screen) {
		return ((TextView) screen.findViewById(R.id.tn_edit_profile_nickname)).getText().length() > 0;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row at position of a list shown in a dialog. */
	static void tap(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
