/*
 * Hosts five switchable content panels under a fixed top bar and a five-button bottom bar, for
 * subclasses to fill with their own layouts. A bottom-bar tap, back key or top-bar return button
 * all funnel into toView, which greys every button, notifies the panel being left, hides all
 * panels and then lights up the chosen button and shows its panel. Tab switches made by the user
 * push the previous index onto historyStack, and backView pops that stack to walk back through
 * earlier tabs. Subclasses react through the empty protected hooks and configure bars and panels
 * with the setter helpers after onCreate has bound the views.
 */
package com.valravik.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.controls.ControlUtil;
import com.valravik.ui.MarqueeTextView;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Tab indexes passed to toView and stored in historyStack; they run from 1 to 5, and an index
 * outside that range hides every panel without selecting any button.
 */
public abstract class BasicMenuActivity extends TnActivity{
	protected static final int TWO_INDEX = 2;
	
	protected static final int THREE_INDEX = 3;
	
	protected static final int FOUR_INDEX = 4;
	
	protected static final int ONE_INDEX = 1;
	
	protected static final int FIVE_INDEX = 5;
	
	private View topBarView;
	
	private LinearLayout returnButton;
	
	private LinearLayout searchButton;
	
	private LinearLayout topCenterView;
	
	private LayoutInflater inflater;
	
	private View bottomBarView;
	
	private LinearLayout button1;
	
	private LinearLayout button2;
	
	private LinearLayout button3;
	
	private LinearLayout button4;
	
	private LinearLayout button5;
	
	private ImageView buttonImage1;
	
	private ImageView buttonImage2;
	
	private ImageView buttonImage3;
	
	private ImageView buttonImage4;
	
	private ImageView buttonImage5;
	
	private TextView buttonText1;
	
	private TextView buttonText2;
	
	private TextView buttonText3;
	
	private TextView buttonText4;
	
	private TextView buttonText5;
	
	private LinearLayout panel1;
	
	private LinearLayout panel2;
	
	private LinearLayout panel3;
	
	private LinearLayout panel4;
	
	private LinearLayout panel5;
	
	/**
	 * Indexes of previously selected tabs, most recent on top; only user-initiated switches push,
	 * so back navigation itself never adds entries.
	 */
	private Stack<Integer> historyStack = new Stack<Integer>();
	
	/**
	 * Index of the tab shown now; starts at 1 and is replaced by onBarButtonClicked on every
	 * switch.
	 */
	protected int currentIndex = 1;
	
	/**
	 * Every view field is looked up here, so the panel, bar and text helpers below work only after
	 * this has run, for example from a subclass onCreate after its super call.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.menu);
		
		inflater = LayoutInflater.from(this);
		
		topBarView = this.findViewById(R.id.top_bar_view);
		bottomBarView = this.findViewById(R.id.bottom_bar_view);
		
		returnButton = (LinearLayout)findViewById(R.id.top_bar_button_return);
		searchButton = (LinearLayout)findViewById(R.id.top_bar_button_search);
		topCenterView = (LinearLayout)findViewById(R.id.top_bar_center);
		
		panel1 = (LinearLayout)findViewById(R.id.menu_panel1);
		panel2 = (LinearLayout)findViewById(R.id.menu_panel2);
		panel3 = (LinearLayout)findViewById(R.id.menu_panel3);
		panel4 = (LinearLayout)findViewById(R.id.menu_panel4);
		panel5 = (LinearLayout)findViewById(R.id.menu_panel5);
		
		button1 = (LinearLayout)findViewById(R.id.menu_button_1);
		button2 = (LinearLayout)findViewById(R.id.menu_button_2);
		button3 = (LinearLayout)findViewById(R.id.menu_button_3);
		button4 = (LinearLayout)findViewById(R.id.menu_button_4);
		button5 = (LinearLayout)findViewById(R.id.menu_button_5);
		
		buttonImage1 = (ImageView)findViewById(R.id.menu_button_image_1);
		buttonImage2 = (ImageView)findViewById(R.id.menu_button_image_2);
		buttonImage3 = (ImageView)findViewById(R.id.menu_button_image_3);
		buttonImage4 = (ImageView)findViewById(R.id.menu_button_image_4);
		buttonImage5 = (ImageView)findViewById(R.id.menu_button_image_5);
		
		buttonText1 = (TextView)findViewById(R.id.menu_button_text_1);
		buttonText2 = (TextView)findViewById(R.id.menu_button_text_2);
		buttonText3 = (TextView)findViewById(R.id.menu_button_text_3);
		buttonText4 = (TextView)findViewById(R.id.menu_button_text_4);
		buttonText5 = (TextView)findViewById(R.id.menu_button_text_5);
		
		button1.setOnClickListener(onClickListener);
		button2.setOnClickListener(onClickListener);
		button3.setOnClickListener(onClickListener);
		button4.setOnClickListener(onClickListener);
		button5.setOnClickListener(onClickListener);
		
		returnButton.setOnClickListener(topButtonClickListener);
		searchButton.setOnClickListener(topButtonClickListener);
	}
	
	private OnClickListener topButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.top_bar_button_search:
				onTopBarButtonClicked(searchButton);
				onTopBarSearchButtonClicked();
				break;
			case R.id.top_bar_button_return:
				onTopBarButtonClicked(returnButton);
				onTopBarReturnButtonClicked();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Selects tab 1 without pushing history, so the first back press has nothing to return to and
	 * goes to onHistoryStackEmpty.
	 */
	@Override
	protected void onResumeFirst() {
		toView(1, false);
	}
	
	/**
	 * Maps the tapped bottom button to its tab index; an unknown id falls back to 1, and the
	 * switch is recorded in history.
	 */
	private OnClickListener onClickListener = new OnClickListener() {

		public void onClick(View view) {
			int index = 1;
			switch (view.getId()) {
			case R.id.menu_button_1:
				index = 1;
				break;
			case R.id.menu_button_2:
				index = 2;
				break;
			case R.id.menu_button_3:
				index = 3;
				break;
			case R.id.menu_button_4:
				index = 4;
				break;
			case R.id.menu_button_5:
				index = 5;
				break;
			default:
				break;
			}
			toView(index, true);
		}
	};
	
	/**
	 * Resets the bar to its unselected look before selecting one entry, so exactly one button
	 * appears highlighted afterwards; isNew decides whether the tab being left is remembered for
	 * back navigation.
	 */
	protected void toView(int index, boolean isNew) {
		this.button1.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
		this.button2.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
		this.button3.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
		this.button4.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
		this.button5.setBackgroundResource(R.drawable.bottom_bar_tm_bg);
		
		this.buttonImage1.setImageResource(R.drawable.tn_icon_message_gray);
		this.buttonImage2.setImageResource(R.drawable.tn_icon_recommend_gray);
		this.buttonImage3.setImageResource(R.drawable.icon_mood_gray);
		this.buttonImage4.setImageResource(R.drawable.tn_icon_data_gray);
		this.buttonImage5.setImageResource(R.drawable.tn_icon_more_gray);
		
		((TextView)(this.button1.getChildAt(1))).setTextColor(Color.GRAY);
		((TextView)(this.button2.getChildAt(1))).setTextColor(Color.GRAY);
		((TextView)(this.button3.getChildAt(1))).setTextColor(Color.GRAY);
		((TextView)(this.button4.getChildAt(1))).setTextColor(Color.GRAY);
		((TextView)(this.button5.getChildAt(1))).setTextColor(Color.GRAY);
		
		this.button1.setPadding(0,0,0,0);
		this.button2.setPadding(0,0,0,0);
		this.button3.setPadding(0,0,0,0);
		this.button4.setPadding(0,0,0,0);
		this.button5.setPadding(0,0,0,0);
		
		// Only the first visible panel in order 1 to 5 gets its lost-focus callback; isLost stops
		// the later checks once one has fired.
		boolean isLost = false;
		
		if(this.panel1.getVisibility() == View.VISIBLE) {
			isLost = true;
			onFirstPanelLostFocus();
		}
		if(!isLost && this.panel2.getVisibility() == View.VISIBLE) {
			isLost = true;
			onSecondPanelLostFocus();
		}
		if(!isLost && this.panel3.getVisibility() == View.VISIBLE) {
			isLost = true;
			onThirdPanelLostFocus();
		}
		if(!isLost && this.panel4.getVisibility() == View.VISIBLE) {
			isLost = true;
			onFourthPanelLostFocus();
		}
		if(!isLost && this.panel5.getVisibility() == View.VISIBLE) {
			onFivePanelLostFocus();
		}
		
		// Hiding all panels before the switch shows exactly one afterwards, and none if the index
		// matches no case.
		this.panel1.setVisibility(View.GONE);
		this.panel2.setVisibility(View.GONE);
		this.panel3.setVisibility(View.GONE);
		this.panel4.setVisibility(View.GONE);
		this.panel5.setVisibility(View.GONE);
		switch (index) {
		case ONE_INDEX:
			this.buttonImage1.setImageResource(R.drawable.tn_icon_message_white);
			onBarButtonClicked(button1, panel2, isNew, ONE_INDEX);
			onSecondButtonClick();
			break;
		case TWO_INDEX:
			this.buttonImage2.setImageResource(R.drawable.tn_icon_recommend_white);
			onBarButtonClicked(button2, panel1, isNew, TWO_INDEX);
			onFirstButtonClick();
			break;
			
		case THREE_INDEX:
			this.buttonImage3.setImageResource(R.drawable.icon_mood_white);
			onBarButtonClicked(button3, panel3, isNew, THREE_INDEX);
			onThreeButtonClick();
			break;
		case FOUR_INDEX:
			this.buttonImage4.setImageResource(R.drawable.tn_icon_data_white);
			onBarButtonClicked(button4, panel4, isNew, FOUR_INDEX);
			onFourButtonClick();
			break;
		case FIVE_INDEX:
			this.buttonImage5.setImageResource(R.drawable.tn_icon_more_white);
			onBarButtonClicked(button5, panel5, isNew, FIVE_INDEX);
			onFiveButtonClick();
			break;
		default:
			break;
		}
		
		// Runs after every switch, including back navigation, with the live history stack, so an
		// override sees the already-updated currentIndex.
		onIntoPanel(this.historyStack);
	}
	
	protected void onFirstPanelLostFocus() {};
	
	protected void onSecondPanelLostFocus() {};
	
	protected void onThirdPanelLostFocus() {};
	
	protected void onFourthPanelLostFocus() {};
	
	protected void onFivePanelLostFocus() {};
	
	/**
	 * Pushes the old currentIndex before overwriting it; with isNew false the history is left as
	 * is, which is how backView avoids re-recording the tab it returns to.
	 */
	private void onBarButtonClicked(LinearLayout button, LinearLayout panel, boolean isNew, int index) {
		if(isNew) {
			historyStack.push(Integer.valueOf(currentIndex));
		}
		this.currentIndex = index;
		panel.setVisibility(View.VISIBLE);
		button.setBackgroundResource(R.drawable.tab_bg);
		button.setPadding(0, 0, 0, 0);
		((TextView)(button.getChildAt(1))).setTextColor(Color.WHITE);
	}
	
	private void onTopBarButtonClicked(LinearLayout button) {
	}
	
	/**
	 * Inflates the layout into the panel and attaches it, adding to whatever the panel already
	 * holds; calling twice stacks two copies.
	 */
	protected void setFirstPanelView(int resourceId) {
		inflater.inflate(resourceId, this.panel1);
	}
	
	protected void setSecondPanelView(int resourceId) {
		inflater.inflate(resourceId, this.panel2);
	}
	
	protected void setThreePanelView(int resourceId) {
		inflater.inflate(resourceId, this.panel3);
	}
	
	protected void setFourPanelView(int resourceId) {
		inflater.inflate(resourceId, this.panel4);
	}
	
	protected void setFivePanelView(int resourceId) {
		inflater.inflate(resourceId, this.panel5);
	}
	
	protected void onFirstButtonClick() {};
	
	protected void onSecondButtonClick() {};
	
	protected void onThreeButtonClick() {};
	
	protected void onFourButtonClick() {};
	
	protected void onFiveButtonClick() {};
	
	protected void onTopBarSearchButtonClicked() {};
	
	/**
	 * Back from the top bar behaves like the hardware back key unless a subclass overrides it.
	 */
	protected void onTopBarReturnButtonClicked() {
		backView();
	}
	
	public void makeTopBarLeftButtonDisable() {
	}
	
	public void makeTopBarLeftButtonEnable() {
	}
	
	/**
	 * Replaces the centre area with a two-line title: a larger white first line and a light grey
	 * second line.
	 */
	protected void setCenterText(String netName, String id) {
		topCenterView.removeAllViews();
		topCenterView.setOrientation(LinearLayout.VERTICAL);
		TextView netItem =new TextView(this);
		netItem.setTextColor(Color.WHITE);
		netItem.setTextSize(18);
		netItem.setGravity(Gravity.CENTER);
		netItem.setText(netName);
		topCenterView.addView(netItem);
		
		TextView idItem =new TextView(this);
		idItem.setTextColor(Color.LTGRAY);
		idItem.setText(id);
		idItem.setGravity(Gravity.CENTER);
		topCenterView.addView(idItem);
	}
	
	/**
	 * Replaces the centre area with one scrolling line; a repeat limit of -1 keeps the marquee
	 * running indefinitely, and it only scrolls while single-line and focused, hence those
	 * settings.
	 */
	protected void addTopBarCenterText(String text) {
		topCenterView.removeAllViews();
		MarqueeTextView netItem =new MarqueeTextView(this);
		netItem.setText(text);
		netItem.setTextColor(Color.WHITE);
		netItem.setTextSize(18);
		netItem.setGravity(Gravity.CENTER);
		netItem.setMarqueeRepeatLimit(-1);
		netItem.setEllipsize(TruncateAt.MARQUEE);  
		netItem.setFocusable(true);
		netItem.setSingleLine(true);
		netItem.setVisibility(View.VISIBLE);
		topCenterView.addView(netItem);
	}
	
	protected void setTopBarCenterText(int resourceId) {
		addTopBarCenterText(this.getString(resourceId));
	}
	
	/**
	 * Empties both top-bar buttons so the add helpers below start from nothing; those helpers only
	 * append.
	 */
	public void initialTopBarLeftAndRightView() {
		searchButton.removeAllViews();
		returnButton.removeAllViews();
	}
	
	/**
	 * Horizontal padding of 15dip, converted to pixels by ControlUtil, keeps the new background
	 * from hugging the button contents.
	 */
	public void setTopBarRightButtonBackground(Drawable drawableRes) {
		searchButton.setBackgroundDrawable(drawableRes);
		searchButton.setPadding(ControlUtil.convertDimension("15dip"), 0,
				ControlUtil.convertDimension("15dip"), 0);
	}
	
	public void addTopBarRightText(int resourceId) {
		String text = this.getResources().getString(resourceId);
		addTopBarRightText(text);
	}
	
	public void addTopBarRightText(String text) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		searchButton.addView(textView);
	}
	
	public void setTopBarLeftButtonBackground(Drawable drawableRes) {
		returnButton.setBackgroundDrawable(drawableRes);
		returnButton.setPadding(ControlUtil.convertDimension("15dip"), 0,
				ControlUtil.convertDimension("15dip"), 0);
	}
	
	public void addTopBarLeftText(int resourceId) {
		String text = this.getResources().getString(resourceId);
		addTopBarLeftText(text);
	}
	
	public void addTopBarLeftText(String text) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		returnButton.addView(textView);
	}
	
	public void addTopBarRightIcon(int imageResourceId) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(imageResourceId);
		searchButton.addView(imageView);
	}
	
	public void addTopBarLeftIcon(int imageResourceId) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(imageResourceId);
		returnButton.addView(imageView);
	}
	
	/**
	 * Unlike addTopBarLeftIcon this clears the left button first, so repeated calls leave a single
	 * icon.
	 */
	public void setTopBarLeftIcon(int imageResourceId) {
		returnButton.removeAllViews();
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(imageResourceId);
		returnButton.addView(imageView);
	}
	
	/**
	 * Entries are visibility constants for return button, search button and centre logo, in that
	 * order; a shorter or null array leaves the rest unchanged. The logo is only ever added, and
	 * each call with VISIBLE appends another one.
	 */
	protected void setTopBarElementsVisibility(int[] isShow) {
		if(null != isShow) {
			if(isShow.length > 0) {
				returnButton.setVisibility(isShow[0]);
			}
			if(isShow.length > 1) {
				searchButton.setVisibility(isShow[1]);
			}
			if(isShow.length > 2) {
				if(isShow[2] == View.VISIBLE) {
					ImageView imageView = new ImageView(this);
					imageView.setImageResource(R.drawable.icon);
					topCenterView.addView(imageView);
				}
			}
		}
	}
	
	protected void setTopBarVisibility(int show) {
		topBarView.setVisibility(show);
	}
	
	protected void setBottomBarVisibility(int show) {
		bottomBarView.setVisibility(show);
	}
	
	/**
	 * Entries apply to buttons 1 to 4 in order; a null or short array leaves the rest untouched
	 * and any fifth entry is ignored.
	 */
	protected void setBottomBarElementsVisibility(int[] isShow) {
		if(null != isShow) {
			if(isShow.length > 0) {
				button1.setVisibility(isShow[0]);
			}
			if(isShow.length > 1) {
				button2.setVisibility(isShow[1]);
			}
			if(isShow.length > 2) {
				button3.setVisibility(isShow[2]);
			}
			if(isShow.length > 3) {
				button4.setVisibility(isShow[3]);
			}
		}
	}
	
	/**
	 * The back key is always consumed here, so it never reaches the default handling that would
	 * close the activity; closing is left to onHistoryStackEmpty.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			backView();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Pops until it finds an index different from the current tab, skipping entries left by
	 * re-tapping the same button. Example: tabs 1, then 3, then 3 again push 1 and 3 with
	 * currentIndex 3; back pops 3, skips it, pops 1 and shows tab 1. If the stack runs out,
	 * onHistoryStackEmpty is called instead.
	 */
	private void backView() {
		try {
			Integer backPanelIndex = historyStack.pop();
			while(currentIndex == backPanelIndex.intValue()) {
				backPanelIndex = historyStack.pop();
			}
			toView(backPanelIndex, false);
		} catch(EmptyStackException e) {
			onHistoryStackEmpty();
		}
	}
	
	protected void onHistoryStackEmpty() {
	}
	
	protected void onIntoPanel(Stack<Integer> historyStack) {
	}
	
	protected void setBottomButtonOneImageResource(int res) {
		buttonImage1.setImageResource(res);
	}
	
	protected void setBottomButtonTwoImageResource(int res) {
		buttonImage2.setImageResource(res);
	}
	
	protected void setBottomButtonThreeImageResource(int res) {
		buttonImage3.setImageResource(res);
	}
	
	protected void setBottomButtonFourImageResource(int res) {
		buttonImage4.setImageResource(res);
	}
	
	protected void setBottomButtonOneTextResource(int res) {
		buttonText1.setText(res);
	}
	
	protected void setBottomButtonTwoTextResource(int res) {
		buttonText2.setText(res);
	}
	
	protected void setBottomButtonThreeTextResource(int res) {
		buttonText3.setText(res);
	}
	
	protected void setBottomButtonFourTextResource(int res) {
		buttonText4.setText(res);
	}
	
	/**
	 * Peeks without removing, so history is unchanged; an empty stack yields 1.
	 */
	protected int getLastIndex() {
		int lastIndex = 1;
		try{
			lastIndex = historyStack.peek().intValue();
		} catch(EmptyStackException e) {
		}
		return lastIndex;	
	}
	
	private Bitmap getGrayImage(int id){
        Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), id);
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();
        Bitmap grayImg = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayImg);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter( colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(mBitmap, 0, 0, paint);
       return grayImg;
    }

}
