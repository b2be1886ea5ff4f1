/*
 * Drives the app's launch and guest screens under Robolectric: activities are built directly, and
 * the intents they start are read back from their shadows instead of being followed. Each test
 * starts from setUp calling sim(), and one test then clears the subscriber id to reach the no-SIM
 * path. The tests cover a first launch through the photo-compression dialog to IndexActivity and
 * then NewLoginActivity, the app stopping without a subscriber id, and a guest opening a woman's
 * profile from IndexActivity's grid.
 */
package com.valravik.login;

import static com.valravik.Support.nextStarted;
import static com.valravik.Support.register;
import static com.valravik.Support.sim;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.valravik.R;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.activity.IndexActivity;
import com.valravik.activity.MainActivity;
import com.valravik.activity.NewLoginActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GuestTest {

	@Before
	public void setUp() {
		sim();
	}

	@Test
	public void freshInstallStartsAsGuestOnLoginScreen() throws Exception {
		// No compression level is set beforehand, so the launch shows that question first. The
		// test expects IndexActivity among the started intents only after the dialog's positive
		// button is clicked.
		Robolectric.buildActivity(MainActivity.class).setup();
		// the one-time photo compression question
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent index = nextStarted();
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		// IndexActivity is built from the exact intent MainActivity started, and for a guest it
		// starts NewLoginActivity during setup, with no click.
		IndexActivity guest = Robolectric.buildActivity(IndexActivity.class, index).setup().get();
		assertEquals(NewLoginActivity.class.getName(),
				shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutSimTheAppRefusesToRun() {
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the subscriber id after setUp's sim() is what makes MainActivity see no SIM.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.no_sim_card_to_allow_use_valravik), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the button click, so isFinishing and the
		// empty start queue are checked after it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void guestBrowsesWomenFromServerAndOpensProfile() throws Exception {
		// register gets "1" for the account the test treats as the woman and "2" for the man, and
		// the loop below expects only women in the grid.
		Account woman = register("1", "netname", "花花");
		register("2", "netname", "大山");
		IndexActivity guest = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// This pops the NewLoginActivity start, so the later getNextStartedActivity call returns
		// the profile intent.
		shadowOf(guest).getNextStartedActivity();
		ViewGroup container = (ViewGroup) guest.findViewById(R.id.recommend_container);
		final GridView grid = (GridView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		// The grid is read only once waitFor sees at least one item in its adapter.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() > 0;
			}
		});
		int found = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Contact c = (Contact) grid.getAdapter().getItem(i);
			assertTrue(c.isFemale());
			if (woman.getUsrId().equals(c.getUsrId()))
				found = i;
		}
		assertTrue(found >= 0);
		// The click passes a null view and position found, and the started intent must carry that
		// Contact under "contact".
		grid.performItemClick(null, found, 0);
		Intent profile = shadowOf(guest).getNextStartedActivity();
		assertEquals(EditViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(woman.getUsrId(), ((Contact) profile.getSerializableExtra("contact")).getUsrId());
	}
}
