/*
 * Checks MobileCertificationActivity for a logged-in man, with the screen built fresh in setUp: a
 * code is sent and confirmed, and a new send right after the last one is refused. The code is not
 * read from any message. stub asks for the code issued to this user's usr_id, and the test types
 * it back.
 */
package com.valravik.login;

import static com.valravik.Support.login;
import static com.valravik.Support.register;
import static com.valravik.Support.sim;
import static com.valravik.Support.stub;
import static com.valravik.Support.type;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valravik.R;
import com.valravik.activity.MobileCertificationActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.utils.ValravikUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileCertificationTest {
	private MobileCertificationActivity screen;
	private Account account;

	@Before
	public void setUp() throws Exception {
		sim();
		account = login(register("2", "netname", "阿明"));
		screen = Robolectric.buildActivity(MobileCertificationActivity.class).setup().get();
	}

	@Test
	public void codeFromServerVerifiesNumber() throws Exception {
		// send_mobile_button serves both steps: the first click asks for a code and reveals
		// v_code, and the second submits the code.
		type(screen, R.id.mobile, "13800138000");
		screen.findViewById(R.id.send_mobile_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.v_code).getVisibility() == View.VISIBLE;
			}
		});
		// The code is the "code" field of the JSON that stub returns for "mobileCode", keyed by
		// this user's usr_id.
		type(screen, R.id.v_code, new JSONObject(stub("mobileCode", "usr_id", String.valueOf(account.getUsrId())))
				.getString("code"));
		screen.findViewById(R.id.send_mobile_button).performClick();
		// The screen finishing marks the code as accepted; only then are the stored status and the
		// session's mobile read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertTrue(ValravikUtil.getCertificationMobileStatus(account.getUsrId()));
		assertEquals("13800138000", AppFactory.getSession().getProfile().getMobile());
	}

	@Test
	public void resendWithinAMinuteIsRefused() throws Exception {
		// Marking the last send as now makes the next send request too soon.
		ValravikUtil.markLastMobileCertificationTime(System.currentTimeMillis());
		type(screen, R.id.mobile, "13800138000");
		screen.findViewById(R.id.top_bar_button_search).performClick();
		assertEquals(screen.getString(R.string.send_mobile_too_fast), ShadowToast.getTextOfLatestToast());
		// v_code stays GONE because no code was sent.
		assertEquals(View.GONE, screen.findViewById(R.id.v_code).getVisibility());
	}
}
