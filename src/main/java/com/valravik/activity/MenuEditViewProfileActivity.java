/*
 * Shows one user's profile as rows of EditItemInte items in four groups (base data, match
 * requirements, lifeway, hobbies) and, when the shown user is the session user, lets each row be
 * edited and saved. loadMoreInfo starts four background threads that fetch the groups
 * independently and post their maps to uiHander, whose whenGet* methods fill rows through the
 * set*ItemData helpers. Clicks go through addListener to one dispatcher that opens the matching
 * dialog, and each dialog writes both display content and submitted value back into its row.
 * Saving collects rows reporting modified() by reflecting over public getters, posts them on a
 * thread, then mirrors some fields into the session and marks all posted rows as defaults. Avatar
 * changes go through the crop helper and an AsyncTask upload.
 */
package com.valravik.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dalranix.core.crop.CropImageUtils;
import com.valravik.R;
import com.valravik.controls.ControlUtil;
import com.valravik.controls.EditItem;
import com.valravik.controls.EditItemInte;
import com.valravik.controls.ValravikAvatar;
import com.valravik.dialogs.AddressPickerDialog;
import com.valravik.dialogs.RangeSelectDialog;
import com.valravik.dialogs.RichMutilineEditDialog;
import com.valravik.domain.Account;
import com.valravik.domain.Address;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.FilePinyinDao;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.Option;
import com.valravik.utils.OptionsUtil;
import com.valravik.utils.TagRunnable;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/***
 * 功能包括：修改内心独白，修改关于我，修改照片 ，修改基本资料栏，修改我对异性的要求，修改我的生活和工作，修改兴趣和爱好..<br>
 * 这些都可以统一在这个页面上处理。<br>
 * 浏览他人信息的时候，也是使用此页面。
 * 
 */
public class MenuEditViewProfileActivity extends MenuEditViewProfileAbActivity {

	public static final int REQUEST_CODE = 88;

	/**
	 * Section names passed to NetAccess.getProfileMore; each selects which group of profile fields
	 * the server returns for one loader thread.
	 */
	private static final String SECTION_BASE = "base";
	private static final String SECTION_LIFEWAY = "lifeway";
	private static final String SECTION_HOBBIES = "hobbies";

	/**
	 * Comma-separated field list asked for by NetAccess.getMatchInfo; the returned map is read by
	 * whenGetSelectFriendData, so a key a row needs has to appear here.
	 */
	private static final String SELECT_FIELDS = "match_age_min,match_age_max,match_height_min,match_height_max,match_weight_min,match_weight_max,match_r_state_id,match_r_city_id,match_education,match_education_above,match_occupation,match_income,match_income_above,match_marital,match_have_photo,match_have_children,match_want_children,match_smoker,match_drinker,match_have_house,match_have_car,match_about";

	private Button cancel;
	private Button save;

	/**
	 * 需要显示的用户的ID
	 */
	private int usrid;

	/**
	 * 当前登录的用户
	 */
	private Account account;

	/** 获取当前人名片信息 */
	private final int WHAT_FOR_GET_CONTACT = 1;

	/**
	 * Message codes come in pairs, one success and one error per loaded group; only the base pair
	 * touches the loading overlay.
	 */
	private final int WHAT_FOR_GET_CONTACT_ERROR = 2;

	private final int WHAT_FOR_GET_BASE = 3;

	private final int WHAT_FOR_GET_BASE_ERROR = 4;

	private final int WHAT_FOR_GET_SELECT = 5;

	private final int WHAT_FOR_GET_SELECT_ERROR = 6;

	private final int WHAT_FOR_GET_LIFEWAY = 7;

	private final int WHAT_FOR_GET_LIFEWAY_ERROR = 8;

	private final int WHAT_FOR_GET_HOBBIES = 9;

	private final int WHAT_FOR_GET_HOBBIES_ERROR = 10;

	/**
	 * Results of postEditItems: success carries the posted item list, error carries the Integer
	 * result code.
	 */
	private final int WHAT_FOR_SUCC_POST = 11;

	private final int WHAT_FOR_ERROR_POST = 12;

	/**
	 * Avatar upload result; msg.obj is a NetResult<String> and the data bundle has to hold
	 * "localPath" for whenUploadAvater.
	 */
	private final int WHAT_FOR_UPD_AVATAR = 13;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so every
	 * handleMessage branch below runs there while the loaders run on plain threads.
	 */
	private Handler uiHander = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Base data arrives as Object[]{Contact, map} in that order, matching how loadMoreInfo
			// builds it. Only this message and its error close the loading overlay; the other
			// three groups fill in whenever they arrive, before or after it.
			case WHAT_FOR_GET_BASE:
				closeLoading();
				Object[] objs = (Object[]) msg.obj;
				Contact _contact = (Contact) objs[0];
				@SuppressWarnings("unchecked")
				HashMap<String, String> baseDataMaps = (HashMap<String, String>) objs[1];
				whenGetBaseData(baseDataMaps);
				whenGetContact(_contact);
				break;

			case WHAT_FOR_GET_BASE_ERROR:
				// 获取基本资料失败。
				closeLoading();
				// Failure of the base load covers both a failed request and a missing profile, as
				// decided in loadMoreInfo.
				Toast.makeText(getTnActivity(), getString(R.string.get_base_data_error), Toast.LENGTH_LONG).show();
				break;

			case WHAT_FOR_GET_SELECT:
				@SuppressWarnings("unchecked")
				HashMap<String, String> baseDataMaps2 = (HashMap<String, String>) msg.obj;
				whenGetSelectFriendData(baseDataMaps2);
				break;

			// Failures of the select, lifeway and hobbies loads are ignored, so those rows keep
			// whatever content they already had.
			case WHAT_FOR_GET_SELECT_ERROR:
				break;

			case WHAT_FOR_GET_LIFEWAY:
				@SuppressWarnings("unchecked")
				HashMap<String, String> baseDataMaps3 = (HashMap<String, String>) msg.obj;
				whenGetLifewayData(baseDataMaps3);
				break;

			case WHAT_FOR_GET_LIFEWAY_ERROR:
				break;

			case WHAT_FOR_GET_HOBBIES:
				@SuppressWarnings("unchecked")
				HashMap<String, String> baseDataMaps4 = (HashMap<String, String>) msg.obj;
				whenGetHobbiesData(baseDataMaps4);
				break;

			case WHAT_FOR_GET_HOBBIES_ERROR:
				break;

			case WHAT_FOR_SUCC_POST:
				whenSuccPostData(msg);
				break;

			case WHAT_FOR_ERROR_POST:
				whenFailuePostData(msg);
				break;

			case WHAT_FOR_UPD_AVATAR:
				whenUploadAvater(msg);
				break;
			}

		};
	};

	// 网络数据回来后，跟新界面上的UI显示，使用统一的格式，减少代码量

	/**
	 * 设置多选项到UI
	 * 
	 * @param item
	 * @param data
	 * @param options
	 */
	private void setMultiSelectItemData(EditItemInte item, HashMap<String, String> data, Option[] options) {
		// The stored integer under the item's key is turned into a vector of option values by
		// decompositionNumber; that vector becomes the item's value and getOptionsString builds
		// the displayed text from the same options table.
		int val = intValue(data.get(item.getKey()));
		Vector<Integer> vals = ValravikUtil.decompositionNumber(val);
		String s = getOptionsString(options, vals);
		item.setDefaultContent(s);
		item.setValue(vals);
	}

	/**
	 * 设置范围选项到UI
	 * 
	 * @param item
	 * @param data
	 * @param minOps
	 * @param maxOps
	 */
	private static void setRangeItemData(EditItemInte item, HashMap<String, String> data, Option[] minOps,
			Option[] maxOps) {
		// Reads the lower bound under getKey() and the upper bound under getKey2(); each is looked
		// up in its own table, since ages use two different tables while heights and weights reuse
		// one.
		int mamin = intValue(data.get(item.getKey()));
		int maman = intValue(data.get(item.getKey2()));

		Option minOption = OptionsUtil.getOption(minOps, mamin);
		Option maxOption = OptionsUtil.getOption(maxOps, maman);
		// The row changes only when both bounds resolve to options; if either lookup returns null
		// the row is left as it was. With texts "20" and "30" the content becomes "20-30", and the
		// two ids go to value and value1.
		if (minOption != null && maxOption != null) {
			item.setDefaultContent(minOption.text + "-" + maxOption.text);
			item.setValue(minOption.id);
			item.setValue1(maxOption.id);
		}
	}

	/**
	 * 设置单选菜单
	 * 
	 * @param item
	 * @param maps
	 * @param options
	 */
	private void setSingleSelectItemData(EditItemInte item, HashMap<String, String> maps, Option[] options) {
		// Unknown or unmatched values leave the row untouched because getOption returning null
		// skips both setters.
		int val = intValue(maps.get(item.getKey()));
		Option opt = OptionsUtil.getOption(options, val);
		if (opt != null) {
			item.setDefaultContent(opt.text);
			item.setValue(opt.id);
		}

	}

	/**
	 * Resolves the stored address id and then its parent, so a row shows "Parent > Child"; value
	 * holds the child id and value1 the parent id, the same pair showAddressPickerDialog writes
	 * and postEditItems sends under getKey() and getKey2().
	 */
	public static void setAddressItem(EditItemInte item, HashMap<String, String> data) {
		Address address = AppFactory.getAppDao().getAddressByAddressId(intValue(data.get(item.getKey())));
		if (address != null) {
			Address parent = AppFactory.getAppDao().getAddressByAddressId(address.getParentId());
			item.setDefaultContent(parent.getName() + " > " + address.getName());
			item.setValue(address.getAddressId());
			item.setValue1(parent.getAddressId());
		}
	}

	/**
	 * Copies the raw string into both content and value; a missing key leaves the row unchanged.
	 */
	private static void setDefaultItemContent(EditItemInte item, HashMap<String, String> data) {
		String value = data.get(item.getKey());
		if (value != null) {
			item.setDefaultContent(value);
			item.setValue(value);
		}
	}

	/**
	 * 根据网上返回的数据，解析兴趣爱好
	 * 
	 * @param dataMaps
	 */
	private void whenGetHobbiesData(HashMap<String, String> dataMaps) {
		// 解析喜欢做什么
		setMultiSelectItemData(edit_interest_appetite_favorite_activities, dataMaps, OptionsUtil.favor_activities);
		// 解析喜欢的运动是:
		setMultiSelectItemData(edit_interest_appetite_favorite_sports, dataMaps, OptionsUtil.favor_sports);
		// 大家最喜欢听什么音乐
		setMultiSelectItemData(edit_interest_appetite_favorite_music, dataMaps, OptionsUtil.favor_music);
		// 大家最喜欢看什么视频
		setMultiSelectItemData(edit_interest_appetite_favorite_films, dataMaps, OptionsUtil.favor_tv);
		// 大家最喜欢吃什么
		setMultiSelectItemData(edit_interest_appetite_favorite_food, dataMaps, OptionsUtil.favor_food);
		// 大家最喜欢哪里玩
		setMultiSelectItemData(edit_interest_appetite_like_tourism, dataMaps, OptionsUtil.favor_place);
		// 大家最喜欢去哪里聊天/酒吧
		setMultiSelectItemData(edit_interest_appetite_favorite_entertainment, dataMaps, OptionsUtil.entertainment_place);
	}

	/**
	 * 根据网上返回的数据，解析我的生活
	 * 
	 * @param dataMaps
	 */
	private void whenGetLifewayData(HashMap<String, String> dataMaps) {
		// 收入说明描述
		setSingleSelectItemData(edit_work_life_income_description, dataMaps, OptionsUtil.income_description);
		// 单位类型
		setSingleSelectItemData(edit_work_life_company_type, dataMaps, OptionsUtil.company_type);
		// 抽烟否：
		setSingleSelectItemData(edit_work_life_smoking, dataMaps, OptionsUtil.smoker);
		// 喝酒否：
		setSingleSelectItemData(edit_work_life_whether_alcohol, dataMaps, OptionsUtil.drinker);
		// 休息模式：
		setSingleSelectItemData(edit_work_life_activity_habits, dataMaps, OptionsUtil.rest_habit);
		// 运动习惯：
		setSingleSelectItemData(edit_work_life_exercise_habits, dataMaps, OptionsUtil.train_habit);
		// 居住情况：
		setSingleSelectItemData(edit_work_life_living_conditions, dataMaps, OptionsUtil.has_house);
		// 车辆情况：
		setSingleSelectItemData(edit_work_life_car_case, dataMaps, OptionsUtil.has_car);
		// 是否有子女：
		setSingleSelectItemData(edit_work_life_have_children, dataMaps, OptionsUtil.has_children);
		// 是否需要子女：
		setSingleSelectItemData(edit_work_life_do_you_want_children, dataMaps, OptionsUtil.want_children);
		// 宗教信仰：
		setSingleSelectItemData(edit_work_life_religion, dataMaps, OptionsUtil.religion);
		// 养宠物否：
		setSingleSelectItemData(edit_work_life_do_you_have_pets, dataMaps, OptionsUtil.has_pet);
		// 是否浪漫：
		setSingleSelectItemData(edit_work_life_whether_romantic, dataMaps, OptionsUtil.life_romantic);
		// 对待恋爱的态度是：（多选）
		setMultiSelectItemData(edit_work_life_to_love, dataMaps, OptionsUtil.love_view);
		// 对待婚姻的态度是：（多选）
		setMultiSelectItemData(edit_work_life_marriage, dataMaps, OptionsUtil.marry_view);
		// 最大的消费：（多选）
		setMultiSelectItemData(edit_work_life_largest_consumer, dataMaps, OptionsUtil.cash_type);
		// 生活才能：（多选）
		setMultiSelectItemData(edit_work_life_life_skills, dataMaps, OptionsUtil.lift_skill);
		// 淘男标签：（多选，按性别区分）
		if (AppFactory.getSession().isFemale()) {
			// The tag table follows the session user's gender, not the gender of the viewed
			// profile; the picker in onClickListener makes the same choice so ids line up.
			setMultiSelectItemData(edit_work_life_valravik_tag, dataMaps, OptionsUtil.self_evaluation_for_woman);
		} else {
			setMultiSelectItemData(edit_work_life_valravik_tag, dataMaps, OptionsUtil.self_evaluation_for_man);
		}
		// 最近关注：（多选）
		setMultiSelectItemData(edit_work_life_recent_attention, dataMaps, OptionsUtil.nearest_attention);
	}

	/**
	 * 根据网上返回的数据，解析对其他资料，设置显示内容。
	 * 
	 * @param dataMaps
	 */
	private void whenGetSelectFriendData(HashMap<String, String> dataMaps) {

		// 设置到UI上
		// 年龄
		setRangeItemData(edit_select_friend_age, dataMaps, OptionsUtil.ages1, OptionsUtil.ages2);
		// 身高
		setRangeItemData(edit_select_friend_height, dataMaps, OptionsUtil.heights, OptionsUtil.heights);
		// 体重
		setRangeItemData(edit_select_friend_weight, dataMaps, OptionsUtil.weights, OptionsUtil.weights);
		// 地区，地区分成两个最终显示一个就可以了。
		setAddressItem(edit_select_friend_area, dataMaps);

		// 学历
		setSingleSelectItemData(edit_select_friend_education, dataMaps, OptionsUtil.zy_educations);

		// 职业范围
		setSingleSelectItemData(edit_select_friend_occupational_categories, dataMaps, OptionsUtil.zy_occupations);

		// 月收入
		setSingleSelectItemData(edit_select_friend_monthly_income, dataMaps, OptionsUtil.zy_incomes);

		// 婚姻状况
		setSingleSelectItemData(edit_select_friend_marital_status, dataMaps, OptionsUtil.zy_maritals);

		// 照片
		setSingleSelectItemData(edit_select_friend_whether_the_image, dataMaps, OptionsUtil.zy_has_photo);

		// 子女
		setSingleSelectItemData(edit_select_friend_have_children, dataMaps, OptionsUtil.zy_has_children);

		// 想要子女
		setSingleSelectItemData(edit_select_friend_do_you_want_children, dataMaps, OptionsUtil.zy_want_children);

		// 吸烟
		setSingleSelectItemData(edit_select_friend_smoking, dataMaps, OptionsUtil.zy_smoker);

		// 饮酒
		setSingleSelectItemData(edit_select_friend_whether_alcohol, dataMaps, OptionsUtil.zy_drinker);

		// 住房
		setSingleSelectItemData(edit_select_friend_living_conditions, dataMaps, OptionsUtil.zy_has_house);

		// 车辆
		setSingleSelectItemData(edit_select_friend_car_case, dataMaps, OptionsUtil.zy_has_car);

		// 对另一半的描述,直接显示。
		setDefaultItemContent(edit_select_friend_ta_description, dataMaps);

	}

	/**
	 * 设置默认基本资料内容
	 * 
	 * @param dataMaps
	 */
	private void whenGetBaseData(HashMap<String, String> dataMaps) {
		// 婚姻状况
		setSingleSelectItemData(edit_base_marry_state, dataMaps, OptionsUtil.maritals);
		// 设置性格
		setSingleSelectItemData(edit_base_personality, dataMaps, OptionsUtil.personalities);
		// 显示字串 + 设置初始化
		setDefaultItemContent(edit_base_birthday, dataMaps);
		// 根据生日设置星座
		Option option = OptionsUtil.getConstellation(edit_base_birthday.getContent());
		// The constellation is derived from the birthday content just set above, so birthday has
		// to be filled first; the Option itself is kept as the view tag.
		edit_base_constellation.setDefaultContent(option.toString());
		edit_base_constellation.setTag(option);

		// Height uses the same heights table that showSelectHeightDialog lists, so a loaded id and
		// a picked id mean the same entry.
		setSingleSelectItemData(edit_base_height, dataMaps, OptionsUtil.heights);

		setSingleSelectItemData(edit_base_weight, dataMaps, OptionsUtil.weights);

		// 体型
		setSingleSelectItemData(edit_base_body_type, dataMaps, OptionsUtil.body_types);

		setSingleSelectItemData(edit_base_blood_type, dataMaps, OptionsUtil.blood_types);

		setSingleSelectItemData(edit_base_education, dataMaps, OptionsUtil.educations);

		setSingleSelectItemData(edit_base_occupation, dataMaps, OptionsUtil.occupations);

		setSingleSelectItemData(edit_base_monthly_salary, dataMaps, OptionsUtil.incomes);

		// Ethnic group comes from the nationals table, the same table its single-choice dialog
		// uses.
		setSingleSelectItemData(edit_base_ethnic, dataMaps, OptionsUtil.nationals);

		setSingleSelectItemData(edit_base_ethnic, dataMaps, OptionsUtil.nationals);

		// 居住地
		setAddressItem(edit_base_residence, dataMaps);
		// 出生地
		setAddressItem(edit_base_place_of_birth, dataMaps);

		// These two plain-text rows are copied verbatim; onCreate hides both when the page shows
		// another user.
		setDefaultItemContent(edit_base_qq_number, dataMaps);

		// 联系方式
		setDefaultItemContent(edit_base_contact, dataMaps);

	}

	/**
	 * 获取名片后，显示到界面上。
	 * 
	 * @param contact
	 */
	private void whenGetContact(Contact contact) {
		// All rows in this method depend on the profile; if tryAllWayToGetProfile returns null
		// none of them change.
		Profile profile = contact.tryAllWayToGetProfile();
		if (profile != null) {
			// 性别
			edit_sex_item.setDefaultContent(profile.getGenderString());
			// id
			edit_id_item.setDefaultContent(String.valueOf(contact.getUsrId()));
			// 内心独白，后面有个修改的按钮
			String miniBlogTemp = profile.getMiniblog();
			// Null miniblog or about text is replaced by an empty string before FaceUtil.format so
			// the formatter always gets a string.
			if (miniBlogTemp == null) {
				miniBlogTemp = "";
			}
			edit_miniblog_item.setDefaultContent(FaceUtil.format(miniBlogTemp));
			// 关于我，后面有个修改的按钮
			String about = profile.getAbout();
			if (about == null) {
				about = "";
			}
			edit_about_item.setDefaultContent(FaceUtil.format(about));

			// Profile 信息
			// 网名
			if (isHefaNetname(profile.getNetname())) {
				edit_base_nickname.setDefaultContent(profile.getNetname());
			} else {
				edit_base_nickname.setDefaultContent("");
			}

			// 头像
			ImageCacheUtil.load(profile.getHeadurl(), new ImageCacheUtil.TagCallBack<ValravikAvatar>() {
				public void success(String url, SoftReference<Drawable> srd, ValravikAvatar... tags) {
					ValravikAvatar avatar = tags[0];
					avatar.setImageDrawable(srd.get());
				}
			}, new ValravikAvatar[] { edit_avatar });
		}

	}

	/**
	 * 检测网名是否和谐
	 * 
	 * @param netName
	 * @return
	 */
	public static boolean isHefaNetname(String netName) {
		// True only for a non-null, non-blank name that starts with none of the four listed
		// prefixes; "Baby123" and "   " give false, "Anna" gives true. The blank check uses trim
		// but the prefix checks use the untrimmed name, so " Baby" passes.
		return netName != null && netName.trim().length() > 0 && !netName.startsWith("宝贝")
				&& !netName.startsWith("淘手") && !netName.startsWith("Buyer")
				&& !netName.startsWith("Baby");
	}

	/**
	 * The back button reuses doSave: with modified rows it asks whether to save, otherwise it does
	 * nothing here and the return value is dropped.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// 显示确认提示框
			doSave();
		}
	};

	/**
	 * Analytics event is recorded only when something will be posted; with no modified rows the
	 * user only sees a toast.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ArrayList<EditItemInte> modifyedItems = getModifiedItems();
			if (modifyedItems.size() > 0) {
				// 友盟统计
				MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "保存资料");
				// 说明有字段发生修改
				postEditItems(modifyedItems);
			} else {
				// 当前没有修改过任何默认选项
				Toast.makeText(getTnActivity(), R.string.you_modified_no_option, Toast.LENGTH_LONG).show();
			}

		}
	};

	/**
	 * Offers three choices; position 0 takes a photo, 1 picks from the gallery, and 2 (the cancel
	 * entry) matches no case, so nothing happens.
	 */
	private View.OnClickListener changeAvatarButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			CharSequence[] items = { getString(R.string.capture_image), getString(R.string.image),
					getString(R.string.cancel) };
			// 拍照 select image
			ActivityGlobal.select(getTnActivity(), R.string.choose_photo_type, items,
					new ActivityGlobal.SelectCallback() {
						@Override
						public void onCancel() {

						}

						@Override
						public void do_something(int position) {
							Intent intent = new Intent();
							// Both branches build the same crop request and differ only in the
							// action constant passed to CropImageUtils.
							intent.putExtra("upload_avatar", true);
							switch (position) {

							case 0:
								MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "头像拍照");
								// The aspect ratio 12:14 matches the 120x140 output size, so the
								// crop is not stretched.
								intent.putExtra("aspectX", 12);
								intent.putExtra("aspectY", 14);
								intent.putExtra("outputX", 120);
								intent.putExtra("outputY", 140);
								intent.putExtra("noFaceDetection", true);
								intent.putExtra("action", CropImageUtils.ACTION_TAKE_CROP);
								CropImageUtils.show(getTnActivity(), intent);
								break;
							case 1:
								MobclickAgent.onEvent(getTnActivity(), "tn_edit_profile", "头像相册");
								intent.putExtra("aspectX", 12);
								intent.putExtra("aspectY", 14);
								intent.putExtra("outputX", 120);
								intent.putExtra("outputY", 140);
								intent.putExtra("noFaceDetection", true);
								intent.putExtra("action", CropImageUtils.ACTION_SELECT_CROP);
								CropImageUtils.show(getTnActivity(), intent);
								break;
							}
						}
					});
		}
	};

	/**
	 * One dispatcher for every editable row, keyed by view id. Each case must pass the same
	 * options table the loader used for that row, or picked ids and loaded ids would refer to
	 * different entries.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch (id) {
			case R.id.edit_base_nickname:
				showOnlineEditViewDialog(edit_base_nickname, false);
				break;
			case R.id.edit_miniblog_item:
				showRichMutilineEditDialog(edit_miniblog_item);
				break;
			case R.id.edit_about_item:
				showRichMutilineEditDialog(edit_about_item);
				break;
			case R.id.edit_base_marry_state:
				showSingleOptionsDialog(edit_base_marry_state, OptionsUtil.maritals);
				break;
			case R.id.edit_base_personality:
				showSingleOptionsDialog(edit_base_personality, OptionsUtil.personalities);
				break;
			case R.id.edit_base_birthday:
				showDatePickerDialog(edit_base_birthday);
				break;
			case R.id.edit_base_height:
				showSelectHeightDialog(edit_base_height);
				break;
			case R.id.edit_base_weight:
				showSingleOptionsDialog(edit_base_weight, OptionsUtil.weights);
				break;
			case R.id.edit_base_body_type:
				showSingleOptionsDialog(edit_base_body_type, OptionsUtil.body_types);
				break;
			case R.id.edit_base_blood_type:
				showSingleOptionsDialog(edit_base_blood_type, OptionsUtil.blood_types);
				break;
			case R.id.edit_base_education:
				showSingleOptionsDialog(edit_base_education, OptionsUtil.educations);
				break;
			case R.id.edit_base_occupation:
				showSingleOptionsDialog(edit_base_occupation, OptionsUtil.occupations);
				break;
			case R.id.edit_base_monthly_salary:
				showSingleOptionsDialog(edit_base_monthly_salary, OptionsUtil.incomes);
				break;
			case R.id.edit_base_ethnic:
				showSingleOptionsDialog(edit_base_ethnic, OptionsUtil.nationals);
				break;
			case R.id.edit_base_residence:
				showAddressPickerDialog(edit_base_residence);
				break;
			case R.id.edit_base_place_of_birth:
				showAddressPickerDialog(edit_base_place_of_birth);
				break;
			case R.id.edit_base_qq_number:
				showOnlineEditViewDialog(edit_base_qq_number, true);
				break;
			case R.id.edit_base_contact:
				showOnlineEditViewDialog(edit_base_contact, true);
				break;
			case R.id.edit_select_friend_age:
				showRangeSelectDialog(edit_select_friend_age, OptionsUtil.ages1, OptionsUtil.ages2);
				break;
			case R.id.edit_select_friend_height:
				showRangeSelectDialog(edit_select_friend_height, OptionsUtil.heights, OptionsUtil.heights);
				break;
			case R.id.edit_select_friend_weight:
				showRangeSelectDialog(edit_select_friend_weight, OptionsUtil.weights, OptionsUtil.weights);
				break;
			case R.id.edit_select_friend_area:
				showAddressPickerDialog(edit_select_friend_area);
				break;
			case R.id.edit_select_friend_education:
				showSingleOptionsDialog(edit_select_friend_education, OptionsUtil.zy_educations);
				break;
			case R.id.edit_select_friend_occupational_categories:
				showSingleOptionsDialog(edit_select_friend_occupational_categories, OptionsUtil.zy_occupations);
				break;
			case R.id.edit_select_friend_monthly_income:
				showSingleOptionsDialog(edit_select_friend_monthly_income, OptionsUtil.zy_incomes);
				break;
			case R.id.edit_select_friend_marital_status:
				showSingleOptionsDialog(edit_select_friend_marital_status, OptionsUtil.zy_maritals);
				break;
			case R.id.edit_select_friend_whether_the_image:
				showSingleOptionsDialog(edit_select_friend_whether_the_image, OptionsUtil.zy_has_photo);
				break;
			case R.id.edit_select_friend_have_children:
				showSingleOptionsDialog(edit_select_friend_have_children, OptionsUtil.zy_has_children);
				break;
			case R.id.edit_select_friend_do_you_want_children:
				showSingleOptionsDialog(edit_select_friend_do_you_want_children, OptionsUtil.zy_want_children);
				break;
			case R.id.edit_select_friend_smoking:
				showSingleOptionsDialog(edit_select_friend_smoking, OptionsUtil.zy_smoker);
				break;
			case R.id.edit_select_friend_whether_alcohol:
				showSingleOptionsDialog(edit_select_friend_whether_alcohol, OptionsUtil.zy_drinker);
				break;
			case R.id.edit_select_friend_living_conditions:
				showSingleOptionsDialog(edit_select_friend_living_conditions, OptionsUtil.zy_has_house);
				break;
			case R.id.edit_select_friend_car_case:
				showSingleOptionsDialog(edit_select_friend_car_case, OptionsUtil.zy_has_car);
				break;
			case R.id.edit_select_friend_ta_description:
				showTextAreaViewDialog(edit_select_friend_ta_description);
				break;
			case R.id.edit_work_life_income_description:
				showSingleOptionsDialog(edit_work_life_income_description, OptionsUtil.income_description);
				break;
			case R.id.edit_work_life_company_type:
				showSingleOptionsDialog(edit_work_life_company_type, OptionsUtil.company_type);
				break;
			case R.id.edit_work_life_smoking:
				showSingleOptionsDialog(edit_work_life_smoking, OptionsUtil.smoker);
				break;
			case R.id.edit_work_life_whether_alcohol:
				showSingleOptionsDialog(edit_work_life_whether_alcohol, OptionsUtil.drinker);
				break;
			case R.id.edit_work_life_activity_habits:
				showSingleOptionsDialog(edit_work_life_activity_habits, OptionsUtil.rest_habit);
				break;
			case R.id.edit_work_life_exercise_habits:
				showSingleOptionsDialog(edit_work_life_exercise_habits, OptionsUtil.train_habit);
				break;
			case R.id.edit_work_life_living_conditions:
				showSingleOptionsDialog(edit_work_life_living_conditions, OptionsUtil.has_house);
				break;
			case R.id.edit_work_life_car_case:
				showSingleOptionsDialog(edit_work_life_car_case, OptionsUtil.has_car);
				break;
			case R.id.edit_work_life_have_children:
				showSingleOptionsDialog(edit_work_life_have_children, OptionsUtil.has_children);
				break;
			case R.id.edit_work_life_do_you_want_children:
				showSingleOptionsDialog(edit_work_life_do_you_want_children, OptionsUtil.want_children);
				break;
			case R.id.edit_work_life_religion:
				showSingleOptionsDialog(edit_work_life_religion, OptionsUtil.religion);
				break;
			case R.id.edit_work_life_do_you_have_pets:
				showSingleOptionsDialog(edit_work_life_do_you_have_pets, OptionsUtil.has_pet);
				break;
			case R.id.edit_work_life_whether_romantic:
				showSingleOptionsDialog(edit_work_life_whether_romantic, OptionsUtil.life_romantic);
				break;
			case R.id.edit_work_life_to_love:
				showMultipleOptionsDialog(edit_work_life_to_love, OptionsUtil.love_view);
				break;
			case R.id.edit_work_life_marriage:
				showMultipleOptionsDialog(edit_work_life_marriage, OptionsUtil.marry_view);
				break;
			case R.id.edit_work_life_largest_consumer:
				showMultipleOptionsDialog(edit_work_life_largest_consumer, OptionsUtil.cash_type);
				break;
			case R.id.edit_work_life_life_skills:
				showMultipleOptionsDialog(edit_work_life_life_skills, OptionsUtil.lift_skill);
				break;
			// The picker chooses the tag table by gender, as loading does.
			case R.id.edit_work_life_valravik_tag:
				showMultipleOptionsDialog(edit_work_life_valravik_tag, AppFactory.getSession().isFemale()
						? OptionsUtil.self_evaluation_for_woman : OptionsUtil.self_evaluation_for_man);
				break;
			case R.id.edit_work_life_recent_attention:
				showMultipleOptionsDialog(edit_work_life_recent_attention, OptionsUtil.nearest_attention);
				break;
			case R.id.edit_interest_appetite_favorite_activities:
				showMultipleOptionsDialog(edit_interest_appetite_favorite_activities, OptionsUtil.favor_activities);
				break;
			case R.id.edit_interest_appetite_favorite_sports:
				showMultipleOptionsDialog(edit_interest_appetite_favorite_sports, OptionsUtil.favor_sports);
				break;
			case R.id.edit_interest_appetite_favorite_music:
				showMultipleOptionsDialog(edit_interest_appetite_favorite_music, OptionsUtil.favor_music);
				break;
			case R.id.edit_interest_appetite_favorite_films:
				showMultipleOptionsDialog(edit_interest_appetite_favorite_films, OptionsUtil.favor_tv);
				break;
			case R.id.edit_interest_appetite_favorite_food:
				showMultipleOptionsDialog(edit_interest_appetite_favorite_food, OptionsUtil.favor_food);
				break;
			case R.id.edit_interest_appetite_like_tourism:
				showMultipleOptionsDialog(edit_interest_appetite_like_tourism, OptionsUtil.favor_place);
				break;
			case R.id.edit_interest_appetite_favorite_entertainment:
				showMultipleOptionsDialog(edit_interest_appetite_favorite_entertainment, OptionsUtil.entertainment_place);
				break;
			}
		}
	};

	/**
	 * The MenuActivity is handed to the superclass, which this class uses for findViewById,
	 * getTnActivity and the activity field.
	 */
	public MenuEditViewProfileActivity(MenuActivity ma) {
		super(ma);
	}

	@Override
	public void onCreate(Bundle arg0) {
		// account is a copy of the session, and usrid is taken from it, so isMine compares against
		// this copy.
		super.onCreate(arg0);
		account = AppFactory.getSession().copy();
		usrid = account.getUsrId();
		if (isMine()) {
			// 如果是自己进行编辑。
			addListener();
		} else {
			// Read-only mode disables every edit row through reflection, makes the avatar
			// unclickable and hides the two contact rows.
			setReadOnly(true);
			edit_avatar.setClickable(false);
			edit_base_qq_number.setVisibility(View.GONE);
			edit_base_contact.setVisibility(View.GONE);

			// The save and back buttons are removed by clearing the action bar, and a single
			// button that opens the login flow takes their place.
			LinearLayout action = (LinearLayout) findViewById(R.id.edit_view_action);
			action.removeAllViews();
			// 给一个登录淘男的按钮
			Button button = new Button(getTnActivity());
			button.setText(R.string.edit_login_url);
			// convertDimension turns the dip strings into pixel values for 100dip horizontal and
			// 5dip vertical padding.
			button.setPadding(ControlUtil.convertDimension("100dip"), ControlUtil.convertDimension("5dip"),
					ControlUtil.convertDimension("100dip"), ControlUtil.convertDimension("5dip"));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ValravikUtil.loginToValravik(getTnActivity());
				}
			});
			action.addView(button);
		}
	}

	/**
	 * 进去后，加载更多的信息到界面上。
	 */
	public void loadMoreInfo() {
		// Starts four independent threads whose completion order is not fixed; each reports
		// through its own message code, so no group waits for another.
		this.showLoading();

		// 1.名片信息和基本资料
		new Thread(new Runnable() {

			public void run() {
				// 请求用户的个人信息
				Contact contact = new Contact();
				contact.setUsrId(usrid);
				if (isMine()) {
					// The session user's own profile comes from getUsrInfo; another user's comes
					// from getMemberInfo, which writes into the Contact passed to it.
					NetResult<Profile> proResult = NetAccess.getUsrInfo(account, 120, 120, 90);
					if (proResult.isSuccess()) {
						contact.setProfile(proResult.getResult());
					}
				} else {
					// 查看他人的资料
					NetAccess.getMemberInfo(account, 120, 120, contact);
				}

				NetResult<HashMap<String, String>> baseDataResult;// 基本资料

				baseDataResult = NetAccess.getProfileMore(usrid, null, SECTION_BASE);
				// Base data is reported only when both the section request succeeded and a profile
				// was obtained; either failing sends the base error instead.
				if (baseDataResult.isSuccess() && contact.getProfile() != null) {
					// 将 marital 的值写入基本资料，
					// 这里的数据不需要设置到profile，只做传输的代理。
					if (uiHander != null) {
						if (contact.getProfile() != null) {
							// marital comes from the profile rather than the base section, so it
							// is injected into the same map the base rows are filled from.
							baseDataResult.getResult().put("marital", String.valueOf(contact.getProfile().getMarital()));
						}
						// Element order here must match the casts in the handler's
						// WHAT_FOR_GET_BASE branch.
						Object[] data = new Object[] { contact, baseDataResult.getResult() };
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_BASE, data));
					}
				} else {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_BASE_ERROR));
					}
				}
			}
		}).start();

		// 2.对另一半的要求
		new Thread(new Runnable() {

			public void run() {
				NetResult<HashMap<String, String>> selectResult;// 对另一半的要求
				// Match requirements are fetched with the session credentials but for usrid, the
				// user being shown.
				selectResult = NetAccess.getMatchInfo(account.getUsrId(), account.getPassword(), SELECT_FIELDS, usrid);
				if (selectResult.isSuccess()) {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_SELECT, selectResult.getResult()));
					}
				} else {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_SELECT_ERROR));
					}

				}
			}
		}).start();

		// 3.工作和生活
		new Thread(new Runnable() {

			public void run() {
				NetResult<HashMap<String, String>> workLifeResult;// 工作和生活
				// Lifeway and hobbies follow the same pattern as the base load but need no
				// profile, so only the section request decides success.
				workLifeResult = NetAccess.getProfileMore(usrid, null, SECTION_LIFEWAY);
				if (workLifeResult.isSuccess()) {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_LIFEWAY, workLifeResult.getResult()));
					}
				} else {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_LIFEWAY_ERROR));
					}
				}
			}
		}).start();

		// 4.兴趣和爱好
		new Thread(new Runnable() {

			public void run() {
				NetResult<HashMap<String, String>> hobbliesResult;// 兴趣和爱好
				hobbliesResult = NetAccess.getProfileMore(usrid, null, SECTION_HOBBIES);
				if (hobbliesResult.isSuccess()) {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_HOBBIES, hobbliesResult.getResult()));
					}
				} else {
					if (uiHander != null) {
						uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_GET_HOBBIES_ERROR));
					}
				}

			}
		}).start();
	}

	/**
	 * 将所有编辑项设为只读，并去掉标签中括号内的提示。<br>
	 * 通过反射查出所有的 {@link com.valravik.controls.EditItemInte }<br>
	 */
	private void setReadOnly(boolean readOnly) {
		// 1,获取到所有的字段，并且给与初始化
		Method[] methods = getClass().getMethods();
		for (Method method : methods) {
			String name = method.getName();
			if (name != null && name.startsWith("get")) {
				try {
					Object obj = method.invoke(this);
					if (obj != null && obj instanceof EditItem) {
						EditItemInte ei = (EditItemInte) obj;
						String label = ei.getLabel();
						if (label != null && !"".equals(label)) {
							// Removes each parenthesised part with a lazy match, so "Height (cm)"
							// becomes "Height "; if nothing but spaces would remain, the original
							// label is kept.
							label = label.replaceAll("\\(.*?\\)", "");
							if (!label.trim().equals("")) {
								ei.setLabel(label);
							}
						}
						// Read-only is applied whether or not the label changed.
						ei.setReadOnly(readOnly);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Handles an upload result delivered as a message rather than through uploadPhoto's AsyncTask;
	 * the session profile gets the new URL and head state -1, and is stored in both ContactDao and
	 * the saved session.
	 */
	private void whenUploadAvater(Message msg) {
		this.closeProcessDialog();
		@SuppressWarnings("unchecked")
		NetResult<String> result = (NetResult<String>) msg.obj;
		if (result.isSuccess()) {
			// 请求上传照片服务器成功
			Toast.makeText(getTnActivity(), R.string.upload_success, Toast.LENGTH_LONG).show();
			String url = result.getResult();
			Account account = AppFactory.getSession();
			account.getProfile().setHeadurl(url);
			account.getProfile().setHeadState(-1);
			ContactDao.get().update(account.getProfile());
			AppFactory.saveSession(account);
			// 缓存上传的图片用户以及下次浏览
			String localPath = msg.getData().getString("localPath");
			// Caching the local file under the new URL lets the following load show the picture
			// without fetching it again.
			ImageCacheUtil.putToCache(result.getResult(), localPath);
			ImageCacheUtil.load(result.getResult(), new ImageCacheUtil.TagCallBack<ValravikAvatar>() {
				public void success(String url, SoftReference<Drawable> srd, ValravikAvatar... tags) {
					ValravikAvatar avatar = tags[0];
					avatar.setImageDrawable(srd.get());
				}
			}, new ValravikAvatar[] { edit_avatar });
		} else {
			// 上传头像失败.
			Toast.makeText(getTnActivity(), NetResult.getErrString(getTnActivity(), result.getCode()),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The session is updated before makeDefault so updateSession still reads the submitted values;
	 * after makeDefault the rows no longer report modified(), and a later save or back press sees
	 * no changes.
	 */
	private void whenSuccPostData(Message msg) {
		this.closeProcessDialog();

		@SuppressWarnings("unchecked")
		ArrayList<EditItemInte> modifiedItems = (ArrayList<EditItemInte>) msg.obj;
		updateSession(modifiedItems);

		// 将已提交的值设为默认值
		for (EditItemInte modifiedItem : modifiedItems) {
			modifiedItem.makeDefault();
		}
		Toast.makeText(getTnActivity(), getString(R.string.save_success), Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts from a copy of the session profile and applies only the row ids listed in the switch;
	 * other posted rows, such as hobbies, reach the server but are not mirrored locally. The
	 * result replaces the current session profile and is written through ProfileDao.
	 */
	private void updateSession(ArrayList<EditItemInte> modifiedItems) {
		Account account;
		Profile profile = AppFactory.getSession().copy().getProfile();
		for (EditItemInte modifiedItem : modifiedItems) {
			final int id = modifiedItem.getId();
			switch (id) {
			case R.id.edit_base_nickname:
				String netname = modifiedItem.getValue().toString();
				profile.setNetname(netname);
				// 拼音需要修改
				String pinyin = FilePinyinDao.toPinyin(netname.trim());
				profile.setNetnamepy(pinyin);
				break;
			case R.id.edit_miniblog_item:
				profile.setMiniblog(modifiedItem.getValue().toString());
				break;
			case R.id.edit_about_item:
				profile.setAbout(modifiedItem.getValue().toString());
				break;
			case R.id.edit_base_birthday:
				profile.setBirthday(modifiedItem.getValue().toString());
				break;
			case R.id.edit_base_height:
				// String.valueOf lets an Integer id or a String value both reach intValue.
				profile.setHeight(intValue(String.valueOf(modifiedItem.getValue())));
				break;
			case R.id.edit_base_weight:
				profile.setWeight(intValue(String.valueOf(modifiedItem.getValue())));
				break;
			case R.id.edit_base_occupation:
				profile.setOccupation(intValue(modifiedItem.getValue().toString()));
				break;
			case R.id.edit_base_residence:
				// value holds the chosen address and value1 its parent, the pair written by
				// setAddressItem and showAddressPickerDialog, stored as city and state.
				profile.setCityId(intValue(String.valueOf(modifiedItem.getValue())));
				profile.setStateId(intValue(String.valueOf(modifiedItem.getValue1())));
				break;
			case R.id.edit_base_contact:
				profile.setMobile(modifiedItem.getValue().toString());
				break;
			}
		}
		account = AppFactory.getSession();
		account.setProfile(profile);
		AppFactory.saveSession(account);
		ProfileDao.get().update(profile);
	}

	private void whenFailuePostData(Message msg) {
		closeProcessDialog();

		// The code is the Integer that postEditItems boxed from result.getCode().
		Integer errCode = (Integer) msg.obj;
		Toast.makeText(getTnActivity(), NetResult.getErrString(getTnActivity(), errCode), Toast.LENGTH_LONG).show();
	}

	/**
	 * Called only for the session user's own profile; read-only pages never get these listeners or
	 * the save and back buttons.
	 */
	private void addListener() {
		// 修改头像
		edit_avatar.setOnClickListener(changeAvatarButtonClickListener);

		// 文本点击监听
		edit_miniblog_item.setOnClickListener(onClickListener);
		edit_about_item.setOnClickListener(onClickListener);

		// 基本资料
		edit_base_nickname.setOnClickListener(onClickListener);
		edit_base_marry_state.setOnClickListener(onClickListener);
		edit_base_personality.setOnClickListener(onClickListener);
		edit_base_birthday.setOnClickListener(onClickListener);
		// The constellation row gets no listener and loses its arrow because it is derived from
		// the birthday.
		edit_base_constellation.setArrowVisibility(View.GONE);
		edit_base_height.setOnClickListener(onClickListener);
		edit_base_weight.setOnClickListener(onClickListener);
		edit_base_body_type.setOnClickListener(onClickListener);
		edit_base_blood_type.setOnClickListener(onClickListener);
		edit_base_education.setOnClickListener(onClickListener);
		edit_base_occupation.setOnClickListener(onClickListener);
		edit_base_monthly_salary.setOnClickListener(onClickListener);
		edit_base_ethnic.setOnClickListener(onClickListener);
		edit_base_residence.setOnClickListener(onClickListener);
		edit_base_place_of_birth.setOnClickListener(onClickListener);
		edit_base_qq_number.setOnClickListener(onClickListener);
		edit_base_contact.setOnClickListener(onClickListener);

		// 对另一半的要求
		edit_select_friend_age.setOnClickListener(onClickListener);
		edit_select_friend_height.setOnClickListener(onClickListener);
		edit_select_friend_weight.setOnClickListener(onClickListener);
		edit_select_friend_area.setOnClickListener(onClickListener);
		edit_select_friend_education.setOnClickListener(onClickListener);
		edit_select_friend_occupational_categories.setOnClickListener(onClickListener);
		edit_select_friend_monthly_income.setOnClickListener(onClickListener);
		edit_select_friend_marital_status.setOnClickListener(onClickListener);
		edit_select_friend_whether_the_image.setOnClickListener(onClickListener);
		edit_select_friend_have_children.setOnClickListener(onClickListener);
		edit_select_friend_do_you_want_children.setOnClickListener(onClickListener);
		edit_select_friend_smoking.setOnClickListener(onClickListener);
		edit_select_friend_whether_alcohol.setOnClickListener(onClickListener);
		edit_select_friend_living_conditions.setOnClickListener(onClickListener);
		edit_select_friend_car_case.setOnClickListener(onClickListener);
		edit_select_friend_ta_description.setOnClickListener(onClickListener);

		// 工作和生活
		edit_work_life_income_description.setOnClickListener(onClickListener);
		edit_work_life_company_type.setOnClickListener(onClickListener);
		edit_work_life_smoking.setOnClickListener(onClickListener);
		edit_work_life_whether_alcohol.setOnClickListener(onClickListener);
		edit_work_life_activity_habits.setOnClickListener(onClickListener);
		edit_work_life_exercise_habits.setOnClickListener(onClickListener);
		edit_work_life_living_conditions.setOnClickListener(onClickListener);
		edit_work_life_car_case.setOnClickListener(onClickListener);
		edit_work_life_have_children.setOnClickListener(onClickListener);
		edit_work_life_do_you_want_children.setOnClickListener(onClickListener);
		edit_work_life_religion.setOnClickListener(onClickListener);
		edit_work_life_do_you_have_pets.setOnClickListener(onClickListener);
		edit_work_life_whether_romantic.setOnClickListener(onClickListener);
		edit_work_life_to_love.setOnClickListener(onClickListener);
		edit_work_life_marriage.setOnClickListener(onClickListener);
		edit_work_life_largest_consumer.setOnClickListener(onClickListener);
		edit_work_life_life_skills.setOnClickListener(onClickListener);
		edit_work_life_valravik_tag.setOnClickListener(onClickListener);
		edit_work_life_recent_attention.setOnClickListener(onClickListener);

		// 兴趣和爱好
		edit_interest_appetite_favorite_activities.setOnClickListener(onClickListener);
		edit_interest_appetite_favorite_sports.setOnClickListener(onClickListener);
		edit_interest_appetite_favorite_music.setOnClickListener(onClickListener);
		edit_interest_appetite_favorite_films.setOnClickListener(onClickListener);
		edit_interest_appetite_favorite_food.setOnClickListener(onClickListener);
		edit_interest_appetite_like_tourism.setOnClickListener(onClickListener);
		edit_interest_appetite_favorite_entertainment.setOnClickListener(onClickListener);

		// 操作区域
		cancel = (Button) this.findViewById(R.id.edit_view_back_button);
		cancel.setOnClickListener(cancelClickListener);
		save = (Button) this.findViewById(R.id.edit_view_save_button);
		save.setOnClickListener(saveClickListener);
	}

	/**
	 * 用户点击保存按钮时，触发主动的保存。
	 */
	public void save() {
		// Runs the save listener directly; it ignores its view argument, so null is accepted.
		saveClickListener.onClick(null);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to the crop helper; the cropped file path is handled in
		// onCropImage.
		CropImageUtils.onActivityResult(activity, requestCode, resultCode, data);
	}

	protected void onCropImage(String path) {
		// The cropped image is uploaded straight away, without waiting for Save.
		uploadPhoto(activity, path);
	}

	/**
	 * 上传头像
	 * 
	 * @param context
	 * @param filePath
	 *            选择后的图片地址
	 */
	private void uploadPhoto(final TnActivity context, final String filePath) {
		// The progress view becomes visible here and is hidden in the image-load callback after a
		// successful upload.
		Toast.makeText(context, R.string.uploading, Toast.LENGTH_SHORT).show();
		(context.findViewById(R.id.avatar_progress)).setVisibility(View.VISIBLE);
		new AsyncTask<Integer, Void, NetResult<String>>() {

			@Override
			protected NetResult<String> doInBackground(Integer... params) {
				return NetAccess.updatAvatar(AppFactory.getSession(), filePath);
			}

			protected void onPostExecute(NetResult<String> result) {
				// Success needs a non-null result, a success flag and a non-null URL; anything
				// else shows the failure toast.
				if (result != null && result.isSuccess() && result.getResult() != null) {
					Toast.makeText(context, R.string.upload_success, Toast.LENGTH_LONG).show();
					// 传并且替换掉原来的
					ImageCacheUtil.putToCache(result.getResult(), filePath);

					// 保存图片并且更新session以及缓存中数据对象
					ImageCacheUtil.putToCache(result.getResult(), filePath);
					// Updates the live session profile with the new URL and head state -1, then
					// persists it through ContactDao and saveSession.
					Account account = AppFactory.getSession();
					account.getProfile().setHeadurl(result.getResult());
					account.getProfile().setHeadState(-1);
					ContactDao.get().update(account.getProfile());
					AppFactory.saveSession(account);

					ImageCacheUtil.load(result.getResult(), new ImageCacheUtil.TagCallBack<ValravikAvatar>() {
						public void success(String url, SoftReference<Drawable> srd, ValravikAvatar... tags) {
							ValravikAvatar avatar = tags[0];
							avatar.setImageDrawable(srd.get());
							(context.findViewById(R.id.avatar_progress)).setVisibility(View.GONE);
						}
					}, new ValravikAvatar[] { edit_avatar });
				} else {
					Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(0);
	}

	/**
	 * 以可编辑的模式显示 {@link com.valravik.dialogs.RichMutilineEditDialog }
	 * 
	 * @param item
	 */
	private void showRichMutilineEditDialog(final EditItemInte item) {
		// The confirm listener writes the same CharSequence as display content and as submitted
		// value.
		final RichMutilineEditDialog dialog = new RichMutilineEditDialog(getTnActivity());
		dialog.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		dialog.setIcon(R.drawable.logo);
		dialog.setText(item.getContent());
		dialog.setTitle(item.getLabel());
		dialog.setOnSureClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dl, int which) {
				CharSequence value = dialog.getText();
				item.setContent(value);
				item.setValue(value);
			}
		});
		dialog.show();
	}

	/**
	 * 显示Range数据
	 * 
	 * @param item
	 * @param items1
	 * @param items2
	 */
	private void showRangeSelectDialog(final EditItemInte item, final Option[] items1, final Option[] items2) {
		// The selected pair is shown as "first - second" with spaces, while loaded ranges use "-"
		// without spaces; ids go to value and value1 for the two keys.
		RangeSelectDialog rsd = new RangeSelectDialog(getTnActivity(), items1, items2);
		rsd.setOnSelectedListener(new RangeSelectDialog.OnSelectedListener() {
			@Override
			public void onSelected(Option first, Option second) {
				item.setContent(first.text + " - " + second.text);
				item.setValue(first.id);
				item.setValue1(second.id);
			}
		});
		rsd.show();
	}

	/**
	 * 弹出一个地区选择的提示框
	 * 
	 * @param item
	 */
	private void showAddressPickerDialog(final EditItemInte item) {
		AddressPickerDialog dialog = new AddressPickerDialog(getTnActivity());
		dialog.setTitle(item.getContent());
		dialog.setOnSelectedListener(new AddressPickerDialog.OnSelectedListener() {
			@Override
			public void selected(Address parent, Address address) {
				Address _parent;
				// For a nonzero address id the parent is looked up from its parentId; for id 0 the
				// parent the dialog passed is used. Either way value gets the address id and
				// value1 the parent id.
				if (address.getAddressId() != 0) {
					_parent = AppFactory.getAppDao().getAddressByAddressId(address.getParentId());
				} else {
					_parent = parent;
				}
				item.setValue(address.getAddressId());
				item.setValue1(_parent.getAddressId());
				item.setContent(_parent.getName() + " > " + address.getName());
			}
		});
		dialog.show();
	}

	/**
	 * 弹出一个单行编辑框
	 * 
	 * @param item
	 * @param numberInput
	 */
	private void showOnlineEditViewDialog(final EditItemInte item, boolean numberInput) {
		// 弹框，并且添加更新的事件。
		final EditText editView = new EditText(getTnActivity());
		editView.setText(item.getContent());

		// Phone-class input limits the keyboard to digits and phone symbols for the contact rows.
		if (numberInput) {
			editView.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		editView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		editView.setSelection(item.getContent().length()); // 将光标移至文字末尾
		Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
				.setView(editView)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Content and value are set on every confirm, even if the text did not
						// change.
						String value = editView.getText().toString();
						item.setContent(value);
						item.setValue(value);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * 显示可编辑的文本内容框
	 * 
	 * @param item
	 */
	private void showTextAreaViewDialog(final EditItemInte item) {
		// Shows four to six lines of multi-line text with the cursor placed after the current
		// content.
		final EditText editView = new EditText(getTnActivity());
		editView.setText(item.getContent());
		editView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		editView.setSingleLine(false);
		editView.setMinLines(4);
		editView.setMaxLines(6);
		editView.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		editView.setSelection(item.getContent().length()); // 将光标移至文字末尾
		editView.setGravity(Gravity.LEFT | Gravity.TOP);

		AlertDialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
				.setView(editView)
				.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String srcContent = item.getContent();
						String targetContent = editView.getText().toString();
						// Content and value change only when the text differs from the current
						// content, so confirming unchanged text touches nothing.
						if (!targetContent.equals(srcContent)) {
							item.setContent(targetContent);
							item.setValue(targetContent);
						}
					}

				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * 弹出一个日期选择框.
	 * 
	 * @param item
	 * 
	 */
	private void showDatePickerDialog(final EditItemInte item) {
		// Parses content as year-month-day; anything not splitting into exactly three parts falls
		// back to 1970-01-01.
		String[] strings = item.getContent().split("-");
		int year = 1970;
		int month = 1;
		int day = 1;
		if (strings.length == 3) {
			year = Integer.valueOf(strings[0]);
			month = Integer.valueOf(strings[1]);
			day = Integer.valueOf(strings[2]);
		}
		// DatePickerDialog months are zero-based, so "1988-07-15" opens the picker at 1988, month
		// 6, day 15; the callback adds one back.
		month--;
		new DatePickerDialog(getTnActivity(), new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				monthOfYear++;
				// The month is zero-padded to two digits and the day is written as given, so
				// picking 3 July 1988 yields "1988-07-3".
				String value = year + "-" + (monthOfYear < 10 ? ("0" + monthOfYear) : monthOfYear) + "-" + dayOfMonth;
				item.setContent(value);
				item.setValue(value);
				// Only the birthday row also recalculates the constellation row from month and
				// day.
				if (R.id.edit_base_birthday == item.getId()) {
					Option option = OptionsUtil.getConstellation(monthOfYear, dayOfMonth);
					edit_base_constellation.setContent(option.toString());
					edit_base_constellation.setTag(option);
				}
			}

		}, year, month, day).show();
	}

	/**
	 * 弹出选择身高的Dialog
	 * 
	 * @param item
	 */
	private void showSelectHeightDialog(final EditItemInte item) {
		// The Option array is passed where CharSequence[] is expected, so each Option supplies its
		// own display text; the picked option's id becomes the value.
		CharSequence[] items = OptionsUtil.heights;
		Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Option[] items = OptionsUtil.heights;
						Option selected = items[which];
						item.setContent(selected.toString());
						item.setValue(selected.id);
					}
				}).create();
		dialog.show();
	}

	/**
	 * 单选的弹出框
	 */
	private void showSingleOptionsDialog(final EditItemInte item, final Option[] options) {
		Dialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The clicked index points straight into the options array given to
						// setItems, so the list and lookup always agree.
						Option selected = options[which];
						item.setContent(selected.text);
						item.setValue(selected.id);

					}
				}).create();
		dialog.show();
	}

	/**
	 * 多选弹出框
	 * 
	 */
	private void showMultipleOptionsDialog(final EditItemInte item, final Option[] options) {
		// Only an Integer value is decomposed into preselected ids; any other value starts with no
		// boxes checked.
		Object obj = item.getValue();
		Vector<Integer> values;
		if (obj != null && obj instanceof Integer) {
			values = ValravikUtil.decompositionNumber((Integer) obj);
		} else {
			values = new Vector<Integer>();
		}

		// toBoolean yields one flag per option; this array is shared by the click listener and the
		// OK button.
		final boolean[] selected = OptionsUtil.toBoolean(options, values);
		AlertDialog dialog = new AlertDialog.Builder(getTnActivity()).setIcon(R.drawable.logo).setTitle(item.getLabel())
				.setMultiChoiceItems(options, selected, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
						// 如果选择中,大于5个，返回
						if (isChecked && countSelected(selected) > 5) {
							// 找到listView，scrollview进行取消选择
							AlertDialog alertDialog = ((AlertDialog) dialog);
							// A check that takes the count above five is undone in both the list
							// view and the selected array, keeping the two in step.
							ListView listView = alertDialog.getListView();
							listView.setItemChecked(whichButton, false);
							selected[whichButton] = false;
							Toast.makeText(getTnActivity(), R.string.select_max_alert, Toast.LENGTH_LONG).show();
						} else {
							selected[whichButton] = isChecked;
						}
					}

					// Counts true flags in the shared array; the cap test above compares this
					// count with five.
					int countSelected(boolean[] selected) {
						int i = 0;
						for (boolean b : selected) {
							if (b) {
								i++;
							}
						}
						return i;
					}
				}).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The checked flags are mapped back to option ids, stored as a Vector
						// value, and the display text is rebuilt from those ids.
						Vector<Integer> values = OptionsUtil.getIds(options, selected);
						// 将修改后的值，进行赋值，并且记录状态做提交。
						item.setValue(values);
						item.setContent(OptionsUtil.toString(options, values));
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();
	}

	/**
	 * 提交修改过的资料
	 */
	private void postEditItems(final ArrayList<EditItemInte> modifyedItems) {
		// The progress dialog stays up until the handler's success or error branch closes it.
		if (modifyedItems.size() > 0) {
			showProcessDialog(getString(R.string.datasending));

			TagRunnable<ArrayList<EditItemInte>> runnable = new TagRunnable<ArrayList<EditItemInte>>() {
				@Override
				public void run() {
					ArrayList<EditItemInte> modifyedItems = getTag();
					// 整合编辑后的数据
					HashMap<String, String> postDatas = new HashMap<String, String>();
					// Each row contributes key/value and, when present, key2/value1; range and
					// address rows therefore post two fields, and pairs with a null part are
					// skipped.
					for (EditItemInte modifyedItem : modifyedItems) {
						if (modifyedItem.getKey() != null && modifyedItem.getValue() != null) {
							postDatas.put(modifyedItem.getKey(), modifyedItem.getValue().toString());
						}
						if (modifyedItem.getKey2() != null && modifyedItem.getValue1() != null) {
							postDatas.put(modifyedItem.getKey2(), modifyedItem.getValue1().toString());
						}
					}
					// 提交
					NetResult<Boolean> result = NetAccess.editProfileMore(account, postDatas);
					// Success posts the modified items; failure posts the error code.
					if (result.isSuccess()) {
						if (uiHander != null) {
							Message msg = uiHander.obtainMessage(WHAT_FOR_SUCC_POST, modifyedItems);
							uiHander.sendMessage(msg);
						}
					} else {
						if (uiHander != null) {
							uiHander.sendMessage(uiHander.obtainMessage(WHAT_FOR_ERROR_POST, result.getCode()));
						}
					}
				}
			};

			// The tag is set before the thread starts so getTag in run sees the list; the same
			// list is sent back in the success message.
			runnable.setTag(modifyedItems);
			new Thread(runnable).start();
		}
	}

	/**
	 * 是否是自己
	 */
	private boolean isMine() {
		// True when the shown user id equals the session copy's id.
		return usrid == account.getUsrId();
	}

	/**
	 * 得到修改的结果
	 * 
	 * @return
	 */
	private ArrayList<EditItemInte> getModifiedItems() {
		// Uses the same reflective getter walk as setReadOnly, so a row is found only if it has a
		// public zero-argument getter; getMethods has no fixed order, so neither does the list.
		ArrayList<EditItemInte> modifyedItems = new ArrayList<EditItemInte>();
		// 1,获取到所有的字段，并且给与初始化
		Method[] methods = getClass().getMethods();
		for (Method method : methods) {
			String name = method.getName();
			if (name != null && name.startsWith("get")) {
				try {
					Object obj = method.invoke(this);
					if (obj != null && obj instanceof EditItemInte) {
						EditItemInte ei = (EditItemInte) obj;
						if (ei.modified()) {
							modifyedItems.add(ei);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return modifyedItems;
	}

	/**
	 * Back first dismisses a visible loading overlay; otherwise doSave decides, and returning
	 * false leaves handling of the key to the caller.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (findViewById(R.id.loading_container4).getVisibility() == View.VISIBLE) {
				findViewById(R.id.loading_container4).setVisibility(View.GONE);
				handled = true;
			} else {
				handled = doSave();
			}
		}
		return handled;
	}

	/**
	 * Returns true whenever the save prompt is shown, whatever the user then chooses; choosing
	 * cancel posts nothing and leaves the page as it is.
	 */
	private boolean doSave() {
		boolean saved = true;
		// 检测用户是否进行过修改，如果有的话，提示用户是否进行保存修改。
		final ArrayList<EditItemInte> modifyedItems = getModifiedItems();
		if (modifyedItems.size() > 0) {
			ActivityGlobal.alert(getTnActivity(), getString(R.string.valravik_warn), "您的资料已经发生修改，是否保存？", true,
					R.string.sure, R.string.cancel, new ActivityGlobal.AlertCallback() {
						@Override
						public void do_something() {
							// 说明有字段发生修改
							postEditItems(modifyedItems);
						}

						@Override
						public void onCancel() {
						}
					});

		} else {
			// 上层对资料返回按钮进行处理。
			saved = false;
		}
		return saved;
	}

	public void onDestroy(MenuActivity menuActivity) {

	}

	private void closeLoading() {
		// The overlay is shown by loadMoreInfo, hidden by the base result or its error, and
		// checked by onKeyDown.
		findViewById(R.id.loading_container4).setVisibility(View.GONE);
	}

	private void showLoading() {
		findViewById(R.id.loading_container4).setVisibility(View.VISIBLE);
	}
}
