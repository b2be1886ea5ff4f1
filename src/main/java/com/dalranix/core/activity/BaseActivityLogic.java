/*
 * Wraps an Activity so that subclasses can hold screen logic outside it. The helper methods pass
 * calls such as findViewById, startActivity and finish to the held activity, and subclasses
 * implement onCreate.
 */
package com.dalranix.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public abstract class BaseActivityLogic {

	public abstract void onCreate(Bundle savedInstanceState);
	/**
	 * The Bundle is not stored; both constructors keep only the activity.
	 */
	public BaseActivityLogic(Activity act,Bundle savedInsatnce){
		this.activity = act;
	}
	public BaseActivityLogic(Activity act){
		this.activity = act;
	}
	protected Activity activity;
	
	/**
	 * This one listener can be attached to any number of views, and each click goes to
	 * onViewClicked with the view that was tapped.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			onViewClicked(v);
		}
	};
	
	public View findViewById(int rId){
		return activity.findViewById(rId);
	}
	public Intent getIntent() {
		return activity.getIntent();
	}
	/**
	 * Does nothing by default; override it to tell views apart, for example by their id.
	 */
	protected void onViewClicked(View v){
		
	}
	public void showToast(String str){
		this.toastString(str);
	}
	public void toastString(String str){
		Toast toast = Toast
		.makeText(activity, str, Toast.LENGTH_LONG);
		toast.show();
	}
	public void startActivity(Intent intent){
		activity.startActivity(intent);
	}
	public void sendBroadcast(Intent intent){
		activity.sendBroadcast(intent);
	}
	/**
	 * ACTIVITY FINISH
	 * */
	public void finish(){
		this.activity.finish();
	}
}
