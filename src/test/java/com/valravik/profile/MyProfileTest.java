/*
 * Covers editing my own profile: opening it, editing rows through their dialogs, saving and
 * checking the result. Saved values are checked on the server, in the session profile and in the
 * local ProfileDao copy. A profile screen is reached through profile(...) with my user id, through
 * the menu's fourth tab, or as EditProfileActivity. The helpers tap and row click list rows and
 * profile rows the way a touch would. The avatar test runs the whole chain: gallery result,
 * CropActivity, crop result, upload, and then a download of the uploaded image.
 */
package com.valravik.profile;

import static com.valravik.Support.dialog;
import static com.valravik.Support.loaded;
import static com.valravik.Support.login;
import static com.valravik.Support.press;
import static com.valravik.Support.profile;
import static com.valravik.Support.register;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalranix.core.crop.CropActivity;
import com.valravik.R;
import com.valravik.activity.EditProfileActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.controls.EditItemInte;
import com.valravik.domain.Account;
import com.valravik.domain.Profile;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My profile: edit and save, the address and range pickers, and an avatar cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
	private Account me;
	/**
	 * The profile screen under test. Depending on the test it is the menu activity or the screen
	 * opened by openMine.
	 */
	private Activity screen;

	@Before
	public void setUp() {
		// Each test starts logged in as a newly registered member.
		me = login(register("2"));
	}

	private void openMine() throws Exception {
		screen = profile(new Intent().putExtra("userid", me.getUsrId()));
	}

	/** Taps the row at position of a list shown in a dialog. */
	private static void tap(ListView list, int position) {
		// setSelection scrolls the row into view so it has a child view, and idling lays the list
		// out. The child index is position minus the first visible position: position 81 with row
		// 78 at the top is child 3.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
		// A second idle runs whatever the click posted, such as filling the next list or
		// dismissing the dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row the way a finger does: on the part of the row that takes the click. */
	private void row(int id) {
		ViewGroup item = (ViewGroup) screen.findViewById(id);
		// A three-child row takes its click on the middle child. Other rows take it on the first
		// child.
		item.getChildAt(item.getChildCount() == 3 ? 1 : 0).performClick();
	}

	@Test
	public void nicknameAndMaritalEditedInTheMenuTabAreSavedToServerAndSession() throws Exception {
		screen = Robolectric.buildActivity(MenuActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded(screen);
			}
		});
		screen.findViewById(R.id.menu_button_4).performClick(); // the tab loads the profile again when first shown
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.loading_container4).getVisibility() == View.GONE;
			}
		});
		row(R.id.edit_base_nickname);
		AlertDialog nickname = dialog();
		((EditText) shadowOf(nickname).getView()).setText("小明");
		press(nickname, AlertDialog.BUTTON_POSITIVE);
		assertEquals("小明", ((TextView) screen.findViewById(R.id.tn_edit_profile_nickname)).getText().toString());
		row(R.id.edit_base_marry_state);
		// Marital option 1 is saved on the server as "8".
		shadowOf(dialog()).clickOnItem(1);
		screen.findViewById(R.id.top_bar_button_search).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		HashMap<String, String> base = NetAccess.getProfileMore(me.getUsrId(), null, "base").getResult();
		assertEquals("小明", base.get("netname"));
		assertEquals("8", base.get("marital"));
		Profile local = AppFactory.getSession().getProfile();
		assertEquals("小明", local.getNetname());
		assertEquals("小明", ((Profile) ProfileDao.get().findById(local.getId(), Profile.class)).getNetname());
		// After a successful save the nickname row no longer counts as modified.
		assertFalse(((EditItemInte) screen.findViewById(R.id.edit_base_nickname)).modified());
	}

	@Test
	public void leavingWithAnEditAsksToSaveAndStays() throws Exception {
		openMine();
		row(R.id.edit_base_nickname);
		AlertDialog nickname = dialog();
		((EditText) shadowOf(nickname).getView()).setText("阿强");
		press(nickname, AlertDialog.BUTTON_POSITIVE);
		// Back with an unsaved edit must keep the screen open and ask whether to save.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(screen.isFinishing());
		AlertDialog ask = dialog();
		assertEquals("您的资料已经发生修改，是否保存？", shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "阿强".equals(NetAccess.getProfileMore(me.getUsrId(), null, "base").getResult().get("netname"));
			}
		});
		// once saved, the back button has nothing to ask and leaves
		final EditItemInte nicknameItem = (EditItemInte) screen.findViewById(R.id.edit_base_nickname);
		// The save clears the modified flag in the background. Only after that does the back
		// button finish the screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !nicknameItem.modified();
			}
		});
		screen.findViewById(R.id.edit_view_back_button).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void occupationChangedBackToPrivacyIsSavedAsNone() throws Exception {
		// The member starts with occupation 1 and a residence, so the edit screen opens with
		// existing values.
		me = login(register("2", "height", "175", "weight", "65", "occupation", "1", "r_state_id", "1",
				"r_city_id", "102"));
		final EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		edit.findViewById(R.id.edit_occupation).performClick();
		// Choosing item 1 and then item 0 puts occupation back to the first option. It must then
		// be stored as 0 in the session and as "0" on the server.
		shadowOf(dialog()).clickOnItem(1);
		edit.findViewById(R.id.edit_occupation).performClick();
		shadowOf(dialog()).clickOnItem(0);
		edit.findViewById(R.id.top_bar_button_search).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(Integer.valueOf(0), AppFactory.getSession().getProfile().getOccupation());
		assertEquals("0", NetAccess.getProfileMore(me.getUsrId(), null, "base").getResult().get("occupation"));
	}

	@Test
	public void addressIsPickedProvinceThenCity() throws Exception {
		openMine();
		row(R.id.edit_base_residence);
		AlertDialog picker = dialog();
		// Province row 1 is tapped, then city row 2. The picker closes, and the row shows the
		// joined text with city value 102 and province value 1.
		tap((ListView) picker.findViewById(R.id.address_dialog_province), 1);
		ListView cities = (ListView) picker.findViewById(R.id.address_dialog_city);
		assertEquals(View.VISIBLE, cities.getVisibility());
		tap(cities, 2);
		assertFalse(picker.isShowing());
		EditItemInte residence = (EditItemInte) screen.findViewById(R.id.edit_base_residence);
		assertEquals("北京 > 西城区", residence.getContent());
		assertEquals(102, residence.getValue());
		assertEquals(1, residence.getValue1());
	}

	@Test
	public void rangeDialogOffersNoMaximumBelowTheMinimum() throws Exception {
		openMine();
		row(R.id.edit_select_friend_age);
		AlertDialog range = dialog();
		// Choosing minimum row 81 leaves no valid maximum. The max list is empty and the positive
		// button is disabled.
		tap((ListView) range.findViewById(R.id.select_list_view_1), 81);
		ListView max = (ListView) range.findViewById(R.id.select_list_view_2);
		assertEquals(0, max.getAdapter().getCount());
		assertFalse(range.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Pressing the disabled button must leave the age range unmodified and empty.
		press(range, AlertDialog.BUTTON_POSITIVE);
		EditItemInte age = (EditItemInte) screen.findViewById(R.id.edit_select_friend_age);
		assertFalse(age.modified());
		assertEquals("", age.getContent());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cropWithoutAReadableImageFinishesWithNoPath() throws Exception {
		File notAnImage = File.createTempFile("notes", ".jpg");
		// Two inputs are tried: no path at all, and a path to an empty file that cannot be
		// decoded. Both must finish during create with RESULT_OK and no path extra.
		for (Intent intent : new Intent[] { new Intent(), new Intent().putExtra("path", notAnImage.getPath()) }) {
			CropActivity cropper = Robolectric.buildActivity(CropActivity.class, intent).create().get();
			assertTrue(cropper.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
			assertFalse(shadowOf(cropper).getResultIntent().hasExtra("path"));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
		openMine();
		// The external storage is marked as mounted before the avatar dialog opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.findViewById(R.id.edit_avatar).performClick();
		shadowOf(dialog()).clickOnItem(1);
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Item 1 of the avatar dialog requests content from the gallery.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picked = File.createTempFile("picked", ".jpg");
		Bitmap image = Bitmap.createBitmap(600, 700, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picked);
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
		cropper.findViewById(R.id.crop_crop_btn).performClick();
		assertTrue(cropper.isFinishing());
		// The cropper's result intent is handed back to the profile screen as the crop result.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A head state of -1 is the signal, awaited here, that the upload has finished.
				return Integer.valueOf(-1).equals(AppFactory.getSession().getProfile().getHeadState());
			}
		});
		String url = AppFactory.getSession().getProfile().getHeadurl();
		assertEquals(url, NetAccess.getUsrInfo(me, 120, 120, 90).getResult().getHeadurl());
		BufferedImage sent = ImageIO.read(new URL(url));
		// The 600x700 source keeps its 6:7 shape, so the image downloaded from the head URL is
		// 120x140, a fifth of each side.
		assertEquals(120, sent.getWidth());
		assertEquals(140, sent.getHeight());
	}
}
