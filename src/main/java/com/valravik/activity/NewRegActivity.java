/*
 * Shows the registration layout with no window title and sets up the shared top bar so that its
 * left button closes the screen. It looks up the male and female buttons and attaches a click
 * listener to the male button.
 */
package com.valravik.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valravik.R;
import com.valravik.ui.TopBarView;

public class NewRegActivity extends Activity{
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
		}
	};
	View man_btn;
	View female_btn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_reg);
		addTopBarLogic();
		man_btn = findViewById(R.id.man_btn);
		man_btn.setOnClickListener(onClickListener);
		female_btn = findViewById(R.id.female_btn);
	}
	
	private void addTopBarLogic() {
		TopBarView.setLeftText(this, "返回");
		TopBarView.setCenterText(this, "注册帐号");
		// The array holds view visibility constants: 0 is View.VISIBLE and 4 is View.INVISIBLE.
		TopBarView.addTopBarLogic(this, new TopBarView.TopBarButtonListener() {

			@Override
			public void onTopBarRightButtonClicked() {
			}

			@Override
			public void onTopBarLeftButtonClicked() {
				finish();
			}
		}, new int[] {0, 4, 4, 4});
	}
}
