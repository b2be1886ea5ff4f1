/*
 * Stores and queries chat messages in the message table through the database handle inherited from
 * DaoImpl, with one lazily created instance returned by get(). The queries fetch a page of one
 * conversation, inbox and outbox summaries grouped by the other party, per-sender counts of
 * messages in state 2, and the newest message between two users. The updates change state, and in
 * one case names, for one message, a list of ids or every message to a receiver. Each method
 * reopens the database into super.db before its statement. The three list queries return null, not
 * an empty list, when nothing matches.
 */
package com.valravik.factory;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.valravik.dao.impl.DaoImpl;
import com.valravik.dao.support.Storer;
import com.valravik.domain.Account;
import com.valravik.domain.Contact;
import com.valravik.domain.Message;
import com.valravik.dto.BoxMessage;
import com.valravik.system.Config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息记录模型访问.
 */
public class MessageDao extends DaoImpl {
    /**
     * Single shared instance, created on the first get() call.
     */
    private static MessageDao dao;

    public static MessageDao get() {
        if (dao == null)
            dao = new MessageDao();
        return dao;
    }

    private MessageDao() {
        super(null, Config.DB_NAME, Config.DB_VERSION);
    }

    /**
     * Passes the message to DaoImpl's save and returns its result.
     */
    public boolean save(Message message) {
        return super.save(message);
    }

    /**
     * 查询两个使用者之间的消息记录。
     *
     * @param userId1    使用者1的id
     * @param userId2    使用者2的id
     * @param limit      查询的行数，大于等于一。
     * @param offset     偏移量，大于等于零。
     * @return 两个使用者之间的最新消息记录。
     */
    public ArrayList<Message> findConversaionMessages(int userId1, int userId2, int limit, int offset) {
        Cursor cursor = null;
        try {
            Log.i("MessageDao.findConversaionMessages.start", String.valueOf(System.currentTimeMillis()));
            // The or-clause matches both directions of the conversation, so the arguments go in
            // the order userId1, userId2, userId2, userId1. Newest ids come first, so limit and
            // offset page backwards from the latest message.
            String sql = "select * from message where (tn_senderid = ? and tn_receiverid = ?) or (tn_senderid = ? and tn_receiverid = ?) order by id desc limit ? offset ?";
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql,
                    new String[]{String.valueOf(userId1), String.valueOf(userId2), String.valueOf(userId2), String.valueOf(userId1), String.valueOf(limit), String.valueOf(offset)});
            Log.i("MessageDao.findConversaionMessages.end", String.valueOf(System.currentTimeMillis()));
            // No rows returns null rather than an empty list.
            if (cursor.getCount() <= 0)
                return null;
            ArrayList<Message> messages = new ArrayList<Message>();
            while (cursor.moveToNext()) {
                // Inserting each row at index 0 reverses the descending order, so the page comes
                // back oldest first: ids read as 10, 9, 8 give a list of 8, 9, 10.
                messages.add(0, (Message) Storer.dbCursorToDomainObject(cursor, Message.class));
            }
            return messages;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 更新接收者所有消息的状态
     *
     * @param receiverId 登录用户。
     * @param status     消息的状态
     * @return 更新成功的行数。
     */
    public int updateMessagesState(Integer receiverId, int status) {
        ContentValues cvs = new ContentValues();
        cvs.put("state", status);

        super.db = openDatabase();
        String whereClause = new StringBuffer(16).
                append("tn_receiverid = ?").
                toString();

        // Changes the state of every message addressed to receiverId, whatever its sender or
        // current state, and returns the changed row count.
        return db.update("message", cvs, whereClause, new String[]{String.valueOf(receiverId)});
    }

    /**
     * 更新单条消息的状态.
     *
     * @param msgId    更新的消息Id
     * @param msgState 要更新的状态
     * @return 影响的行数
     */
    public int updateMessageState(int msgId, int msgState) {
        ContentValues cvs = new ContentValues();
        cvs.put("state", msgState);

        String whereClause = new StringBuffer(16).
                append("id").
                append("=?").
                toString();
        super.db = openDatabase();
        // Matches one message by its id column and returns the number of rows changed, 0 for an
        // unknown id.
        return super.db.update("message", cvs, whereClause, new String[]{String.valueOf(msgId)});
    }

    /**
     * 更新一组消息.
     *
     * @param receiverId 接收者
     * @param msgIds     消息id
     * @param msgState   更新的状态
     * @return 影响的行数
     */
    public int updateMessageState(int receiverId, int[] msgIds, int msgState) {
        // An empty id array returns -1 before any SQL is built, which callers can tell apart from
        // 0 rows updated.
        if (msgIds.length <= 0)
            return -1;
        StringBuffer whereClause = new StringBuffer(16).
                append("tn_receiverid").
                append("=? and ").
                append("id").
                append(" in(");
        // The ids are written straight into the IN list and the trailing comma is removed, so {3,
        // 5, 7} gives "tn_receiverid=? and id in(3,5,7)". Only the receiver id is bound as a
        // parameter.
        for (int msgId : msgIds)
            whereClause.append(msgId).append(',');
        whereClause.deleteCharAt(whereClause.length() - 1);
        whereClause.append(')');

        ContentValues cvs = new ContentValues();
        cvs.put("state", msgState);
        super.db = openDatabase();
        return super.db.update("message", cvs, whereClause.toString(), new String[]{String.valueOf(receiverId)});
    }

    /**
     * 读取收件箱消息
     *
     * @param receiverId 接收者
     * @param count      读取的数量
     * @param offset     偏移量
     * @return 按发送者分组的消息及其数量
     */
    public ArrayList<BoxMessage> findRecevedMessages(int receiverId, int count, int offset) {
        Cursor cursor = null;
        try {
            // One row per sender: count(id) is the number of messages from that sender to the
            // receiver. Rows sort by state first, then by descending id, before limit and offset
            // apply.
            String sql = "select *, count(id) count from message where tn_receiverid = ? group by tn_senderid order by state, id desc limit ? offset ?";
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql,
                    new String[]{String.valueOf(receiverId), String.valueOf(count), String.valueOf(offset)});
            if (cursor.getCount() <= 0)
                return null;
            ArrayList<BoxMessage> bms = new ArrayList<BoxMessage>();
            while (cursor.moveToNext()) {
                // The whole row is mapped to a Message, and the extra count column, read by name,
                // is paired with it in a BoxMessage.
                Message message = (Message) Storer.dbCursorToDomainObject(cursor, Message.class);
                int count1 = cursor.getInt(cursor.getColumnIndex("count"));
                BoxMessage bm = new BoxMessage(message, count1);
                bms.add(bm);
            }
            return bms;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 读取发件箱消息
     *
     * @param senderid 消息的发送方
     * @param count    读取的数量
     * @param offset   偏移量
     * @return 按接收者分组的消息及其数量
     */
    public ArrayList<BoxMessage> findSentMessages(int senderid, int count, int offset) {
        Cursor cursor = null;
        try {
            // Mirrors the inbox query, keyed on the sender and grouped by receiver. Ordering uses
            // id alone, without state.
            String sql = "select *, count(id) count from message where tn_senderid = ? group by tn_receiverid order by id desc limit ? offset ?";
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql,
                    new String[]{String.valueOf(senderid), String.valueOf(count), String.valueOf(offset)});
            if (cursor.getCount() <= 0)
                return null;
            ArrayList<BoxMessage> bms = new ArrayList<BoxMessage>();
            while (cursor.moveToNext()) {
                Message message = (Message) Storer.dbCursorToDomainObject(cursor, Message.class);
                int count1 = cursor.getInt(cursor.getColumnIndex("count"));
                BoxMessage bm = new BoxMessage(message, count1);
                bms.add(bm);
            }
            return bms;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 更新收件箱的消息。
     *
     * @param receiverId   接收者
     * @param msgIds       要批量更新的消息id
     * @param senderName   发送方新的名字
     * @param receiverName 接收放新的名字
     * @param msgState     更新的状态
     * @return 影响的行数
     */
    public int updateMessages(int receiverId, int[] msgIds, String senderName, String receiverName, int msgState) {
        // Same id-list handling as updateMessageState: empty input returns -1, otherwise the ids
        // go into an IN clause and only the receiver is bound.
        if (msgIds.length <= 0)
            return -1;
        StringBuffer whereClause = new StringBuffer(16).
                append("tn_receiverid").
                append("=? and ").
                append("id").
                append(" in(");
        for (int msgId : msgIds)
            whereClause.append(msgId).append(',');
        whereClause.deleteCharAt(whereClause.length() - 1);
        whereClause.append(')');

        ContentValues cvs = new ContentValues();
        cvs.put("state", msgState);
        // Besides state, the sender and receiver name columns are overwritten on every matched
        // row.
        cvs.put("tn_sendername", senderName);
        cvs.put("tn_receivername", receiverName);
        super.db = openDatabase();
        return super.db.update("message", cvs, whereClause.toString(), new String[]{String.valueOf(receiverId)});
    }

    /**
     * 获取所有未读的消息。
     *
     * @param usrId 登录的用户
     * @return 发送者会未读消息的个数的集合
     */
    public HashMap<Integer, Integer> readUnReadMessageCount(Integer usrId) {

        Cursor cursor = null;
        try {
            // Counts the messages to usrId in state 2, per sender. The columns are read back by
            // position, senderid at 0 and count at 1.
            String sql = "select tn_senderid senderid,count(tn_senderid) count from message where tn_receiverid = ? and state = ? group by tn_senderid";
            super.db = openDatabase();
            cursor = super.db.rawQuery(sql, new String[]{String.valueOf(usrId), String.valueOf(2)});
            // No match yields an empty map, not null. A sender missing from the map has no
            // messages in that state.
            HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
            while (cursor.moveToNext()) {
                Integer senderId = cursor.getInt(0);
                Integer count = cursor.getInt(1);
                map.put(senderId, count);
            }
            return map;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * 删除聊天痕迹。
     *
     * @param session 登录的用户
     * @param contact 删除的聊天记录的好友
     */
    public void deleteAllMessage(Account session, Contact contact) {
        // Deletes both directions of the conversation.
        super.db = openDatabase();
        String tableName = Storer.getStoreAnnotationTableName(Message.class);
        String where = "(tn_senderid = ? and tn_receiverid = ?) or (tn_receiverid = ? and tn_senderid = ?)";
        // senderId is the session's user and receiverId the contact's user. Binding them as s, r,
        // s, r makes the first clause match s to r and the second r to s.
        String senderId = String.valueOf(session.getUsrId());
        String receiverId = String.valueOf(contact.getUsrId());
        super.db.delete(tableName, where, new String[]{senderId, receiverId, senderId, receiverId});
    }

    /**
     * 查询两个使用者之间的最新消息记录。
     *
     * @param uid1    使用者1的id
     * @param uid2    使用者2的id
     * @return 两个使用者之间的最新消息记录。
     */
    public String findConversaionLastMessage(int uid1, int uid2) {
        Cursor cursor = null;
        try {
            // Takes the newest message in either direction by highest id, and limit 0,1 keeps only
            // that row. Returns its content, or null when the pair has no messages.
            String sql = "select tn_content from message where (tn_receiverid = ? and tn_senderid = ?) or (tn_senderid = ? and tn_receiverid = ?) order by id desc limit 0,1";
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql, new String[]{String.valueOf(uid1), String.valueOf(uid2), String.valueOf(uid1), String.valueOf(uid2)});
            if(cursor.moveToNext())
                return cursor.getString(0);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Same lookup as findConversaionLastMessage, but also returns the state, send time and sender
     * id, read by position in select order; null when no message exists.
     */
    public MessageAndState findLastMessageAndState(int uid1, int uid2) {
        Cursor cursor = null;
        try {
            String sql = "select tn_content,state,tn_systime,tn_senderid from message where (tn_receiverid = ? and tn_senderid = ?) or (tn_senderid = ? and tn_receiverid = ?) order by id desc limit 0,1";
            super.db = super.openDatabase();
            cursor = super.db.rawQuery(sql, new String[]{String.valueOf(uid1), String.valueOf(uid2), String.valueOf(uid1), String.valueOf(uid2)});
            if(cursor.moveToNext()) {
                MessageAndState mas = new MessageAndState();
                mas.lastMsg = cursor.getString(0);
                mas.msgState = cursor.getInt(1);
                mas.msgTime = cursor.getLong(2);
                mas.tn_senderid = cursor.getInt(3);
                return mas;
            }
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Plain holder for the newest message between two users; findLastMessageAndState sets its
     * fields directly.
     */
    public static class MessageAndState {
        public String lastMsg;
        public Integer msgState;
        public Integer tn_senderid;
        public Long msgTime;

        /**
         * Prints only the content and state, leaving out the sender id and time.
         */
        @Override
        public String toString() {
            return "MessageAndState{" +
                    "lastMsg='" + lastMsg + '\'' +
                    ", msgState=" + msgState +
                    '}';
        }
    }
}
