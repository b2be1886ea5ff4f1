/*
 * Edits a search condition stored per session (gender, age range, height range, state, city,
 * online only) and returns it to the caller as a serializable "condition" extra with RESULT_OK.
 * onCreate loads the condition from AppFactory. The gender radio group and the dropdown item
 * listeners then change that shared object, and it is saved back only when the normal search
 * button is pressed. Each dropdown is filled when its field is clicked, using a new adapter, and
 * picking an item maps its position to a value. The top bar's right button instead prompts for one
 * text and returns a new condition that searches by uid or by net name, without saving anything.
 */
package com.valravik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.domain.Address;
import com.valravik.dto.SearchCondition;
import com.valravik.factory.AppDao;
import com.valravik.factory.AppFactory;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.utils.StringUtil;

import java.util.ArrayList;

/**
 * Search criteria settings activity.
 * 
 */
public class SearchActivity extends TnActivity {
	/**
	 * Top-level addresses (parent id 0), loaded once in onCreate and offered in the state
	 * dropdown.
	 */
	private ArrayList<Address> states;
	/**
	 * Children of the chosen state; replaced whenever a state is picked or the city field is
	 * clicked.
	 */
	private ArrayList<Address> cities;
	private AppDao dao;
	RadioGroup radioGroup;
	RadioButton boyRadioButton;
	RadioButton girlRadioButton;
	Button search;
	AutoCompleteTextView minAgeCompleteTextView;
	AutoCompleteTextView maxAgeCompleteTextView;
	AutoCompleteTextView minHeightCompleteTextView;
	AutoCompleteTextView maxHeightCompleteTextView;
	AutoCompleteTextView stateCompleteTextView;
	AutoCompleteTextView cityCompleteTextView;
	/**
	 * The condition shared by every listener, restored into the views by initializeLocalData and
	 * saved by saveSearchCondition.
	 */
	private SearchCondition condition;

	public static final String AGE = "岁";
	/**
	 * Position 1 in the age list maps to this value, since position 0 is the no-condition entry.
	 */
	public static final int ageStart = 18;
	/**
	 * Position 1 in the height list maps to this value, in the same way as ageStart.
	 */
	public static final int heightStart = 140;
	public static final String CM = "cm";

	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {

		@Override
		public void onTopBarRightButtonClicked() {
			MobclickAgent.onEvent(getTnActivity(), "tn_search_member", "点击精确搜索");
			ActivityGlobal.prompt(SearchActivity.this,
					R.string.quick_search, R.string.quick_search_hint, null,
					false, true, new ActivityGlobal.PromptCallback() {

						@Override
						public void do_something(String code) {
							// Empty input only shows a toast; the prompt's result is dropped and
							// the screen stays open.
							if (StringUtil.isEmpty(code, false)) {
								Toast.makeText(SearchActivity.this,
										R.string.did_not_enter,
										Toast.LENGTH_SHORT).show();
							} else {
								SearchCondition condition = new SearchCondition();
								// A positive number becomes a uid search, and any other text
								// becomes a net name search.
								if (StringUtil.isPositiveNumber(code)) {
									try {
										condition.setUid(Integer
												.valueOf(code));
									} catch (NumberFormatException e) {
										// A digit string too large for an int, such as
										// "99999999999", makes Integer.valueOf throw, so the uid
										// falls back to 0.
										condition.setUid(0);
									}
								} else {
									condition.setNetName(code);
								}
								MobclickAgent.onEvent(getTnActivity(), "tn_search_member", "精确确定搜索");
								// Returns the new one-field condition, not the edited shared one,
								// and does not persist anything.
								callActivityFinishResult(condition);
							}
						}
					});

		}

		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};
	private RadioGroup.OnCheckedChangeListener radioGroupCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Boy is stored as gender 2 and girl as gender 1; initializeLocalData reads the same
			// codes back.
			if (checkedId == boyRadioButton.getId()) {
				condition.setGender(2);
			}
			if (checkedId == girlRadioButton.getId()) {
				condition.setGender(1);
			}
		}
	};
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Saves first, so the same choices are restored the next time this screen opens for
			// the session.
			saveSearchCondition();
			MobclickAgent.onEvent(getTnActivity(), "tn_search_member", "点击普通搜索");
			callActivityFinishResult(condition);
		}
	};
	private AdapterView.OnItemClickListener minAgeCompleteTextViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Position 0 means no minimum; otherwise position p gives ageStart + p - 1, so
			// position 3 gives 20.
			if (position == 0) {
				condition.setMinAge(null);
			} else {
				condition.setMinAge(ageStart + position - 1);
			}
			// A new minimum clears the maximum, in both the condition and the field, so the range
			// has to be picked again.
			condition.setMaxAge(null);
			maxAgeCompleteTextView.setText(getResources().getString(
					R.string.no_condition));
		}
	};
	private AdapterView.OnItemClickListener maxAgeCompleteTextViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// If the picked maximum is not above the minimum, it is raised to minimum + 1 and the
			// field is rewritten. With a minimum of 30, picking position 5 (22) stores 31.
			if (position == 0) {
				condition.setMaxAge(null);
			} else if (condition.getMinAge() != null
					&& condition.getMinAge() >= ageStart + position - 1) {
				condition.setMaxAge(condition.getMinAge() + 1);
				maxAgeCompleteTextView.setText(String.valueOf(condition
						.getMinAge() + 1)
						+ getResources().getString(R.string.age_unit));
			} else {
				condition.setMaxAge(ageStart + position - 1);
			}
		}
	};
	private AdapterView.OnItemClickListener minHeightCompleteTextViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Same mapping with heightStart: position 1 gives 140 and position 41 gives 180.
			if (position == 0) {
				condition.setMinHeight(null);
			} else {
				condition.setMinHeight((heightStart + position - 1));
			}
			maxHeightCompleteTextView.setText(getResources().getString(
					R.string.no_condition));
			// Clears the maximum height for the same reason as the age listener.
			condition.setMaxHeight(null);
		}
	};
	private AdapterView.OnItemClickListener maxHeightCompleteTextViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Same adjustment as the age maximum: with a minimum of 170, picking 160 stores 171.
			if (position == 0) {
				condition.setMaxHeight(null);
			} else if (condition.getMinHeight() != null
					&& condition.getMinHeight() >= heightStart + position - 1) {
				condition.setMaxHeight(condition.getMinHeight() + 1);
				maxHeightCompleteTextView.setText(String.valueOf(condition
						.getMinHeight() + 1)
						+ getResources().getString(R.string.height_unit));
			} else {
				condition.setMaxHeight(heightStart + position - 1);
			}
		}
	};
	private AdapterView.OnItemClickListener cityCompleteTextViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter holds Address objects, so the picked item carries its own id rather than
			// a position-based value.
			Address address = (Address) parent.getItemAtPosition(position);
			condition.setCityId(address.getAddressId());
		}
	};
	private AdapterView.OnItemClickListener stateCompleteTextViewClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Address address = (Address) parent.getItemAtPosition(position);
			// An address with id 0 is treated as no state filter.
			if (address == null || address.getAddressId() == 0) {
				condition.setStateId(null);
			} else {
				condition.setStateId(address.getAddressId());
			}
			// The previous city belonged to the old state, so it is cleared and the city list is
			// reloaded from the picked state's children.
			condition.setCityId(null);
			cities = dao.getAddressesByParentId(address.getAddressId());
			cityCompleteTextView.setText(R.string.no_condition);
			cityCompleteTextView.setAdapter(new ArrayAdapter<Address>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, cities));
			cityCompleteTextView
					.setOnItemClickListener(cityCompleteTextViewClickListener);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate but still before setContentView, as Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		TopBarView.addTopBarLogic(this, topBarListener , new int[] {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE });
		TopBarView.setCenterText(this, getString(R.string.search));
		TopBarView.setRightText(this, getString(R.string.quick_search));
		minAgeCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.search_min_age_view);
		maxAgeCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.search_max_age_view);
		minHeightCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.search_min_height_view);
		maxHeightCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.search_max_height_view);
		stateCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.search_state_view);
		cityCompleteTextView = (AutoCompleteTextView) this
				.findViewById(R.id.search_city_view);

		radioGroup = (RadioGroup) findViewById(R.id.genderGroup);
		boyRadioButton = (RadioButton) findViewById(R.id.radioButtonBoy);
		girlRadioButton = (RadioButton) findViewById(R.id.radioButtonGirl);
		// Loaded for the current session account; the listeners below read and change this
		// instance.
		condition = AppFactory.getSearchCondition(AppFactory.getSession());
		// Registered before the default is applied, so the setChecked calls below also write a
		// gender into the condition through the listener.
		radioGroup.setOnCheckedChangeListener(radioGroupCheckedChangeListener);
		// The default gender is the opposite of the session user's: female users start on boy,
		// others on girl. It applies only when no gender is saved; a saved gender is shown in initializeLocalData.
		if (condition.getGender() == null) {
			if (AppFactory.getSession().isFemale()) {
				boyRadioButton.setChecked(true);
			} else {
				girlRadioButton.setChecked(true);
			}
		}

		search = (Button) findViewById(R.id.search_button);
		search.setOnClickListener(searchClickListener);

		dao = AppFactory.getAppDao();
		// Addresses with parent id 0 are the top level shown as states.
		states = dao.getAddressesByParentId(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached on every resume, and initializeLocalData then refreshes the
		// fields from the condition.
		stateCompleteTextView
				.setOnItemClickListener(stateCompleteTextViewClickListener);
		minAgeCompleteTextView
				.setOnClickListener(minAgeButtonClickListener);
		minAgeCompleteTextView
				.setOnItemClickListener(minAgeCompleteTextViewClickListener);
		maxAgeCompleteTextView
				.setOnClickListener(maxAgeButtonClickListener);
		maxAgeCompleteTextView
				.setOnItemClickListener(maxAgeCompleteTextViewClickListener);
		minHeightCompleteTextView
				.setOnClickListener(minHeightButtonClickListener);
		minHeightCompleteTextView
				.setOnItemClickListener(minHeightCompleteTextViewClickListener);
		maxHeightCompleteTextView
				.setOnClickListener(maxHeightButtonClickListener);
		maxHeightCompleteTextView
				.setOnItemClickListener(maxHeightCompleteTextViewClickListener);

		stateCompleteTextView.setOnClickListener(stateButtonClickListener);
		cityCompleteTextView.setOnClickListener(cityButtonClickListener);
		initializeLocalData();
	}

	/**
	 * 从持久化中加载数据
	 */
	private void initializeLocalData() {
		// Copies each set value of the condition into its view; unset values leave the field's
		// existing text unchanged.
		if (condition == null) {
			return;
		}
		if (condition.getGender() != null
				&& 2 == condition.getGender()) {
			boyRadioButton.setChecked(true);
		}

		if (condition.getGender() != null
				&& 1 == condition.getGender()) {
			girlRadioButton.setChecked(true);
		}
		if (condition.hasMinAge()) {
			// Shown as the number followed by the AGE suffix, matching the entries that
			// getAgeRange builds.
			minAgeCompleteTextView.setText(condition.getMinAge() + AGE);
		}
		if (condition.hasMaxAge()) {
			maxAgeCompleteTextView.setText(condition.getMaxAge() + AGE);
		}
		if (condition.hasMinHeight()) {
			minHeightCompleteTextView.setText(condition.getMinHeight() + CM);
		}
		if (condition.hasMaxHeight()) {
			maxHeightCompleteTextView.setText(condition.getMaxHeight() + CM);
		}
		if (condition.hasState()) {
			// Only ids are stored, so state and city names are looked up through the DAO for
			// display.
			Address province = dao.getAddressByAddressId(condition.getStateId());
			stateCompleteTextView.setText(province.getName());
		}
		if (condition.hasCity()) {
			Address city = dao.getAddressByAddressId(condition.getCityId());
			cityCompleteTextView.setText(city.getName());
		}
	}

	/**
	 * 调用返回
	 * @param condition
	 */
	private void callActivityFinishResult(SearchCondition condition) {
		// The caller reads the result from the bundle under the key "condition".
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("condition", condition);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void saveSearchCondition() {
		CheckBox only_show_online_user_checkbox = (CheckBox) this
				.findViewById(R.id.only_show_online_user);
		// The online flag is read from the checkbox only at save time, not tracked by any
		// listener.
		condition.setOnline(only_show_online_user_checkbox.isChecked());
		AppFactory.saveSearchCondition(AppFactory.getSession(), condition);
	}
	/**
	 * Index 0 is the no-condition entry, followed by ages 18 to 99, 83 entries in all. This is why
	 * the listeners subtract 1 from the position.
	 */
	private ArrayList<String> getAgeRange() {
		ArrayList<String> ageRange = new ArrayList<String>();
		ageRange.add(getString(R.string.no_condition));
		for (int i = ageStart; i < 100; i++) {
			ageRange.add(i + AGE);
		}
		return ageRange;
	}

	/**
	 * Index 0 is the no-condition entry, followed by heights 140 to 230 cm, 92 entries in all.
	 */
	private ArrayList<String> getHeightRange() {
		ArrayList<String> heightRange = new ArrayList<String>();
		heightRange.add(getString(R.string.no_condition));
		for (int i = heightStart; i < 231; i++) {
			heightRange.add(i + CM);
		}
		return heightRange;
	}

	private View.OnClickListener minAgeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A new adapter is built on each click, then the list is shown at once.
			minAgeCompleteTextView.setAdapter(new ArrayAdapter<String>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, getAgeRange()));
			minAgeCompleteTextView.showDropDown();
		}
	};
	private View.OnClickListener maxAgeButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			maxAgeCompleteTextView.setAdapter(new ArrayAdapter<String>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, getAgeRange()));
			maxAgeCompleteTextView.showDropDown();
		}
	};
	private View.OnClickListener minHeightButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			minHeightCompleteTextView.setAdapter(new ArrayAdapter<String>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, getHeightRange()));
			minHeightCompleteTextView.showDropDown();
		}
	};
	private View.OnClickListener maxHeightButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			maxHeightCompleteTextView.setAdapter(new ArrayAdapter<String>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, getHeightRange()));
			maxHeightCompleteTextView.showDropDown();
		}
	};
	private View.OnClickListener stateButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Shows the top-level addresses loaded in onCreate.
			stateCompleteTextView.setAdapter(new ArrayAdapter<Address>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, states));
			stateCompleteTextView.showDropDown();
		}
	};

	private View.OnClickListener cityButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Without a chosen state there are no cities to list, so the click does nothing.
			Integer stateId = condition.getStateId();
			if (stateId == null || stateId == 0) {
				return;
			}
			// Reloads the chosen state's children and re-attaches the item listener before showing
			// the list.
			cities = dao.getAddressesByParentId(stateId);
			cityCompleteTextView.setAdapter(new ArrayAdapter<Address>(SearchActivity.this,
					android.R.layout.simple_dropdown_item_1line, cities));
			cityCompleteTextView
					.setOnItemClickListener(cityCompleteTextViewClickListener);
			cityCompleteTextView.showDropDown();
		}
	};
}
