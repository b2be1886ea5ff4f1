/*
 * Covers the photo album and the image pick/crop/upload screen. Photos are uploaded through
 * NetAccess before AlbumActivity loads its grid. The tests then drive the grid with clicks, a
 * synthetic swipe, the back key and a long-press delete, and confirm the outcome against the
 * server. The GetImageActivity test follows its result chain: gallery request, rotation, gallery
 * result, crop request, crop result, then a refused upload.
 */
package com.valravik.profile;

import static com.valravik.Support.dialog;
import static com.valravik.Support.login;
import static com.valravik.Support.press;
import static com.valravik.Support.register;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.valravik.R;
import com.valravik.activity.AlbumActivity;
import com.valravik.activity.GetImageActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Photo;
import com.valravik.net.NetAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My album: the grid of my photos, full screen with a swipe, delete by long-press, and the pick-crop-upload screen. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	/**
	 * Writes a 48x60 JPEG filled with one colour to a temp file and uploads it for the member. Two
	 * colours give two separate photos.
	 */
	private static void upload(Account me, int color) throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		Bitmap image = Bitmap.createBitmap(48, 60, Bitmap.Config.ARGB_8888);
		image.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		assertTrue(NetAccess.uploadPhoto(me, file.getPath()).isSuccess());
	}

	/**
	 * Feeds AlbumActivity a down, move and up gesture 40 ms apart at y = 200. From 300 to 60 that
	 * is 300 → 180 → 60, a 240-pixel drag to the left.
	 */
	private static void swipe(AlbumActivity album, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		album.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		album.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		album.onTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void pickIsNotStartedAgainOnRotationAndAFailedUploadCanBeRetried() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetImageActivity.class).putExtra("pick", true)
				.putExtra("upload_avatar", true);
		ActivityController<GetImageActivity> controller = Robolectric.buildActivity(GetImageActivity.class, intent).setup();
		// The first result request is the gallery pick. Its intent is kept so the gallery result
		// can be delivered against it later.
		Intent gallery = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		final GetImageActivity screen = controller.configurationChange(landscape).get();
		// After the landscape change, the recreated screen must not ask for the gallery again.
		assertNull(shadowOf(screen).getNextStartedActivityForResult());
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The crop result carries no data, so the cropped image is written to this
		// external-storage file before that result is delivered.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "output_crop_image.jpg"));
		Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
		screen.findViewById(R.id.upload_button).performClick(); // a guest: the server refuses the upload
		// The guest upload fails, and the screen must return to a retryable state: upload button
		// shown, progress hidden, re-crop offered.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.upload_button).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, screen.findViewById(android.R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.recrop_button).getVisibility());
	}

	@Test
	public void albumListsSwipesAndDeletesAPhoto() throws Exception {
		final Account me = login(register("1"));
		upload(me, 0xFF3366CC);
		upload(me, 0xFFCC3366);
		final AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		final GridView grid = (GridView) album.findViewById(R.id.memberListGrid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the adapter count and the laid-out child count must reach 2 before child
				// views can be clicked.
				return grid.getCount() == 2 && grid.getChildCount() == 2;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the first thumbnail's bitmap is 60 pixels tall, the height of the
				// uploaded images.
				Drawable thumbnail = ((ImageView) grid.getChildAt(0).findViewById(R.id.memberListHead)).getDrawable();
				return ((BitmapDrawable) thumbnail).getBitmap().getHeight() == 60;
			}
		});
		ViewFlipper original = (ViewFlipper) album.findViewById(R.id.album_original_show);
		// Clicking the first cell opens the full-screen flipper on child 0. The leftward swipe
		// moves it to child 1, and back hides it.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertEquals(View.VISIBLE, original.getVisibility());
		assertEquals(0, original.getDisplayedChild());
		swipe(album, 300, 60);
		assertEquals(1, original.getDisplayedChild());
		album.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, original.getVisibility());

		// The id at position 1 is read before position 0 is deleted, so the survivor can be
		// checked on the server.
		final int kept = ((Photo) grid.getItemAtPosition(1)).getPicId();
		grid.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The long-press menu's first item leads to a confirmation dialog. Its positive button
		// performs the delete.
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 1;
			}
		});
		// The server must hold exactly one photo, the one that was not deleted.
		List<Photo> left = NetAccess.getAllPhoto(me, me.getUsrId(), 0, 0, 100, 100, 1, 20).getResult();
		assertEquals(1, left.size());
		assertEquals(kept, left.get(0).getPicId());
	}
}
