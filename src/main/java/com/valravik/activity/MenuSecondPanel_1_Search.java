/*
 * Attaches a text watcher to the recent-contacts search field. After every edit it forwards the
 * full text to MenuSecondPanel_1.onSearchTextChanged. Only afterTextChanged acts; the other two
 * callbacks are empty.
 */
package com.valravik.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalranix.core.activity.BaseActivityLogic;
import com.valravik.R;

/**
 * 最近联系人的搜索框：输入时按昵称或最后一条消息过滤列表
 */
public class MenuSecondPanel_1_Search extends BaseActivityLogic {

	public MenuSecondPanel_1_Search(MenuActivity activity) {
		super(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		EditText tn_search_edit = (EditText) findViewById(R.id.tn_search_edit);
		tn_search_edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Receives the whole current text, including an empty string once the field is
				// cleared.
				MenuSecondPanel_1.onSearchTextChanged(s.toString());
			}
		});
	}
}
