package com.valravik.activity;

import android.app.Activity;
import android.widget.Toast;

import com.valravik.ui.ActivityUtil;

/**
 * Activity base of the core library: crop and notice callbacks, alerts, toasts and resource
 * lookups by name.
 */
public class ExActivity extends Activity {

	public ExActivity getExActivity() {
		return this;
	}

	public void alert(String msg) {
		ActivityUtil.alert(this, msg, null);
	}

	public void showToast(String msg) {
		// Long duration, unlike ViewUtils.toastString, which is short.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Called with the path of the cropped image (CropImageUtils); screens that crop override it.
	 */
	public void onCropImage(String path) {
	}

	/**
	 * Called by a notice button "toAction://feedback"; screens with a feedback form override it.
	 */
	public void toFeedback() {
	}

	public int getRID(String name) {
		// Returns 0 when no resource has that name, as do the other lookups; getRString then
		// throws.
		return getResources().getIdentifier(name, "id", getPackageName());
	}

	public int getRAnimID(String name) {
		return getResources().getIdentifier(name, "anim", getPackageName());
	}

	public int getRLayoutID(String name) {
		return getResources().getIdentifier(name, "layout", getPackageName());
	}

	public String getRString(String name) {
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}
}
