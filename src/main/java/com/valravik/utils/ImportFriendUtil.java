/*
 * Runs the "import friends" screen: it reads the phone's contacts, uploads them, then fetches
 * matching users and lists them. addLogic binds static references to one Activity's views and
 * wires the buttons and list, so it must run before any handler fires. startCheck does the upload
 * and fetch on an AsyncTask, and its result either resets the screen or moves to
 * handleNotEmptyContacts. That method fills the ItemAdapter, stores the contacts through
 * ContactDao and broadcasts a UI update. onDestroy clears every static field so late callbacks see
 * a null activity and stop.
 */
package com.valravik.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.valravik.R;
import com.valravik.activity.ContactActionsActivity;
import com.valravik.activity.InviteMoreActivity;
import com.valravik.adapter.ContactsListHolder;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.Value;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.net.NetAccess;
import com.valravik.net.NetResult;
import com.valravik.system.Config;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;

public class ImportFriendUtil {
	/**
	 * Shared static state for the one screen in use; set by addLogic and nulled by onDestroy, so
	 * calling addLogic for a second Activity replaces the first.
	 */
	private static Activity activity;
	private static ScrollView startImportLayout;
	private static FrameLayout endImportHasFriendLayout;
	private static LinearLayout endImportNoFriendLayout;

	private static ProgressDialog progressDialog;

	private static ItemAdapter itemAdapter;

	public static void addLogic(Activity activity) {
		ImportFriendUtil.activity = activity;

		startImportLayout = (ScrollView) activity
				.findViewById(R.id.start_import_friend);
		// Starts in the pre-import state: the start panel shows and both result panels stay hidden
		// until a fetch succeeds.
		startImportLayout.setVisibility(View.VISIBLE);

		endImportHasFriendLayout = (FrameLayout) activity
				.findViewById(R.id.end_import_has_friend);
		endImportHasFriendLayout.setVisibility(View.GONE);

		endImportNoFriendLayout = (LinearLayout) activity
				.findViewById(R.id.end_import_no_friend);
		endImportNoFriendLayout.setVisibility(View.GONE);

		Button startImportButton = (Button) activity
				.findViewById(R.id.start_import_friend_button);
		startImportButton.setOnClickListener(startImportButtonClickListener);
		Button startInviteButton = (Button) activity
				.findViewById(R.id.start_invite_button);
		// The four leading spaces leave room for the icon: the span below covers only the first
		// character, so the icon replaces one space and the other three pad it from the text.
		SpannableStringBuilder spannableString = new SpannableStringBuilder(
				"    ");
		spannableString.append(activity.getString(R.string.invite_right_now));
		Drawable d = activity.getResources().getDrawable(
				R.drawable.invite_add);
		// Scales the icon to three quarters of its natural size with integer math, e.g. a 40x40
		// drawable gets 40*75/100 = 30 by 30 bounds.
		d.setBounds(0, 0, d.getIntrinsicWidth() * 75 / 100,
				d.getIntrinsicHeight() * 75 / 100);
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		startInviteButton.setText(spannableString);
		startInviteButton.setOnClickListener(inviteMoreListener);

		ListView listView = (ListView) activity.findViewById(R.id.friends);
		// The adapter keeps a reference to the list so its image callback can find the visible
		// rows later.
		itemAdapter = new ItemAdapter(listView);
		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(onItemClickListener);
	}

	/**
	 * Logs an event through MobclickAgent, then starts the contact check.
	 */
	private static View.OnClickListener startImportButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(activity, "tn_invite_friend", "马上开始");
			startCheck();
		}
	};

	

	/**
	 * Shows a progress dialog on the UI thread, then uploads and fetches in the background; the
	 * dialog is cancelled in onPostExecute.
	 */
	private static void startCheck() {
		progressDialog = ValravikUtil.getRrogressDialog(activity,
				activity.getString(R.string.import_friend_checking));
		progressDialog.show();

		new AsyncTask<Integer, Void, Value<NetResult<ArrayList<Contact>>, Integer>>() {

			@Override
			protected Value<NetResult<ArrayList<Contact>>, Integer> doInBackground(
					Integer... params) {
				// Counts distinct mobile numbers: contacts with mobiles A, A and B give a size of
				// 2, which is later shown as the number of people not yet joined.
				HashSet<String> telephones = new HashSet<String>();
				ArrayList<Contact> contacts = null;

				// activity can be nulled by onDestroy while this runs, so each read is guarded and
				// a missing list falls back to an empty one.
				if (activity != null) {
					contacts = AndroidUtil.readPhoneContactList(activity,
							AppFactory.getSession(), true);
				}

				if (contacts == null) {
					contacts = new ArrayList<Contact>();
				}
				// A second read with the flag false is appended to the first, so the upload and
				// the count cover both result sets.
				ArrayList<Contact> otherContacts = null;
				if (activity != null) {
					otherContacts = AndroidUtil.readPhoneContactList(activity,
							AppFactory.getSession(), false);
				}
				if (otherContacts != null) {
					contacts.addAll(otherContacts);
				}

				for (Contact contact : contacts) {
					telephones.add(contact.getProfile().getMobile());
				}

				Account account = AppFactory.getSession();
				// Uploads the merged list for the session user before asking for matches.
				NetAccess.recordMobileContacts(account.getUsrId(),
						account.getPassword(), contacts);

				try {
					// Pauses three seconds between upload and fetch; an interrupt is only printed
					// and the fetch still goes ahead.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				NetResult<ArrayList<Contact>> netResult = NetAccess
						.getContactsWithProfile(AppFactory.getSession(),
								Config.ITEM_PHOTO_WIDTH,
								Config.ITEM_PHOTO_HEIGHT, 1, 100, true);

				// Pairs the server result with the distinct-number count so onPostExecute gets
				// both.
				return new Value<NetResult<ArrayList<Contact>>, Integer>(
						netResult, telephones.size());
			}

			@Override
			protected void onPostExecute(
					Value<NetResult<ArrayList<Contact>>, Integer> netResult) {
				// The dialog is dismissed before the activity check, and cancelProgressDialog
				// itself skips the cancel if the activity is gone or finishing.
				cancelProgressDialog();

				if (activity == null || activity.isFinishing()) {
					return;
				}

				if (netResult != null && netResult.getKey() != null
						&& netResult.getKey().isSuccess()) {

					/**
					 * 显示导入的用户
					 */
					ArrayList<Contact> contacts = netResult.getKey()
							.getResult();
					// A successful fetch with no users shows a notice and returns the screen to
					// its start state.
					if (contacts.isEmpty()) {
						Toast.makeText(activity,
								activity.getString(R.string.no_invate_firend),
								Toast.LENGTH_LONG).show();
						reset();
					} else {
						handleNotEmptyContacts(contacts, netResult.getValue());
					}

				} else {
					// On a failed or null result only a short notice is shown; the layouts stay as
					// they were so the user can press start again.
					Toast.makeText(activity,
							R.string.import_friend_checking_failed,
							Toast.LENGTH_SHORT).show();
				}
			}

		}.execute(0);
	}

	/**
	 * Switches to the result panel, shows the count, adds the contacts to the adapter, saves them
	 * locally and broadcasts a UI refresh.
	 */
	private static void handleNotEmptyContacts(ArrayList<Contact> contacts,
			Integer cellContacts) {
		// Any of these is null after onDestroy, in which case nothing is shown or saved.
		if (activity == null || startImportLayout == null
				|| endImportHasFriendLayout == null
				|| endImportNoFriendLayout == null || itemAdapter == null) {
			return;
		}
		startImportLayout.setVisibility(View.GONE);
		endImportHasFriendLayout.setVisibility(View.VISIBLE);
		endImportNoFriendLayout.setVisibility(View.GONE);

		Button button = (Button) activity.findViewById(R.id.invite_more_button);
		button.setOnClickListener(inviteMoreListener);

		TextView hasSomeone = (TextView) activity
				.findViewById(R.id.has_someone_not_join);
		// The string resource is formatted with the distinct-number count from startCheck.
		hasSomeone.setText(activity.getString(R.string.has_someone_not_join,
				cellContacts));

		// setContacts only appends contacts not already present, so a repeat import does not
		// duplicate rows.
		itemAdapter.setContacts(contacts);
		itemAdapter.notifyDataSetChanged();
		
		final ContactDao dao = ContactDao.get();
		dao.saveValravikContacts(AppFactory.getSession(), contacts);

		// Other receivers listening for this action refresh themselves; the extra value 1 travels
		// with it unexplained here.
		Intent intent = new Intent("valravik.intent.action.UPDATE_UI");
		intent.putExtra("action", 1);
		activity.sendBroadcast(intent);
	}

	/**
	 * Null-safe, so it can run after onDestroy has cleared the views.
	 */
	public static void reset() {
		if (startImportLayout != null) {
			startImportLayout.setVisibility(View.VISIBLE);
		}
		if (endImportHasFriendLayout != null) {
			endImportHasFriendLayout.setVisibility(View.GONE);
		}
		if (endImportNoFriendLayout != null) {
			endImportNoFriendLayout.setVisibility(View.GONE);
		}
	}

	private static View.OnClickListener inviteMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MobclickAgent.onEvent(activity, "tn_invite_friend", "马上邀请");
			gotoInviteMoreActivity();
		}
	};

	private static AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The listener is only attached in addLogic, after itemAdapter exists.
			Contact contact = itemAdapter.getContact(position);

			if (contact != null) {
				Profile profile = contact.getProfile();
				// A contact without a profile gets one with an empty mobile and its custom URL as
				// head URL; it is stored on the contact, so the adapter's copy keeps it.
				if (profile == null) {
					profile = new Profile();
					profile.setMobile("");
					profile.setHeadurl(contact.getCustomurl());
					contact.setProfile(profile);
				}

				Intent intent = new Intent();
				intent.putExtra("contact", contact);
				intent.setClass(activity, ContactActionsActivity.class);
				activity.startActivity(intent);
			}
		}
	};

	/**
	 * Lists contacts with a gender-based default head image, swapped for the real photo once
	 * ImageCacheUtil loads it.
	 */
	public static class ItemAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater mInflater;
		private Drawable woman_head;
		private Drawable man_head;
		private Drawable unknow_sex;
		private ImageCacheUtil imageCacheUtil;
		private ArrayList<Contact> contacts = new ArrayList<Contact>();

		private ListView listView;
		/**
		 * Runs when an image finishes loading: it scans only the rows currently attached to the
		 * list and sets the drawable on each shown photo view whose tag equals the loaded URL.
		 */
		private ImageCacheUtil.CallBack callBack = new ImageCacheUtil.CallBack() {
			@Override
			public void success(String url, SoftReference<Drawable> srd) {
				int count = listView.getChildCount();
				for (int i = 0; i < count; i++) {
					View view = listView.getChildAt(i);
					if (view != null) {
						View iv = view
								.findViewById(R.id.contact_item_photo);
						if (iv != null) {
							// The URL tag is set in getView only while a row still shows the
							// default image, so rows that were recycled or already loaded ignore
							// this callback.
							if (iv instanceof ImageView && iv.isShown()) {
								if (url.equals(iv.getTag())) {
									((ImageView) iv).setImageDrawable(srd
											.get());
								}
							}
						}
					}
				}
			}
		};

		public ItemAdapter(ListView listView) {
			this.listView = listView;
			this.context = listView.getContext();
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			woman_head = context.getResources().getDrawable(
					R.drawable.woman_head);
			man_head = context.getResources().getDrawable(R.drawable.man_head);
			unknow_sex = context.getResources()
					.getDrawable(R.drawable.unknow_sex);
			// The cache is built with the callback, so loads that finish later go through the row
			// scan above.
			imageCacheUtil = new ImageCacheUtil(3, callBack);
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the contact's user id, not its position.
			return contacts.get(position).getUsrId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactsListHolder holder;
			View root = convertView;
			// Inflates and caches child views in a holder only for new rows; recycled rows reuse
			// the holder stored in their tag.
			if (convertView == null) {
				root = mInflater.inflate(R.layout.list_entry_contacts, null);

				holder = new ContactsListHolder();
				holder.contactPhoto = (ImageView) root
						.findViewById(R.id.contact_item_photo);
				holder.markOnline = (ImageView) root
						.findViewById(R.id.mark_online_photo);

				holder.usernameText = (TextView) root
						.findViewById(R.id.contact_username);
				holder.nicknameText = (TextView) root
						.findViewById(R.id.contact_nickname);
				holder.itemMore = (ImageView) root
						.findViewById(R.id.contact_list_entry_more);

				root.setTag(holder);
			} else {
				holder = (ContactsListHolder) root.getTag();
			}

			Contact contact = (Contact) getItem(position);

			Drawable defDraw;
			// Female contacts get the woman image; otherwise the profile gender picks the man
			// image or the unknown one.
			if (contact.isFemale()) {
				defDraw = woman_head;
			} else {
				// gender 2 is male
				if (2 == contact.getProfile().getGender()) {
					defDraw = man_head;
				} else {
					defDraw = unknow_sex;
				}
			}

			Drawable drawable = imageCacheUtil.getDrawable(
					contact.getCustomurl(), defDraw);
			// getDrawable hands back the default when the real image is not cached yet; only then
			// is the URL kept as the tag so the callback can replace it.
			if (defDraw == drawable) {
				holder.contactPhoto.setTag(contact.getCustomurl());
			} else {
				holder.contactPhoto.setTag(null);
			}
			holder.contactPhoto.setImageDrawable(drawable);

			holder.itemMore.setTag(contact);
			holder.nicknameText.setText(contact.getNetname());

			String miniblog = null;
			if (contact.getProfile().getMiniblog() != null) {
				miniblog = contact.getProfile().getMiniblog();
			}
			// About only replaces a miniblog that is non-null but blank; a null miniblog skips
			// this and, like a blank one, ends up as the default string.
			if (miniblog != null && miniblog.trim().equals("")
					&& contact.getProfile().getAbout() != null) {
				miniblog = contact.getProfile().getAbout();
			}
			if (miniblog == null || miniblog.trim().equals("")) {
				miniblog = context.getString(R.string.def_miniblog);
			}

			if (contact.isOnline()) {
				holder.markOnline.setVisibility(View.VISIBLE);
			} else {
				holder.markOnline.setVisibility(View.INVISIBLE);
			}
			holder.usernameText.setText(miniblog);

			return root;
		}

		/**
		 * Appends each contact not already in the list by equals, keeping existing order; nothing
		 * is ever removed except by release.
		 */
		public void setContacts(ArrayList<Contact> contacts) {
			for (Contact contact : contacts) {
				if (!this.contacts.contains(contact)) {
					this.contacts.add(contact);
				}
			}
		}

		public Contact getContact(int position) {
			return contacts.get(position);
		}

		/**
		 * Empties the list and releases the image cache; called from onDestroy.
		 */
		public void release() {
			contacts.clear();
			imageCacheUtil.release();
		}
	}

	private static void gotoInviteMoreActivity() {
		Intent intent = new Intent();
		intent.setClass(activity, InviteMoreActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Cancels only while the activity is alive and not finishing.
	 */
	private static void cancelProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()
				&& activity != null && !activity.isFinishing()) {
			progressDialog.cancel();
		}
	}

	/**
	 * Nulls activity first, so a background task that finishes later returns early in
	 * onPostExecute and handleNotEmptyContacts.
	 */
	public static void onDestroy() {
		activity = null;
		endImportHasFriendLayout = null;
		endImportNoFriendLayout = null;

		// Here the dialog is cancelled whether or not the activity is finishing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}

		if (itemAdapter != null) {
			itemAdapter.release();
		}

		progressDialog = null;
		startImportLayout = null;
		itemAdapter = null;
	}

}
