package com.valravik.login;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.stub.ApiServer;
import com.valravik.ui.ActivityGlobal;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the login-area tests: the stand-in, a SIM, accounts on the server, waiting for background work. */
final class Screens {
	private static int count;

	static void start() throws Exception {
		ApiServer.ensureRunning();
		// a new process: no cached session, no dialog marked as showing
		AppFactory.clearSession();
		ActivityGlobal.showing = false;
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
	}

	static String newLogin() {
		return "u" + System.nanoTime() + "_" + (count++) + "@test.example";
	}

	/** An account made on the stand-in as another phone would. */
	static Account account(String gender, String netname) {
		Account a = NetAccess.register(newLogin(), "secret1", gender).getResult();
		HashMap<String, String> edit = new HashMap<String, String>();
		edit.put("netname", netname);
		NetAccess.editProfileMore(a, edit);
		return a;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/** Waits for the next screen the activity opens (MainActivity opens it from a thread after the splash). */
	static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The code the stand-in sent to the user's phone. */
	static String mobileCode(int uid) throws Exception {
		InputStream in = new URL("http://127.0.0.1:18080/stub/mobileCode?usr_id=" + uid).openStream();
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body).getString("code");
	}
}
