/*
 * Looks up a stored Account by user id through a lazily created singleton DAO, which opens the
 * Config database with the ActivityGlobal context. AppFactory.saveSession uses the result to
 * choose between inserting a new account and reusing an existing row.
 */
package com.valravik.factory;

import android.database.Cursor;

import com.valravik.dao.impl.DaoImpl;
import com.valravik.dao.support.Storer;
import com.valravik.domain.Account;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;

public class AccountDao extends DaoImpl {

    private static AccountDao dao;

    public static AccountDao get() {
        if (dao == null) {
            dao = new AccountDao();
        }
        return dao;
    }

    private AccountDao() {
        super(ActivityGlobal.getContext(), Config.DB_NAME, Config.DB_VERSION);
    }

    public Account findAccountByUid(Integer usrId) {
        Cursor cursor = null;
        try {
            db = openDatabase();
            cursor = db.rawQuery("select * from account where userid=?", new String[] { String.valueOf(usrId) });
            // Only the first matching row is mapped; no match gives null.
            if (!cursor.moveToNext()) return null;
            return (Account) Storer.dbCursorToDomainObject(cursor, Account.class);
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
