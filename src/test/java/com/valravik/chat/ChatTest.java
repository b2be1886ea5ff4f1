package com.valravik.chat;

import static com.valravik.Support.confirm;
import static com.valravik.Support.contact;
import static com.valravik.Support.contextItem;
import static com.valravik.Support.dialog;
import static com.valravik.Support.login;
import static com.valravik.Support.register;
import static com.valravik.Support.shows;
import static com.valravik.Support.sim;
import static com.valravik.Support.stub;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.szcs.mcs.one.IMcsService;
import com.valravik.R;
import com.valravik.activity.ChatActivity;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.activity.MainActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.MessageBoxActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.factory.MessageDao;
import com.valravik.factory.Permission;
import com.valravik.net.NetAccess;
import com.valravik.net.QueueReadEmailUtil;
import com.valravik.service.ValravikAction;
import com.valravik.system.Config;
import com.valravik.system.GlobalData;
import com.valravik.utils.AudioRecorderThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Chat, faces, voice, recent chats, message box and the pay checks on chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Passes the contact under the "contact" extra, the key the tests also read back from intents
	 * the app starts. setup() runs the lifecycle through to resumed and visible, so the screen's
	 * first load has already begun when this returns.
	 */
	private static ChatActivity chat(Contact contact) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact", contact);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	/**
	 * Fetches the receiver's mailbox from the server, with the arguments 1, 1, 0, 0 passed as they
	 * stand. Callers only check that it is non-empty and read element 0.
	 */
	private static List<Message> mails(Account to) {
		return NetAccess.getEmail(to.getUsrId(), to.getPassword(), 1, 1, 0, 0).getResult();
	}

	/**
	 * Writes a message straight into the local database as if it had already been exchanged, with
	 * no network step. State 2 is set as given. save must report success, so a failed write stops
	 * the test here rather than later as an unexplained empty list.
	 */
	private static Message save(Account from, Account to, String content) {
		Message m = new Message();
		m.setSenderId(from.getUsrId());
		m.setReceiverId(to.getUsrId());
		m.setSenderName(from.getLogin());
		m.setReceiverName(to.getLogin());
		m.setContent(content);
		m.setSysTime(System.currentTimeMillis());
		m.setState(2);
		assertTrue(MessageDao.get().save(m));
		return m;
	}

	/**
	 * Reads up to 100 messages of the two users' conversation from the local store. A null result
	 * becomes an empty list, so callers can use isEmpty or get(0) without a null check.
	 */
	private static List<Message> stored(Account a, Account b) {
		List<Message> list = MessageDao.get().findConversaionMessages(a.getUsrId(), b.getUsrId(), 100, 0);
		return list == null ? new ArrayList<Message>() : list;
	}

	/**
	 * dialog() idles the main looper first, so a dialog posted by earlier work is already showing
	 * when its message text is read.
	 */
	private static String dialogText() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** The recent-chats tab of the menu, once it lists each member's conversation. */
	private static MenuActivity recentChats(final Account... members) throws Exception {
		// The recent list fills asynchronously, so the poll waits until every member given is
		// present. With no members it returns on the first check.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		final ListView list = (ListView) menu.findViewById(R.id.recent_member_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Account member : members)
					if (!shows(list, member))
						return false;
				return true;
			}
		});
		return menu;
	}

	/**
	 * Returns a row freshly made by the adapter, not the one on screen, so views found in it carry
	 * whatever listeners getView attached. It returns null when the member is not listed.
	 */
	private static View row(MenuActivity menu, Account member) {
		ListView list = (ListView) menu.findViewById(R.id.recent_member_list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Contact
					&& member.getUsrId().equals(((Contact) list.getItemAtPosition(i)).getUsrId()))
				return list.getAdapter().getView(i, null, list);
		return null;
	}

	private static void startBilling() {
		sim();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IMcsService.class.getName()).setPackage(IMcsService.class.getPackage().getName()),
				new ComponentName("com.szcs.mcs.one", "McsService"), new IMcsService.StandIn());
		Robolectric.buildActivity(MainActivity.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(MainActivity.payService);
	}

	/**
	 * Sends one single-pointer touch at view-local coordinates, with the down time and event time
	 * both taken from the current uptime.
	 */
	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Sending text must clear the input, put the text at list position 0, store it locally and
	 * deliver it to her as mail from me. The mail is awaited separately because it reaches the
	 * server after the screen updates.
	 */
	@Test
	public void sentTextIsStoredListedAndMailed() throws Exception {
		final Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		ChatActivity chat = chat(contact(me, her));
		final EditText input = (EditText) chat.findViewById(R.id.chat_send_text);
		input.setText("晚上好");
		chat.findViewById(R.id.chat_send_button).performClick();
		final ListView list = chat.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are polled because the list and the cleared input may update at
				// different points of the send.
				return list.getCount() > 0 && input.length() == 0;
			}
		});
		assertEquals("晚上好", ((Message) list.getItemAtPosition(0)).getContent());
		assertEquals("晚上好", stored(me, her).get(0).getContent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mails(her).isEmpty();
			}
		});
		assertEquals("晚上好", mails(her).get(0).getContent());
		assertEquals(me.getUsrId(), mails(her).get(0).getSenderId());
	}

	@Test
	public void emptyMessageIsNotSent() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		ChatActivity chat = chat(contact(me, her));
		chat.findViewById(R.id.chat_send_button).performClick();
		// There is no event to wait for, so the sleep plus an idle gives any send that did start
		// time to show before checking that nothing was listed or stored.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, chat.getListView().getCount());
		assertTrue(stored(me, her).isEmpty());
	}

	@Test
	public void pickedFaceShowsAsImageInInputAndList() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		ChatActivity chat = chat(contact(me, her));
		chat.findViewById(R.id.chat_face_button).performClick();
		// Letting 100 ms of posted work run is what shows the face panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View panel = chat.findViewById(R.id.chat_face_allface_dialog), grid = chat.findViewById(R.id.chat_face_allface);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The face grid is treated as 15 columns by 7 rows. A touch at half a cell width and 1.5
		// cell heights hits column 0, row 1, so the face index is 1 × 15 + 0 = 15, which the input
		// must show as "{15.gif}".
		float cellW = grid.getWidth() / 15f, cellH = grid.getHeight() / 7f;
		touch(grid, MotionEvent.ACTION_DOWN, cellW / 2, cellH * 1.5f);
		FrameLayout.LayoutParams mark = (FrameLayout.LayoutParams) chat.findViewById(R.id.chat_face_selected)
				.getLayoutParams();
		// On press, the selection mark moves to the cell's top-left corner: left 0 for column 0,
		// and top equal to one cell height truncated to int, less one pixel, for row 1.
		assertEquals(0, mark.leftMargin);
		assertEquals((int) cellH - 1, mark.topMargin);
		touch(grid, MotionEvent.ACTION_UP, cellW / 2, cellH * 1.5f);
		EditText input = (EditText) chat.findViewById(R.id.chat_send_text);
		assertEquals("{15.gif}", input.getText().toString());
		// The input keeps the placeholder text but draws it as exactly one ImageSpan. Release also
		// hides the panel.
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		assertEquals(View.GONE, panel.getVisibility());

		chat.findViewById(R.id.chat_send_button).performClick();
		final ListView list = chat.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
		// The outgoing text of the sent row must carry the face as an ImageSpan too, not only the
		// placeholder text.
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.out_message);
		assertEquals(1, ((Spanned) row.getText()).getSpans(0, row.length(), ImageSpan.class).length);
	}

	@Test
	public void heldVoiceIsUploadedAndSentAsUrl() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		// Every media source is reported as 3000 ms long, and that value becomes the "|3000"
		// suffix of the voice message.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		final ChatActivity chat = chat(contact(me, her));
		View recording = chat.findViewById(R.id.recording);
		touch(recording, MotionEvent.ACTION_DOWN, 5, 5);
		// audioRecorderThread is private, so reflection reads it. The poll waits until the press
		// has made the recorder pick its output file.
		final Field field = ChatActivity.class.getDeclaredField("audioRecorderThread");
		field.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((AudioRecorderThread) field.get(chat)).getAudioFile() != null;
			}
		});
		File clip = ((AudioRecorderThread) field.get(chat)).getAudioFile();
		// The test writes the clip itself with known bytes, so the upload can be compared byte for
		// byte. The parent directory may not exist yet, hence mkdirs.
		clip.getParentFile().mkdirs();
		byte[] sound = "#!AMR\nvoice".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(clip);
		out.write(sound);
		out.close();
		touch(recording, MotionEvent.ACTION_UP, 5, 5);

		final ListView list = chat.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		});
		// Locally, the voice message holds the file path between the type prefix and the last '|',
		// and the duration follows that '|'.
		assertEquals("<!---msg_type=voice_msg--->" + clip.getAbsolutePath() + "|3000",
				((Message) list.getItemAtPosition(0)).getContent());
		final Account she = her;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mails(she).isEmpty();
			}
		});
		// The mailed copy carries an http address in place of the path. It is cut out between the
		// prefix and the last '|', then fetched, and its bytes must match the 11 that were
		// written.
		String sent = mails(her).get(0).getContent();
		assertTrue(sent, sent.startsWith("<!---msg_type=voice_msg--->http://") && sent.endsWith("|3000"));
		String url = sent.substring("<!---msg_type=voice_msg--->".length(), sent.lastIndexOf('|'));
		InputStream in = new URL(url).openStream();
		byte[] got = new byte[sound.length];
		assertEquals(sound.length, in.read(got));
		in.close();
		assertEquals(new String(sound, "UTF-8"), new String(got, "UTF-8"));
	}

	@Test
	public void copyDeleteAndClearMessages() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		save(her, me, "第一条");
		save(her, me, "第二条");
		ChatActivity chat = chat(contact(me, her));
		final ListView list = chat.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 2;
			}
		});
		// Menu id 0 on row 0 copies that message to the clipboard. Id 1 on row 0 deletes it from
		// both the list and the store, leaving only the second message.
		chat.onContextItemSelected(contextItem(0, 0));
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("第一条", clip.getPrimaryClip().getItemAt(0).getText().toString());
		chat.onContextItemSelected(contextItem(1, 0));
		assertEquals(1, list.getCount());
		assertEquals("第二条", stored(me, her).get(0).getContent());
		assertEquals(1, stored(me, her).size());
		// The top-bar button here leads to a confirmation naming her nickname. Confirming it
		// empties both the list and the local conversation.
		chat.findViewById(R.id.top_bar_button_search).performClick();
		assertEquals(chat.getString(R.string.sure_to_clear_message, "小红"), dialogText());
		confirm();
		assertEquals(0, list.getCount());
		assertTrue(stored(me, her).isEmpty());
	}

	@Test
	public void receivedMailAppearsInOpenChatAndIsRead() throws Exception {
		final Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		ChatActivity chat = chat(contact(me, her));
		// Her mail goes to the server, and an empty Message on the read queue sets off reading it.
		// The test then waits until the open chat lists it and its stored copy is at state 3.
		assertTrue(NetAccess.sendEmail(her.getUsrId(), her.getPassword(), me.getUsrId(), "你好呀").getResult());
		QueueReadEmailUtil.putCommand(new Message());
		final ListView list = chat.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1 && stored(me, her).get(0).getState() == 3;
			}
		});
		assertEquals("你好呀", ((Message) list.getItemAtPosition(0)).getContent());
		// the same broadcast from a sender without the app's permission is not shown
		Context app = RuntimeEnvironment.getApplication();
		// The fake message is broadcast by the app itself, so the emptied permission list in its
		// package info is the only thing that sets it apart from a real delivery.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
		Message fake = new Message();
		fake.setSenderId(her.getUsrId());
		fake.setContent("假的");
		fake.setSysTime(System.currentTimeMillis());
		app.sendOrderedBroadcast(new Intent(ValravikAction.ACTION_RECEIVED_MESSAGE).putExtra("message", fake), null);
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the list must still hold only the real message.
		assertEquals(1, list.getCount());
	}

	@Test
	public void systemNoticeOpensTheProfileItNames() throws Exception {
		Account me = login(register("2", "netname", "小明"));
		Account system = new Account();
		system.setUsrId(Config.JABBER_SYSTEM_ACCOUNT);
		// The link names user 12345 after "u_", and clicking the incoming part of the row must
		// open that profile with contact id 12345.
		save(system, me, "<!---msg_type=view_profile--->小红看了你 <a href=\"http://127.0.0.1/u_12345&client_usr_id=1\">看看TA</a>");
		ChatActivity chat = chat(new Contact(null, Config.JABBER_SYSTEM_ACCOUNT));
		// A chat with the system account hides the bottom bar, so nothing can be typed back.
		assertEquals(View.GONE, chat.findViewById(R.id.chat_bottom_bar).getVisibility());
		final ListView list = chat.getListView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		});
		// The click on the freshly made row must start the profile screen directly from the chat.
		list.getAdapter().getView(0, null, list).findViewById(R.id.in_message_part).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(EditViewProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Integer.valueOf(12345), ((Contact) next.getSerializableExtra("contact")).getUsrId());
	}

	@Test
	public void recentChatIsListedAndDeletedOnServer() throws Exception {
		final Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		save(me, her, "在吗");
		// Marks her as a recent chat on the server, which is where the menu's list comes from.
		// After the delete, both the server's chat list and the local conversation must be empty.
		assertTrue(NetAccess.setChatList(me.getUsrId(), me.getPassword(), her.getUsrId(), 1).getResult());
		MenuActivity menu = recentChats(her);
		row(menu, her).findViewById(R.id.item_more_btn).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.item_more_dialog_container).getVisibility());
		menu.findViewById(R.id.tn_recent_chat_item_ta_delete).performClick();
		final ListView list = (ListView) menu.findViewById(R.id.recent_member_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shows(list, her);
			}
		});
		assertTrue(NetAccess.getChatList(me, 1, 20).getResult().isEmpty());
		assertTrue(stored(me, her).isEmpty());
	}

	@Test
	public void womanSeesManWithHisIncomeInRecentChatsAndRecommendedWithoutChangingTheChatCount() throws Exception {
		// His income code "3" must appear as the 8001-10000 band at the end of his intro line. The
		// extra man, who gives only an about text, helps the recommended list grow past two
		// entries.
		final Account me = login(register("1", "netname", "小红")), him = register("2", "netname", "小明", "income", "3",
				"about", "你好");
		register("2", "about", "你好");
		save(him, me, "在吗");
		NetAccess.setChatList(me.getUsrId(), me.getPassword(), him.getUsrId(), 1);
		final MenuActivity menu = recentChats(him);
		TextView intro = (TextView) row(menu, him).findViewById(R.id.intro);
		assertTrue(intro.getText().toString().endsWith("|8001-10000元"));
		// totalOfRcent is 1 with one recent chat listed. It must still be 1 after the recommended
		// tab binds every row.
		assertEquals(1, GlobalData.totalOfRcent);
		menu.findViewById(R.id.menu_button_2).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) menu.findViewById(R.id.recommendlist_list);
				return list != null && shows(list, him) && list.getCount() > 2;
			}
		});
		ListView list = (ListView) menu.findViewById(R.id.recommendlist_list);
		// Every row is bound, so any change to the count caused by binding would show in the final
		// check.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			list.getAdapter().getView(i, null, list); // each man's line, his income or none given
		assertEquals(1, GlobalData.totalOfRcent);
	}

	@Test
	public void unreadMailMarksTheTabUntilItsChatIsOpened() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		save(me, her, "在吗");
		NetAccess.setChatList(me.getUsrId(), me.getPassword(), her.getUsrId(), 1);
		MenuActivity menu = recentChats(her);
		// Mail from her that arrives after the list is shown must raise the tab badge to "1" and
		// show the row's new-message count. Opening that chat must hide the badge.
		assertTrue(NetAccess.sendEmail(her.getUsrId(), her.getPassword(), me.getUsrId(), "回你了").getResult());
		QueueReadEmailUtil.putCommand(new Message());
		final TextView badge = (TextView) menu.findViewById(R.id.recentButtonMark);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
			}
		});
		assertEquals(View.VISIBLE, row(menu, her).findViewById(R.id.new_msg_count).getVisibility());
		row(menu, her).findViewById(R.id.click_item).performClick();
		// The intent the row started is built into a real ChatActivity. The idle then lets the
		// badge update reach the menu.
		Robolectric.buildActivity(ChatActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void emptyRecentListOffersToPostAMood() throws Exception {
		final Account me = login(register("2", "netname", "小明"));
		// A fresh account has no chats, so the empty tip shows and the search bar stays hidden.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tn_no_message_tip).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.tn_search_message_bar).getVisibility());
		menu.findViewById(R.id.tn_no_message_btn_2).performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.tn_no_message_set_mood).getVisibility());
		((EditText) menu.findViewById(R.id.tn_edit)).setText("今天天气不错");
		menu.findViewById(R.id.tn_btn_1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Success is known from the toast. The mood is then read back from the server as
				// my first listed mood, and the menu must end on its first panel.
				return "发表心情成功.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("今天天气不错", NetAccess.getMineMoodList(me, 1, 10).getResult().get(0).content);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_panel1).getVisibility());
	}

	@Test
	public void searchBoxFiltersRecentChats() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红"),
				other = register("1", "netname", "阿紫");
		save(me, her, "在吗");
		save(other, me, "你好");
		NetAccess.setChatList(me.getUsrId(), me.getPassword(), her.getUsrId(), 1);
		NetAccess.setChatList(me.getUsrId(), me.getPassword(), other.getUsrId(), 1);
		MenuActivity menu = recentChats(her, other);
		ListView list = (ListView) menu.findViewById(R.id.recent_member_list);
		EditText search = (EditText) menu.findViewById(R.id.tn_search_edit);
		// Filtering happens as the text changes, with no wait: only the matching nickname stays,
		// and clearing the text brings both back.
		search.setText("小红");
		assertTrue(shows(list, her));
		assertFalse(shows(list, other));
		search.setText("");
		assertTrue(shows(list, her) && shows(list, other));
	}

	@Test
	public void blockedMemberCannotBeMessaged() throws Exception {
		final Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		save(her, me, "在吗");
		NetAccess.setChatList(me.getUsrId(), me.getPassword(), her.getUsrId(), 1);
		MenuActivity menu = recentChats(her);
		row(menu, her).findViewById(R.id.item_more_btn).performClick();
		// Blocking from the row's more panel asks for confirmation first. The blacklist is then
		// read from her side and must contain my id.
		menu.findViewById(R.id.tn_recent_chat_item_ta_block).performClick();
		assertEquals(menu.getString(R.string.sure_to_block), dialogText());
		confirm();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "加入黑名单成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(NetAccess.getWhoBlackList(her.getUsrId(), her.getPassword()).getResult().contains(me.getUsrId()));
		row(menu, her).findViewById(R.id.click_item).performClick();
		// A chat opened afterward from the same row must finish at once and toast that she is in
		// the blacklist.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
		assertTrue(chat.isFinishing());
		assertEquals(chat.getString(R.string.ta_in_your_blacklist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageBoxListsReceivedAndSentMail() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红"),
				other = register("1", "netname", "阿紫");
		save(her, me, "收到的信");
		save(me, other, "发出的信");
		// Both lists are filled from the local store only, with one saved message in each.
		MessageBoxActivity box = Robolectric.buildActivity(MessageBoxActivity.class).setup().get();
		final ListView in = (ListView) box.findViewById(R.id.received_list), out = (ListView) box.findViewById(R.id.sent_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return in.getCount() == 1 && out.getCount() == 1;
			}
		});
		View received = in.getAdapter().getView(0, null, in), sent = out.getAdapter().getView(0, null, out);
		assertEquals("收到的信", ((TextView) received.findViewById(R.id.message_box_entity_content)).getText().toString());
		assertEquals("发出的信", ((TextView) sent.findViewById(R.id.message_box_entity_content)).getText().toString());
		// Tab 2 shows the sent list and hides the received one. After switching back, the 100 ms
		// idle gives the list child views, so getChildAt(0) finds the row whose click opens her
		// chat.
		box.findViewById(R.id.tab_selector_view_2).performClick();
		assertEquals(View.VISIBLE, out.getVisibility());
		assertEquals(View.GONE, in.getVisibility());
		box.findViewById(R.id.tab_selector_view_1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		in.performItemClick(in.getChildAt(0), 0, 0);
		Intent next = shadowOf(box).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(her.getUsrId(), ((Contact) next.getSerializableExtra("contact")).getUsrId());
	}

	@Test
	public void chatOverFreeQuotaIsRefusedWhileBillingAnswersUnpaid() throws Exception {
		Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		startBilling();
		GlobalData.totalOfRcent = Config.ALLOW_TOTAL_OF_CHAT; // already chatting with as many as are free
		ChatActivity chat = chat(contact(me, her));
		assertEquals(chat.getString(R.string.auth_cert_alert), dialogText());
		confirm(); // agree to pay the certification
		confirm(); // the billing service's notice
		assertTrue(chat.isFinishing());
		assertEquals(chat.getString(R.string.sorry_to_has_not_free), dialogText());
		// Permission keeps refusing this chat while nothing is paid.
		assertFalse(Permission.checkAllowChat(me, contact(me, her)));
		confirm(); // agree to the chat fee, on the chat that is closing
		Account other = register("1", "netname", "阿紫");
		chat(contact(me, other));
		// A later chat with someone else shows auth_cert_half instead of the first certification
		// alert.
		assertEquals(chat.getString(R.string.auth_cert_half), dialogText());
	}

	@Test
	public void chatOverFreeQuotaIsAllowedOncePaid() throws Exception {
		final Account me = login(register("2", "netname", "小明")), her = register("1", "netname", "小红");
		startBilling();
		IMcsService.StandIn.setPaid(true);
		// the operator's side of the SMS charge
		stub("pay", "usr_id", String.valueOf(me.getUsrId()), "amount", String.valueOf(Config.PER_TOTAL * 100));
		GlobalData.totalOfRcent = Config.ALLOW_TOTAL_OF_CHAT;
		final ChatActivity chat = chat(contact(me, her));
		confirm(); // certification
		confirm(); // billing notice
		assertEquals(chat.getString(R.string.sorry_to_has_not_free), dialogText());
		confirm(); // chat fee
		confirm(); // billing notice
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.getString(R.string.success_to_pay).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(chat.isFinishing());
		assertTrue(Permission.checkAllowChat(me, contact(me, her)));
	}
}
