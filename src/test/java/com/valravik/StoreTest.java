/*
 * Saves a logged-in account with a profile as the session, drops the in-memory session and reads
 * it back. The asserts check that the account, password and profile fields come back and that the
 * session matches the row the account DAO finds by user id.
 */
package com.valravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valravik.domain.Account;
import com.valravik.domain.Profile;
import com.valravik.factory.AccountDao;
import com.valravik.factory.AppFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@Test
	public void sessionSurvivesReload() {
		Account account = new Account(101, "ann@example.com", "secret1");
		Profile profile = new Profile();
		profile.setGender(2);
		profile.setNetname("安娜");
		profile.setBirthday("1990-05-01");
		account.setProfile(profile);
		AppFactory.saveSession(account);

		// Makes getSession below rebuild the session rather than return the object just saved.
		AppFactory.clearSession();
		Account read = AppFactory.getSession();
		assertTrue(read.isLogined());
		assertEquals(101, read.getUsrId().intValue());
		assertEquals("secret1", read.getPassword());
		// A non-null id shows the profile was stored along with the account.
		assertNotNull(read.getProfile().getId());
		assertEquals("1990-05-01", read.getProfile().getBirthday());
		Account row = AccountDao.get().findAccountByUid(101);
		// Both the account id and the profile id must match, so the session and the DAO read the
		// same stored rows.
		assertEquals(read.getId(), row.getId());
		assertEquals(read.getProfile().getId(), row.getProfile().getId());
	}
}
