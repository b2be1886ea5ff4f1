/*
 * Shows the profile-editing screen and hands its lifecycle, activity results, key presses and
 * image crops to an EditViewProfileHandler created in onCreate.
 */
package com.valravik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.valravik.R;

public class EditViewProfileActivity extends TnActivity{

	private EditViewProfileHandler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_view_profile);
		handler = new EditViewProfileHandler(EditViewProfileActivity.this, false);
		handler.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		handler.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handler gets first pick of each key; only if it declines does back close the screen.
		if(handler.onKeyDown(keyCode, event)){
			return true;
		}
		if(KeyEvent.KEYCODE_BACK == keyCode){
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onCropImage(String path) {
		handler.onCropImage(path);
	}

	/**
	 * An overload taking a TnActivity, not the framework's onDestroy(); it just forwards to the
	 * handler.
	 */
	public void onDestroy(TnActivity activity) {
		handler.onDestroy(activity);
	}

}
