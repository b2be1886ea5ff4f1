/*
 * Checks MenuActivity's tab switching and MainActivity's handling of a request that carries its
 * own session. PANELS and BUTTONS are parallel arrays: clicking BUTTONS[i] must leave only
 * PANELS[i] visible, which assertOnlyVisible checks against every panel. The second test builds
 * MainActivity from an intent that holds the session and contact as JSON strings, then reads the
 * activity it starts.
 */
package com.valravik.login;

import static com.valravik.Support.PASSWORD;
import static com.valravik.Support.login;
import static com.valravik.Support.register;
import static com.valravik.Support.sim;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.activity.MainActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.factory.AppFactory;
import com.valravik.system.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The first two panels are swapped against the button order: menu_button_1 shows menu_panel2
	 * and menu_button_2 shows menu_panel1.
	 */
	private static final int[] PANELS = { R.id.menu_panel2, R.id.menu_panel1, R.id.menu_panel3, R.id.menu_panel4,
			R.id.menu_panel5 };
	private static final int[] BUTTONS = { R.id.menu_button_1, R.id.menu_button_2, R.id.menu_button_3,
			R.id.menu_button_4, R.id.menu_button_5 };

	@Before
	public void setUp() {
		sim();
	}

	/**
	 * Each panel other than the given one must be GONE, not just INVISIBLE.
	 */
	private static void assertOnlyVisible(MenuActivity menu, int panel) {
		for (int p : PANELS)
			assertEquals(p == panel ? View.VISIBLE : View.GONE, menu.findViewById(p).getVisibility());
	}

	@Test
	public void newUserMenuShowsTipsAndEachTabOpensItsPanel() {
		login(register("2", "netname", "阿亮"));
		// The "register" extra set to true brings up the new-user tips dialog and
		// profile_tips_layout.
		MenuActivity menu = Robolectric
				.buildActivity(MenuActivity.class, new Intent().putExtra("register", true)).setup().get();
		assertEquals(menu.getString(R.string.new_user_tips),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.profile_tips_layout).getVisibility());
		assertEquals("淘手中心", ((TextView) menu.findViewById(R.id.menu_button_text_2)).getText().toString());
		// Before any click, menu_panel2 is shown, the panel of menu_button_1.
		assertOnlyVisible(menu, R.id.menu_panel2);
		// Going from the last button to the first makes each click a change of panel: button 5
		// shows panel5 and so on down to button 2 showing panel1, then button 1 returns to panel2.
		for (int i = BUTTONS.length - 1; i >= 0; i--) {
			menu.findViewById(BUTTONS[i]).performClick();
			assertOnlyVisible(menu, PANELS[i]);
		}
		// After this second click of menu_button_4, profile_tips_layout must be gone.
		menu.findViewById(R.id.menu_button_4).performClick();
		assertEquals(View.GONE, menu.findViewById(R.id.profile_tips_layout).getVisibility());
	}

	@Test
	public void otherAppOpensProfileWithItsSession() throws Exception {
		Account me = register("2", "netname", "老李"), her = register("1", "netname", "小美");
		// Genders 2 and 1 here match the first argument register got for these two accounts.
		JSONObject session = new JSONObject().put("usrId", me.getUsrId()).put("login", me.getLogin())
				.put("password", PASSWORD).put("profile", new JSONObject().put("gender", 2).put("netname", "老李"));
		JSONObject contact = new JSONObject().put("usrId", her.getUsrId())
				.put("profile", new JSONObject().put("gender", 1).put("netname", "小美"));
		Intent request = new Intent().putExtra("login.session", session.toString())
				.putExtra("action", "view_profile").putExtra("contact", contact.toString());
		// Set before the launch so MainActivity skips the compression question and goes straight
		// to the request.
		AppFactory.setPhotoCompress(Integer.valueOf(Config.PHOTO_COMPRESS_LOW));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, request).setup().get();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(EditViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(her.getUsrId(), ((Contact) profile.getSerializableExtra("contact")).getUsrId());
		// The session passed in "login.session" becomes the app's session.
		assertEquals(me.getUsrId(), AppFactory.getSession().getUsrId());
	}
}
