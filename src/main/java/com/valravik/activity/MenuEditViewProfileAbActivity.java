/*
 * Binds the profile-editing screen of a host TnActivity. onCreate looks up the views, wires three
 * collapsible sections and a four-way section switcher, and gives each edit item the string key or
 * keys passed to setKey and setKey2. The class is not an Activity itself: it reaches the screen
 * only through the wrapped host, so onCreate must run after the host has set a layout that
 * contains every id looked up here. Subclasses fix T to a concrete EditItemInte type and read the
 * bound items through the protected fields or the public getters, which stay null until onCreate
 * has run. Helper methods show and dismiss one blocking progress dialog, and turn strings and
 * option codes into values.
 */
package com.valravik.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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
 * T is the type every profile edit view is cast to. Its erasure, EditItemInte, is what those casts
 * in onCreate check at runtime, so each view under those ids must implement it.
 */
public abstract class MenuEditViewProfileAbActivity<T extends EditItemInte> {
    /**
     * Tracks at most one dialog at a time. showProcessDialog replaces it and closeProcessDialog
     * clears it back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Both arrow icons are loaded once in onCreate and shared by all three collapsible headers.
     * The right arrow marks a collapsed section and the bottom arrow an expanded one.
     */
    private Drawable arrowRightDraw;
    private Drawable arrowBottomDraw;

    /**
     * Host screen that every view lookup, resource, string and intent request is delegated to. The
     * constructor sets it and nothing in this class reassigns it.
     */
    protected TnActivity activity;

    /**
     * Delegates to the host, so it finds views only after the host's content view is set. An id
     * absent from that layout yields null.
     */
    protected View findViewById(int id) {
        return activity.findViewById(id);
    }

    protected Resources getResources() {
        return activity.getResources();
    }

    protected TnActivity getTnActivity() {
        return activity;
    }

    protected Intent getIntent() {
        return activity.getIntent();
    }

    protected String getString(int id) {
        return activity.getString(id);
    }

    /**
     * Only stores the host and touches no views, so the object can be built before the layout
     * exists. onCreate must still be called before any field or getter is used.
     */
    protected MenuEditViewProfileAbActivity(TnActivity activity) {
        this.activity = activity;
    }

    /**
     * Cancels any dialog still showing before making a new one, so repeated calls leave a single
     * dialog on screen and the field always points at the visible one. The dialog is not
     * cancelable, so the back key cannot dismiss it, and each call needs a matching
     * closeProcessDialog.
     */
    protected void showProcessDialog(String msg) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Does nothing to a null or already hidden dialog. Any exception thrown by cancel is
     * swallowed, and the reference is cleared in every case, so the next showProcessDialog starts
     * without an old dialog.
     */
    protected void closeProcessDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.cancel();
            } catch (Exception e) {
            }
        }
        progressDialog = null;
    }

    /**
     * Precondition: the host's content view is set and contains every id used below, because
     * methods are called on the lookup results without null checks. Steps run in order: load the
     * arrows, wire the three collapsible headers (their listeners use the arrows), wire the
     * section switcher, then bind and key the edit items.
     */
    public void onCreate(Bundle savedInstanceState) {
        arrowRightDraw = getResources().getDrawable(R.drawable.arrow_normal);
        arrowBottomDraw = getResources().getDrawable(R.drawable.arrow_bottom_normal);

        // Header text view and the content block it folds. The header's right-hand compound
        // drawable shows whether the block is open.
        selectFriendClickItem = (TextView) findViewById(R.id.select_friend_click_item);
        selectFriendContentPart = findViewById(R.id.select_friend_content_part);
        selectFriendClickItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only GONE counts as collapsed. Content that is VISIBLE or INVISIBLE is treated
                // as open, so a click on INVISIBLE content sets it to GONE and shows the right
                // arrow.
                int visible = MenuEditViewProfileAbActivity.this.selectFriendContentPart
                        .getVisibility();
                if (visible == View.GONE) {
                    // Expanding: the bottom arrow goes in the right slot of the header, and the
                    // left, top and bottom slots are cleared to null.
                    selectFriendClickItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrowBottomDraw, null);
                    MenuEditViewProfileAbActivity.this.selectFriendContentPart
                            .setVisibility(View.VISIBLE);
                } else {
                    selectFriendClickItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrowRightDraw, null);
                    MenuEditViewProfileAbActivity.this.selectFriendContentPart
                            .setVisibility(View.GONE);
                }
            }
        });

        // Same toggle as the select-friend header, applied to the work-life header and its block.
        workLifeClickItem = (TextView) findViewById(R.id.work_life_click_item);
        workLifeContentPart = findViewById(R.id.work_life_content_part);
        workLifeClickItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int visible = MenuEditViewProfileAbActivity.this.workLifeContentPart
                        .getVisibility();
                if (visible == View.GONE) {
                    workLifeClickItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrowBottomDraw, null);
                    MenuEditViewProfileAbActivity.this.workLifeContentPart
                            .setVisibility(View.VISIBLE);
                } else {
                    workLifeClickItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrowRightDraw, null);
                    MenuEditViewProfileAbActivity.this.workLifeContentPart.setVisibility(View.GONE);
                }
            }
        });

        // Same toggle again for the interest header and block. The three handlers share the two
        // arrow drawables and no other state.
        interestAppetiteClickItem = (TextView) findViewById(R.id.interest_appetite_click_item);
        interestAppetiteContentPart = findViewById(R.id.interest_appetite_content_part);
        interestAppetiteClickItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int visible = MenuEditViewProfileAbActivity.this.interestAppetiteContentPart
                        .getVisibility();
                if (visible == View.GONE) {
                    interestAppetiteClickItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrowBottomDraw, null);
                    MenuEditViewProfileAbActivity.this.interestAppetiteContentPart
                            .setVisibility(View.VISIBLE);
                } else {
                    interestAppetiteClickItem.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            arrowRightDraw, null);
                    MenuEditViewProfileAbActivity.this.interestAppetiteContentPart
                            .setVisibility(View.GONE);
                }
            }
        });

        // The four top-level section containers. They are final so the anonymous switcher listener
        // can capture them.
        final View base_data_part = findViewById(R.id.base_data_part);
        final View select_friend_part = findViewById(R.id.select_friend_part);
        final View work_life_part = findViewById(R.id.work_life_part);
        final View interest_appetite_part = findViewById(R.id.interest_appetite_part);
        final RoundMultiButton rmb = (RoundMultiButton) findViewById(R.id.evp_rmb);
        // Switcher callback. The switch below maps which values 1 to 4 onto the four containers in
        // the order declared above.
        rmb.setButtonClickListener(new RoundMultiButton.ButtonClickListener() {
            @Override
            public void onClick(int which) {
                // Hiding all four first leaves exactly one section shown after a matched click. A
                // which outside 1 to 4 falls to default and leaves all four hidden. For example,
                // which = 3 hides everything, logs the event and then shows only work_life_part.
                base_data_part.setVisibility(View.GONE);
                select_friend_part.setVisibility(View.GONE);
                work_life_part.setVisibility(View.GONE);
                interest_appetite_part.setVisibility(View.GONE);

                switch (which) {
                case 1:
                    // Reports an analytics event under one fixed event id, with the chosen
                    // section's label as its value, before that section is made visible.
                    MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "基本资料");
                    base_data_part.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "择友条件");
                    select_friend_part.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "工作生活");
                    work_life_part.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "兴趣爱好");
                    interest_appetite_part.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }
            }
        });

        // Item binding starts here. Each (T) cast checks the view against EditItemInte, so a
        // layout view of another type throws ClassCastException on its own line.
        edit_avatar = (ValravikAvatar) findViewById(R.id.edit_avatar);
        // The login, sex and id items, and the constellation item further down, are bound without
        // setKey. Every other T item below gets a key.
        edit_base_login = (T) findViewById(R.id.edit_base_login);
        edit_sex_item = (T) findViewById(R.id.edit_sex_item);
        edit_id_item = (T) findViewById(R.id.edit_id_item);
        edit_miniblog_item = (T) findViewById(R.id.edit_miniblog_item);
        // setKey is called right after each lookup, so a missing id surfaces as a
        // NullPointerException on that item's key line rather than later.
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
        // Items tied to two values get a second key through setKey2. For places, setKey takes the
        // city key and setKey2 the state key, e.g. r_city_id and r_state_id for residence.
        edit_base_residence = (T) findViewById(R.id.edit_base_residence);
        edit_base_residence.setKey("r_city_id");
        edit_base_residence.setKey2("r_state_id");
        edit_base_place_of_birth = (T) findViewById(R.id.edit_base_place_of_birth);
        edit_base_place_of_birth.setKey("n_city_id");
        edit_base_place_of_birth.setKey2("n_state_id");
        edit_base_qq_number = (T) findViewById(R.id.edit_base_qq_number);
        edit_base_qq_number.setKey("qq");
        edit_base_contact = (T) findViewById(R.id.edit_base_contact);
        edit_base_contact.setKey("phone_number");
        // Range criteria use the same pairing: setKey takes the lower bound and setKey2 the upper,
        // e.g. match_age_min and match_age_max.
        edit_select_friend_age = (T) findViewById(R.id.edit_select_friend_age);
        edit_select_friend_age.setKey("match_age_min");
        edit_select_friend_age.setKey2("match_age_max");
        edit_select_friend_height = (T) findViewById(R.id.edit_select_friend_height);
        edit_select_friend_height.setKey("match_height_min");
        edit_select_friend_height.setKey2("match_height_max");
        edit_select_friend_weight = (T) findViewById(R.id.edit_select_friend_weight);
        edit_select_friend_weight.setKey("match_weight_min");
        edit_select_friend_weight.setKey2("match_weight_max");
        // The wanted-area criterion reuses the city/state pairing, with match_-prefixed keys.
        edit_select_friend_area = (T) findViewById(R.id.edit_select_friend_area);
        edit_select_friend_area.setKey("match_r_city_id");
        edit_select_friend_area.setKey2("match_r_state_id");
        // The remaining criteria take one key each, all prefixed match_. Several mirror a
        // work-life key below without the prefix, e.g. match_smoker and smoker, or match_have_car
        // and have_car.
        edit_select_friend_education = (T) findViewById(R.id.edit_select_friend_education);
        edit_select_friend_education.setKey("match_education");
        edit_select_friend_occupational_categories = (T) findViewById(R.id.edit_select_friend_occupational_categories);
        edit_select_friend_occupational_categories.setKey("match_occupation");
        edit_select_friend_monthly_income = (T) findViewById(R.id.edit_select_friend_monthly_income);
        edit_select_friend_monthly_income.setKey("match_income");
        edit_select_friend_marital_status = (T) findViewById(R.id.edit_select_friend_marital_status);
        edit_select_friend_marital_status.setKey("match_marital");
        edit_select_friend_whether_the_image = (T) findViewById(R.id.edit_select_friend_whether_the_image);
        edit_select_friend_whether_the_image.setKey("match_have_photo");
        edit_select_friend_have_children = (T) findViewById(R.id.edit_select_friend_have_children);
        edit_select_friend_have_children.setKey("match_have_children");
        edit_select_friend_do_you_want_children = (T) findViewById(R.id.edit_select_friend_do_you_want_children);
        edit_select_friend_do_you_want_children.setKey("match_want_children");
        edit_select_friend_smoking = (T) findViewById(R.id.edit_select_friend_smoking);
        edit_select_friend_smoking.setKey("match_smoker");
        edit_select_friend_whether_alcohol = (T) findViewById(R.id.edit_select_friend_whether_alcohol);
        edit_select_friend_whether_alcohol.setKey("match_drinker");
        edit_select_friend_living_conditions = (T) findViewById(R.id.edit_select_friend_living_conditions);
        edit_select_friend_living_conditions.setKey("match_have_house");
        edit_select_friend_car_case = (T) findViewById(R.id.edit_select_friend_car_case);
        edit_select_friend_car_case.setKey("match_have_car");
        edit_select_friend_ta_description = (T) findViewById(R.id.edit_select_friend_ta_description);
        edit_select_friend_ta_description.setKey("match_about");
        // Work-life items take single keys with no match_ prefix. The keys are passed exactly as
        // written, so their spelling must match whatever later reads them.
        edit_work_life_income_description = (T) findViewById(R.id.edit_work_life_income_description);
        edit_work_life_income_description.setKey("income_description");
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
        edit_work_life_living_conditions.setKey("have_house");
        edit_work_life_car_case = (T) findViewById(R.id.edit_work_life_car_case);
        edit_work_life_car_case.setKey("have_car");
        edit_work_life_have_children = (T) findViewById(R.id.edit_work_life_have_children);
        edit_work_life_have_children.setKey("have_children");
        edit_work_life_do_you_want_children = (T) findViewById(R.id.edit_work_life_do_you_want_children);
        edit_work_life_do_you_want_children.setKey("want_children");
        edit_work_life_religion = (T) findViewById(R.id.edit_work_life_religion);
        edit_work_life_religion.setKey("religion");
        edit_work_life_do_you_have_pets = (T) findViewById(R.id.edit_work_life_do_you_have_pets);
        edit_work_life_do_you_have_pets.setKey("have_pet");
        edit_work_life_whether_romantic = (T) findViewById(R.id.edit_work_life_whether_romantic);
        edit_work_life_whether_romantic.setKey("life_romantic");
        edit_work_life_to_love = (T) findViewById(R.id.edit_work_life_to_love);
        edit_work_life_to_love.setKey("love_view");
        edit_work_life_marriage = (T) findViewById(R.id.edit_work_life_marriage);
        edit_work_life_marriage.setKey("marry_view");
        edit_work_life_largest_consumer = (T) findViewById(R.id.edit_work_life_largest_consumer);
        edit_work_life_largest_consumer.setKey("cash_type");
        edit_work_life_life_skills = (T) findViewById(R.id.edit_work_life_life_skills);
        edit_work_life_life_skills.setKey("life_skill");
        edit_work_life_valravik_tag = (T) findViewById(R.id.edit_work_life_valravik_tag);
        edit_work_life_valravik_tag.setKey("self_evaluation");
        edit_work_life_recent_attention = (T) findViewById(R.id.edit_work_life_recent_attention);
        edit_work_life_recent_attention.setKey("nearest_attention");
        // Interest items take single keys. The films item gets favor_tv and the tourism item
        // favor_place, so item names and keys do not always line up.
        edit_interest_appetite_favorite_activities = (T) findViewById(R.id.edit_interest_appetite_favorite_activities);
        edit_interest_appetite_favorite_activities.setKey("favor_activities");
        edit_interest_appetite_favorite_sports = (T) findViewById(R.id.edit_interest_appetite_favorite_sports);
        edit_interest_appetite_favorite_sports.setKey("favor_sports");
        edit_interest_appetite_favorite_music = (T) findViewById(R.id.edit_interest_appetite_favorite_music);
        edit_interest_appetite_favorite_music.setKey("favor_music");
        edit_interest_appetite_favorite_films = (T) findViewById(R.id.edit_interest_appetite_favorite_films);
        edit_interest_appetite_favorite_films.setKey("favor_tv");
        edit_interest_appetite_favorite_food = (T) findViewById(R.id.edit_interest_appetite_favorite_food);
        edit_interest_appetite_favorite_food.setKey("food");
        edit_interest_appetite_like_tourism = (T) findViewById(R.id.edit_interest_appetite_like_tourism);
        edit_interest_appetite_like_tourism.setKey("favor_place");
        edit_interest_appetite_favorite_entertainment = (T) findViewById(R.id.edit_interest_appetite_favorite_entertainment);
        edit_interest_appetite_favorite_entertainment.setKey("entertainment_place");
    }

    /**
     * Parses a decimal integer and maps null or unparsable text to 0. For example, "42" gives 42,
     * null gives 0 and "4x" gives 0. "3000000000" overflows int, throws NumberFormatException and
     * also gives 0. A stored 0 and a failed parse therefore look the same to the caller.
     */
    protected static int intValue(String s) {
        int ret = 0;
        try {
            if (s != null) {
                // Integer.valueOf returns a boxed value that is unboxed on assignment. Surrounding
                // whitespace makes it throw, so " 7" yields 0.
                ret = Integer.valueOf(s);
            }
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * Static pass-through to OptionsUtil.toString for one option value. The overload below does
     * the same for several values.
     */
    protected static String getOptionString(Option[] options, int val) {
        return OptionsUtil.toString(options, val);
    }

    /**
     * Multi-value form: the Vector is handed unchanged to the matching OptionsUtil overload.
     */
    protected static String getOptionsString(Option[] options, Vector<Integer> vals) {
        return OptionsUtil.toString(options, vals);
    }

    /**
     * View fields assigned only in onCreate and null before it. The avatar is the one item typed
     * as ValravikAvatar instead of T, so it gets no key.
     */
    protected ValravikAvatar edit_avatar;
    protected T edit_base_login;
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
    /**
     * Select-friend criteria fields. In onCreate the age, height, weight and area items get two
     * keys each, the rest one.
     */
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
    /**
     * Work-life fields. Each gets exactly one key in onCreate.
     */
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
    /**
     * Interest fields. Each gets exactly one key in onCreate.
     */
    protected T edit_interest_appetite_favorite_activities;
    protected T edit_interest_appetite_favorite_sports;
    protected T edit_interest_appetite_favorite_music;
    protected T edit_interest_appetite_favorite_films;
    protected T edit_interest_appetite_favorite_food;
    protected T edit_interest_appetite_like_tourism;
    protected T edit_interest_appetite_favorite_entertainment;

    /**
     * Header/content pairs for the three collapsible sections. They are private because only the
     * click handlers built in onCreate read them.
     */
    private TextView selectFriendClickItem;
    private View selectFriendContentPart;

    private TextView workLifeClickItem;
    private View workLifeContentPart;

    private TextView interestAppetiteClickItem;
    private View interestAppetiteContentPart;

    /**
     * Getters hand out the live bound views and return null until onCreate has run. Changes made
     * through a returned item act on the on-screen view.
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
     * Select-friend getters. For the range and area items, the returned item carries both keys set
     * in onCreate.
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
     * Work-life getters, with the same contract: the field as bound in onCreate, or null before
     * it.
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
     * Interest getters. Each returns an item keyed in onCreate with a single key.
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
     * Last getter. The item it returns was keyed entertainment_place in onCreate.
     */
    public T getEdit_interest_appetite_favorite_entertainment() {
        return edit_interest_appetite_favorite_entertainment;
    }
}
