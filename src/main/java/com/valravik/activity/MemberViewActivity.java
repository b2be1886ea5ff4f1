/*
 * Shows one member's profile and lets the viewer page through that member's photos, chat or wink,
 * add or remove them as a favorite, and block or unblock them. onResumeFirst hands the intent's
 * contact to onGetContact, which starts a worker thread that posts to uiHandler so afterGetContact
 * fills the info panel on the main thread, and calls getAllPhotos to fill the MemberViewFlipper
 * with one zoomable placeholder view per photo. The screen switches between the info panel and a
 * full-screen album through onTouchUpListener, showMemberInfo and the back key, tracked by
 * showInfo. Off Wi-Fi, a photo is fetched only once its view is displayed and still holds a
 * placeholder. Wink, favorite and block requests run off the main thread and share isBusy, so only
 * one runs at a time.
 */
package com.valravik.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.crop.CropImageOnTouchListener;
import com.dalranix.core.crop.CropImageUtils;
import com.dalranix.core.crop.CropImageView;
import com.dalranix.core.crop.CropImageView.OnTouchUpListener;
import com.dalranix.core.utils.NetworkUtils;
import com.valravik.R;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Photo;
import com.valravik.domain.Profile;
import com.valravik.factory.AppFactory;
import com.valravik.factory.Permission;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.ui.TopBarView;
import com.valravik.ui.TopBarView.TopBarButtonListener;
import com.valravik.utils.FaceUtil;
import com.valravik.utils.ImageCacheUtil;
import com.valravik.utils.RecordLocationUtil;
import com.valravik.utils.ValravikUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class MemberViewActivity extends TnActivity implements GestureDetector.OnGestureListener {
	/**
	 * Message codes for uiHandler; the worker in onGetContact sends only WHAT_FOR_GET_CONTACT.
	 */
	private static final int WHAT_FOR_GET_CONTACT = 2;
	private static final int WHAT_FOR_GET_CONTACT_FAIL = 3;

	/**
	 * True while the info panel is showing, false while the full-screen album is showing;
	 * onTouchUpListener, showMemberInfo and onKeyDown all branch on it.
	 */
	private boolean showInfo = true;
	MemberViewFlipper original;
	View body;
	View leftAndRight;
	View member_view_images_container;
	View member_view_arrow_left;
	View member_view_arrow_right;
	ImageView remindForWinkClose;
	ImageView remindForCollectClose;
	ImageView remindForBlockClose;

	ProgressBar progress;
	RelativeLayout bottomLayout;
	TextView memberViewInfo;
	TextView memberViewMiniBlog;
	TextView memberViewAbout;
	CropImageView imageView;
	private BitmapDrawable women_bg;
	private BitmapDrawable man_bg;

	private boolean isBusy = false;
	private Contact contact;
	TextView messageIcon;
	TextView chatButton;
	TextView collectionButton;
	TextView blockButton;
	TextView baseForTeach;
	/**
	 * Set when the contact's id is in the stored "tainyourblacklist" list, and flipped by the
	 * block button after the server accepts the change; it picks the request code and blocks chat
	 * and favorite actions.
	 */
	private boolean block = false;
	/**
	 * Set only from the stored "youintablacklist" list in afterGetContact and never changed here;
	 * like block, it stops wink and favorite actions with its own message.
	 */
	private boolean blocked = false;
	private GestureDetector detector;
	/**
	 * Read from the intent in onCreate; when true, no visit is reported, the body is not made
	 * visible in onGetContact, the album opens straight at "pic_index", and back closes the screen
	 * instead of returning to the info panel.
	 */
	private boolean see_avatar = false;

	// 加载原图
	private ImageCacheUtil.CallBack get_image_callback = new ImageCacheUtil.CallBack() {
		@Override
		public void success(String url, SoftReference<Drawable> drawableRef) {
			// Fills the large profile image with the downloaded drawable over a dark grey
			// background, replacing the gender background set in onGetContact.
			progress.setVisibility(View.GONE);
			imageView.setBackgroundColor(Color.rgb(71, 71, 71));
			imageView.setImageDrawable(drawableRef.get());
		}
	};

	// 加载圖片
	public ImageCacheUtil.TagCallBack<ImageView> imageView_callback = new ImageCacheUtil.TagCallBack<ImageView>() {
		@Override
		public void success(String url, SoftReference<Drawable> drawableRef, ImageView... tags) {
			ImageView imageView = tags[0];
			// Applied only if the tagged view is on screen; a hidden view keeps its placeholder,
			// so isLoadingDrawable still reports it as loading and it is fetched again when
			// displayed.
			if (imageView.isShown()) {
				progress.setVisibility(View.GONE);
				imageView.setImageDrawable(drawableRef.get());
			}
		}
	};

	// 左右箭头
	private OnClickListener memberViewArrowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean left = true;
			// Any id other than the right arrow counts as left, so the left arrow calls showNext
			// with the push_right animations and the right arrow calls showPrevious.
			left = v.getId() == R.id.member_view_arrow_right ? false : true;
			// Arrows do nothing unless the album container is visible, which happens only after
			// onTouchUpListener has switched to full-screen mode.
			if (original != null && member_view_images_container.getVisibility() == View.VISIBLE) {
				if (left) {
					original.setInAnimation(AnimationUtils.loadAnimation(MemberViewActivity.this,
							R.anim.push_right_in));
					original.setOutAnimation(AnimationUtils.loadAnimation(MemberViewActivity.this,
							R.anim.push_right_out));
					original.showNext();
				} else {
					original.setInAnimation(AnimationUtils.loadAnimation(MemberViewActivity.this, R.anim.push_left_in));
					original.setOutAnimation(AnimationUtils
							.loadAnimation(MemberViewActivity.this, R.anim.push_left_out));
					original.showPrevious();
				}
				// Off Wi-Fi, photo views are built with only a placeholder, so the newly displayed
				// one is downloaded here using the url stored in its tag.
				ImageView iv = (ImageView) original.getChildAt(original.getDisplayedChild());

				if (iv != null) {
					if (isLoadingDrawable(iv.getDrawable())) {
						String url = (String) iv.getTag();
						if (url != null) {
							progress.setVisibility(View.VISIBLE);
							ImageCacheUtil.load(url, imageView_callback, iv);
						}
					}
				}
			}
		}
	};

	/**
	 * Each close icon hides only its own reminder view, which dealForRemind shows or hides.
	 */
	private OnClickListener remindCloseBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.remind_for_wink_close:
				findViewById(R.id.remind_for_wink).setVisibility(View.GONE);
				break;
			case R.id.remind_for_collect_close:
				findViewById(R.id.remind_for_collect).setVisibility(View.GONE);
				break;
			case R.id.remind_for_block_close:
				findViewById(R.id.remind_for_block).setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};

	private OnClickListener chatButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			Account session = AppFactory.getSession();
			// Logged-in viewers may chat if ValravikUtil.allowChat permits; otherwise the button
			// acts as a wink, unless either blacklist flag is set.
			if (session.isLogined()) {
				boolean can_chat = ValravikUtil.allowChat(session, contact);

				if (can_chat) {
					// The unread-count badge is cleared as soon as the chat screen is opened.
					messageIcon.setVisibility(View.GONE);
					Intent intent = new Intent();
					intent.setClass(MemberViewActivity.this, ChatActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("contact", contact);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					if (block || blocked) {
						Toast.makeText(MemberViewActivity.this, block ? R.string.can_not_wink_for_block
								: R.string.can_not_wink_for_blocked, Toast.LENGTH_SHORT).show();
					} else {
						winkSomebody();
					}
				}
			} else {
				Toast.makeText(MemberViewActivity.this, "你可能还没有注册，请先注册。", Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnClickListener collectionButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Only the login check uses this copy; the worker thread reads the shared session
			// again.
			final Account session = AppFactory.getSession().copy();
			if (session.isLogined()) {
				if (block || blocked) {
					Toast.makeText(MemberViewActivity.this,
							block ? R.string.can_not_collection_for_block : R.string.can_not_collection_for_blocked,
							Toast.LENGTH_SHORT).show();
				} else {
					// isBusy is set and read on the main thread, so this check plus the set below
					// keep wink, favorite and block requests from overlapping.
					if (isBusy) {
						Toast.makeText(MemberViewActivity.this, R.string.last_request_not_finish, Toast.LENGTH_SHORT)
								.show();
					} else {
						progress.setVisibility(View.VISIBLE);
						isBusy = true;
						// Created inside a click handler, so it is bound to the main thread's
						// looper and may touch views when the worker posts the result.
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								@SuppressWarnings("unchecked") NetResult<Boolean> result = (NetResult<Boolean>) msg.obj;
								progress.setVisibility(View.GONE);
								isBusy = false;
								// The favorite flag flips only when the server reports success
								// with a true result; a null result or any failure leaves the
								// button as it was.
								if (result != null && result.isSuccess() && result.getResult()) {
									contact.setFavorite(!contact.getFavorite());
									if (contact.getFavorite()) {
										collectionButton.setText(R.string.collection_already);
										collectionButton.setCompoundDrawablesWithIntrinsicBounds(0,
												R.xml.member_view_uncollection_button_selector, 0, 0);
										Toast.makeText(MemberViewActivity.this, R.string.collection_ok,
												Toast.LENGTH_SHORT).show();
									} else {
										collectionButton.setText(R.string.collection_action);
										collectionButton.setCompoundDrawablesWithIntrinsicBounds(0,
												R.xml.member_view_collection_button_selector, 0, 0);
										Toast.makeText(MemberViewActivity.this, R.string.remove_collection_success,
												Toast.LENGTH_SHORT).show();
									}
									// Sends the updated contact with action 5 so receivers of this
									// action can refresh their own copy.
									Intent intent = new Intent("valravik.intent.action.COLLECTION_UPDATE");
									intent.putExtra("action", 5);
									intent.putExtra("contact", contact);
									sendBroadcast(intent);
								} else {
									Toast.makeText(MemberViewActivity.this, R.string.collection_failed,
											Toast.LENGTH_SHORT).show();
								}
							}
						};

						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Account session = AppFactory.getSession();
								NetResult<Boolean> result = NetAccess.setCollection(session, contact.getUsrId(),
										contact.getFavorite() ? 2 : 1);
								handler.sendMessage(handler.obtainMessage(0, result));
							}
						});
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.setDaemon(true);
						thread.start();
					}
				}
			} else {
				Toast.makeText(MemberViewActivity.this, "你可能还没有注册，请先注册。", Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnClickListener blockButtonClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final Account session = AppFactory.getSession().copy();
			if (session.isLogined()) {
				// Asks for confirmation first; the request starts only from the dialog's confirm
				// callback, and cancel does nothing.
				String message = getString(block ? R.string.sure_to_unblock : R.string.sure_to_block);
				ActivityGlobal.alert(MemberViewActivity.this, message, true, new ActivityGlobal.AlertCallback() {
					@Override
					public void do_something() {
						if (isBusy) {
							Toast.makeText(MemberViewActivity.this, R.string.last_request_not_finish,
									Toast.LENGTH_SHORT).show();
						} else {
							progress.setVisibility(View.VISIBLE);
							isBusy = true;
							new AsyncTask<Integer, Void, NetResult<Boolean>>() {
								@Override
								protected NetResult<Boolean> doInBackground(Integer... params) {
									Account session = AppFactory.getSession();
									// 2 is sent when the contact is already blocked, 1 when not,
									// mirroring the favorite request codes.
									return NetAccess.setBlack(session, contact.getUsrId(), block ? 2 : 1);
								}

								@Override
								protected void onPostExecute(NetResult<Boolean> result) {
									progress.setVisibility(View.GONE);
									isBusy = false;
									if (result != null && result.isSuccess() && result.getResult()) {
										// The local blacklist in ValravikUtil is updated only after
										// the server confirms. afterGetContact() reads the same
										// stored list.
										block = !block;
										if (block) {
											ValravikUtil.addUidToBlackList(contact.getUsrId());
											blockButton.setText(R.string.block_already);
											baseForTeach.setText(R.string.block_already);
											blockButton.setCompoundDrawablesWithIntrinsicBounds(0,
													R.xml.member_view_unblock_button_selector, 0, 0);
											Toast.makeText(MemberViewActivity.this, R.string.block_ok,
													Toast.LENGTH_SHORT).show();
										} else {
											ValravikUtil.removeUidToBlackList(contact.getUsrId());
											blockButton.setText(R.string.block);
											baseForTeach.setText(R.string.block);
											blockButton.setCompoundDrawablesWithIntrinsicBounds(0,
													R.xml.member_view_block_button_selector, 0, 0);
											Toast.makeText(MemberViewActivity.this, R.string.remove_block_success,
													Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(MemberViewActivity.this, R.string.block_fail,
												Toast.LENGTH_SHORT).show();
									}
								}
							}.execute(0);
						}
					}

					@Override
					public void onCancel() {
					}
				});
			} else {
				Toast.makeText(MemberViewActivity.this, "你可能还没有注册，请先注册。", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Toggles between modes on each touch-up of the large image: from the info panel it goes
	 * full-screen into the album, from the album it returns through showMemberInfo.
	 */
	private OnTouchUpListener onTouchUpListener = new OnTouchUpListener() {
		@Override
		public void onTouchUp() {
			if (showInfo) {
				NetworkInfo networkInfo = ActivityGlobal.networkAvailable();
				// The warning is shown only when a network is available and it is not Wi-Fi, since
				// full-size photos are downloaded next.
				if (networkInfo != null && !ActivityGlobal.isWIFI(networkInfo)) {
					Toast.makeText(MemberViewActivity.this, R.string.alert_message_when_original, Toast.LENGTH_LONG)
							.show();
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Animations are cleared before re-selecting the current child so entering the
				// album does not play a slide.
				original.setInAnimation(null);
				original.setOutAnimation(null);
				original.setDisplayedChild(original.getDisplayedChild());
				member_view_images_container.setVisibility(View.VISIBLE);
				leftAndRight.setVisibility(View.VISIBLE);
				body.setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
				showInfo = false;
				Toast.makeText(MemberViewActivity.this, R.string.zuoyouhuadong_tip, Toast.LENGTH_LONG).show();
				// Same deferred load as in the arrow and fling handlers, for the photo shown first
				// in the album.
				ImageView iv = (ImageView) original.getChildAt(original.getDisplayedChild());
				if (iv != null) {
					if (isLoadingDrawable(iv.getDrawable())) {
						String url = (String) iv.getTag();
						if (url != null) {
							progress.setVisibility(View.VISIBLE);
							ImageCacheUtil.load(url, imageView_callback, iv);
						}
					}
				}
			} else {
				showMemberInfo();
				showInfo = true;
			}
		}
	};

	private TopBarButtonListener topBarClickListener = new TopBarButtonListener() {
		@Override
		public void onTopBarRightButtonClicked() {
			// Detail screen opens only after a contact with a positive id has been received;
			// before that a toast is shown.
			if (contact != null && contact.getUsrId() > 0) {
				Intent intent = new Intent();
				intent.putExtra("userid", contact.getUsrId());
				intent.setClass(MemberViewActivity.this, EditViewProfileActivity.class);
				startActivity(intent);
			} else {
				MemberViewActivity.this.showToast("正在初始化中...");
			}
		}

		@Override
		public void onTopBarLeftButtonClicked() {
			finish();
		}
	};

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so afterGetContact can update views posted from the worker
			// in onGetContact.
			switch (msg.what) {
			case WHAT_FOR_GET_CONTACT:
				afterGetContact();
				break;
			case WHAT_FOR_GET_CONTACT_FAIL:
				// The failure branch expects msg.obj to be a String message.
				Toast.makeText(getApplication(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memberview);
		TopBarView.addTopBarLogic(MemberViewActivity.this, topBarClickListener, new int[] { View.GONE, View.VISIBLE,
				View.GONE, View.VISIBLE });

		TopBarView.setCenterText(this, getString(R.string.show_info));
		TopBarView.setRightText(this, getString(R.string.detail_data));
		progress = (ProgressBar) findViewById(android.R.id.progress);
		member_view_images_container = findViewById(R.id.member_view_images_container);
		original = (MemberViewFlipper) findViewById(R.id.album_original_show);
		leftAndRight = findViewById(R.id.left_and_right);
		body = findViewById(R.id.member_view_body);
		// This detector feeds onTouchEvent, which lets onFling page the album.
		detector = new GestureDetector(this);
		imageView = (CropImageView) findViewById(R.id.memberView);

		bottomLayout = (RelativeLayout) findViewById(R.id.memberViewBottomLayout);
		memberViewInfo = (TextView) findViewById(R.id.memberViewInfo);
		memberViewMiniBlog = (TextView) findViewById(R.id.memberViewMiniBlog);
		memberViewAbout = (TextView) findViewById(R.id.memberViewAbout);
		chatButton = (TextView) findViewById(R.id.memberViewChatButton);
		chatButton.setOnClickListener(chatButtonClickListener);
		messageIcon = (TextView) findViewById(R.id.memberHasMessage);
		collectionButton = (TextView) findViewById(R.id.memberViewCollectionButton);
		blockButton = (TextView) findViewById(R.id.memberViewBlockButton);
		baseForTeach = (TextView) findViewById(R.id.base_for_teach);
		remindForWinkClose = (ImageView) findViewById(R.id.remind_for_wink_close);
		remindForCollectClose = (ImageView) findViewById(R.id.remind_for_collect_close);
		remindForBlockClose = (ImageView) findViewById(R.id.remind_for_block_close);

		member_view_arrow_left = findViewById(R.id.member_view_arrow_left);
		member_view_arrow_right = findViewById(R.id.member_view_arrow_right);

		remindForWinkClose.setOnClickListener(remindCloseBtnClick);
		remindForCollectClose.setOnClickListener(remindCloseBtnClick);
		remindForBlockClose.setOnClickListener(remindCloseBtnClick);
		member_view_arrow_left.setOnClickListener(memberViewArrowClickListener);
		member_view_arrow_right.setOnClickListener(memberViewArrowClickListener);

		// Read before any contact arrives; onGetContact and getAllPhotos depend on it.
		see_avatar = getIntent().getBooleanExtra("see_avatar", false);
		showOrHideTeachArea();
	}

	public void showOrHideTeachArea() {
		// Shown only while the stored "is_member_view_start" flag is false; the flag is written
		// true at the end of this method, so the teaching area appears automatically only the
		// first time the screen opens, and the teach button toggles it after that.
		findViewById(R.id.teach_area).setVisibility(View.GONE);
		boolean isStart = AppFactory.getTNSharedPreferences().getBoolean("is_member_view_start", false);

		if (!isStart) {
			findViewById(R.id.teach_area).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.teach_area).setVisibility(View.GONE);
		}

		findViewById(R.id.teach_i_know_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.teach_area).setVisibility(View.GONE);
			}
		});

		findViewById(R.id.teach_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int visible = findViewById(R.id.teach_area).getVisibility();
				if (visible == View.VISIBLE) {
					findViewById(R.id.teach_area).setVisibility(View.GONE);
				} else {
					findViewById(R.id.teach_area).setVisibility(View.VISIBLE);
				}
			}
		});

		// commit writes the flag synchronously, so it is set before the next screen reads it.
		AppFactory.getTNSharedPreferences().edit().putBoolean("is_member_view_start", true).commit();
	}

	@Override
	protected void onResumeFirst() {
		super.onResumeFirst();

		// Nothing is loaded when the intent carries no "contact" extra; the views stay empty and
		// the top-bar detail button keeps showing its initializing toast.
		Contact contact = (Contact) getIntent().getSerializableExtra("contact");
		if (contact != null) {
			onGetContact(contact);
		}
		// Makes the large profile image zoomable, in the same way imageView() sets up each album
		// view.
		CropImageOnTouchListener listener = new CropImageOnTouchListener(imageView);
		listener.setIsZoom(true);
		imageView.setOnTouchListener(listener);
	}

	/**
	 * Stores the contact before anything else, because afterGetContact, getAllPhotos and the click
	 * listeners all read the field. The gender backgrounds are loaded once and kept in fields,
	 * because isLoadingDrawable compares by identity and imageView() must reuse these same
	 * objects.
	 */
	public void onGetContact(Contact contact) {
		this.contact = contact;
		women_bg = (BitmapDrawable) getResources().getDrawable(R.drawable.women_bg);
		man_bg = (BitmapDrawable) getResources().getDrawable(R.drawable.man_bg);

		if (contact.isFemale()) {
			imageView.setBackgroundDrawable(women_bg);
		} else {
			imageView.setBackgroundDrawable(man_bg);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				Account session = AppFactory.getSession();
				// The message is posted before the visit call, so afterGetContact runs on the main
				// thread whatever the visit request returns; that result is not used.
				uiHandler.sendMessage(uiHandler.obtainMessage(WHAT_FOR_GET_CONTACT));

				if (!see_avatar) {
					NetAccess.visit(session, contact.getUsrId());
				}
			}
		}).start();

		if (!see_avatar) {
			body.setVisibility(View.VISIBLE);
		}
		getAllPhotos();
	}

	protected CropImageView getImageView() {
		return imageView;
	}

	protected Contact getContact() {
		return contact;
	}

	/**
	 * Fetches the album on a background thread and rebuilds the flipper on the main thread. With
	 * photos, the first one's original fills the large image and each photo gets its own
	 * placeholder view; with none or on failure, the profile's main picture is used as the only
	 * source.
	 */
	private void getAllPhotos() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked") NetResult<ArrayList<Photo>> result = (NetResult<ArrayList<Photo>>) msg.obj;
				// Requires a successful result with at least one photo; a null result or an empty
				// list falls through to the profile's main picture.
				if (result != null && result.isSuccess() && !result.getResult().isEmpty()) {
					ArrayList<Photo> photos = result.getResult();
					if (photos.size() > 1) {
						// Shows the photo count when there is more than one, e.g. 4 photos gives
						// the has_many_photos text with 4.
						Toast.makeText(MemberViewActivity.this, getString(R.string.has_many_photos, photos.size()),
								Toast.LENGTH_LONG).show();
					}
					ImageCacheUtil.load(photos.get(0).getOriginal(), get_image_callback);
					// Clears old children so repeated loads do not add duplicate album pages.
					original.removeAllViews();
					for (Photo item : photos) {
						original.addView(imageView(item.getOriginal()));
					}
					// Warns about deferred downloads only off Wi-Fi and with a network; the
					// listener passed writes false under
					// "member_view_activity_is_show_no_wifi_warn", so the dialog is not shown
					// again.
					if (!NetworkUtils.isWifi(ActivityGlobal.getContext())
									&& NetworkUtils.isAvailable(ActivityGlobal.getContext())) {
						final SharedPreferences sp = AppFactory.getTNSharedPreferences();
						boolean isShow = sp.getBoolean("member_view_activity_is_show_no_wifi_warn", true);
						if (isShow) {
							String title = "淘男提示";
							String content = "您当前使用的不是WIFI网络环境" + "<br/>为了给您节省流量，系统将会在您查看某张相片的时候才下载它。"
									+ "<br/>这会有一个下载过程，您可能会觉得查看相册不流畅。<br/>";
							DialogInterface.OnClickListener sureListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									sp.edit().putBoolean("member_view_activity_is_show_no_wifi_warn", false).commit();
									dialogInterface.cancel();
								}
							};
							showAlertDialog(title, content, true, true, sureListener, "不再提示", null, "我知道了");
						}
					}
					// The touch-up toggle is set only after the flipper has children, so
					// onTouchUpListener always finds a displayed view.
					imageView.setOnTouchUpListener(onTouchUpListener);
				} else {
					ImageCacheUtil.load(contact.getProfile().getMainurl(), get_image_callback);
					original.addView(imageView(contact.getProfile().getMainurl()));
					imageView.setOnTouchUpListener(onTouchUpListener);
				}

				if (see_avatar) {
					Intent intent = getIntent();
					Integer picIndex = intent.getIntExtra("pic_index", 0);
					// Jumps to the requested photo, index 0 by default, then onTouchUp enters the
					// album because showInfo is still true at this point.
					original.setDisplayedChild(picIndex);
					onTouchUpListener.onTouchUp();
					ImageView iv = (ImageView) original.getChildAt(original.getDisplayedChild());
					if (iv != null) {
						if (isLoadingDrawable(iv.getDrawable())) {
							String url = (String) iv.getTag();
							if (url != null) {
								progress.setVisibility(View.VISIBLE);
								ImageCacheUtil.load(url, imageView_callback, iv);
							}
						}
					}
				}
			}
		};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Account session = AppFactory.getSession();
				// Falls back to an empty account so the isLogined check below has an object to
				// call.
				if (session == null) {
					session = new Account();
				}
				// 未登录时使用默认账号获取相册 (on a new account, not on the shared session)
				if (!session.isLogined()) {
					session = new Account();
					session.setUsrId(3928373);
					session.setPassword("GUEST_PASSWORD_PLACEHOLDER");
				}
				NetResult<ArrayList<Photo>> result = NetAccess.getAllPhoto(session, contact.getUsrId(), 0, 0,
								Config.BIG_PHOTO_WIDTH, Config.BIG_PHOTO_HEIGHT, 1, 100);
				handler.sendMessage(handler.obtainMessage(0, result));
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 处理Wink的提醒功能
	 */
	private void dealForRemind() {
		Account session = AppFactory.getSession();
		if (session.isLogined() && !session.isFemale()) {
			SharedPreferences sp = AppFactory.getTNSharedPreferences();

			// The counter starts at 0: the first visit writes 1 and later visits write the
			// previous value plus one, but the visibility choice below uses the value read before
			// the write.
			int count = sp.getInt("remind_for_new_user_member_view", 0);

			if (count <= 0) {
				sp.edit().putInt("remind_for_new_user_member_view", 1).commit();
			} else {
				sp.edit().putInt("remind_for_new_user_member_view", count + 1).commit();
			}

			if (count >= 0) {
				findViewById(R.id.remind_for_wink).setVisibility(View.GONE);
				findViewById(R.id.remind_for_collect).setVisibility(View.GONE);
				findViewById(R.id.remind_for_block).setVisibility(View.GONE);
			} else {
				findViewById(R.id.remind_for_wink).setVisibility(View.VISIBLE);
				findViewById(R.id.remind_for_collect).setVisibility(View.VISIBLE);
				findViewById(R.id.remind_for_block).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Treats a view as not yet loaded if it has no drawable or still holds one of the two gender
	 * backgrounds; the check uses identity, so it works only because imageView() sets the exact
	 * objects stored in onGetContact.
	 */
	private boolean isLoadingDrawable(Drawable drawable) {
		return (drawable == null || drawable == man_bg || drawable == women_bg);
	}

	private void winkSomebody() {
		if (isBusy) {
			Toast.makeText(this, R.string.last_request_not_finish, Toast.LENGTH_SHORT).show();
		} else {
			progress.setVisibility(View.VISIBLE);
			isBusy = true;
			new AsyncTask<Integer, Void, NetResult<Boolean>>() {
				@Override
				protected NetResult<Boolean> doInBackground(Integer... params) {
					Account session = AppFactory.getSession();
					return NetAccess.sendWink(session, contact.getUsrId());
				}

				@Override
				protected void onPostExecute(NetResult<Boolean> result) {
					progress.setVisibility(View.GONE);
					isBusy = false;
					if (result != null && result.isSuccess() && result.getResult()) {
						Toast.makeText(MemberViewActivity.this, R.string.wink_ok, Toast.LENGTH_SHORT).show();
					} else if (result == null) {
						Toast.makeText(MemberViewActivity.this, R.string.wink_failed, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
										MemberViewActivity.this,
										NetResult.getErrString(MemberViewActivity.this.getApplicationContext(),
														result.getCode()), Toast.LENGTH_SHORT).show();
					}
				}
			}.execute(0);

			// Called right after the request starts, so it runs while the wink is still in flight,
			// whatever its result.
			Permission.check(this, contact, false);
		}
	}

	private void afterGetContact() {
		Contact contact = this.contact;
		// Reads the field stored by onGetContact; the flipper also receives the contact.
		original.setContact(contact);
		Profile profile = contact.getProfile();

		bottomLayout.setVisibility(View.VISIBLE);

		// The leading space is a slot at index 0 that the online ImageSpan below draws over;
		// offline contacts keep a plain space.
		SpannableStringBuilder builder = new SpannableStringBuilder(" ");
		builder.append(getString(contact.isOnline() ? R.string.online : R.string.offline));
		// The distance line is added only when a current location is known, so the number of lines
		// varies.
		if (RecordLocationUtil.getCurrentLocation() != null) {
			builder.append("\n").append(contact.getKm());
		}
		builder.append("\n").append(String.valueOf(ValravikUtil.formatAgeWithBirthday(profile.getBirthday())))
				.append("岁");
		builder.append("\n").append(String.valueOf(profile.getHeight())).append("cm");
		builder.append("\n").append(String.valueOf(profile.getWeight())).append("kg");
		builder.append("\n").append(profile.getOccupationName());
		builder.append("\n").append(profile.getState()).append(",").append(profile.getCity());

		if (contact.isOnline()) {
			Drawable onlineDrawable = getResources().getDrawable(R.drawable.online);
			onlineDrawable.setBounds(0, 0, onlineDrawable.getIntrinsicWidth(), onlineDrawable.getIntrinsicHeight());
			ImageSpan imageSpan = new ImageSpan(onlineDrawable, ImageSpan.ALIGN_BASELINE);
			builder.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		TopBarView.setCenterText(this, contact.getNetname());

		memberViewInfo.setText(builder);
		memberViewInfo.setLineSpacing(3.4f, 1f);
		// A null or blank miniblog is replaced by a fixed default line; otherwise the text goes
		// through FaceUtil.format, as the about text does.
		if (profile.getMiniblog() == null || profile.getMiniblog().trim().equals("")) {
			memberViewMiniBlog.setText("相遇在淘男,相伴在明天,喜欢我就给我发信吧.");
			memberViewMiniBlog.setVisibility(View.VISIBLE);
		} else {
			memberViewMiniBlog.setVisibility(View.VISIBLE);
			memberViewMiniBlog.setText(FaceUtil.format(profile.getMiniblog()));
		}
		memberViewAbout.setText(FaceUtil.format(profile.getAbout()));

		Account session = AppFactory.getSession();

		boolean can_chat = ValravikUtil.allowChat(session, contact);
		// When chat is not allowed the button is shown and relabeled as wink; its click handler
		// takes the same decision again.
		if (!can_chat) {
			chatButton.setVisibility(View.VISIBLE);
			chatButton.setText(R.string.wink);
		}

		if (contact.getFavorite()) {
			collectionButton.setText(R.string.collection_already);
			collectionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.xml.member_view_uncollection_button_selector,
							0, 0);
		}

		// Guests get neither the favorite nor the block button, so those listeners never run
		// without a login.
		if (!session.isLogined()) {
			collectionButton.setVisibility(View.GONE);
		} else {
			collectionButton.setOnClickListener(collectionButtonClickListener);
		}

		SharedPreferences sp = AppFactory.getTNSharedPreferences();
		String taInYour = sp.getString("tainyourblacklist", "");
		// The stored list is comma-terminated; both commas make id 12 match "12," but not "112,".
		String contactId = "," + contact.getUsrId() + ",";
		if (("," + taInYour).contains(contactId)) {
			block = true;
			blockButton.setText(R.string.block_already);
			blockButton.setCompoundDrawablesWithIntrinsicBounds(0, R.xml.member_view_unblock_button_selector, 0, 0);
		}
		if (!session.isLogined()) {
			blockButton.setVisibility(View.GONE);
		} else {
			blockButton.setOnClickListener(blockButtonClickListener);
		}

		String youInTa = sp.getString("youintablacklist", "");
		if (("," + youInTa).contains(contactId)) {
			blocked = true;
		}

		// The unread badge is shown only for contacts the viewer has not blocked, and only when a
		// total is present.
		if (contact.hasMsg() && !block && contact.getTotalOfMsg() != null) {
			messageIcon.setVisibility(View.VISIBLE);
			messageIcon.setText(String.valueOf(contact.getTotalOfMsg()));
		}

		// Runs after the wink setup above, so a contact that fails allowInteraction has no chat or
		// wink button at all.
		if (!ValravikUtil.allowInteraction(session, contact)) {
			chatButton.setVisibility(View.GONE);
		}

		dealForRemind();
	}

	/**
	 * Builds one album page: a zoomable view with the gender placeholder and its url in the tag.
	 * Only on Wi-Fi does it start the download now; otherwise the arrow, fling and touch-up
	 * handlers load it when it is displayed.
	 */
	private View imageView(String url) {
		CropImageView imageView = new CropImageView(this);
		if (contact.isFemale()) {
			imageView.setImageDrawable(women_bg);
		} else {
			imageView.setImageDrawable(man_bg);
		}
		CropImageOnTouchListener imageOnTouchListener = new CropImageOnTouchListener(imageView);
		imageOnTouchListener.setIsZoom(true);
		imageView.setOnTouchListener(imageOnTouchListener);
		imageView.setTag(url);
		if (NetworkUtils.isWifi(ActivityGlobal.getContext())) {
			ImageCacheUtil.load(url, imageView_callback, imageView);
		}
		return imageView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it closes the album when it was opened straight from the
		// intent, returns to the info panel from a normal album view, and otherwise finishes.
		boolean b = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (!showInfo && see_avatar) {
				finish();
			} else if (!showInfo) {
				showMemberInfo();
			} else {
				finish();
			}
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}

		return b;
	}

	/**
	 * Before returning to the info panel, the large image is reloaded from the photo currently
	 * displayed in the album, but only for tags starting with "http", so the panel shows the last
	 * photo viewed.
	 */
	private void showMemberInfo() {
		// 用当前显示的相片更新资料页的大图
		if (original.getChildCount() > 0) {
			ImageView iv = (ImageView) original.getChildAt(original.getDisplayedChild());
			String url = (String) iv.getTag();
			if (url != null && url.startsWith("http")) {
				ImageCacheUtil.load(url, get_image_callback);
			}
		}
		member_view_images_container.setVisibility(View.GONE);
		leftAndRight.setVisibility(View.GONE);
		body.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
		showInfo = true;
		// Undoes the full-screen flag added when the album was entered.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(final MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent motionEvent) {
	}

	/**
	 * A horizontal drag of more than 120 pixels pages the album: e1 at x=400 and e2 at x=250 gives
	 * 150, so showNext; a drag the other way by more than 120 gives showPrevious. Shorter drags or
	 * missing events return false and change nothing.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean b = true;
		if (e1 != null && e2 != null) {
			ImageView iv = null;
			if (e1.getX() - e2.getX() > 120) {
				original.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
				original.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
				original.showNext();
				iv = (ImageView) original.getChildAt(original.getDisplayedChild());
			} else if (e1.getX() - e2.getX() < -120) {
				original.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
				original.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
				original.showPrevious();
				iv = (ImageView) original.getChildAt(original.getDisplayedChild());
			}
			// A newly displayed page still showing its placeholder is downloaded here, as in the
			// arrow handler.
			if (iv != null) {
				if (isLoadingDrawable(iv.getDrawable())) {
					String url = (String) iv.getTag();
					if (url != null) {
						progress.setVisibility(View.VISIBLE);
						ImageCacheUtil.load(url, imageView_callback, iv);
					}
				}
			} else {
				b = false;
			}
		} else {
			b = false;
		}
		return b;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCropImage(String path) {

	}

	/**
	 * Passes every result to CropImageUtils after the superclass handles it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CropImageUtils.onActivityResult(getTnActivity(), requestCode, resultCode, data);
	}

	ProgressBar getProgress() {
		return progress;
	}
}
