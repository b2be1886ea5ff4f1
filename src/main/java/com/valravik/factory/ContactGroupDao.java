/*
 * Reads and writes contact groups and the contacts in them through the database handle inherited
 * from DaoImpl. One instance is created lazily by get(). Each method reopens the database into
 * super.db before its statement, so no call depends on an earlier one having opened it.
 * findAllGroup creates a default group when an account has no groups at all. getDefGroup, which
 * delete relies on, creates one when no group is flagged as default. delete moves a group's
 * contacts to that default group and removes the group inside one transaction.
 */
package com.valravik.factory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.valravik.dao.impl.DaoImpl;
import com.valravik.dao.support.Storer;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.ContactGroup;
import com.valravik.domain.Profile;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * ContactGroup数据库模型访问
 */
public class ContactGroupDao extends DaoImpl {
    /**
     * Single shared instance, created on the first get() call.
     */
    private static ContactGroupDao dao;

    /**
     * Returns the shared instance, constructing it once. The constructor takes its Context from
     * ActivityGlobal, so that context must be available by the first call.
     */
    public static ContactGroupDao get() {
        if (dao == null)
            dao = new ContactGroupDao();
        return dao;
    }

    private ContactGroupDao() {
        super(ActivityGlobal.getContext(), Config.DB_NAME, Config.DB_VERSION);
    }

    /**
     * 更新联系人的组.
     *
     * @param id         联系人的id字段.
     * @param newGroupId 更新组id
     */
    public int updateContactGroup(Integer id, int newGroupId) {
        ContentValues cvs = new ContentValues();
        cvs.put("group_id", newGroupId);
        String whereClause = new StringBuffer(16).
                append("id").
                append("=?").toString();
        // The row is matched by the member table's id column, so id is a contact row id, not a
        // user id. The returned int is the number of rows changed, 0 when no row has that id.
        super.db = super.openDatabase();
        return super.db.update("member", cvs, whereClause, new String[]{String.valueOf(id)});
    }

    /**
     * 查询所有的联系人组.
     *
     * @param accountId 当前登录的用户。
     * @return 该用户的联系人分组集合。
     */
    public List<ContactGroup> findAllGroup(Integer accountId) {
        Cursor cursor = null;
        try {
            // The table name comes from the storage annotation on ContactGroup, while getDefGroup
            // names the contactgroup table directly.
            String tableName = Storer.getStoreAnnotationTableName(ContactGroup.class);
            String sql = new StringBuffer("select * from ").
                    append(tableName).
                    append(" where ").
                    append("account_id").
                    append("=? order by ").append("id").
                    toString();
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql, new String[]{String.valueOf(accountId)});
            List<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
            // An account with no groups gets a freshly saved default group, so the caller receives
            // one entry here. If groups exist but none is the default, nothing is created.
            if (cursor.getCount() <= 0) {
                ContactGroup cg = storeDefGroup(accountId);
                contactGroups.add(cg);
                return contactGroups;
            }
            // Each row is mapped to a ContactGroup in ascending id order.
            while (cursor.moveToNext())
                contactGroups.add((ContactGroup) Storer.dbCursorToDomainObject(cursor, ContactGroup.class));
            return contactGroups;
        } finally {
            // Closing in finally releases the cursor even when mapping a row throws.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 保存默认分组
     */
    private ContactGroup storeDefGroup(Integer accountId) {
        // Builds the default group with sort 1 and an Account carrying only the id, marks it
        // through mkDefGroup, then persists it with the inherited save before returning the same
        // object.
        ContactGroup cg = new ContactGroup();
        cg.setName("我的联系人");
        cg.setSort(1);
        Account account = new Account();
        account.setId(accountId);
        cg.setAccount(account);
        cg.mkDefGroup();
        save(cg);
        return cg;
    }

    /**
     * 删除分组
     * 关联到该分组的所有人将自动转移到默认分组中。
     * 如果该分组不存在默认的分组将自动创建
     *
     * @param group 分组模型
     * @return 删除行数
     */
    public int delete(ContactGroup group) {
        try {
            String contactTableName = Storer.getStoreAnnotationTableName(Contact.class);
            String groupTableName = Storer.getStoreAnnotationTableName(ContactGroup.class);
            // The default group is resolved, and created if needed, before the transaction starts,
            // since getDefGroup runs its own query and may insert a row.
            Integer accountId = group.getAccount().getId();
            ContactGroup defGroup = getDefGroup(accountId);
            super.db = super.openDatabase();
            // The reassignment and the delete share one transaction, so contacts are not left
            // pointing at a removed group.
            super.db.beginTransaction();

            ContentValues cvs = new ContentValues();
            cvs.put("group_id", defGroup.getId());
            String whereClause = new StringBuffer(16).
                    append("group_id").
                    append("=?").
                    toString();
            // Every contact whose group_id equals the deleted group's id is moved to the default
            // group's id.
            super.db.update(contactTableName, cvs, whereClause, new String[]{String.valueOf(group.getId())});

            whereClause = new StringBuffer(16).
                    append("id").
                    append("=?").
                    toString();
            // Returns the number of group rows removed, 0 when no group has that id.
            int count = super.db.delete(groupTableName, whereClause, new String[]{String.valueOf(group.getId())});
            // Marking success before returning lets endTransaction in finally commit. If any step
            // above throws, the mark is skipped and endTransaction rolls both changes back.
            super.db.setTransactionSuccessful();
            return count;
        } finally {
            super.db.endTransaction();
        }
    }

    /**
     * 获取默认的的分组
     *
     * @param accountId 当前登录的用户
     * @return 该用户的默认组
     */
    public ContactGroup getDefGroup(Integer accountId) {
        Cursor cursor = null;
        try {
            // Matches only rows of the account whose def_group column is 1; the first such row is
            // used if several exist.
            String sql = "select * from contactgroup where account_id=? and def_group=1";
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql, new String[]{String.valueOf(accountId)});
            ContactGroup defcg = null;
            if (cursor.moveToNext())
                defcg = (ContactGroup) Storer.dbCursorToDomainObject(cursor, ContactGroup.class);
            // With no flagged row, a default is created and saved now, so this method never
            // returns null.
            if (defcg == null)
                defcg = storeDefGroup(accountId);
            return defcg;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 查询某个组的联系人
     *
     * @param accountId 登录用户
     * @param groupId   查询的组
     * @return 该组的联系人的集合
     */
    public List<Contact> findContacts(int accountId, int groupId) {
        Cursor cursor = null;
        try {
            // Joins each member row to its profile row and keeps only members of the given account
            // and group whose property is 1, ordered by pre_type, then property, then member id.
            // The aliases are the names read back below.
            String sql = new StringBuffer().
                    append("select m.id mid,p.id pid,p.tn_netname netname,p.tn_miniblog miniblog,p.tn_about about,").
                    append("m.tn_customurl customurl,m.group_id groupid,m.userid userid,p.tn_gender gender,").
                    append("m.pre_type pre_type,m.pre_mode pre_mode,m.pre_status pre_status,p.tn_netnamepy pinyin,m.property property ").
                    append("from member as m, profile as p on m.profile_id = p.id where m.account_id=? ").
                    append("and m.group_id=? and m.property=? order by pre_type,property,m.id").
                    toString();
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql,
                    new String[]{String.valueOf(accountId),
                            String.valueOf(groupId),
                            String.valueOf(1)
                    }
            );
            // An empty result is split in two: a group id that exist() does not find in
            // contactgroup raises SQLiteException, while an existing but empty group returns null
            // rather than an empty list.
            if (cursor.getCount() <= 0) {
                if (!super.exist(groupId, "contactgroup"))
                    throw new SQLiteException("group [" + groupId + "] not exist.");
                return null;
            }
            List<Contact> contacts = new ArrayList<Contact>();
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                // Columns are fetched by their aliases from the select list, so renaming an alias
                // there requires the same change here.
                contact.setUsrId(cursor.getInt(cursor.getColumnIndex("userid")));
                contact.setId(cursor.getInt(cursor.getColumnIndex("mid")));
                contact.setCustomurl(cursor.getString(cursor.getColumnIndex("customurl")));
                contact.setPreType(cursor.getInt(cursor.getColumnIndex("pre_type")));
                contact.setPreMode(cursor.getInt(cursor.getColumnIndex("pre_mode")));
                contact.setPreStatus(cursor.getString(cursor.getColumnIndex("pre_status")));
                contact.setProperty(cursor.getInt(cursor.getColumnIndex("property")));

                // The group is attached as an object carrying only its id; no other group fields
                // are loaded.
                ContactGroup cGroup = new ContactGroup(cursor.getInt(cursor.getColumnIndex("groupid")));
                contact.setGroup(cGroup);

                // Profile fields come from the p columns, including the pinyin name stored in
                // tn_netnamepy.
                Profile profile = new Profile();
                profile.setId(cursor.getInt(cursor.getColumnIndex("pid")));
                profile.setNetname(cursor.getString(cursor.getColumnIndex("netname")));
                profile.setMiniblog(cursor.getString(cursor.getColumnIndex("miniblog")));
                profile.setAbout(cursor.getString(cursor.getColumnIndex("about")));
                profile.setGender(cursor.getInt(cursor.getColumnIndex("gender")));
                profile.setNetnamepy(cursor.getString(cursor.getColumnIndex("pinyin")));
                contact.setProfile(profile);

                contacts.add(contact);
            }
            return contacts;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
