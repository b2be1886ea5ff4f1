/*
 * Holds the SQL templates and name prefix that Storer uses, and maps a Java field type to the
 * SQLite type of its column.
 */
package com.valravik.dao.support;

import com.valravik.dao.StoreRegistrar;

import java.util.HashMap;

/**
 * SQLite数据库Util类
 *
 */
public final class Helper {

    /**
     * Prepended to lowercased class and field names; for example, class User gives table tn_user.
     */
    public static final String SUFFIX = "tn_";
    public static final String IS = "is";
    public static final String GET = "get";
    public static final String SET = "set";
    public static final String GET_ID = "getId";
    public static final String SET_ID = "setId";
    /**
     * A table starts with only the id column, and every other column is added afterwards with
     * ALTER_TABLE_ADD_COLUMN.
     */
    public static final String CREATE_TABLE = "create table %1$s ("
            + "id" + " integer PRIMARY KEY AUTOINCREMENT NOT NULL);";
    public static final String ALTER_TABLE_ADD_COLUMN = "alter table %1$s add column %2$s %3$s;";
    public static final String CREATE_INDEX = "CREATE INDEX IF NOT EXISTS idx_%1$s ON %2$s('%3$s');";
    public static final String CREATE_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS index_%1$s ON %2$s('%3$s');";

    private final static String NUMERIC = "NUMERIC";
    private final static String INTEGER = "integer";
    private final static String TEXT = "text";
    private final static String REAL = "REAL";
    /**
     * Double.class is put twice. The later REAL entry replaces TEXT, so Double maps to REAL.
     */
    private static final HashMap<Class, String> fieldColumnMap = new HashMap<Class, String>() {
        {
        	put(Double.class, TEXT);
            put(int.class, INTEGER);
            put(Integer.class, NUMERIC);
            put(long.class, NUMERIC);
            put(Long.class, NUMERIC);
            put(boolean.class, INTEGER);
            put(Boolean.class, INTEGER);
            put(Float.class, REAL);
            put(float.class, REAL);
            put(Double.class, REAL);
            put(double.class, REAL);
        }
    };

    /**
     * Types accepted by StoreRegistrar.isStoreObject become integer columns holding the referenced
     * id. Unlisted types such as String or enums get text. For example, long.class gives NUMERIC.
     */
    public static String getColumnType(Class clazz) {
        if (StoreRegistrar.isStoreObject(clazz)) {
            return INTEGER;
        } else if(fieldColumnMap.containsKey(clazz)){
            return fieldColumnMap.get(clazz);
        }
        else{
        	return TEXT;
        }
    }
}
