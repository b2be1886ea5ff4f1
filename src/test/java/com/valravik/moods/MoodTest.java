/*
 * Drives the mood screens through Robolectric against the server that NetAccess reaches. Accounts
 * are registered and logged in with the Support helpers. Moods are posted either through
 * WriteMoodActivity or straight over NetAccess, and the menu's feed list, the details screen and
 * its reply list are then read back. Screens are chained by hand: each test takes the Intent a
 * screen started, builds the next activity from it, and passes results back with receiveResult,
 * because Robolectric only records a started activity and does not run it. The lists fill after
 * the clicks return, so checks on them first poll with waitFor.
 */
package com.valravik.moods;

import static com.valravik.Support.login;
import static com.valravik.Support.register;
import static com.valravik.Support.waitFor;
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
import com.valravik.net.NetAccess;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The mood feed (third menu tab), writing a mood, and the details screen with its replies. */
@RunWith(RobolectricTestRunner.class)
public class MoodTest {
	/** Writes a mood on the real screen as the logged-in user and returns the screen's result. */
	private static Mood write(String text) throws Exception {
		// setup() takes the activity through create, start and resume, so the edit field and
		// top-bar button exist before text is typed into them.
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class).setup().get();
		((EditText) write.findViewById(R.id.edit)).setText(text);
		// The send action is bound to the top-bar button with the search id. The screen may finish
		// after the click returns, so finishing is polled with waitFor rather than asserted at
		// once.
		write.findViewById(R.id.top_bar_button_search).performClick();
		waitFor(finishing(write));
		// A RESULT_OK result carries the posted Mood as the parcelable "mood" extra, which gives
		// the caller the moodId to look for in the feed.
		assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
		return shadowOf(write).getResultIntent().getParcelableExtra("mood");
	}

	/**
	 * Polled condition for waitFor: it turns true once the activity has called finish().
	 */
	private static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Opens the menu's mood tab and waits until the "any" list holds the mood; returns its row. */
	private static int showInFeed(MenuActivity menu, final long moodId) throws Exception {
		// The third menu button switches the menu to the mood tab, and only the tn_mood_any list
		// is searched.
		menu.findViewById(R.id.menu_button_3).performClick();
		final ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		// A one-element array lets the anonymous Callable store the index where it stopped, since
		// captured locals must be final. After waitFor returns, row[0] is the matching position:
		// for example, 2 if the mood is the third adapter item.
		final int[] row = new int[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The whole adapter is scanned again on each poll because the list may be refilled
				// between polls.
				for (row[0] = 0; row[0] < any.getAdapter().getCount(); row[0]++)
					if (((Mood) any.getAdapter().getItem(row[0])).moodId == moodId)
						return true;
				return false;
			}
		});
		return row[0];
	}

	@Test
	public void moodWrittenByOneShowsInAnothersFeed() throws Exception {
		// Two fresh accounts are used so that the feed row b reads is a mood by a, not b's own.
		Account a = register("1"), b = register("2");
		login(a);
		Mood posted = write("今天天气真好");

		login(b);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		int pos = showInFeed(menu, posted.moodId);
		// getView with a null convertView inflates a new row, so its TextViews can be read without
		// the ListView being laid out.
		View row = any.getAdapter().getView(pos, null, any);
		assertEquals("今天天气真好", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// Tapping the row's avatar starts the profile screen. The started Intent is only
		// inspected, and its "contact" extra must carry the author a's user id.
		row.findViewById(R.id.avatar).performClick();
		Intent profile = shadowOf(menu).getNextStartedActivity();
		assertEquals(EditViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(a.getUsrId(), ((Contact) profile.getSerializableExtra("contact")).getUsrId());
	}

	@Test
	public void tooShortMoodIsRefused() throws Exception {
		// login returns the account, which is used below to confirm on the server that nothing was
		// posted.
		Account a = login(register("2"));
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class).setup().get();
		((EditText) write.findViewById(R.id.edit)).setText(" 好 ");
		write.findViewById(R.id.top_bar_button_search).performClick();
		// idle() drains the main looper so the toast posted by the click exists before its text is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("输入心情内容不对.", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
		assertTrue(NetAccess.getMineMoodList(a, 1, 100).getResult().isEmpty());
	}

	@Test
	public void replyFromDetailsIsListedAndCountedOnFeed() throws Exception {
		Account a = register("1"), b = register("2");
		// The mood is posted over NetAccess, skipping the write screen. getResult is the new
		// mood's id, used to find its feed row.
		long moodId = NetAccess.postMiniblog(a, "周末去爬山").getResult();
		login(b);
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ListView any = (ListView) menu.findViewById(R.id.tn_mood_any);
		int pos = showInFeed(menu, moodId);
		// performItemClick with the row view, position and id acts like a user tap. The Intent the
		// menu starts is kept, both to build the details screen and to route that screen's result
		// back to the menu later.
		any.performItemClick(any.getAdapter().getView(pos, null, any), pos, pos);
		Intent toDetails = shadowOf(menu).getNextStartedActivity();
		MoodDetailsActivity details = Robolectric.buildActivity(MoodDetailsActivity.class, toDetails).setup().get();

		// On the details screen the same top-bar button opens the reply editor. The editor is
		// built from the Intent that was started, so it gets whatever extras the details screen
		// put on it.
		details.findViewById(R.id.top_bar_button_search).performClick();
		Intent toWrite = shadowOf(details).getNextStartedActivity();
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class, toWrite).setup().get();
		((EditText) write.findViewById(R.id.edit)).setText("带上我一起");
		write.findViewById(R.id.top_bar_button_search).performClick();
		waitFor(finishing(write));
		// The editor's result reaches the details screen only through receiveResult with the
		// original request Intent. The reply list fills after that, so it is polled.
		shadowOf(details).receiveResult(toWrite, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
		final ListView replies = (ListView) details.findViewById(R.id.mood_details_reply_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return replies.getAdapter().getCount() > 0;
			}
		});
		assertEquals(1, replies.getAdapter().getCount());
		View reply = replies.getAdapter().getView(0, null, replies);
		assertEquals("带上我一起", ((TextView) reply.findViewById(R.id.content)).getText().toString());
		// Both the reply list and the count label must show the single reply.
		assertEquals("评论(1)", ((TextView) details.findViewById(R.id.mood_reply_num)).getText().toString());

		// Leaving details with its return button finishes it. Its result, passed to the menu, must
		// update the comment count shown on the feed row at the same position pos.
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
		// b's reply goes over NetAccess, so a, the author, opens the details screen with one reply
		// already listed.
		NetAccess.replyMood(b, String.valueOf(moodId), String.valueOf(a.getUsrId()), "带上我一起");
		login(a);
		// The details Intent is built by hand, with the Mood loaded by id placed under the "mood"
		// extra.
		Intent toDetails = new Intent().putExtra("mood", NetAccess.loadMoodWithId(moodId).getResult());
		MoodDetailsActivity details = Robolectric.buildActivity(MoodDetailsActivity.class, toDetails).setup().get();
		final ListView replies = (ListView) details.findViewById(R.id.mood_details_reply_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return replies.getAdapter().getCount() > 0;
			}
		});
		// The reply button on a reply row opens the editor pre-filled with a prefix that names the
		// replied user's id. Appending one character must still be refused with the length toast
		// while the screen stays open.
		replies.getAdapter().getView(0, null, replies).findViewById(R.id.reply_btn).performClick();
		WriteMoodActivity write = Robolectric.buildActivity(WriteMoodActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		EditText edit = (EditText) write.findViewById(R.id.edit);
		assertEquals("回复" + b.getUsrId() + "：", edit.getText().toString());
		edit.append("好");
		write.findViewById(R.id.top_bar_button_search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("输入评论内容长度不对.", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
	}
}
