/*
 * Shares one SQLite helper across all instances and inserts, updates, deletes and looks up domain
 * objects by id, converting them through Storer. The helper sits in a static field that
 * getDatabaseHelper builds lazily, and the static fromSdcard flag chooses the helper type only
 * when none exists yet. Each data method reassigns db from openDatabase before use, so a closed or
 * replaced handle is reacquired. Both helpers create or upgrade the schema through Storer, once
 * for each class that StoreRegistrar.getAllNeedStoreList returns.
 */
package com.valravik.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.valravik.dao.Dao;
import com.valravik.dao.StoreRegistrar;
import com.valravik.dao.domain.DomainObject;
import com.valravik.dao.support.Storer;
import com.valravik.system.Config;
import com.valravik.ui.ActivityGlobal;
import com.valravik.utils.DBDataUpdateUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import junit.framework.Assert;

public class DaoImpl implements Dao {

    protected SQLiteDatabase db;

    protected Context context;
    private static boolean fromSdcard = false;
    /**
     * Set to null by the catch in openDatabase, and by close() when it completes, so that the next
     * getDatabaseHelper call builds a fresh helper.
     */
    private static SQLiteOpenHelper DBHelper;

    private static synchronized SQLiteOpenHelper getDatabaseHelper() {
        if (DBHelper == null) {
            if(fromSdcard){
                DBHelper = new SDDatabaseHelper(ActivityGlobal.getContext(),Config.DB_NAME,Config.DB_VERSION);
            }else{
                DBHelper = new DatabaseHelper(ActivityGlobal.getContext(),Config.DB_NAME,Config.DB_VERSION);
            }
        }
        return DBHelper;
    }

    /**
     * The parameters are not read: the context comes from ActivityGlobal, and the name and version
     * come from Config. A retry with fromSdcard set happens only for an SQLiteException whose
     * message is "unable to open database file", compared ignoring case; any other SQLiteException
     * propagates.
     */
    public DaoImpl(Context context,String dbName, int version) {
        try{
            fromSdcard = false;
            this.context = ActivityGlobal.getContext();
            db = openDatabase();
        }catch (SQLiteException e){
            if("unable to open database file".equalsIgnoreCase(e.getMessage())){
                close();
                // This takes effect only for the next helper built, that is, when DBHelper is null
                // at the following getDatabaseHelper call.
                fromSdcard = true;
                this.context = ActivityGlobal.getContext();
                db = openDatabase();
            }else{
                throw e;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Retries once. A read-only handle is closed and requested again from the same helper. On
     * SQLiteException the helper is discarded and rebuilt, and an exception from the rebuilt
     * helper reaches the caller.
     */
    protected static synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db;
        try {
            db = getDatabaseHelper().getWritableDatabase();
            if (db.isReadOnly()) {
                db.close();
                db = getDatabaseHelper().getWritableDatabase();
            }
            return db;
        } catch (SQLiteException ex) {
            getDatabaseHelper().close();
            DBHelper = null;
            db = getDatabaseHelper().getWritableDatabase();
            return db;
        }
    }

    /**
     * Any exception is swallowed so that cleanup during construction cannot throw.
     */
    private synchronized void close() {
        try {
            getDatabaseHelper().close();
            db.close();
            db = null;
            DBHelper = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Opens Config.DB_FOLDER + Config.DB_NAME directly by plain concatenation, so DB_FOLDER must
     * end with a separator. Its getWritableDatabase does not call super, so that path skips
     * SQLiteOpenHelper's create and upgrade handling, and the constructor checks the version
     * itself.
     */
    public static class SDDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Shared by all instances, and reopened whenever it is null or closed.
         */
        static SQLiteDatabase database;
        
        @Override
        public SQLiteDatabase getWritableDatabase(){
        	if(database==null || !database.isOpen()){
        		database = SQLiteDatabase.openOrCreateDatabase(Config.DB_FOLDER+Config.DB_NAME, null);
        	}
        	return database;
        }

        public SDDatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Config.DB_FOLDER+Config.DB_NAME, null);
            int oldVersion = db.getVersion();
            // Version 0 marks a new file. With stored 0 and version 5, onCreate runs and the
            // version is set to 5, so no upgrade follows. With stored 3 and version 5,
            // onUpgrade(db, 3, 5) runs and then the version is set to 5. A stored version above
            // the target is left as is.
            if(oldVersion==0){
            	onCreate(db);
            	db.setVersion(version);
            	oldVersion = version;
            }
        	if (oldVersion<version) {
				onUpgrade(db, oldVersion, version);
				db.setVersion(version);
			}
        	
        }

        /**
         * The transaction is marked successful only after every table has been created.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            ArrayList<Class<? extends DomainObject>> list = StoreRegistrar.getAllNeedStoreList();
            for (Class<? extends DomainObject> clazz : list) {
                Storer.generateCreate(clazz, db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        /**
         * DBDataUpdateUtils.update runs after the schema transaction has ended, outside it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();
            ArrayList<Class<? extends DomainObject>> list = StoreRegistrar.getAllNeedStoreList();
            for (Class<? extends DomainObject> clazz : list) {
                Storer.generateUpdate(clazz, db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            DBDataUpdateUtils.update(db, oldVersion, newVersion);
        }
    }

    /**
     * Uses the framework's default database location, and SQLiteOpenHelper calls onCreate or
     * onUpgrade on the first getWritableDatabase. The method bodies match SDDatabaseHelper's.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            ArrayList<Class<? extends DomainObject>> list = StoreRegistrar.getAllNeedStoreList();
            for (Class<? extends DomainObject> clazz : list) {
                Storer.generateCreate(clazz, db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();
            ArrayList<Class<? extends DomainObject>> list = StoreRegistrar.getAllNeedStoreList();
            for (Class<? extends DomainObject> clazz : list) {
                Storer.generateUpdate(clazz, db);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            DBDataUpdateUtils.update(db, oldVersion, newVersion);
        }
    }

    /**
     * Returns true only for a new insert. If a row with d's id exists, that row is updated and
     * false is returned. An id with no matching row is inserted under that id, because the values
     * include the id column.
     */
    @Override
    public boolean save(DomainObject d) {
        if (d == null) {
            return false;
        }
        if (d.getId() != null) {
            DomainObject ro = findById(d.getId(), d.getClass());
            if (ro != null) {
                update(d);
                return false;
            }
        }
        String tableName = Storer.getStoreAnnotationTableName(d.getClass());
        ContentValues values = null;
        try {
            values = Storer.getStoreContentValues(d);
        } catch (NoSuchMethodException e) {
            // assertEquals with 1 and 0 always fails, so a reflection error throws
            // AssertionFailedError before any insert.
            Assert.assertEquals("NoSuchMethodException", 1, 0);
        } catch (InvocationTargetException e) {
            Assert.assertEquals("InvocationTargetException", 1, 0);
        } catch (IllegalAccessException e) {
            Assert.assertEquals("IllegalAccessException", 1, 0);
        } catch (ClassNotFoundException e) {
            Assert.assertEquals("ClassNotFoundException", 1, 0);
        } catch (InstantiationException e) {
            Assert.assertEquals("InstantiationException", 1, 0);
        }
        db = openDatabase();
        // The returned rowid equals the id column, which is an INTEGER PRIMARY KEY. A failed
        // insert returns -1, and that value is then set as the id.
        long id = db.insert(tableName, null, values);
        d.setId((int) id);
        return true;
    }

    @Override
    public void delete(int id, Class<? extends DomainObject> clazz) {
        String tableName = Storer.getStoreAnnotationTableName(clazz);
        db = openDatabase();
        db.delete(tableName, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * After the delete the id is cleared, so a later save inserts a new row.
     */
    @Override
    public void delete(DomainObject domainObject) {
        Assert.assertNotNull("DomainObject doesn't be saved.", domainObject.getId());
        delete(domainObject.getId(), domainObject.getClass());
        domainObject.setId(null);
    }

    /**
     * Null fields are absent from the values, so their columns keep their old contents. When no
     * row matches, nothing is written.
     */
    @Override
    public void update(DomainObject domainObject) {
        String tableName = Storer.getStoreAnnotationTableName(domainObject.getClass());
        ContentValues values = null;
        try {
            values = Storer.getStoreContentValues(domainObject);
        } catch (NoSuchMethodException e) {
            Assert.assertEquals("NoSuchMethodException", 1, 0);
        } catch (InvocationTargetException e) {
            Assert.assertEquals("InvocationTargetException", 1, 0);
        } catch (IllegalAccessException e) {
            Assert.assertEquals("IllegalAccessException", 1, 0);
        } catch (ClassNotFoundException e) {
            Assert.assertEquals("ClassNotFoundException", 1, 0);
        } catch (InstantiationException e) {
            Assert.assertEquals("InstantiationException", 1, 0);
        }
        db = openDatabase();
        db.update(tableName, values, "id=?", new String[]{String.valueOf(domainObject.getId())});
    }

    /**
     * The table name is concatenated into the SQL and the id is bound as a parameter. A null
     * result means either no row matched or Storer failed to map the row.
     */
    @Override
    public DomainObject findById(int id, Class<? extends DomainObject> clazz) {
        String tableName = Storer.getStoreAnnotationTableName(clazz);
        db = openDatabase();
        Cursor cursor = db.rawQuery("select * from " + tableName + " where id = ?",
                new String[]{String.valueOf(id)});
        DomainObject domainObject = null;
        if (cursor.moveToFirst()) {
            domainObject = Storer.dbCursorToDomainObject(cursor, clazz);
        }
        cursor.close();
        return domainObject;
    }
    /*
     * 判断某张表中是否存在指定的Id的记录.
     */
    public boolean exist(int id,String tablename){
    	// tablename is used verbatim, so callers pass the stored name, for example tn_user for an
    	// unannotated class User. The row count decides the result.
    	StringBuffer buffer=new StringBuffer("select ").append("1")
        .append(" from ").append(tablename).append(" where ").append("id")
        .append(" =  ?");
        db=openDatabase();
        Cursor cursor=db.rawQuery(buffer.toString(), new String[] {String.valueOf(id)});
        int j=cursor.getCount();
        cursor.close();
        return j>0;
    }
}
