/*
 * Singleton data access object over the "member" table, which is often joined to "profile" through
 * member.profile_id. It extends DaoImpl, which provides openDatabase, the shared db field, save
 * and update. A contact is inserted only when no row already exists for its account id and user
 * id. Phone contacts are also deduplicated by mobile number. Valravik contacts either update the
 * existing profile and member rows or insert new ones. Finder methods turn cursor rows into
 * Contact and Profile objects through Storer. Each query stores a freshly opened database in db
 * and closes its cursor in finally.
 */
package com.valravik.factory;

import android.content.ContentValues;
import android.database.Cursor;

import com.valravik.dao.impl.DaoImpl;
import com.valravik.dao.support.Storer;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Profile;
import com.valravik.dto.Presence;
import com.valravik.system.Config;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import junit.framework.Assert;

public class ContactDao extends DaoImpl {

	private static ContactDao dao;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static ContactDao get() {

		if (dao == null) {
			dao = new ContactDao();
		}
		return dao;
	}

	private ContactDao() {
		super(null, Config.DB_NAME, Config.DB_VERSION);
	}

	public synchronized void save(Contact contact) {
		// An existing (account id, user id) pair makes save a silent no-op, so no second member
		// row is ever inserted for it.
		if (isExist(contact.getAccount().getId(), contact.getUsrId())) {

		} else {
			if (contact.getGroup() == null) {
				Account account = contact.getAccount();
				if (account != null) {
					Integer id = account.getId();
					// A contact without a group is put into the default group of its account.
					contact.setGroup(ContactGroupDao.get().getDefGroup(id));
				}
			}
			if (contact.getUpdateTime() == null || contact.getUpdateTime() <= 0) {
				// The update time is kept in seconds; a time of 5000 ms is stored as 5.
				contact.setUpdateTime(System.currentTimeMillis() / 1000);
			}
			super.save(contact);
		}
	}

	/**
	 * Any query error is swallowed and reported as not existing, so save goes on to insert.
	 */
	private boolean isExist(Integer accountId, Integer usrId) {
		Cursor cursor = null;
		boolean exist = false;
		try {
			String sql = "select 1 from member where account_id = ? and userid = ?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(accountId), String.valueOf(usrId) });
			exist = cursor.moveToNext();
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}
	
	/**
	 * The caller's list is changed in place: contacts whose mobile already exists for this account
	 * are removed. Contacts with no profile or no mobile stay in the list but are not saved.
	 */
	public  synchronized void savePhoneContacts(int acid,ArrayList<Contact> Contacts) {
		
		ProfileDao pdao = ProfileDao.get();
		
		for (int i = 0; i < Contacts.size(); i++) {
			
			Contact c = Contacts.get(i);
			Profile profile = c.getProfile();
			
			if(profile != null){
				
				String phone = profile.getMobile();
				
				if(phone != null){
					if(existPhone(acid,phone)){
						//表明本地手机号码有重复，该联系人在本地的联系人列表中已经存在
						Contacts.remove(i);
						// Stepping back keeps the element that shifted into index i from being
						// skipped after the removal.
						i--;
					}else{
						//保存此条记录
						pdao.save(profile);
						// The contact gets a fresh Account that carries only the id, so save
						// checks for duplicates and inserts under acid.
						Account account = new Account();
						account.setId(acid);
						c.setAccount(account);
						save(c);
					}
				}
					
			}
		}
	}

	private boolean existPhone(int accountId, String phone) {
		Cursor cursor = null;
		boolean exist = false;
		try {
			// Duplicates are found by comparing the profile's tn_mobile column through the join on
			// member.profile_id.
			String sql = "select 1 from member,profile on profile.id=member.profile_id where account_id=? and tn_mobile=?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(accountId), phone });
			exist = cursor.moveToNext();
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}
	
	/**
	 * Same query as isExist, but exceptions from the query reach the caller instead of being
	 * treated as false.
	 */
	private boolean existContact(Integer accountId, Integer usrId) {
		Cursor cursor = null;
		boolean exist = false;
		try {
			String sql = "select 1 from member where account_id=? and userid=?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(accountId), String.valueOf(usrId) });
			exist = cursor.moveToNext();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return exist;
	}

	/**
	 * Returns -1 when no member row matches; saveValravikContact takes that as the signal to
	 * insert.
	 */
	private int getProfileId(Integer accountId, Integer usrId) {
		Cursor cursor = null;
		int profileId = -1;
		try {
			String sql = "select profile_id from member where account_id=? and userid=?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(accountId), String.valueOf(usrId) });
			if (cursor.moveToNext()) {
				profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return profileId;
	}

	/**
	 * 根据taonan号查询昵称。
	 * 
	 * @param accountId
	 * @param usrId
	 * @return 不存在时返回为null。
	 */
	public String findNetNameByUsrId(Integer accountId, Integer usrId) {
		Cursor cursor = null;
		try {
			String sql = "select p.tn_netname from member as m,profile as p on m.profile_id=p.id where m.account_id=? and m.userid is not null and m.userid=?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(accountId), String.valueOf(usrId) });
			if (cursor.moveToNext()) {
				String temp = cursor.getString(0);
				// Only the first row is read; a null or whitespace-only nickname counts as absent
				// and gives null.
				if (temp != null && !"".equals((temp = temp.trim()))) {
					return temp;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 根据taonan号查询昵称。
	 * 
	 * @param usrId
	 * @return 不存在时返回为null。
	 */
	public String findNetNameByUsrId( Integer usrId) {
		Cursor cursor = null;
		try {
			// With no account filter, the nickname comes from the first matching row of any
			// account.
			String sql = "select p.tn_netname from member as m,profile as p on m.profile_id=p.id where m.userid is not null and m.userid=?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(usrId) });
			if (cursor.moveToNext()) {
				String temp = cursor.getString(0);
				if (temp != null && !"".equals((temp = temp.trim()))) {
					return temp;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * 根据taonan号查询联系人信息。
	 * 
	 * @param accountId
	 * @param usrId
	 * @return 不存在时返回为null。
	 */
	@SuppressWarnings("deprecation")
	public Contact findContactByUsrId(Integer accountId, Integer usrId) {
		Cursor cursor = null;
		try {
			// Only member columns are selected, so the returned Contact has no Profile attached.
			final String sql = "select * from member  where account_id=? and userid = ?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(accountId), String.valueOf(usrId) });
			if (cursor.moveToFirst()) {
				return (Contact) Storer.dbCursorToDomainObject(cursor, Contact.class);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 根据taonan号查询联系人信息。
	 * 
	 * @param usrId
	 * @return 不存在时返回为null。
	 */
	@SuppressWarnings("deprecation")
	public Contact findContactByUsrId(Integer usrId) {
		Cursor cursor = null;
		try {
			// Both tables have an id column, so the two ids are aliased first and read by position
			// after mapping.
			final String sql = "select m.id mid,p.id pid,* from member as m , profile as p on m.profile_id = p.id where m.userid = ?";

			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(usrId) });
			if (cursor.moveToNext()) {
				Contact contact = (Contact) Storer.dbCursorToDomainObject(cursor, Contact.class);
				Profile profile = (Profile) Storer.dbCursorToDomainObject(cursor, Profile.class);
				// Column 0 is mid and column 1 is pid, so each object gets its own table's id.
				contact.setId(cursor.getInt(0));
				profile.setId(cursor.getInt(1));
				contact.setProfile(profile);
				return contact;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 根据记录Id查询联系人信息。
	 * 
	 * @param id
	 * @return 不存在时返回为null。
	 */
	@SuppressWarnings("deprecation")
	public Contact findContactById(Integer id) {
		Cursor cursor = null;
		try {
			// The alias order is the reverse of findContactByUsrId(Integer): column 0 is the
			// profile id and column 1 the member id, which matches the setters below.
			final String sql = "select p.id pid,m.id mid,* from member as m , profile as p on m.profile_id = p.id where m.id = ?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
			if (cursor.moveToNext()) {
				Contact contact = (Contact) Storer.dbCursorToDomainObject(cursor, Contact.class);
				Profile profile = (Profile) Storer.dbCursorToDomainObject(cursor, Profile.class);
				profile.setId(cursor.getInt(0));
				contact.setId(cursor.getInt(1));
				contact.setProfile(profile);
				return contact;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public void saveValravikContacts(Account account, ArrayList<Contact> contacts) {
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			Contact contact = contacts.get(i);
			saveValravikContact(account, contact);
		}
	}

	public void saveValravikContact(Account account, Contact contact) {
		ProfileDao dao = ProfileDao.get();
		Profile profile = contact.getProfile();
		if (profile != null) {
			// 没有自定义头像地址时使用资料中的头像地址
			if (contact.getCustomurl() == null) {
				contact.setCustomurl(profile.getHeadurl());
			}
			// Marks the contact as a Valravik contact, as opposed to a phone contact.
			contact.setProperty(1);
			
			//*************提交资料*******************
			int profileId = getProfileId(account.getId(), contact.getUsrId());
			// True when a member row already exists; its profile and member rows are then updated
			// in place, otherwise new rows are inserted.
			boolean insertProfile = (-1 != profileId);

			if (insertProfile) {
				profile.setId(profileId);
				// On the update path the stored profile's mobile is overwritten with an empty
				// string.
				profile.setMobile("");
				super.update(profile);
				updateByUsrId(account, contact);
			}else {
				// The profile is saved first, then the contact; save adds the default group and
				// update time when they are missing.
				dao.save(profile);
				contact.setAccount(account);
				save(contact);
			}
		}
	}
	
	/**
	 *  根据TaoNan号码更新数据
	 * @param account
	 * @param contact
	 */
	public void updateByUsrId(Account account,Contact contact){
		if(contact.getUsrId() != null){
			// The table name comes from the Storer annotation on the contact's class.
			String table = Storer.getStoreAnnotationTableName(contact.getClass());
			ContentValues cvs = null;
			try {
				cvs = Storer.getStoreContentValues(contact);
			} catch (NoSuchMethodException e) {
				// Each reflection failure trips an assertion that always fails and throws, so the
				// update never runs with null values.
				Assert.assertEquals("NoSuchMethodException", 1,0);
			} catch (InvocationTargetException e) {
				Assert.assertEquals("InvocationTargetException", 1,0);
			} catch (IllegalAccessException e) {
				Assert.assertEquals("IllegalAccessException", 1,0);
			} catch (ClassNotFoundException e) {
				Assert.assertEquals("ClassNotFoundException", 1,0);
			} catch (InstantiationException e) {
				Assert.assertEquals("InstantiationException", 1,0);
			}
			db = openDatabase();
			// Updates every member row with this user id and account id; the count of changed rows
			// is not returned.
			String where = "userid=?"+" and "+"account_id"+ " = ?";
			String whereValue[] = {String.valueOf(contact.getUsrId()),String.valueOf(account.getId())};
			db.update(table, cvs, where, whereValue);
		}
	}

	public ArrayList<Contact> findContactsByUids(int ownerValravikNo, String linkerValravikNo) {
		return null;
	}

	public int makeUserOnline(Integer accountId, Integer userId) {
		ContentValues cvs = new ContentValues();
		// Returns the number of member rows changed, which is 0 when this user is not a contact of
		// the account.
		cvs.put("online", true);
		String whereClause = new StringBuffer(16).append("account_id").append("=?").append(" and ")
				.append("userid").append("=?").toString();
		db = openDatabase();
		return db.update("member", cvs, whereClause,
				new String[] { String.valueOf(accountId), String.valueOf(userId) });
	}
	
	public int makeUserOffline(Integer accountId, Integer userId) {
		ContentValues cvs = new ContentValues();
		cvs.put("online", false);
		String whereClause = new StringBuffer(16).append("account_id").append("=?").append(" and ")
				.append("userid").append("=?").toString();
		db = openDatabase();
		return db.update("member", cvs, whereClause,
				new String[] { String.valueOf(accountId), String.valueOf(userId) });
	}

	/**
	 * @param accountId
	 * @param userId
	 * @param presence
	 *            如果type相同则无法更新字段。
	 * @return
	 */
	public int saveOrUpdateContactPresence(int accountId, int userId, Presence presence) {
		ContentValues cvs = new ContentValues();
		cvs.put("pre_type", presence.getType());
		cvs.put("pre_mode", presence.getMode());
		cvs.put("pre_status", presence.getStatus());
		String whereClause = new StringBuffer(16).append("account_id").append("=?").append(" and ")
				.append("userid").append("=? and ").append("pre_type").append("<>?").toString();
		db = openDatabase();
		return db.update("member", cvs, whereClause,
				new String[] { String.valueOf(accountId), String.valueOf(userId), String.valueOf(presence.getType()) });
	}

	/**
	 * 按Taonan唯一键获取URL
	 * 
	 * @param usrId
	 * @return
	 */
	public String findCustomurlByUsrId(Integer usrId) {
		Cursor cursor = null;
		try {
			// Reads tn_customurl across all accounts; the first matching row wins, and a blank
			// value gives null.
			String sql = "select tn_customurl from member where userid is not null and userid=?";
			db = openDatabase();
			cursor = db.rawQuery(sql, new String[] { String.valueOf(usrId) });
			if (cursor.moveToNext()) {
				String temp = cursor.getString(0);
				if (temp != null && !"".equals((temp = temp.trim()))) {
					return temp;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
