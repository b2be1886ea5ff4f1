/*
 * Shows a swipeable tutorial of image-and-caption pages in a ViewFlipper, with a row of dots
 * marking the current page. A subclass must call config with the pages and the target activity
 * before onCreate reaches _create, or _create throws. When the isFirst extra is true or absent, a
 * stored version code equal to Config.VERSION_CODE skips the tutorial straight to the target
 * activity. Otherwise the version is saved and the pages are built. Horizontal flings change
 * pages, and the enter button on the last page either opens the target or just finishes, depending
 * on isFirst.
 */
package com.valravik.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valravik.R;
import com.valravik.system.Config;

import java.util.ArrayList;

public abstract class BaseTeachNewActivity extends TnActivity {
	protected boolean isFirst = true;
	
	private ViewFlipper vf;
	private LinearLayout teach_index_container;
	private ArrayList<Page> pages = new ArrayList<Page>();
	protected Class<?> toActivityClz;
	private GestureDetector detector;
	protected int lastId;
	protected String lastBtnFirstText;
	protected String lastBtnNoFirstText;
	
	private View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Buttons are tagged with their page's image resource id, so only a button whose id
			// matches the last page's id responds, which includes an earlier page that reuses that
			// image.
			if ((Integer)v.getTag() == lastId){
				if (isFirst){
					onEnter();
				}else{
					onBack();
				}
			}
		}
	};
	
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener(){
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v1) {
			boolean result = false;
			try {
				// A fling counts only past 120 pixels of horizontal travel; a finger moving left
				// from x=400 to x=250 gives 150 and advances one page.
				if (e1.getX() - e2.getX() > 120) {
					// At the last page the fling is still reported as handled but nothing moves.
					if (vf.getDisplayedChild() < vf.getChildCount()-1){
						vf.setInAnimation(AnimationUtils.loadAnimation(
								getExActivity(), getRAnimID("mjkf_teach_new_left_in")));
						vf.setOutAnimation(AnimationUtils.loadAnimation(
								getExActivity(), getRAnimID("mjkf_teach_new_left_out")));
						vf.showNext();
						showIndex(vf.getDisplayedChild());
						// The enter button is shown only while the last page is displayed and
						// hidden on every other page reached by a fling.
						if (vf.getDisplayedChild() == vf.getChildCount()-1){
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.VISIBLE);
						}else{
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.GONE);
						}
					}
					result = true;
				} else if (e1.getX() - e2.getX() < -120) {
					if (vf.getDisplayedChild() > 0){
						vf.setInAnimation(AnimationUtils.loadAnimation(
								getExActivity(), getRAnimID("mjkf_teach_new_right_in")));
						vf.setOutAnimation(AnimationUtils.loadAnimation(
								getExActivity(), getRAnimID("mjkf_teach_new_right_out")));
						vf.showPrevious();
						showIndex(vf.getDisplayedChild());
						if (vf.getDisplayedChild() == vf.getChildCount()-1){
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.VISIBLE);
						}else{
							vf.getChildAt(vf.getDisplayedChild()).findViewById(getRID("enter_btn")).setVisibility(View.GONE);
						}
					}
					result = true;
				}
			} catch (Exception e) {

			}
			return result;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// isFirst is read before the content is built because newItem uses it to pick the button
		// text.
		isFirst = getIntent().getBooleanExtra("isFirst", true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mjkf_teach_new);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		// skip the tutorial if it was already shown for this version
		if (isFirst){
			if (sp.getInt("last_version_code", 0) == Config.VERSION_CODE){
				enter();
			}else{
				_create(sp);
			}
		}else{
			_create(sp);
		}
	}
	
	protected void onResumeFirst() {
		showToast(getRString("mjkf_teach_first_toast_string"));
	}
	
	private void _create(SharedPreferences sp){
		// An empty page list or a missing target means config was not called first.
		if (pages.size() == 0 || toActivityClz == null){
			throw new RuntimeException("you must call config method first");
		}
		
		// Saving the version here makes the next first-run launch skip the tutorial; a non-first
		// visit saves it too.
		sp.edit().putInt("last_version_code", Config.VERSION_CODE).commit();
		
		vf = (ViewFlipper)findViewById(getRID("flipper"));
		teach_index_container = (LinearLayout)findViewById(getRID("teach_index_container"));
		detector = new GestureDetector(onGestureListener);
		for (Page page : pages){
			addItem(page.index, page.des);
		}
		// lastId is matched against button tags in onClickListener.
		lastId = pages.get(pages.size()-1).index;
		
		showIndex(0);
	}
	
	protected void config(ArrayList<Page> pages , Class<?> toActivityClz){
		// Pages are appended, so calling config twice duplicates them.
		this.pages.addAll(pages);
		this.toActivityClz = toActivityClz;
		
		// The button texts are loaded here, so config must run before _create builds the buttons.
		lastBtnFirstText = getRString("mjkf_teach_last_btn_first_text");
		lastBtnNoFirstText = getRString("mjkf_teach_last_btn_no_first_text");
	}
	
	private void enter(){
		Intent intent = new Intent();
		intent.setClass(getExActivity(),
				toActivityClz);
		startActivity(intent);
		// Finishing means Back from the target does not return to the tutorial.
		finish();
	}
	
	protected void onEnter(){
		enter();
	}
	
	protected void onBack(){
		finish();
	}
	
	private void addItem(int rid , String s){
		vf.addView(newItem(rid , s));
		
		// One dot is added per page in the same order, so dot i matches flipper child i.
		LinearLayout ll = (LinearLayout)View.inflate(this, getRLayoutID("mjkf_teach_new_index_entity"), null);
		teach_index_container.addView(ll);
	}
	
	private View newItem(int id , String text){
		View view = View.inflate(this , getRLayoutID("mjkf_teach_new_entity"), null);
		ImageView iv = (ImageView)view.findViewById(getRID("image"));
		TextView tv = (TextView)view.findViewById(getRID("text"));
		Button enter_btn = (Button)view.findViewById(getRID("enter_btn"));
		
		enter_btn.setTag(id);
		
		if (!isFirst){
			enter_btn.setText(lastBtnNoFirstText);
		}else{
			enter_btn.setText(lastBtnFirstText);
		}
		
		enter_btn.setOnClickListener(onClickListener);
		
		iv.setImageResource(id);
		tv.setText(text);
		return view;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the detector, whose fling handler does the paging.
		return detector.onTouchEvent(event);
	}
	
	/**
	 * In each dot layout, child 0 is the inactive mark and child 1 the active one. All dots are
	 * reset, then only the dot at index is switched, and an index out of range leaves every dot
	 * inactive.
	 */
	private void showIndex(int index){
		LinearLayout ll;
		int count = teach_index_container.getChildCount();
		for (int i=0;i<count;i++){
			ll = (LinearLayout)teach_index_container.getChildAt(i);
			ll.getChildAt(0).setVisibility(View.VISIBLE);
			ll.getChildAt(1).setVisibility(View.GONE);
		}
		if (count > index){
			ll = (LinearLayout)teach_index_container.getChildAt(index);
			ll.getChildAt(0).setVisibility(View.GONE);
			ll.getChildAt(1).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pairs an image resource id, which is also the button tag, with caption text.
	 */
	public static class Page{
		int index;
		String des;
		public Page(int index ,String des){
			this.index = index;
			this.des = des;
		}
	}
}
