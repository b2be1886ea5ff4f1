/*
 * Implements AppDao from two sources. Address and occupation lookups go to PullXMLReader, while
 * findPayment queries the payment table through the database opened by DaoImpl. save and update
 * have no body here, so the inherited DaoImpl versions fulfil the interface.
 */
package com.valravik.factory;

import android.content.Context;
import android.database.Cursor;

import com.valravik.dao.impl.DaoImpl;
import com.valravik.dao.support.Storer;
import com.valravik.domain.Account;
import com.valravik.domain.Address;
import com.valravik.domain.Occupation;
import com.valravik.pay.Payment;
import com.valravik.utils.PullXMLReader;

import java.util.ArrayList;

public class AppDaoImpl extends DaoImpl implements AppDao {

    /**
     * Built eagerly with a null context, a null name and version 0. AppFactory.getAppDao keeps its
     * own instance built from the context and Config, so get() and getAppDao return different
     * objects.
     */
    private static AppDao dao = new AppDaoImpl(null, null, 0);

    public static AppDao get() {
        if (dao == null) {
            dao = new AppDaoImpl(null, null, 0);
        }
        return dao;
    }

    public AppDaoImpl(Context context, String dbName, int dbVersion) {
        super(context, dbName, dbVersion);
    }

    @Override
    public Address getAddressByAddressId(int id) {
        return PullXMLReader.readAddress(id);
    }

    @Override
    public ArrayList<Address> getAddressesByParentId(int id) {
        return PullXMLReader.readAddresses(id);
    }

    @Override
    public Occupation getOccupationByOccupationId(int occupationId) {
        return PullXMLReader.readOccupation(occupationId);
    }

    @Override
    public ArrayList<Occupation> getAllOccupations() {
        return PullXMLReader.readOccupations();
    }

    @Override
    public Payment findPayment(Account account, int contactUserId, String where) {
        db = openDatabase();
        Cursor cursor;
        String sql = "select * from payment where tn_where = ? and account_id = ? and contact_user_id = ? and tn_success = 0";
        // For "002" only tn_where and tn_success are matched, so account and contactUserId are
        // ignored and account may be null on this branch.
        if ("002".equals(where)) {
            sql = "select * from payment where tn_where = ? and tn_success = 0";
            cursor = db.rawQuery(sql, new String[] { where });
        } else {
            cursor = db.rawQuery(sql,
                    new String[] { where, String.valueOf(account.getId()), String.valueOf(contactUserId) });
        }
        try {
            // Only the first row with tn_success = 0 is mapped, and no row gives null; the finally
            // block closes the cursor on both paths.
            if (!cursor.moveToFirst()) return null;
            return (Payment) Storer.dbCursorToDomainObject(cursor, Payment.class);
        } finally {
            cursor.close();
        }
    }
}
