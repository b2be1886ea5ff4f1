package com.valravik.friends;

import static com.valravik.Support.contact;
import static com.valravik.Support.dialog;
import static com.valravik.Support.login;
import static com.valravik.Support.nextStarted;
import static com.valravik.Support.register;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.valravik.R;
import com.valravik.activity.ContactActionsActivity;
import com.valravik.activity.InviteFriendActivity;
import com.valravik.activity.InviteMoreActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.domain.Profile;
import com.valravik.dto.Presence;
import com.valravik.factory.AppFactory;
import com.valravik.factory.ContactDao;
import com.valravik.factory.ContactGroupDao;
import com.valravik.net.NetAccess;
import com.valravik.service.ValravikAction;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/** Friends: the grouped friend list, groups, importing the phone book, contact actions and SMS invites. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/** The phone's address book (legacy content://contacts/phones), as the device would serve it. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; a test assigns the rows
		 * before the screen queries them. Each row is a name and a number.
		 */
		static String[][] rows = {};

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Projection, selection and order are ignored, and every row is returned. The _id
			// column is the 1-based position, so two rows get ids 1 and 2.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name", "number" });
			for (int i = 0; i < rows.length; i++)
				cursor.addRow(new Object[] { i + 1, rows[i][0], rows[i][1] });
			return cursor;
		}

		public String getType(Uri uri) {
			// The provider is read-only: the write methods change nothing and report null or zero.
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Registration comes first, then the rows are emptied, so rows set by an earlier test
		// never reach this one.
		Robolectric.setupContentProvider(PhoneBook.class, "contacts");
		PhoneBook.rows = new String[0][];
	}

	/** A member saved as my friend, as the import does. */
	private static Account friend(Account me, String name) {
		// Registered with gender "1" and the given netname. It is then saved as the contact the
		// logged-in account's app would fetch, without going through the import screen.
		Account friend = register("1", "netname", name);
		ContactDao.get().saveValravikContacts(me, new ArrayList<Contact>(Arrays.asList(contact(me, friend))));
		return friend;
	}

	/** The menu screen, once it has fetched the invite rules. */
	private static MenuActivity menu() throws Exception {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The rules arrive in the background; this returns once the preference is set.
		waitForInviteRules();
		return menu;
	}

	private static void waitForInviteRules() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppFactory.getTNSharedPreferences().getString("promotion_invite_reward_rules", null) != null;
			}
		});
	}

	private static InviteFriendActivity friends() {
		return Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
	}

	private static ExpandableListAdapter groups(InviteFriendActivity friends) {
		return ((ExpandableListView) friends.findViewById(R.id.menu_friend_ex_list)).getExpandableListAdapter();
	}

	private static View childRow(InviteFriendActivity friends, int group, int child) {
		ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.menu_friend_ex_list);
		// The row is built straight from the adapter with no recycled view, so each call reflects
		// the adapter's current state.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static void enterAndConfirm(String text) {
		((EditText) dialog().findViewById(R.id.add_contact_group_dialog_name)).setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click hands the work to the main looper; idling runs it before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickAddGroup(InviteFriendActivity friends) {
		ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.menu_friend_ex_list);
		// The add-group button sits in the header view of group 0.
		list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.contact_group_add)
				.performClick();
	}

	@Test
	public void friendListShowsContactInGroupAndMarksItOnlineOnPresence() throws Exception {
		Account me = login(register("2"));
		Account friend = friend(me, "小芳");
		MenuActivity menu = menu();
		menu.findViewById(R.id.tn_more_invite).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(InviteFriendActivity.class.getName(), next.getComponent().getClassName());
		InviteFriendActivity friends = Robolectric.buildActivity(InviteFriendActivity.class, next).setup().get();

		// Group 0 is the default group, and a friend saved without a group appears there.
		assertEquals("我的联系人", ((ContactGroup) groups(friends).getGroup(0)).getName());
		assertEquals("小芳", ((TextView) childRow(friends, 0, 0).findViewById(R.id.contact_nickname)).getText().toString());
		// The broadcast carries the friend's user id as its sender. Unavailable makes the online
		// mark INVISIBLE, which keeps its space, and available makes it VISIBLE again.
		presence(friends, friend, Presence.type_unavailable);
		assertEquals(View.INVISIBLE, childRow(friends, 0, 0).findViewById(R.id.mark_online_photo).getVisibility());
		presence(friends, friend, Presence.type_available);
		assertEquals(View.VISIBLE, childRow(friends, 0, 0).findViewById(R.id.mark_online_photo).getVisibility());
	}

	/** What the XMPP service broadcasts when a contact's presence arrives. */
	private static void presence(InviteFriendActivity friends, Account from, int type) {
		Presence presence = new Presence(type, "", 0, Presence.mode_available);
		// The list matches the sender's user id to the row it updates.
		presence.setFrom(from.getUsrId());
		friends.sendBroadcast(new Intent(ValravikAction.ACTION_RECEIVED_PRESENCE).putExtra("presence", presence));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A phone that can send SMS: the telephony "isms" service the SmsManager asks for its subscription. */
	private static void smsService() {
		// Every ISms method is answered by a dynamic proxy: asBinder returns this binder, int
		// methods return 1, boolean methods return false and all others return null.
		final Binder binder = new Binder();
		ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						Class<?> type = method.getReturnType();
						return "asBinder".equals(method.getName()) ? binder
								: type == int.class ? (Object) 1 : type == boolean.class ? (Object) false : null;
					}
				});
		// Attaching the interface lets a lookup on the binder hand back the proxy itself instead
		// of a remote stub.
		binder.attachInterface(sms, ISms.class.getName());
		ShadowServiceManager.addBinderService("isms", ISms.class, sms);
	}

	@Test
	public void addAndRenameGroupThenMoveContactIntoIt() throws Exception {
		Account me = login(register("2"));
		friend(me, "小美");
		InviteFriendActivity friends = friends();

		clickAddGroup(friends);
		enterAndConfirm("同事");
		// The new group is added after the default group, so there are now two.
		assertEquals(2, groups(friends).getGroupCount());

		// Packs group 1, the group just added, as the target of the context menu item with id 33.
		final long packed = ExpandableListView.getPackedPositionForGroup(1);
		friends.onContextItemSelected(new RoboMenuItem(33) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new ExpandableListView.ExpandableListContextMenuInfo(null, packed, 0);
			}
		});
		enterAndConfirm("家人");
		// Index 0 is the default group and index 1 is the one just renamed.
		List<ContactGroup> stored = ContactGroupDao.get().findAllGroup(me.getId());
		assertEquals("家人", stored.get(1).getName());
		assertEquals("家人", ((ContactGroup) groups(friends).getGroup(1)).getName());

		childRow(friends, 0, 0).findViewById(R.id.contact_list_entry_more).performClick();
		// Item 1 of the row's action dialog opens a second list; item 1 of that list is the new
		// group, as the asserts below show.
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The contact has left the default group for the new one, both in the adapter and in the
		// store.
		assertEquals(0, groups(friends).getChildrenCount(0));
		assertEquals(1, groups(friends).getChildrenCount(1));
		assertEquals("小美", ContactGroupDao.get().findContacts(me.getId(), stored.get(1).getId()).get(0).getNetname());
	}

	@Test
	public void deletedContactLeavesTheListAndTheStore() throws Exception {
		Account me = login(register("2"));
		Account friend = friend(me, "小丽");
		InviteFriendActivity friends = friends();
		assertNotNull(ContactDao.get().findContactByUsrId(me.getId(), friend.getUsrId()));
		childRow(friends, 0, 0).findViewById(R.id.contact_list_entry_more).performClick();
		// Item 0 of the row's action dialog deletes the contact.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, groups(friends).getChildrenCount(0));
		assertNull(ContactDao.get().findContactByUsrId(me.getId(), friend.getUsrId()));
	}

	@Test
	public void emptyGroupNameIsRefused() throws Exception {
		Account me = login(register("2"));
		InviteFriendActivity friends = friends();
		clickAddGroup(friends);
		AlertDialog add = dialog();
		// A name of only spaces is refused: the add dialog stays open, a message dialog appears,
		// and neither the list nor the store gains a group.
		enterAndConfirm("  ");
		assertTrue(add.isShowing());
		assertEquals("请输入分组名称", shadowOf(dialog()).getMessage().toString());
		assertEquals(1, groups(friends).getGroupCount());
		assertEquals(1, ContactGroupDao.get().findAllGroup(me.getId()).size());
	}

	@Test
	public void importingTwoPhoneContactsUploadsThemAndListsTheMember() throws Exception {
		// The member's phone number equals the first phone-book row. The second row, written with
		// a country code and dashes, matches no member.
		register("1", "netname", "老同学", "phone_number", "13800138001");
		PhoneBook.rows = new String[][] { { "阿明", "13800138001" }, { "阿强", "+86 139-0013-9002" } };
		Account me = login(register("2"));
		final InviteFriendActivity friends = friends();
		friends.findViewById(R.id.top_bar_button_search).performClick();
		friends.findViewById(R.id.start_import_friend_button).performClick();
		// The import runs in the background and shows this panel when it finds members.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return friends.findViewById(R.id.end_import_has_friend).getVisibility() == View.VISIBLE;
			}
		});
		ListView found = (ListView) friends.findViewById(R.id.friends);
		assertEquals(1, found.getCount());
		assertEquals("老同学", ((Contact) found.getItemAtPosition(0)).getNetname());
		// The summary text names the count 2, the phone book's two numbers.
		assertEquals("通讯录中有2个号码，邀请他们一起来吧",
				((TextView) friends.findViewById(R.id.has_someone_not_join)).getText().toString());
		// The matched member reaches the default group later than the result list, so this waits
		// for it separately.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups(friends).getChildrenCount(0) == 1;
			}
		});
		assertEquals("老同学", ((Contact) groups(friends).getChild(0, 0)).getNetname());
	}

	@Test
	public void contactActionsInviteOpensSmsWithCodeAndMoveReturnsToGroupChoice() throws Exception {
		login(register("2"));
		// A phone-book entry that is no member: only a profile with a netname, a mobile number and
		// gender 3.
		Contact phone = new Contact();
		Profile profile = new Profile();
		profile.setNetname("阿华");
		profile.setMobile("13900139004");
		profile.setGender(3);
		phone.setProfile(profile);
		// the first time, before the invite rules are known, the screen closes and fetches them
		Intent open = new Intent().putExtra("contact", phone);
		assertTrue(Robolectric.buildActivity(ContactActionsActivity.class, open).setup().get().isFinishing());
		// Once the rules are stored, the same intent opens the screen and it stays open.
		waitForInviteRules();
		ContactActionsActivity actions = Robolectric.buildActivity(ContactActionsActivity.class, open).setup().get();
		assertFalse(actions.isFinishing());
		actions.findViewById(R.id.contact_actions_invate_item).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900139004", sms.getData().toString());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.matches(".*邀请你一起来聊天交友，下载地址： http://127.0.0.1:18080/invite/\\w+"));

		actions.findViewById(R.id.contact_actions_move_to_group).performClick();
		// Moving is not done here: the screen returns RESULT_OK with the action MOVE_TO_GROUP for
		// its caller to act on.
		assertEquals(Activity.RESULT_OK, shadowOf(actions).getResultCode());
		assertEquals(ContactActionsActivity.MOVE_TO_GROUP, shadowOf(actions).getResultIntent().getIntExtra("action", -1));
	}

	@Test
	public void inviteSmsCarriesCodeAndDeliveryReachesSentCount() throws Exception {
		Account me = login(register("2"));
		// menu() fetches the invite rules, and the SMS service is registered before the invite
		// screen sends anything.
		menu();
		smsService();
		PhoneBook.rows = new String[][] { { "小李", "13900139003" } };
		final InviteMoreActivity invite = Robolectric.buildActivity(InviteMoreActivity.class).setup().get();
		// The list fills from the phone book in the background and should show its single row.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) invite.findViewById(R.id.invite_more_list)).getCount() == 1;
			}
		});
		invite.findViewById(R.id.invite_more_invite_button).performClick();
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sms.getLastSentMultipartTextMessageParams() != null;
			}
		});
		ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
		assertEquals("13900139003", sent.getDestinationAddress());
		String text = TextUtils.join("", sent.getParts());
		String link = text.substring(text.indexOf("http://"));
		new URL(link).openStream().close();
		assertEquals(1, NetAccess.getInviteRewardRules(me.getUsrId(), me.getPassword()).getResult().getClickCount());

		sent.getDeliveryIntents().get(0).send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, NetAccess.getInviteRewardRules(me.getUsrId(), me.getPassword()).getResult().getSentCount());
	}
}
