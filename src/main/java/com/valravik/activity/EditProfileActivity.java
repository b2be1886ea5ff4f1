/*
 * Shows the signed-in account's profile on an edit screen, lets the user change fields through
 * prompts and pickers, and sends the changes to the server. onCreate seeds profile from the
 * session, or from defaults if the session has none, then a background task fetches a fresh
 * profile, stores it through ProfileDao and redraws it with updateUI. Each edit callback writes
 * only the changed fields into modifyed and sets modify. save sends modifyed with the account's
 * ids and password, and on success merges it into profile and resets both. Avatar changes run
 * through startActivityForResult with REQUEST_CODE and return in onActivityResult.
 */
package com.valravik.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Address;
import com.valravik.domain.Occupation;
import com.valravik.domain.Profile;
import com.valravik.factory.AppDao;
import com.valravik.factory.AppFactory;
import com.valravik.factory.BadWordDao;
import com.valravik.factory.ContactDao;
import com.valravik.factory.Permission;
import com.valravik.factory.ProfileDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 编辑用户资料
 */
public class EditProfileActivity extends TnActivity {

	/**
	 * Takes four positional arguments: the netname, the login, the user id and the password.
	 * Html.fromHtml renders it in updateUI and again after a netname edit.
	 */
	final static private String MY_PROFILE_FORMAT = "<h3>%1$s</h3>账号："
			+ "%2$s<br/>淘男ID：%3$s<br/>密码："
			+ "%4$s(修改请上淘男网)";

	/**
	 * Unit suffix added to weight numbers, both on screen and in the weight picker items.
	 */
	final static private String KG = "kg";

	/**
	 * Unit suffix added to height numbers, both on screen and in the height picker items.
	 */
	final static private String CM = "cm";

	/**
	 * onActivityResult only handles results that come back with this code.
	 */
	public static final int REQUEST_CODE = 88;

	/**
	 * Every edit callback sets this, and only a successful save clears it. It decides whether the
	 * Save button acts and whether leaving asks for confirmation.
	 */
	boolean modify = false;

	/**
	 * Holds only the fields edited since the last successful save. copyModifyedToProfile copies
	 * just its non-null fields, and save replaces it with a fresh Profile on success.
	 */
	private Profile modifyed = new Profile();

	// 底部显示个人信息
	TextView myProfile;

	TextView uid;

	TextView netName;

	RelativeLayout netNameLine;

	TextView email;

	TextView password;

	TextView birthday;

	RelativeLayout birthdayLine;

	TextView miniBlog;

	RelativeLayout miniBlogLine;

	TextView about;

	RelativeLayout aboutLine;

	TextView height;

	RelativeLayout heightLine;

	TextView weight;

	RelativeLayout weightLine;

	TextView occupation;

	RelativeLayout occupationLine;

	TextView location;

	RelativeLayout locationLine;

	TextView taoYuan;

	Button btnLoginUri;

	AppDao dao;

	ImageView imageView;

	/**
	 * The baseline shown on screen. The loader replaces it with the network result, and save
	 * merges modifyed into it.
	 */
	Profile profile;

	/**
	 * Shared by the loader and save. Each one cancels a dialog that is still showing before it
	 * sets its own.
	 */
	ProgressDialog progressDialog;

	/**
	 * Created lazily on first use in showPopupWindow and dismissed in onPause.
	 */
	PopupWindow popupWindow;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With unsaved edits, Back opens the save confirmation and super.onKeyDown is skipped. The
		// dialog then chooses between saving and finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (modify) {
				doModifyAction();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_profile);

		TopBarView.addTopBarLogic(this, topBarListener, new int[] {
				0, 0, 8, 0 });
		TopBarView.setCenterText(this, getResources().getString(
				R.string.edit_title));
		TopBarView.setRightText(this, getString(R.string.save));

		dao = AppFactory.getAppDao();
		profile = AppFactory.getSession().getProfile();
		// The defaults (empty texts, height 165, weight 50, ids 0) let updateUI draw the screen
		// before the network result arrives.
		if (profile == null) {
			// 没有下载到数据
			profile = new Profile();
			profile.setNetname("");
			profile.setMiniblog("");
			profile.setAbout("");
			profile.setBirthday("");
			profile.setHeight(165);
			profile.setWeight(50);
			profile.setOccupation(0);
			profile.setStateId(0);
			profile.setCityId(0);
		}
		// Fetches the latest profile off the main thread. Only onPostExecute touches views.
		AsyncTask<Void, Void, Boolean> loader = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(EditProfileActivity.this);
				// Not cancelable, so the user cannot edit while the fetch is running.
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.loading));
				progressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {

				// 获取用户资料数据
				Boolean b = false;
				Account account = AppFactory.getSession();
				NetResult<Profile> result = NetAccess.getUsrInfo(account, 120,
						120, 80);
				if (null != result && result.isSuccess()
						&& null != result.getResult()) {

					Profile pfle = result.getResult();
					// Carries over the id of the current profile, so the local update and the
					// session keep referring to the same record.
					pfle.setId(profile.getId());

					ProfileDao.get().update(pfle);
					// profile is reassigned on the background thread. onPostExecute then reads it
					// on the main thread through updateUI.
					profile = pfle;
					account.setProfile(pfle);
					b = true;
				}

				return b;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				progressDialog = null;
				// On failure the screen keeps the session or default profile that onResume already
				// drew.
				if (result) {
					updateUI();
				} else {
					// 获取资料失败提示
					Toast.makeText(getApplicationContext(),
							R.string.get_profile_data_failure_will_be_use_old,
							Toast.LENGTH_LONG).show();
				}
			}
		};
		loader.execute();

	}

	@Override
	protected void onResume() {
		// onResume runs before the loader's onPostExecute, so the first drawing always uses the
		// session or default profile.
		updateUI();
		super.onResume();
	}

	/**
	 * 更新用户资料
	 */
	private void updateUI() {

		// Looks up every view and reattaches every listener on each call, so calling it again
		// after the fetch only redraws.
		Account account = AppFactory.getSession();

		imageView = (ImageView) findViewById(R.id.setting_account_photo);
		loadUserAvatar(profile.getHeadurl());

		myProfile = (TextView) findViewById(R.id.my_profile);

		// Uses the same view id as imageView, so tapping the photo opens the photo-source chooser.
		changeAvatarButton = (ImageView) findViewById(R.id.setting_account_photo);
		changeAvatarButton.setOnClickListener(changeAvatarButtonClickListener);

		RelativeLayout setting_account_button = (RelativeLayout) findViewById(R.id.cotact_pic_info);
		setting_account_button
				.setOnClickListener(changeAvatarButtonClickListener);

		email = (TextView) findViewById(R.id.txt_email);
		password = (TextView) findViewById(R.id.txt_password);
		email.setText(account.getLogin());
		password.setText(account.getPassword());

		uid = (TextView) findViewById(R.id.txt_uid);
		uid.setText(String.valueOf(account.getUsrId()));
		taoYuan = (TextView) findViewById(R.id.txt_taoyuan);
		taoYuan.setText("" + Permission.getTaoYuan(account.getUsrId()));
		// This is set after loadUserAvatar has started. Which image stays visible depends on when
		// that load's callback runs.
		if (!account.isFemale()) {
			imageView.setImageResource(R.drawable.man_head);
		}
		// Example: for netname "Li", the heading shows "Li", followed by the login, the user id
		// and the password.
		CharSequence msg = Html.fromHtml(
				String.format(MY_PROFILE_FORMAT, profile.getNetname(),
						account.getLogin(), account.getUsrId(),
						account.getPassword()), null, null);
		myProfile.setText(msg);

		netName = (TextView) findViewById(R.id.txt_netname);
		// Names that fail isHefaNetname are shown blank rather than as stored.
		if (isHefaNetname(profile.getNetname())) {
			netName.setText(profile.getNetname());
		} else {
			netName.setText("");
		}
		netNameLine = (RelativeLayout) findViewById(R.id.edit_netname);
		netNameLine.setOnClickListener(netNameClickListener);

		birthday = (TextView) findViewById(R.id.txt_birthday);
		birthday.setText(profile.getBirthday());
		birthdayLine = (RelativeLayout) findViewById(R.id.edit_birthday);
		birthdayLine.setOnClickListener(birthdayClickListener);

		height = (TextView) findViewById(R.id.txt_height);
		height.setText(String.valueOf(profile.getHeight()) + CM);
		heightLine = (RelativeLayout) findViewById(R.id.edit_height);
		heightLine.setOnClickListener(heightLineClickListener);

		weight = (TextView) findViewById(R.id.txt_weight);
		// A weight of 0 is shown as the privacy text instead of "0kg".
		if (profile.getWeight() == 0) {
			weight.setText(R.string.privacy);
		} else {
			weight.setText(String.valueOf(profile.getWeight()) + KG);
		}
		weightLine = (RelativeLayout) findViewById(R.id.edit_weight);
		weightLine.setOnClickListener(weightLineClickListener);

		occupation = (TextView) findViewById(R.id.txt_occupation);
		Occupation DBoccupation = dao
				.getOccupationByOccupationId(profile.getOccupation());
		// If the occupation id is unknown, the text keeps whatever the layout or an earlier draw
		// left in it.
		if (DBoccupation != null) {
			occupation.setText(DBoccupation.getOccupation());
		}
		occupationLine = (RelativeLayout) findViewById(R.id.edit_occupation);
		occupationLine.setOnClickListener(occupationLineClickListener);

		Address DBProvince = dao.getAddressByAddressId(profile.getStateId());
		Address DBCity = dao.getAddressByAddressId(profile.getCityId());
		location = (TextView) findViewById(R.id.txt_location);
		// Shown as "province-city", built from the two address records that match the stored ids.
		location.setText(DBProvince.getName() + "-" + DBCity.getName());
		locationLine = (RelativeLayout) findViewById(R.id.edit_location);
		locationLine.setOnClickListener(locationLineClickListener);

		miniBlog = (TextView) findViewById(R.id.txt_miniblog);
		String miniblog = profile.getMiniblog();
		// Both null and empty fall back to the default miniblog text.
		if (null == miniblog || "".equals(miniblog)) {
			miniBlog.setText(R.string.def_miniblog);
		} else {
			miniBlog.setText(miniblog);
		}
		miniBlogLine = (RelativeLayout) findViewById(R.id.edit_miniblog);
		miniBlogLine.setOnClickListener(miniBlogClickListener);

		about = (TextView) findViewById(R.id.txt_about);
		about.setText(profile.getAbout());
		aboutLine = (RelativeLayout) findViewById(R.id.edit_about);
		aboutLine.setOnClickListener(aboutClickListener);

		// login valravik uri button
		btnLoginUri = (Button) findViewById(R.id.btn_valravik_url);

		btnLoginUri.setOnClickListener(loginUriClickListener);

	}

	private OnClickListener netNameClickListener = new OnClickListener() {

		public void onClick(View v) {

			String netNameTemp;
			// The prompt is prefilled by the same rule as the display, so a rejected stored name
			// opens as blank.
			if (isHefaNetname(profile.getNetname())) {
				netNameTemp = profile.getNetname();
			} else {
				netNameTemp = "";
			}
			ActivityGlobal.prompt(EditProfileActivity.this,
					R.string.edit_netname, R.string.edit_netname, netNameTemp,
					false, true, new ActivityGlobal.PromptCallback() {

						@Override
						public void do_something(String value) {
							// The sensitive-word check runs first. A rejected value leaves modify,
							// modifyed and the display unchanged.
							if (BadWordDao.hasSensitiveWord(value))
								Toast.makeText(EditProfileActivity.this,
										R.string.badword_tip, Toast.LENGTH_SHORT)
										.show();
							else {
								if (isHefaNetname(value)) {
									modify = true;
									modifyed.setNetname(value);
									netName.setText(value);

									Account account = AppFactory.getSession();
									// Rebuilds the heading with the new name, because it repeats
									// the netname and would otherwise show the old one.
									CharSequence msg = Html
											.fromHtml(String.format(
													MY_PROFILE_FORMAT, value,
													account.getLogin(),
													account.getUsrId(),
													account.getPassword()),
													null, null);
									myProfile.setText(msg);
								} else {
									Toast.makeText(EditProfileActivity.this,
											R.string.badword_netname,
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
		}
	};

	private OnClickListener miniBlogClickListener = new OnClickListener() {

		public void onClick(View v) {

			ActivityGlobal.prompt(EditProfileActivity.this,
					R.string.edit_miniblog, R.string.edit_miniblog,
					profile.getMiniblog(), true, true,
					new ActivityGlobal.PromptCallback() {

						@Override
						public void do_something(String value) {
							// Any value the prompt returns is accepted and marked as an edit.
							modify = true;
							modifyed.setMiniblog(value);
							miniBlog.setText(value);
						}
					});
		}
	};

	private OnClickListener aboutClickListener = new OnClickListener() {
		public void onClick(View v) {

			ActivityGlobal.prompt(EditProfileActivity.this,
					R.string.edit_about, R.string.edit_about,
					profile.getAbout(), true, true,
					new ActivityGlobal.PromptCallback() {

						@Override
						public void do_something(String value) {
							modify = true;
							modifyed.setAbout(value);
							about.setText(value);
						}
					});
		}
	};

	private OnClickListener heightLineClickListener = new OnClickListener() {

		public void onClick(View v) {

			// 91 items cover 140cm to 230cm. Index i means i+140, so picking index 25 stores 165.
			CharSequence[] items = new CharSequence[91];
			for (int i = 0; i < items.length; i++) {
				items[i] = (i + 140) + CM;
			}
			ActivityGlobal.select(EditProfileActivity.this,
					R.string.select_height, items,
					new ActivityGlobal.SelectCallback() {

						@Override
						public void do_something(int item) {
							modify = true;
							// Converts the picked index back into centimetres, using the same
							// offset that built the item labels.
							item = item + 140;
							height.setText(String.valueOf(item) + CM);
							modifyed.setHeight(item);
						}

						@Override
						public void onCancel() {
						}
					});

		}
	};
	private OnClickListener weightLineClickListener = new OnClickListener() {

		public void onClick(View v) {

			// 111 items cover 40kg to 150kg. Index 10 stores 50. This picker cannot produce the 0
			// that displays as privacy.
			CharSequence[] items = new CharSequence[111];
			for (int i = 0; i < items.length; i++) {
				items[i] = (i + 40) + KG;
			}
			ActivityGlobal.select(EditProfileActivity.this,
					R.string.select_weight, items,
					new ActivityGlobal.SelectCallback() {

						@Override
						public void do_something(int item) {
							modify = true;
							item = item + 40;
							weight.setText(String.valueOf(item) + KG);
							modifyed.setWeight(item);
						}

						@Override
						public void onCancel() {
						}
					});

		}
	};

	private OnClickListener occupationLineClickListener = new OnClickListener() {

		public void onClick(View v) {

			final ArrayList<Occupation> occupations = dao
					.getAllOccupations();

			// One slot larger than the list, so the privacy entry can sit at index 0. Item n>0
			// maps to occupations.get(n-1).
			CharSequence[] items = new CharSequence[occupations.size() + 1];
			items[0] = getString(R.string.privacy);
			for (int i = 0; i < items.length - 1; i++) {
				items[i + 1] = occupations.get(i).getOccupation();
			}

			ActivityGlobal.select(EditProfileActivity.this,
					R.string.select_occupation, items,
					new ActivityGlobal.SelectCallback() {

						@Override
						public void do_something(int item) {
							modify = true;
							// Item 0 is the privacy choice: it is saved as occupation id 0, the id
							// of no occupation, replacing any occupation picked before.
							if (item > 0) {
								Occupation temp = occupations.get(item - 1);
								occupation.setText(temp.getOccupation());
								modifyed.setOccupation(temp.getOccupationId());
							} else {
								occupation.setText(R.string.privacy);
								modifyed.setOccupation(0);
							}
						}

						@Override
						public void onCancel() {
						}
					});

		}
	};

	private OnClickListener locationLineClickListener = new OnClickListener() {

		public void onClick(View v) {

			final ArrayList<Address> provinces = dao
					.getAddressesByParentId(0);

			// The first entry of the province list is left out. Shown item i maps to
			// provinces.get(i+1), so tapping the first row uses index 1.
			CharSequence[] items = new CharSequence[provinces.size() - 1];
			for (int i = 0; i < items.length; i++) {
				items[i] = provinces.get(i + 1).getName();
			}

			ActivityGlobal.select(EditProfileActivity.this,
					R.string.select_province, items,
					new ActivityGlobal.SelectCallback() {

						@Override
						public void do_something(int item) {
							// Picking a province alone sets neither modify nor any field. Only the
							// city pick completes the change.
							Address adrs = provinces.get(item + 1);
							doSelectCity(adrs);
						}

						@Override
						public void onCancel() {
						}
					});

		}
	};

	/**
	 * Lists the cities whose parent is the chosen province, skipping the first entry in the same
	 * way as the province list. Both ids are written together, so state and city always change as
	 * a pair.
	 */
	private void doSelectCity(final Address province) {

		final ArrayList<Address> cities = dao
				.getAddressesByParentId(province.getAddressId());
		CharSequence[] items = new CharSequence[cities.size() - 1];
		for (int i = 0; i < items.length; i++) {
			items[i] = cities.get(i + 1).getName();
		}
		ActivityGlobal.select(EditProfileActivity.this,
				R.string.select_city, items,
				new ActivityGlobal.SelectCallback() {

					@Override
					public void do_something(int item) {
						// Undoes the skipped first entry: shown item 0 is cities.get(1).
						Address city = cities.get(item + 1);
						location.setText(province.getName() + "-"
								+ city.getName());
						modifyed.setStateId(province.getAddressId());
						modifyed.setCityId(city.getAddressId());
						modify = true;
					}

					@Override
					public void onCancel() {
					}
				});

	}

	private OnClickListener loginUriClickListener = new OnClickListener() {

		public void onClick(View v) {
			ValravikUtil.loginToValravik(EditProfileActivity.this);
		}

	};

	private DatePickerDialog.OnDateSetListener dateSelectListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months start at 0, hence the +1. Example: 5 March 1990 is stored as
			// "1990-3-5", without zero padding.
			modifyed.setBirthday(year + "-"
					+ (monthOfYear + 1) + "-" + dayOfMonth);
			birthday.setText(modifyed.getBirthday());
			modify = true;
		}
	};

	private OnClickListener birthdayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Reads the saved profile, not modifyed, so an unsaved date is not preselected.
			// Example: "1990-3-5" opens at year 1990, month index 2, day 5.
			String[] strings = profile.getBirthday().split("-");

			int year = 1970, month = 0, day = 1;

			// Any value that does not split into three parts, such as an empty birthday, opens the
			// picker at 1 January 1970.
			if (3 == strings.length) {
				year = Integer.valueOf(strings[0]);
				month = Integer.valueOf(strings[1]) - 1;
				day = Integer.valueOf(strings[2]);
			}
			ActivityGlobal.selectDate(EditProfileActivity.this, year, month,
					day, dateSelectListener);
		}
	};

	ImageView changeAvatarButton;

	private void loadUserAvatar(String url) {
		// Only a success callback is given, so if the load never succeeds the current image stays.
		ImageCacheUtil.load(url, new ImageCacheUtil.CallBack() {

			@Override
			public void success(String url, SoftReference<Drawable> srd) {
				// The referent of a SoftReference can already be cleared, in which case get
				// returns null.
				imageView.setImageDrawable(srd.get());
			}

		});
	}

	private OnClickListener changeAvatarButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Index 0 takes a photo, index 1 picks one from the gallery, and index 2 cancels.
			CharSequence[] items = new CharSequence[] {
					getString(R.string.capture_image),
					getString(R.string.image), getString(R.string.cancel) };
			ActivityGlobal.select(EditProfileActivity.this,
					R.string.choose_photo_type, items,
					new ActivityGlobal.SelectCallback() {

						@Override
						public void do_something(int item) {

							// The intent is built before the switch, but for index 2 no case
							// starts it.
							Intent intent = ValravikUtil
									.getTakePhotoIntent(EditProfileActivity.this);

							intent.putExtra("upload_avatar", true);
							intent.putExtra("mock_url", profile.getHeadurl());
							// Both cases use REQUEST_CODE so that onActivityResult picks up the
							// uploaded avatar URL.
							switch (item) {
							case 0:
								startActivityForResult(intent, REQUEST_CODE);
								break;
							case 1:
								intent.putExtra("pick", true);
								startActivityForResult(intent, REQUEST_CODE);
								break;
							}
						}

						@Override
						public void onCancel() {
						}
					});
		}
	};

	/**
	 * Shows the photo-source popup under the avatar only while the activity is active. The popup
	 * is inflated once and reused; a showing popup is dismissed before it is shown again.
	 */
	private void showPopupWindow() {
		if (ActivityGlobal.isActive(EditProfileActivity.this)) {
			if (null == popupWindow) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.photo_popup_window, null);
				popupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				popupWindow.setOutsideTouchable(true);
				// PopupWindow only dismisses on outside touches when it has a background, so an
				// empty drawable is set.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				final TextView captureImage = (TextView) view
						.findViewById(R.id.capture_image);
				captureImage.setOnClickListener(captureImageClickListener);

				final TextView pickImage = (TextView) view
						.findViewById(R.id.send_image);
				pickImage.setOnClickListener(pickImageClickListener);
			}
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			popupWindow.showAsDropDown(findViewById(R.id.setting_account_photo));
		}
	}

	private OnClickListener captureImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the popup before launching the camera screen.
			popupWindow.dismiss();
			Intent intent = ValravikUtil
					.getTakePhotoIntent(EditProfileActivity.this);

			intent.putExtra("upload_avatar", true);
			intent.putExtra("mock_url", profile.getHeadurl());
			startActivityForResult(intent, REQUEST_CODE);
		}

	};
	private OnClickListener pickImageClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			popupWindow.dismiss();

			Intent intent = ValravikUtil
					.getTakePhotoIntent(EditProfileActivity.this);
			// The "pick" extra is the only difference from the capture listener.
			intent.putExtra("pick", true);
			intent.putExtra("upload_avatar", true);
			intent.putExtra("mock_url", profile.getHeadurl());
			startActivityForResult(intent, REQUEST_CODE);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for REQUEST_CODE is handled. A missing or blank "avatar_url" is
		// reported as an upload failure.
		if (REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
			String url = data.getStringExtra("avatar_url");
			if (null != url && url.trim().length() > 0) {
				Account account = AppFactory.getSession();
				// Updates the session's profile object, which is the same object as profile after
				// a successful load.
				account.getProfile().setHeadurl(url);
				account.getProfile().setHeadState(-1);
				ContactDao.get().update(account.getProfile());
				AppFactory.saveSession(account);

				loadUserAvatar(url);
			} else {
				Toast.makeText(this, R.string.upload_avatar_failure,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/*
	 * 定义topbar点击事件
	 */
	private TopBarView.TopBarButtonListener topBarListener = new TopBarView.TopBarButtonListener() {

		// Without edits the Save button does nothing.
		@Override
		public void onTopBarRightButtonClicked() {
			if (modify) {
				save(true);
			}
		}

		@Override
		public void onTopBarLeftButtonClicked() {
			// With unsaved edits the left button asks whether to save; otherwise it closes the
			// screen.
			if (modify) {
				doModifyAction();
			} else {
				finish();
			}
		}
	};

	/**
	 * The lock only covers creating and starting the task. The network call itself runs later on a
	 * background thread.
	 */
	private synchronized void save(final boolean showProgressDialog) {
		AsyncTask<Void, Void, NetResult<Boolean>> saver = new AsyncTask<Void, Void, NetResult<Boolean>>() {

			@Override
			protected void onPreExecute() {
				if (showProgressDialog) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					progressDialog = ValravikUtil.getRrogressDialog(
							EditProfileActivity.this,
							getString(R.string.datasending));
					progressDialog.show();
				}
			}

			@Override
			protected NetResult<Boolean> doInBackground(Void... params) {
				Account account = AppFactory.getSession();
				// Sends a new Account that carries only the ids, the password and modifyed, not
				// the full profile.
				Account modifyedAccount = new Account();
				modifyedAccount.setId(account.getId());
				modifyedAccount.setUsrId(account.getUsrId());
				modifyedAccount.setPassword(account.getPassword());
				modifyedAccount.setProfile(modifyed);
				NetResult<Boolean> result = NetAccess
						.editProfile(modifyedAccount);
				// On success the merge, the local update and the session save all run on the
				// background thread, before onPostExecute resets modifyed.
				if (result.isSuccess()) {
					copyModifyedToProfile(profile, modifyed);
					account.setProfile(profile);
					ProfileDao.get().update(profile);
					account.setId(modifyedAccount.getId());
					AppFactory.saveSession(account);
					account.setId(modifyedAccount.getId());
				}
				return result;
			}

			@Override
			protected void onPostExecute(NetResult<Boolean> result) {
				if (showProgressDialog) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					progressDialog = null;
				}
				// Edits are reset only on success. After a failure, modify and modifyed are kept
				// so the next save resends them.
				if (result.isSuccess()) {
					modify = false;
					modifyed = new Profile();
					Toast.makeText(getApplicationContext(),
							getString(R.string.save_success),
							Toast.LENGTH_LONG).show();
				} else {
					// The message text comes from the result's error code.
					Toast.makeText(
							getApplicationContext(),
							NetResult.getErrString(getApplicationContext(),
									result.getCode()), Toast.LENGTH_LONG)
							.show();
				}
			}
		};
		saver.execute();
	}

	/**
	 * Text fields are copied only when they were edited, meaning not null. Height, weight,
	 * occupation and the location ids are copied only when they were edited, meaning not null.
	 */
	private void copyModifyedToProfile(Profile profile, Profile modifyed) {
		if (modifyed.getNetname() != null) {
			profile.setNetname(modifyed.getNetname());
		}
		if (modifyed.getMiniblog() != null) {
			profile.setMiniblog(modifyed.getMiniblog());
		}
		if (modifyed.getAbout() != null) {
			profile.setAbout(modifyed.getAbout());
		}

		// The birthday string is copied as dateSelectListener wrote it, for example "1990-3-5".
		if (modifyed.getBirthday() != null) {
			profile.setBirthday(modifyed.getBirthday());
		}
		if (modifyed.getHeight() != null) {
			profile.setHeight(modifyed.getHeight());
		}
		if (modifyed.getWeight() != null) {
			profile.setWeight(modifyed.getWeight());
		}
		if (modifyed.getOccupation() != null) {
			profile.setOccupation(modifyed.getOccupation());
		}
		if (modifyed.getStateId() != null) {
			profile.setStateId(modifyed.getStateId());
		}
		if (modifyed.getCityId() != null) {
			profile.setCityId(modifyed.getCityId());
		}
	}

	/**
	 * Confirming saves without the progress dialog. Cancelling finishes the activity and drops the
	 * unsaved edits.
	 */
	private void doModifyAction() {
		ActivityGlobal.alert(EditProfileActivity.this,
				getString(R.string.sure_to_save_profile), true,
				new ActivityGlobal.AlertCallback() {

					@Override
					public void do_something() {
						// save without progress dialog
						save(false);
					}

					@Override
					public void onCancel() {
						// never save, just exit activity
						finish();
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the popup from staying attached after the activity leaves the
		// foreground.
		if (null != popupWindow) {
			popupWindow.dismiss();
		}
	}

	/**
	 * 判断淘男匿名集合
	 */

	private static boolean isHefaNetname(String netName) {
		// A name passes when it has a non-whitespace character and does not start with any of the
		// four fixed prefixes.
		return null != netName && netName.trim().length() > 0
				&& !netName.startsWith("宝贝") && !netName.startsWith("淘手")
				&& !netName.startsWith("Buyer") && !netName.startsWith("Baby");
	}
}
