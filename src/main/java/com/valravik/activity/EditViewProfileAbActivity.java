/*
 * Abstract base activity for a profile editing screen built from one layout with four sections:
 * basic data, friend-selection criteria, work and life, and interests. onCreate inflates the
 * layout and wires three header rows that fold their content blocks open or closed. It also wires
 * a four-way button that shows at most one section at a time, and looks up every item view as the
 * generic item type T, giving most of them one or two key strings. Subclasses choose T and work
 * with the items through the protected fields or the public getters, which stay null until
 * onCreate has run. Shared helpers show and close a single blocking spinner dialog and turn
 * strings or option codes into values and display text.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.controls.EditItemInte;
import com.valravik.controls.RoundMultiButton;
import com.valravik.controls.ValravikAvatar;
import com.valravik.utils.Option;
import com.valravik.utils.OptionsUtil;

import java.util.Vector;

/**
 * 资料基类
 */
abstract public class EditViewProfileAbActivity<T extends EditItemInte> extends
		TnActivity {
	/**
	 * 头像
	 */
	protected ValravikAvatar edit_avatar;
	// 基本资料
	protected T edit_base_login;
	/**
	 * Every item field here is filled in onCreate by findViewById and a cast to T; until onCreate
	 * runs, each one is null.
	 */
	protected T edit_sex_item;
	protected T edit_id_item;
	protected T edit_miniblog_item;
	protected T edit_about_item;
	protected T edit_base_nickname;
	protected T edit_base_marry_state;
	protected T edit_base_personality;
	protected T edit_base_birthday;
	protected T edit_base_constellation;
	protected T edit_base_height;
	protected T edit_base_weight;
	protected T edit_base_body_type;
	protected T edit_base_blood_type;
	protected T edit_base_education;
	protected T edit_base_occupation;
	protected T edit_base_monthly_salary;
	protected T edit_base_ethnic;
	protected T edit_base_residence;
	protected T edit_base_place_of_birth;
	protected T edit_base_qq_number;
	protected T edit_base_contact;
	// 择友条件
	protected T edit_select_friend_age;
	protected T edit_select_friend_height;
	protected T edit_select_friend_weight;
	protected T edit_select_friend_area;
	protected T edit_select_friend_education;
	protected T edit_select_friend_occupational_categories;
	protected T edit_select_friend_monthly_income;
	protected T edit_select_friend_marital_status;
	protected T edit_select_friend_whether_the_image;
	protected T edit_select_friend_have_children;
	protected T edit_select_friend_do_you_want_children;
	protected T edit_select_friend_smoking;
	protected T edit_select_friend_whether_alcohol;
	protected T edit_select_friend_living_conditions;
	protected T edit_select_friend_car_case;
	protected T edit_select_friend_ta_description;
	// 工作生活
	protected T edit_work_life_income_description;
	protected T edit_work_life_company_type;
	protected T edit_work_life_smoking;
	protected T edit_work_life_whether_alcohol;
	protected T edit_work_life_activity_habits;
	protected T edit_work_life_exercise_habits;
	protected T edit_work_life_living_conditions;
	protected T edit_work_life_car_case;
	protected T edit_work_life_have_children;
	protected T edit_work_life_do_you_want_children;
	protected T edit_work_life_religion;
	protected T edit_work_life_do_you_have_pets;
	protected T edit_work_life_whether_romantic;
	protected T edit_work_life_to_love;
	protected T edit_work_life_marriage;
	protected T edit_work_life_largest_consumer;
	protected T edit_work_life_life_skills;
	protected T edit_work_life_valravik_tag;
	protected T edit_work_life_recent_attention;
	// 兴趣爱好
	protected T edit_interest_appetite_favorite_activities;
	protected T edit_interest_appetite_favorite_sports;
	protected T edit_interest_appetite_favorite_music;
	protected T edit_interest_appetite_favorite_films;
	protected T edit_interest_appetite_favorite_food;
	protected T edit_interest_appetite_like_tourism;
	protected T edit_interest_appetite_favorite_entertainment;

	/**
	 * Single dialog slot shared by showProcessDialog and closeProcessDialog, so this class keeps a
	 * reference to at most one spinner at a time.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Replaces any dialog that is already showing, so two calls in a row leave one spinner with
	 * the latest message instead of two stacked ones. The dialog is not cancelable, so the back
	 * key cannot dismiss it. Each call therefore needs a matching closeProcessDialog, or the
	 * screen stays blocked.
	 */
	protected void showProcessDialog(String msg) {
		if (progressDialog != null && progressDialog.isShowing()) {
			// A dialog that exists but is no longer showing is not cancelled; it is just dropped
			// when the field is overwritten below.
			progressDialog.cancel();
		}
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/**
	 * With no dialog, or with one that is already hidden, this does nothing except clear the
	 * field, so calling it twice is harmless.
	 */
	protected void closeProcessDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// Any exception thrown by cancel is swallowed, so closing never throws to the caller.
			try {
				progressDialog.cancel();
			} catch (Exception e) {
			}
		}
		// Cleared in every branch so the next showProcessDialog starts from an empty slot.
		progressDialog = null;
	}

	/**
	 * Header row and content block pairs for the three foldable sections; the basic-data section
	 * has no such pair and cannot be folded.
	 */
	private TextView selectFriendClickItem;
	private View selectFriendContentPart;
	private TextView workLifeClickItem;
	private View workLifeContentPart;
	private TextView interestAppetiteClickItem;
	private View interestAppetiteContentPart;
	/**
	 * Both arrows are loaded once in onCreate and shared by all three headers: the right arrow
	 * marks a folded block, the bottom arrow an open one.
	 */
	private Drawable arrowRightDraw;
	private Drawable arrowBottomDraw;

	/**
	 * All view lookups happen here, so a subclass must let this run before it touches any item
	 * field or getter. The layout edit_view_profile has to contain every id looked up below. If a
	 * view is missing, findViewById returns null and the setKey or listener call that follows
	 * throws NullPointerException.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view has to be set before any findViewById call; otherwise every lookup
		// below returns null.
		setContentView(R.layout.edit_view_profile);

		arrowRightDraw = getResources().getDrawable(R.drawable.arrow_normal);
		arrowBottomDraw = getResources().getDrawable(
				R.drawable.arrow_bottom_normal);

		// The listener below closes over the fields, so it reads the views that are current when
		// the tap happens.
		selectFriendClickItem = (TextView) findViewById(R.id.select_friend_click_item);
		selectFriendContentPart = findViewById(R.id.select_friend_content_part);
		selectFriendClickItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only GONE counts as folded. A block that is VISIBLE or INVISIBLE is treated as
				// open, so one tap sends it to GONE with the right arrow, and the next tap opens
				// it with the bottom arrow.
				int visi = selectFriendContentPart.getVisibility();
				if (visi == View.GONE) {
					// The arrow goes in the third slot of setCompoundDrawablesWithIntrinsicBounds,
					// which is the right-hand drawable of the header text, and the other slots are
					// cleared to null.
					selectFriendClickItem
							.setCompoundDrawablesWithIntrinsicBounds(null, null,
									arrowBottomDraw, null);
					selectFriendContentPart.setVisibility(View.VISIBLE);
				} else {
					selectFriendClickItem
							.setCompoundDrawablesWithIntrinsicBounds(null, null,
									arrowRightDraw, null);
					selectFriendContentPart.setVisibility(View.GONE);
				}
			}
		});
		// Same fold and unfold logic as the friend-criteria header, applied to the work-life
		// block.
		workLifeClickItem = (TextView) findViewById(R.id.work_life_click_item);
		workLifeContentPart = findViewById(R.id.work_life_content_part);
		workLifeClickItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int visi = workLifeContentPart.getVisibility();
				if (visi == View.GONE) {
					workLifeClickItem.setCompoundDrawablesWithIntrinsicBounds(
							null, null, arrowBottomDraw, null);
					workLifeContentPart.setVisibility(View.VISIBLE);
				} else {
					workLifeClickItem.setCompoundDrawablesWithIntrinsicBounds(
							null, null, arrowRightDraw, null);
					workLifeContentPart.setVisibility(View.GONE);
				}
			}
		});
		// Same fold and unfold logic again, applied to the interests block.
		interestAppetiteClickItem = (TextView) findViewById(R.id.interest_appetite_click_item);
		interestAppetiteContentPart = findViewById(R.id.interest_appetite_content_part);
		interestAppetiteClickItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int visi = interestAppetiteContentPart.getVisibility();
				if (visi == View.GONE) {
					interestAppetiteClickItem
							.setCompoundDrawablesWithIntrinsicBounds(null, null,
									arrowBottomDraw, null);
					interestAppetiteContentPart.setVisibility(View.VISIBLE);
				} else {
					interestAppetiteClickItem
							.setCompoundDrawablesWithIntrinsicBounds(null, null,
									arrowRightDraw, null);
					interestAppetiteContentPart.setVisibility(View.GONE);
				}
			}
		});

		// Kept as final locals so the anonymous button listener can capture them; they are not
		// stored as fields.
		final View base_data_part = findViewById(R.id.base_data_part);
		final View select_friend_part = findViewById(R.id.select_friend_part);
		final View work_life_part = findViewById(R.id.work_life_part);
		final View interest_appetite_part = findViewById(R.id.interest_appetite_part);

		RoundMultiButton rmb = (RoundMultiButton) findViewById(R.id.evp_rmb);
		rmb.setButtonClickListener(new RoundMultiButton.ButtonClickListener() {

			// The argument which picks the section: 1 to 4 map to basic data, friend criteria,
			// work life and interests, in that order. For example, which = 3 first hides all four
			// parts and then shows only work_life_part. Any other value leaves all four hidden and
			// records no event.
			public void onClick(int which) {
				// 隐藏所有部分
				base_data_part.setVisibility(View.GONE);
				select_friend_part.setVisibility(View.GONE);
				work_life_part.setVisibility(View.GONE);
				interest_appetite_part.setVisibility(View.GONE);

				switch (which) {
				case 1:
					// Each case records an event under the same id, tn_edit_profile, with the
					// section title as the label, and then shows that section.
					MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile",
							"基本资料");
					base_data_part.setVisibility(View.VISIBLE);// 基本资料
					break;
				case 2:
					MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile",
							"择友条件");
					select_friend_part.setVisibility(View.VISIBLE);// 择友条件
					break;
				case 3:
					MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile",
							"工作生活");
					work_life_part.setVisibility(View.VISIBLE);// 工作生活
					break;
				case 4:
					MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile",
							"兴趣爱好");
					interest_appetite_part.setVisibility(View.VISIBLE);// 兴趣爱好
					break;
				}

			}
		});
		edit_avatar = (ValravikAvatar) findViewById(R.id.edit_avatar);
		// 基本资料
		edit_base_login = (T) findViewById(R.id.edit_base_login);
		edit_sex_item = (T) findViewById(R.id.edit_sex_item);
		edit_id_item = (T) findViewById(R.id.edit_id_item);
		edit_miniblog_item = (T) findViewById(R.id.edit_miniblog_item);
		// Items with a key carry the string passed here. Login, sex, id and constellation get none
		// in this method, so code that relies on an item's key finds nothing set for those four.
		edit_miniblog_item.setKey("miniblog");
		edit_about_item = (T) findViewById(R.id.edit_about_item);
		edit_about_item.setKey("about");
		edit_base_nickname = (T) findViewById(R.id.edit_base_nickname);
		edit_base_nickname.setKey("netname");
		edit_base_marry_state = (T) findViewById(R.id.edit_base_marry_state);
		edit_base_marry_state.setKey("marital");
		edit_base_personality = (T) findViewById(R.id.edit_base_personality);
		edit_base_personality.setKey("personality");
		edit_base_birthday = (T) findViewById(R.id.edit_base_birthday);
		edit_base_birthday.setKey("birthday");
		// No key is assigned to the constellation item, unlike its neighbours.
		edit_base_constellation = (T) findViewById(R.id.edit_base_constellation);

		edit_base_height = (T) findViewById(R.id.edit_base_height);
		edit_base_height.setKey("height");
		edit_base_weight = (T) findViewById(R.id.edit_base_weight);
		edit_base_weight.setKey("weight");
		edit_base_body_type = (T) findViewById(R.id.edit_base_body_type);
		edit_base_body_type.setKey("body");
		edit_base_blood_type = (T) findViewById(R.id.edit_base_blood_type);
		edit_base_blood_type.setKey("blood_type");
		edit_base_education = (T) findViewById(R.id.edit_base_education);
		edit_base_education.setKey("education");
		edit_base_occupation = (T) findViewById(R.id.edit_base_occupation);
		edit_base_occupation.setKey("occupation");
		edit_base_monthly_salary = (T) findViewById(R.id.edit_base_monthly_salary);
		edit_base_monthly_salary.setKey("income");
		edit_base_ethnic = (T) findViewById(R.id.edit_base_ethnic);
		edit_base_ethnic.setKey("national");
		edit_base_residence = (T) findViewById(R.id.edit_base_residence);
		// Location items take two keys: a city key through setKey and a state key through setKey2.
		// Place of birth and the friend area item follow the same pattern.
		edit_base_residence.setKey("r_city_id");
		edit_base_residence.setKey2("r_state_id");
		edit_base_place_of_birth = (T) findViewById(R.id.edit_base_place_of_birth);
		edit_base_place_of_birth.setKey("n_city_id");
		edit_base_place_of_birth.setKey2("n_state_id");
		edit_base_qq_number = (T) findViewById(R.id.edit_base_qq_number);
		edit_base_qq_number.setKey("qq");
		edit_base_contact = (T) findViewById(R.id.edit_base_contact);
		edit_base_contact.setKey("phone_number");
		// 择友条件
		edit_select_friend_age = (T) findViewById(R.id.edit_select_friend_age);
		// Range items pair a minimum key set by setKey with a maximum key set by setKey2, for
		// example match_age_min and match_age_max. Height and weight use the same pairing.
		edit_select_friend_age.setKey("match_age_min");
		edit_select_friend_age.setKey2("match_age_max");
		edit_select_friend_height = (T) findViewById(R.id.edit_select_friend_height);
		edit_select_friend_height.setKey("match_height_min");
		edit_select_friend_height.setKey2("match_height_max");
		edit_select_friend_weight = (T) findViewById(R.id.edit_select_friend_weight);
		edit_select_friend_weight.setKey("match_weight_min");
		edit_select_friend_weight.setKey2("match_weight_max");
		edit_select_friend_area = (T) findViewById(R.id.edit_select_friend_area);
		// The area criterion uses the city and state key pair, with the match_ prefix that every
		// friend-criteria key below also carries.
		edit_select_friend_area.setKey("match_r_city_id");
		edit_select_friend_area.setKey2("match_r_state_id");
		edit_select_friend_education = (T) findViewById(R.id.edit_select_friend_education);
		edit_select_friend_education.setKey("match_education");
		edit_select_friend_occupational_categories = (T) findViewById(R.id.edit_select_friend_occupational_categories);
		edit_select_friend_occupational_categories
				.setKey("match_occupation");
		edit_select_friend_monthly_income = (T) findViewById(R.id.edit_select_friend_monthly_income);
		edit_select_friend_monthly_income
				.setKey("match_income");
		edit_select_friend_marital_status = (T) findViewById(R.id.edit_select_friend_marital_status);
		edit_select_friend_marital_status
				.setKey("match_marital");
		edit_select_friend_whether_the_image = (T) findViewById(R.id.edit_select_friend_whether_the_image);
		edit_select_friend_whether_the_image
				.setKey("match_have_photo");
		edit_select_friend_have_children = (T) findViewById(R.id.edit_select_friend_have_children);
		edit_select_friend_have_children
				.setKey("match_have_children");
		edit_select_friend_do_you_want_children = (T) findViewById(R.id.edit_select_friend_do_you_want_children);
		edit_select_friend_do_you_want_children
				.setKey("match_want_children");
		edit_select_friend_smoking = (T) findViewById(R.id.edit_select_friend_smoking);
		edit_select_friend_smoking.setKey("match_smoker");
		edit_select_friend_whether_alcohol = (T) findViewById(R.id.edit_select_friend_whether_alcohol);
		edit_select_friend_whether_alcohol.setKey("match_drinker");
		edit_select_friend_living_conditions = (T) findViewById(R.id.edit_select_friend_living_conditions);
		edit_select_friend_living_conditions
				.setKey("match_have_house");
		edit_select_friend_car_case = (T) findViewById(R.id.edit_select_friend_car_case);
		edit_select_friend_car_case.setKey("match_have_car");
		edit_select_friend_ta_description = (T) findViewById(R.id.edit_select_friend_ta_description);
		edit_select_friend_ta_description
				.setKey("match_about");
		// 工作生活
		edit_work_life_income_description = (T) findViewById(R.id.edit_work_life_income_description);
		edit_work_life_income_description
				.setKey("income_description");
		edit_work_life_company_type = (T) findViewById(R.id.edit_work_life_company_type);
		edit_work_life_company_type.setKey("company_type");
		edit_work_life_smoking = (T) findViewById(R.id.edit_work_life_smoking);
		edit_work_life_smoking.setKey("smoker");
		edit_work_life_whether_alcohol = (T) findViewById(R.id.edit_work_life_whether_alcohol);
		edit_work_life_whether_alcohol.setKey("drinker");
		edit_work_life_activity_habits = (T) findViewById(R.id.edit_work_life_activity_habits);
		edit_work_life_activity_habits.setKey("rest_habbit");
		edit_work_life_exercise_habits = (T) findViewById(R.id.edit_work_life_exercise_habits);
		edit_work_life_exercise_habits.setKey("train_habbit");
		edit_work_life_living_conditions = (T) findViewById(R.id.edit_work_life_living_conditions);
		edit_work_life_living_conditions
				.setKey("have_house");
		edit_work_life_car_case = (T) findViewById(R.id.edit_work_life_car_case);
		edit_work_life_car_case.setKey("have_car");
		edit_work_life_have_children = (T) findViewById(R.id.edit_work_life_have_children);
		edit_work_life_have_children.setKey("have_children");
		edit_work_life_do_you_want_children = (T) findViewById(R.id.edit_work_life_do_you_want_children);
		edit_work_life_do_you_want_children
				.setKey("want_children");
		edit_work_life_religion = (T) findViewById(R.id.edit_work_life_religion);
		edit_work_life_religion.setKey("religion");
		edit_work_life_do_you_have_pets = (T) findViewById(R.id.edit_work_life_do_you_have_pets);
		edit_work_life_do_you_have_pets.setKey("have_pet");
		edit_work_life_whether_romantic = (T) findViewById(R.id.edit_work_life_whether_romantic);
		edit_work_life_whether_romantic
				.setKey("life_romantic");
		edit_work_life_to_love = (T) findViewById(R.id.edit_work_life_to_love);
		edit_work_life_to_love.setKey("love_view");
		edit_work_life_marriage = (T) findViewById(R.id.edit_work_life_marriage);
		edit_work_life_marriage.setKey("marry_view");
		edit_work_life_largest_consumer = (T) findViewById(R.id.edit_work_life_largest_consumer);
		edit_work_life_largest_consumer
				.setKey("cash_type");
		edit_work_life_life_skills = (T) findViewById(R.id.edit_work_life_life_skills);
		edit_work_life_life_skills.setKey("life_skill");
		edit_work_life_valravik_tag = (T) findViewById(R.id.edit_work_life_valravik_tag);
		edit_work_life_valravik_tag
				.setKey("self_evaluation");
		edit_work_life_recent_attention = (T) findViewById(R.id.edit_work_life_recent_attention);
		edit_work_life_recent_attention
				.setKey("nearest_attention");
		// 兴趣爱好
		edit_interest_appetite_favorite_activities = (T) findViewById(R.id.edit_interest_appetite_favorite_activities);
		edit_interest_appetite_favorite_activities
				.setKey("favor_activities");
		edit_interest_appetite_favorite_sports = (T) findViewById(R.id.edit_interest_appetite_favorite_sports);
		edit_interest_appetite_favorite_sports
				.setKey("favor_sports");
		edit_interest_appetite_favorite_music = (T) findViewById(R.id.edit_interest_appetite_favorite_music);
		edit_interest_appetite_favorite_music
				.setKey("favor_music");
		edit_interest_appetite_favorite_films = (T) findViewById(R.id.edit_interest_appetite_favorite_films);
		edit_interest_appetite_favorite_films
				.setKey("favor_tv");
		edit_interest_appetite_favorite_food = (T) findViewById(R.id.edit_interest_appetite_favorite_food);
		edit_interest_appetite_favorite_food
				.setKey("food");
		edit_interest_appetite_like_tourism = (T) findViewById(R.id.edit_interest_appetite_like_tourism);
		edit_interest_appetite_like_tourism
				.setKey("favor_place");
		edit_interest_appetite_favorite_entertainment = (T) findViewById(R.id.edit_interest_appetite_favorite_entertainment);
		edit_interest_appetite_favorite_entertainment
				.setKey("entertainment_place");
	}

	/**
	 * Returns 0 for null, for text that is not a plain decimal int, and for values outside the int
	 * range, because Integer.valueOf throws NumberFormatException in all those cases. For example,
	 * "175" gives 175, while "abc", " 12" with a leading space and "3000000000" all give 0. A
	 * stored 0 and a failed parse therefore look the same to callers.
	 */
	protected static int intValue(String value) {
		int i = 0;
		if (value != null) {
			try {
				// Integer.valueOf parses like Integer.parseInt and returns a boxed Integer, which
				// is unboxed into i.
				i = Integer.valueOf(value);
			} catch (NumberFormatException e) {
			}
		}
		return i;
	}

	/**
	 * Static wrapper that passes the option list and one selected value straight to
	 * OptionsUtil.toString; the text it returns comes entirely from that method.
	 */
	protected static String getOptionString(Option[] options, int val) {
		return OptionsUtil.toString(options, val);
	}

	/**
	 * Overload for several selected values held in a Vector, again handed unchanged to
	 * OptionsUtil.toString.
	 */
	protected static String getOptionsString(Option[] options, Vector<Integer> vals) {
		return OptionsUtil.toString(options, vals);
	}

	/**
	 * Public getters hand out the items created in onCreate. Each returns null if called before
	 * onCreate and the same instance on every call after it.
	 */
	public T getEdit_base_login() {
		return edit_base_login;
	}

	public T getEdit_sex_item() {
		return edit_sex_item;
	}

	public T getEdit_id_item() {
		return edit_id_item;
	}

	public T getEdit_miniblog_item() {
		return edit_miniblog_item;
	}

	public T getEdit_about_item() {
		return edit_about_item;
	}

	public T getEdit_base_nickname() {
		return edit_base_nickname;
	}

	public T getEdit_base_marry_state() {
		return edit_base_marry_state;
	}

	public T getEdit_base_personality() {
		return edit_base_personality;
	}

	public T getEdit_base_birthday() {
		return edit_base_birthday;
	}

	/**
	 * Returns the constellation item, which has no key set in onCreate.
	 */
	public T getEdit_base_constellation() {
		return edit_base_constellation;
	}

	public T getEdit_base_height() {
		return edit_base_height;
	}

	public T getEdit_base_weight() {
		return edit_base_weight;
	}

	public T getEdit_base_body_type() {
		return edit_base_body_type;
	}

	public T getEdit_base_blood_type() {
		return edit_base_blood_type;
	}

	public T getEdit_base_education() {
		return edit_base_education;
	}

	public T getEdit_base_occupation() {
		return edit_base_occupation;
	}

	public T getEdit_base_monthly_salary() {
		return edit_base_monthly_salary;
	}

	public T getEdit_base_ethnic() {
		return edit_base_ethnic;
	}

	/**
	 * Returns the residence item, which carries both a city key and a state key.
	 */
	public T getEdit_base_residence() {
		return edit_base_residence;
	}

	public T getEdit_base_place_of_birth() {
		return edit_base_place_of_birth;
	}

	public T getEdit_base_qq_number() {
		return edit_base_qq_number;
	}

	public T getEdit_base_contact() {
		return edit_base_contact;
	}

	/**
	 * Friend-criteria getters. The age, height, weight and area items they return carry two keys
	 * each, and the rest carry one.
	 */
	public T getEdit_select_friend_age() {
		return edit_select_friend_age;
	}

	public T getEdit_select_friend_height() {
		return edit_select_friend_height;
	}

	public T getEdit_select_friend_weight() {
		return edit_select_friend_weight;
	}

	public T getEdit_select_friend_area() {
		return edit_select_friend_area;
	}

	public T getEdit_select_friend_education() {
		return edit_select_friend_education;
	}

	public T getEdit_select_friend_occupational_categories() {
		return edit_select_friend_occupational_categories;
	}

	public T getEdit_select_friend_monthly_income() {
		return edit_select_friend_monthly_income;
	}

	public T getEdit_select_friend_marital_status() {
		return edit_select_friend_marital_status;
	}

	public T getEdit_select_friend_whether_the_image() {
		return edit_select_friend_whether_the_image;
	}

	public T getEdit_select_friend_have_children() {
		return edit_select_friend_have_children;
	}

	public T getEdit_select_friend_do_you_want_children() {
		return edit_select_friend_do_you_want_children;
	}

	public T getEdit_select_friend_smoking() {
		return edit_select_friend_smoking;
	}

	public T getEdit_select_friend_whether_alcohol() {
		return edit_select_friend_whether_alcohol;
	}

	public T getEdit_select_friend_living_conditions() {
		return edit_select_friend_living_conditions;
	}

	public T getEdit_select_friend_car_case() {
		return edit_select_friend_car_case;
	}

	public T getEdit_select_friend_ta_description() {
		return edit_select_friend_ta_description;
	}

	/**
	 * Work-life getters return items with single keys set in onCreate.
	 */
	public T getEdit_work_life_income_description() {
		return edit_work_life_income_description;
	}

	public T getEdit_work_life_company_type() {
		return edit_work_life_company_type;
	}

	public T getEdit_work_life_smoking() {
		return edit_work_life_smoking;
	}

	public T getEdit_work_life_whether_alcohol() {
		return edit_work_life_whether_alcohol;
	}

	public T getEdit_work_life_activity_habits() {
		return edit_work_life_activity_habits;
	}

	public T getEdit_work_life_exercise_habits() {
		return edit_work_life_exercise_habits;
	}

	public T getEdit_work_life_living_conditions() {
		return edit_work_life_living_conditions;
	}

	public T getEdit_work_life_car_case() {
		return edit_work_life_car_case;
	}

	public T getEdit_work_life_have_children() {
		return edit_work_life_have_children;
	}

	public T getEdit_work_life_do_you_want_children() {
		return edit_work_life_do_you_want_children;
	}

	public T getEdit_work_life_religion() {
		return edit_work_life_religion;
	}

	public T getEdit_work_life_do_you_have_pets() {
		return edit_work_life_do_you_have_pets;
	}

	public T getEdit_work_life_whether_romantic() {
		return edit_work_life_whether_romantic;
	}

	public T getEdit_work_life_to_love() {
		return edit_work_life_to_love;
	}

	public T getEdit_work_life_marriage() {
		return edit_work_life_marriage;
	}

	public T getEdit_work_life_largest_consumer() {
		return edit_work_life_largest_consumer;
	}

	public T getEdit_work_life_life_skills() {
		return edit_work_life_life_skills;
	}

	public T getEdit_work_life_valravik_tag() {
		return edit_work_life_valravik_tag;
	}

	public T getEdit_work_life_recent_attention() {
		return edit_work_life_recent_attention;
	}

	/**
	 * Interest getters return items with single keys set in onCreate.
	 */
	public T getEdit_interest_appetite_favorite_activities() {
		return edit_interest_appetite_favorite_activities;
	}

	public T getEdit_interest_appetite_favorite_sports() {
		return edit_interest_appetite_favorite_sports;
	}

	public T getEdit_interest_appetite_favorite_music() {
		return edit_interest_appetite_favorite_music;
	}

	public T getEdit_interest_appetite_favorite_films() {
		return edit_interest_appetite_favorite_films;
	}

	public T getEdit_interest_appetite_favorite_food() {
		return edit_interest_appetite_favorite_food;
	}

	public T getEdit_interest_appetite_like_tourism() {
		return edit_interest_appetite_like_tourism;
	}

	/**
	 * Like every getter here, this returns the field itself without copying or rechecking it, so
	 * callers act on the live view held by the activity.
	 */
	public T getEdit_interest_appetite_favorite_entertainment() {
		return edit_interest_appetite_favorite_entertainment;
	}
}
