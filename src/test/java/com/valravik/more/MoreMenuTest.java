/*
 * Drives the More tab of MenuActivity and the screens it opens. Each test logs in a freshly
 * registered member, opens the menu (usually on the More tab, through moreTab), clicks an entry
 * and checks the started intent, a dialog, a toast, a stored preference or a server-side log.
 * Server-driven checks (badges, the feedback toast, the notice dialog) are awaited with waitFor,
 * because the app fetches them in the background.
 */
package com.valravik.more;

import static com.valravik.Support.PASSWORD;
import static com.valravik.Support.log;
import static com.valravik.Support.login;
import static com.valravik.Support.register;
import static com.valravik.Support.stub;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalranix.core.utils.MD5Utils;
import com.dalranix.core.utils.SharedPreferencesUtils;
import com.valravik.R;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.SettingActivity;
import com.valravik.activity.TnMoreAppActivity;
import com.valravik.activity.UmengExchangeActivity;
import com.valravik.dialogs.RichMutilineEditDialog;
import com.valravik.domain.Account;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab inside the menu: badges, entries, settings, feedback, the server notice and the menu's ad. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

	/**
	 * Builds a MenuActivity and clicks its fifth bottom button to show the More tab. Callers look
	 * up the tab's views in the returned activity itself.
	 */
	static MenuActivity moreTab() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_button_5).performClick();
		return menu;
	}

	@Test
	public void moreTabShowsBadgesAndOpensItsEntries() throws Exception {
		Account me = login(register("2"));
		// A second member visits me before the tab opens. The test then waits until both the
		// new-user and love-test badges are visible.
		NetAccess.visit(register("1"), me.getUsrId());
		final MenuActivity menu = moreTab();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return menu.findViewById(R.id.tn_more_new_user_has_new).getVisibility() == View.VISIBLE
						&& menu.findViewById(R.id.tn_more_love_test_has_new).getVisibility() == View.VISIBLE;
			}
		});
		menu.findViewById(R.id.tn_more_love_test).performClick();
		String url = shadowOf(menu).getNextStartedActivity().getDataString();
		// The love-test address must be https and carry my user id and the MD5 of the shared
		// password. The URL doubles as the assertion message, so a failure prints it.
		assertTrue(url, url.startsWith("https://") && url.contains("client_usr_id=" + me.getUsrId() + "&password=" + MD5Utils.MD5(PASSWORD)));
		menu.findViewById(R.id.tn_more_login_valravik).performClick();
		assertEquals("https", shadowOf(menu).getNextStartedActivity().getData().getScheme());
		menu.findViewById(R.id.tn_more_tn_app).performClick();
		assertEquals(TnMoreAppActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Opening the app entry records the new-function flag as true in the TN preferences.
		assertTrue(AppFactory.getTNSharedPreferences().getBoolean("tn_more_list_new_fun_more_tn_app", false));
		// Despite its id, the top bar's search button opens SettingActivity from this tab.
		menu.findViewById(R.id.top_bar_button_search).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackFromSettingsIsStoredOnTheServer() throws Exception {
		login(register("2"));
		MenuActivity menu = moreTab();
		menu.findViewById(R.id.top_bar_button_search).performClick();
		// SettingActivity is built from the very intent the menu started, so it gets the same
		// extras.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		settings.findViewById(R.id.feedback_item).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		// nanoTime makes the text unique, so finding it in feedback.log cannot be satisfied by an
		// earlier entry.
		final String text = "反馈内容" + System.nanoTime();
		((EditText) prompt.findViewById(R.id.value)).setText(text);
		prompt.findViewById(R.id.dialog_sure).performClick();
		final String thanks = settings.getString(R.string.feedback_ok);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return thanks.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The log is read only after the feedback_ok toast appears, which is the sign the server
		// round trip has finished.
		assertTrue(log("feedback.log").contains(text));
	}

	@Test
	public void tooShortFeedbackRefused() throws Exception {
		login(register("2"));
		MenuActivity menu = moreTab();
		menu.findViewById(R.id.tn_more_feedback).performClick();
		RichMutilineEditDialog dialog = (RichMutilineEditDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.rich_muti_line_edit_dialog_edit_text)).setText("abcd");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入5个字符以上，才能进行反馈。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A refused feedback shows an alert with the limit message and no toast at all.
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void serverNoticeAfterThreeRunsLeadsToFeedback() throws Exception {
		login(register("2"));
		final String title = "公告" + System.nanoTime();
		stub("notice", "appkey", RuntimeEnvironment.getApplication().getPackageName(), "title", title, "content",
				"欢迎<b>反馈</b>", "btn_one_text", "去反馈", "btn_one_uri", "toAction://feedback");
		SharedPreferencesUtils.getMinJieKaiFaPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("app_run_count", 3).commit(); // this is the third run
		Robolectric.buildActivity(MenuActivity.class).setup();
		// The first menu start gets half a second to show a notice, and must not show the stubbed
		// one.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown == null || !title.equals(shadowOf(shown).getTitle().toString()));
		// A second menu start must show the notice titled with the unique title.
		Robolectric.buildActivity(MenuActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
				return notice != null && title.equals(shadowOf(notice).getTitle().toString());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RichMutilineEditDialog);
	}

	@Test
	public void menuAdOpensMyAppsAndCloses() {
		login(register("2"));
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.tn_ad_in_menu).performClick();
		assertEquals(TnMoreAppActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.tn_ad_in_menu_close_btn).performClick();
		// The close button hides the whole ad container, not only the ad image.
		assertEquals(View.GONE, menu.findViewById(R.id.tn_ad_container).getVisibility());
	}

	@Test
	public void recommendedAppsShowTheExchangeAdView() {
		login(register("2"));
		MenuActivity menu = moreTab();
		menu.findViewById(R.id.tn_more_recommend_app).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(UmengExchangeActivity.class.getName(), intent.getComponent().getClassName());
		RelativeLayout root = (RelativeLayout) Robolectric.buildActivity(UmengExchangeActivity.class, intent).setup().get()
				.findViewById(R.id.rootLayout);
		ImageView handle = (ImageView) root.getChildAt(0);
		// In RelativeLayout rules a set verb holds a non-zero value, so this means the handle is
		// pinned to the parent's bottom.
		assertNotEquals(0, ((RelativeLayout.LayoutParams) handle.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		// View.performClick returns true only when a click listener is attached.
		assertTrue(handle.performClick());
	}
}
