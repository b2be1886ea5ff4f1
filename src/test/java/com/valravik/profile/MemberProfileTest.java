/*
 * Opens another member's profile in EditViewProfileActivity and checks that it is read-only and
 * that its actions work. setUp registers her with a nickname and birthday, logs me in as a second
 * member, and opens her profile by contact. Each test then clicks a profile action and confirms
 * the result through NetAccess queries, a toast or a server log. Results that depend on background
 * requests are awaited with waitFor.
 */
package com.valravik.profile;

import static com.valravik.Support.contact;
import static com.valravik.Support.dialog;
import static com.valravik.Support.log;
import static com.valravik.Support.login;
import static com.valravik.Support.profile;
import static com.valravik.Support.register;
import static com.valravik.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.activity.EditViewProfileActivity;
import com.valravik.controls.EditItemInte;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.net.NetAccess;
import com.valravik.utils.OptionsUtil;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Another member's profile, read only: a visit recorded, favourite, report, and the male say-hi. */
@RunWith(RobolectricTestRunner.class)
public class MemberProfileTest {
	private Account her;
	private Account me;
	private EditViewProfileActivity screen;

	@Before
	public void setUp() throws Exception {
		// Her nickname and birthday feed the nickname and constellation assertions below.
		her = register("1", "netname", "小红", "birthday", "1990-8-15");
		me = login(register("2"));
		screen = profile(new Intent().putExtra("contact", new Contact(null, her.getUsrId())));
	}

	/**
	 * Reads a TextView on the opened profile screen as a plain string.
	 */
	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void openedProfileIsReadOnlyAndItsVisitShowsInHerVisitors() throws Exception {
		assertEquals("小红", text(R.id.tn_edit_profile_nickname));
		// The summary line has to end with the literal "|淘男ID:" followed by her user id.
		assertTrue(text(R.id.tn_edit_profile_simple).endsWith("|淘男ID:" + her.getUsrId()));
		EditItemInte constellation = (EditItemInte) screen.findViewById(R.id.edit_base_constellation);
		// The expected constellation comes from month 8, day 15 of her birthday.
		assertEquals(OptionsUtil.getConstellation(8, 15).toString(), constellation.getContent());
		// Viewing someone else, the QQ row and the ev_base container are hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.edit_base_qq_number).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ev_base_container).getVisibility());
		// Opening the profile records a visit. The test waits until my id appears in her visitor
		// list.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Contact visitor : NetAccess.getVisitList(her, 100, 100, 1, 20).getResult())
					if (visitor.getUsrId().equals(me.getUsrId()))
						return true;
				return false;
			}
		});
	}

	@Test
	public void herTagsAreReadWithTheWomensOptions() throws Exception {
		// A new member registered with self_evaluation "2" is opened from my contact view.
		EditViewProfileActivity view = profile(new Intent().putExtra("contact", contact(me, register("1", "self_evaluation", "2"))));
		final EditItemInte tags = (EditItemInte) view.findViewById(R.id.edit_work_life_valravik_tag);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The stored value "2" is expected to show as entry 1 of the women's
				// self-evaluation options.
				return OptionsUtil.self_evaluation_for_woman[1].text.equals(tags.getContent());
			}
		});
	}

	@Test
	public void favouriteThenUnfavourite() throws Exception {
		// Each press toggles the favourite. The label and the server's collection list must follow
		// both ways.
		screen.findViewById(R.id.edit_view_collect_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.collection_already).equals(text(R.id.tn_edit_profile_collect_txt));
			}
		});
		assertEquals(her.getUsrId(), NetAccess.getCollectionList(me, 100, 100, 1, 20).getResult().get(0).getUsrId());
		screen.findViewById(R.id.edit_view_collect_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.collection_action).equals(text(R.id.tn_edit_profile_collect_txt));
			}
		});
		assertTrue(NetAccess.getCollectionList(me, 100, 100, 1, 20).getResult().isEmpty());
	}

	@Test
	public void reportIsStored() throws Exception {
		screen.findViewById(R.id.edit_view_block_btn).performClick();
		// The block button's first menu item opens the report reasons, and the second reason is
		// chosen.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(dialog()).clickOnItem(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "举报成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The server log line has the form "<me> -> <her> type 64: " followed by the chosen
		// reason.
		assertTrue(log("reports.log").contains(me.getUsrId() + " -> " + her.getUsrId() + " type 64: 酒托、饭托、吧托"));
	}

	@Test
	public void manSaysHiWithAPhrase() throws Exception {
		assertEquals("打个招呼", text(R.id.edit_view_chat_btn_txt));
		screen.findViewById(R.id.edit_view_chat_btn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tn_man_say_hi_view).getVisibility());
		// The phrase is read before the tap, with its line breaks removed, so it can be matched at
		// the end of her mail.
		final String phrase = text(R.id.item_3).replace("\n", "");
		screen.findViewById(R.id.item_3).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.tn_man_say_hi_view).getVisibility());
		assertEquals("成功的向小红打了个招呼。", ShadowToast.getTextOfLatestToast());
		// Waits until one of her mails ends with "他说：", a newline and the chosen phrase.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Message mail : NetAccess.getEmailFromNginx(her.getUsrId(), her.getPassword()).getResult())
					if (mail.getContent().endsWith("他说：\n" + phrase))
						return true;
				return false;
			}
		});
	}
}
