package com.valravik.moods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.activity.MenuActivity;
import com.valravik.activity.MoodDetailsActivity;
import com.valravik.activity.WriteMoodActivity;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.dto.Mood;
import com.valravik.factory.AppFactory;
import com.valravik.net.NetAccess;
import com.valravik.stub.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The mood feed (third menu tab), writing a mood, and the details screen with its replies. */
@RunWith(RobolectricTestRunner.class)
public class MoodTest {
	private static int count;

	@Before
	public void server() throws Exception {
		ApiServer.ensureRunning();
	}

	private static Account register(String gender) {
		return NetAccess.register("mood" + System.nanoTime() + "_" + (count++) + "@test", "pw", gender).getResult();
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a mood on the real screen as the logged-in user and returns the screen's result. */
	private static Mood write(String text) throws InterruptedException {
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class).setup().get();
		((EditText) write.findViewById(R.id.edit)).setText(text);
		write.findViewById(R.id.top_bar_button_search).performClick();
		for (int i = 0; i < 600 && !write.isFinishing(); i++)
			idle();
		assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
		return shadowOf(write).getResultIntent().getParcelableExtra("mood");
	}

	/** Opens the menu's mood tab and waits until the "any" list holds the mood; returns its row. */
	private static int showInFeed(MenuActivity menu, long moodId) throws InterruptedException {
		menu.findViewById(R.id.menu_button_3).performClick();
		ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		for (int i = 0; i < 600; i++) {
			idle();
			for (int pos = 0; pos < any.getAdapter().getCount(); pos++)
				if (((Mood) any.getAdapter().getItem(pos)).moodId == moodId)
					return pos;
		}
		throw new AssertionError("mood " + moodId + " not in the feed");
	}

	@Test
	public void moodWrittenByOneShowsInAnothersFeed() throws Exception {
		Account a = register("1"), b = register("2");
		AppFactory.saveSession(a);
		Mood posted = write("今天天气真好");

		AppFactory.saveSession(b);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		int pos = showInFeed(menu, posted.moodId);
		View row = any.getAdapter().getView(pos, null, any);
		assertEquals("今天天气真好", ((TextView) row.findViewById(R.id.content)).getText().toString());
		row.findViewById(R.id.avatar).performClick();
		Intent profile = shadowOf(menu).getNextStartedActivity();
		assertEquals(EditViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(a.getUsrId(), ((Contact) profile.getSerializableExtra("contact")).getUsrId());
	}

	@Test
	public void tooShortMoodIsRefused() throws Exception {
		Account a = register("2");
		AppFactory.saveSession(a);
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class).setup().get();
		((EditText) write.findViewById(R.id.edit)).setText(" 好 ");
		write.findViewById(R.id.top_bar_button_search).performClick();
		idle();
		assertEquals("输入心情内容不对.", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
		assertTrue(NetAccess.getMineMoodList(a, 1, 100).getResult().isEmpty());
	}

	@Test
	public void replyFromDetailsIsListedAndCountedOnFeed() throws Exception {
		Account a = register("1"), b = register("2");
		long moodId = NetAccess.postMiniblog(a, "周末去爬山").getResult();
		AppFactory.saveSession(b);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		int pos = showInFeed(menu, moodId);
		any.performItemClick(any.getAdapter().getView(pos, null, any), pos, pos);
		Intent toDetails = shadowOf(menu).getNextStartedActivity();
		MoodDetailsActivity details = Robolectric.buildActivity(MoodDetailsActivity.class, toDetails).setup().get();

		details.findViewById(R.id.top_bar_button_search).performClick();
		Intent toWrite = shadowOf(details).getNextStartedActivity();
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class, toWrite).setup().get();
		((EditText) write.findViewById(R.id.edit)).setText("带上我一起");
		write.findViewById(R.id.top_bar_button_search).performClick();
		for (int i = 0; i < 600 && !write.isFinishing(); i++)
			idle();
		shadowOf(details).receiveResult(toWrite, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		idle();

		ListView replies = (ListView) details.findViewById(R.id.mood_details_reply_list);
		assertEquals(1, replies.getAdapter().getCount());
		View reply = replies.getAdapter().getView(0, null, replies);
		assertEquals("带上我一起", ((TextView) reply.findViewById(R.id.content)).getText().toString());
		assertEquals("评论(1)", ((TextView) details.findViewById(R.id.mood_reply_num)).getText().toString());

		details.findViewById(R.id.top_bar_button_return).performClick();
		assertTrue(details.isFinishing());
		shadowOf(menu).receiveResult(toDetails, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		View row = any.getAdapter().getView(pos, null, any);
		assertEquals("评论(1)", ((TextView) row.findViewById(R.id.comment_num)).getText().toString());
	}

	@Test
	public void answerToReplyNeedsTextBeyondItsPrefix() throws Exception {
		Account a = register("1"), b = register("2");
		int moodId = NetAccess.postMiniblog(a, "周末去爬山").getResult();
		NetAccess.replyMood(b, String.valueOf(moodId), String.valueOf(a.getUsrId()), "带上我一起");
		AppFactory.saveSession(a);
		Intent toDetails = new Intent().putExtra("mood", NetAccess.loadMoodWithId(moodId).getResult());
		MoodDetailsActivity details = Robolectric.buildActivity(MoodDetailsActivity.class, toDetails).setup().get();
		ListView replies = (ListView) details.findViewById(R.id.mood_details_reply_list);
		for (int i = 0; i < 600 && replies.getAdapter().getCount() == 0; i++)
			idle();
		replies.getAdapter().getView(0, null, replies).findViewById(R.id.reply_btn).performClick();
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		EditText edit = (EditText) write.findViewById(R.id.edit);
		assertEquals("回复" + b.getUsrId() + "：", edit.getText().toString());
		edit.append("好");
		write.findViewById(R.id.top_bar_button_search).performClick();
		idle();
		assertEquals("输入评论内容长度不对.", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
	}
}
