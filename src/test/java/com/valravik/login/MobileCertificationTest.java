package com.valravik.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valravik.R;
import com.valravik.activity.MobileCertificationActivity;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.utils.ValravikUtil;

import java.util.concurrent.Callable;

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
		Screens.start();
		account = Screens.account("2", "阿明");
		AppFactory.saveSession(account);
		screen = Robolectric.buildActivity(MobileCertificationActivity.class).setup().get();
	}

	@Test
	public void codeFromServerVerifiesNumber() throws Exception {
		Screens.type(screen, R.id.mobile, "13800138000");
		screen.findViewById(R.id.send_mobile_button).performClick();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.v_code).getVisibility() == View.VISIBLE;
			}
		});
		Screens.type(screen, R.id.v_code, Screens.mobileCode(account.getUsrId()));
		screen.findViewById(R.id.send_mobile_button).performClick();
		Screens.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertTrue(ValravikUtil.getCertificationMobileStatus(account.getUsrId()));
		assertEquals("13800138000", AppFactory.getSession().getProfile().getMobile());
	}

	@Test
	public void resendWithinAMinuteIsRefused() throws Exception {
		ValravikUtil.markLastMobileCertificationTime(System.currentTimeMillis());
		Screens.type(screen, R.id.mobile, "13800138000");
		screen.findViewById(R.id.top_bar_button_search).performClick();
		assertEquals(screen.getString(R.string.send_mobile_too_fast), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.v_code).getVisibility());
	}
}
