/*
 * Calls NetAccess directly against the server and checks the NetResult it returns: the success
 * flag, the result object and the numeric code. Each test registers fresh accounts through Support
 * so tests share no user state, then round-trips one feature. The features are login, profile
 * fields, search, mail, favourites and blacklist, moods with replies, and the failure code when
 * the server is down. The last test stops the server and restarts it in finally so later tests can
 * still reach it.
 */
package com.valravik.net;

import static com.valravik.Support.newLogin;
import static com.valravik.Support.register;
import static com.valravik.Support.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.dto.Mood;
import com.valravik.dto.MoodReply;
import com.valravik.dto.SearchCondition;
import com.valravik.stub.ApiServer;
import com.valravik.system.Config;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HTTP client as the app calls it (NetAccess), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetAccessTest {
	/**
	 * Collects user ids so membership can be checked without relying on how Contact defines
	 * equality.
	 */
	private static List<Integer> uids(List<Contact> contacts) {
		List<Integer> uids = new ArrayList<Integer>();
		for (Contact c : contacts)
			uids.add(c.getUsrId());
		return uids;
	}

	@Test
	public void registerThenLogin() {
		String login = newLogin();
		// The third register argument comes back as profile gender 2 after login.
		Account a = NetAccess.register(login, "secret", "2").getResult();
		NetResult<Account> ok = NetAccess.login(login, "secret");
		assertTrue(ok.isSuccess());
		assertEquals(a.getUsrId(), ok.getResult().getUsrId());
		assertEquals("secret", ok.getResult().getPassword());
		assertEquals(Integer.valueOf(2), ok.getResult().getProfile().getGender());
		// The same login with a wrong password must fail with code 20015.
		NetResult<Account> bad = NetAccess.login(login, "wrong");
		assertFalse(bad.isSuccess());
		assertEquals(20015, bad.getCode());
	}

	@Test
	public void editedProfileFieldReadsBack() {
		// Extra register arguments are field and value pairs. height is read back through the
		// "base" group of getProfileMore, and netname through getUsrInfo.
		Account a = register("1", "netname", "小青", "height", "168");
		assertEquals("168", NetAccess.getProfileMore(a.getUsrId(), null, "base").getResult().get("height"));
		assertEquals("小青", NetAccess.getUsrInfo(a, 120, 120, 90).getResult().getNetname());
	}

	@Test
	public void searchReturnsOnlyMatchingProfiles() {
		// The three accounts bracket the filter: one matches gender 1 and height 170 or more, one
		// is too short, and one has gender 2.
		Account tall = register("1", "height", "180"), small = register("1", "height", "150"),
				man = register("2", "height", "185");
		SearchCondition condition = new SearchCondition(1);
		condition.setMinHeight(170);
		NetResult<ArrayList<Contact>> found = NetAccess.search(null, 100, 100, 1, 1000, condition);
		List<Integer> uids = uids(found.getResult());
		assertTrue(uids.contains(tall.getUsrId()));
		assertFalse(uids.contains(small.getUsrId()) || uids.contains(man.getUsrId()));
		// Other users on the shared server may match too, so beyond the three known accounts the
		// test only checks that every returned contact meets the filter.
		for (Contact c : found.getResult())
			assertTrue(c.getProfile().getGender() == 1 && c.getProfile().getHeight() >= 170);
	}

	@Test
	public void mailSentByAIsFetchedOnceByB() {
		Account a = register("2"), b = register("1");
		assertTrue(NetAccess.sendEmail(a.getUsrId(), a.getPassword(), b.getUsrId(), "你好").getResult());
		ArrayList<Message> first = NetAccess.getEmailFromNginx(b.getUsrId(), b.getPassword()).getResult();
		assertEquals(1, first.size());
		assertEquals("你好", first.get(0).getContent());
		assertEquals(a.getUsrId(), first.get(0).getSenderId());
		// Each mail is handed out once: the second fetch for b is empty.
		assertTrue(NetAccess.getEmailFromNginx(b.getUsrId(), b.getPassword()).getResult().isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void favouritesAndBlackListRoundTrip() {
		Account a = register("2"), b = register("1");
		// setCollection with 1 adds b to a's favourites, and with 2 removes b again.
		assertTrue(NetAccess.setCollection(a, b.getUsrId(), 1).getResult());
		ArrayList<Contact> favs = NetAccess.getCollectionList(a, 100, 100, 1, 20).getResult();
		assertEquals(b.getUsrId(), favs.get(0).getUsrId());
		assertTrue(favs.get(0).getFavorite());
		NetAccess.setCollection(a, b.getUsrId(), 2);
		assertTrue(NetAccess.getCollectionList(a, 100, 100, 1, 20).getResult().isEmpty());

		// setBlack works the same way. While a blocks b, b is in a's blacklist, a is in b's
		// who-blacklisted list, and b's mail to a is refused with code 30003. After removal, b can
		// mail a again.
		assertTrue(NetAccess.setBlack(a, b.getUsrId(), 1).getResult());
		assertEquals(b.getUsrId(), ((List<Contact>) NetAccess.getBlackList(a, true, 100, 100, 1, 20).getResult()).get(0).getUsrId());
		assertTrue(NetAccess.getWhoBlackList(b.getUsrId(), b.getPassword()).getResult().contains(a.getUsrId()));
		assertEquals(30003, NetAccess.sendEmail(b.getUsrId(), b.getPassword(), a.getUsrId(), "hi").getCode());
		NetAccess.setBlack(a, b.getUsrId(), 2);
		assertTrue(((List<Contact>) NetAccess.getBlackList(a, true, 100, 100, 1, 20).getResult()).isEmpty());
		assertTrue(NetAccess.sendEmail(b.getUsrId(), b.getPassword(), a.getUsrId(), "hi").isSuccess());
	}

	@Test
	public void moodIsListedWithItsReply() {
		Account a = register("1", "netname", "阿花"), b = register("2");
		Integer moodId = NetAccess.postMiniblog(a, "今天很开心").getResult();
		MoodReply reply = NetAccess.replyMood(b, String.valueOf(moodId), String.valueOf(a.getUsrId()), "我也是").getResult();
		assertEquals(String.valueOf(b.getUsrId()), reply.uid);
		// The first entry of b's any-list must be a's mood, with the name a registered and a
		// comment count of 1 for b's reply.
		Mood mood = NetAccess.getAnyMoodList(b, 1, 100).getResult().get(0);
		assertEquals(moodId.longValue(), mood.moodId);
		assertEquals("阿花", mood.name);
		assertEquals(1, mood.comment_num);
		List<MoodReply> replies = NetAccess.getMoodReplyList(a, String.valueOf(moodId), 1, 20).getResult();
		assertEquals("我也是", replies.get(0).content);
	}

	@Test
	public void serverDownGives60005() throws Exception {
		URL api = new URL(Config.NET_ACCESS_SERVER_URL_1);
		stub("stop");
		// After the stop command, waits up to 50 × 100 ms = 5 s for the port to refuse
		// connections. This way login sees an unreachable server and returns 60005.
		for (int i = 0; i < 50 && listening(api); i++)
			Thread.sleep(100);
		try {
			assertEquals(60005, NetAccess.login("nobody@test", "pw").getCode());
		} finally {
			// Restarts the server even when the assertion fails.
			ApiServer.ensureRunning();
		}
	}

	/**
	 * Opening a TCP socket to the API host and port tells whether the server still listens. Any
	 * IOException counts as not listening.
	 */
	private static boolean listening(URL api) {
		try {
			new Socket(api.getHost(), api.getPort()).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
