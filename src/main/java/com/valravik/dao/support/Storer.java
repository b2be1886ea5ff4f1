/*
 * Maps DomainObject classes onto SQLite tables by reflection over the @NeedStore fields of a class
 * and all its superclasses. generateCreate and generateUpdate build or extend the schema.
 * getStoreContentValues reads an object through its getters into ContentValues, and
 * dbCursorToDomainObject fills a new instance through its setters from the current cursor row.
 * Writing and reading both derive names through getStoreAnnotationTableName and generateFieldName,
 * so the column names agree. Accessors are found by derived names on the class that declares each
 * field, so every stored field needs matching getters and setters there.
 */
package com.valravik.dao.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.valravik.dao.StoreRegistrar;
import com.valravik.dao.annotation.NeedStore;
import com.valravik.dao.domain.DomainObject;
import com.valravik.utils.DBDataCreateUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import junit.framework.Assert;

/**
 * SQL生成&值转换助手
 *
 */
public final class Storer {

    /**
     * Creates the table, then adds one column per annotated field, then calls
     * DBDataCreateUtils.onTableCreate with the original class. CREATE_TABLE has no IF NOT EXISTS,
     * so this fails on an existing table. Column names must be unique across the hierarchy,
     * because SQLite rejects adding an existing column.
     */
    public static void generateCreate(Class<? extends DomainObject> clazz, SQLiteDatabase db) {
    	// clazz is walked up the hierarchy below, so the original class is kept here for the final
    	// callback.
    	Class<? extends DomainObject> srcClazz = clazz;
        String tableName = createTable(clazz, db);
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(NeedStore.class)) {
                NeedStore store = field.getAnnotation(NeedStore.class);
                String filedName = generateFieldName(store.name(), field.getName());
                // A default name always carries the tn_ prefix (a field named id becomes tn_id).
                // Only a field annotated with name "id" is skipped, which leaves the primary key
                // from CREATE_TABLE in place.
                if (!"id".equals(filedName)) {
                    alterAndAddColumn(db, tableName, field, filedName);
                    if (store.index()) {
                        createIndexColumn(db, tableName, filedName);
                    }
                }
            }
        }
        // Walks every superclass up to Object. Object declares no annotated fields, so that last
        // step adds nothing.
        while(clazz.getSuperclass()!=null){
        	clazz = (Class<? extends DomainObject>) clazz.getSuperclass();
            fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(NeedStore.class)) {
                    NeedStore store = field.getAnnotation(NeedStore.class);
                    String filedName = generateFieldName(store.name(), field.getName());
                    if (!"id".equals(filedName)) {
                        alterAndAddColumn(db, tableName, field, filedName);
                        if (store.index()) {
                            createIndexColumn(db, tableName, filedName);
                        }
                    }
                }
            }        	
        }

        DBDataCreateUtils.onTableCreate(db, srcClazz);
    }

    public static void generateUpdate(Class<? extends DomainObject> clazz, SQLiteDatabase db) {
        String tableName = Storer.getStoreAnnotationTableName(clazz);
        Cursor c = db.rawQuery("PRAGMA table_info('" + tableName + "')", new String[]{});
        if (c.getCount() == 0) {
            generateCreate(clazz, db);
        } else {
            HashMap<String, String> columnMap = new HashMap<String, String>();
            while (c.moveToNext()) {
                String columnName = c.getString(c.getColumnIndex("name"));
                String columnType = c.getString(c.getColumnIndex("type"));
                columnMap.put(columnName, columnType);
            }
            c.close();

            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(NeedStore.class)) {
                    NeedStore store = field.getAnnotation(NeedStore.class);
                    String columnName = generateFieldName(store.name(), field.getName());
                    // The id column is always present, so a field named "id" never reaches
                    // alterAndAddColumn. Only columns that already existed get the index call,
                    // which IF NOT EXISTS makes repeatable; a column added in this pass is not
                    // indexed in it.
                    if (columnMap.containsKey(columnName)) {
                        if (store.index()) {
                            createIndexColumn(db, tableName, columnName);
                        }
                    } else {
                        alterAndAddColumn(db, tableName, field, columnName);
                    }
                }
            }
            while(clazz.getSuperclass()!=null){
            	clazz = (Class<? extends DomainObject>) clazz.getSuperclass();
                fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    if (field.isAnnotationPresent(NeedStore.class)) {
                        NeedStore store = field.getAnnotation(NeedStore.class);
                        String columnName = generateFieldName(store.name(), field.getName());
                        if (columnMap.containsKey(columnName)) {
                            if (store.index()) {
                                createIndexColumn(db, tableName, columnName);
                            }
                        } else {
                            alterAndAddColumn(db, tableName, field, columnName);
                        }
                    }
                }            	
            }
        }
    }

    /**
     * Fields declared on the object's class and on each superclass are read; id is added
     * separately at the end.
     */
    public static ContentValues getStoreContentValues(DomainObject d) throws NoSuchMethodException,
            InvocationTargetException, IllegalAccessException, ClassNotFoundException, InstantiationException {
        Assert.assertNotNull(d);
        ContentValues values = new ContentValues();
        for (Class<?> cls = d.getClass(); cls != null; cls = cls.getSuperclass()) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.isAnnotationPresent(NeedStore.class)) {
                // Derives the getter name from the field: a primitive boolean active gives
                // isActive, and a Boolean active gives getActive. The getter must be declared on
                // cls itself, because getDeclaredMethod ignores inherited methods.
                String methodName = generateGetMethod(f);
                NeedStore nts = f.getAnnotation(NeedStore.class);
                String columnName = generateFieldName(nts.name(), f.getName());
                // A reference to another store object is stored as that object's id. getId is
                // looked up on the referenced type's direct superclass, and the assertion requires
                // that the referenced object was saved first. A null reference adds nothing.
                if (StoreRegistrar.isStoreObject(f.getType())) {
                    Class<?> doClass = Class.forName(f.getType().getName());
                    Method doMethod = cls.getDeclaredMethod(methodName);
                    Object doObject = doMethod.invoke(d);
                    if (doObject != null) {
                        Method getIdMethod = doClass.getSuperclass().getDeclaredMethod(Helper.GET_ID);
                        Object doIdValue = getIdMethod.invoke(doObject);
                        Assert.assertNotNull("DomainObject field " + f.getName() + " does not be stored, " +
                                "make sure " + f.getName() + " has been saved.", doIdValue);
                        values.put(columnName, (Integer) doIdValue);
                    }
                } else {
                    Class dataType;
                    Method getMethod = cls.getDeclaredMethod(methodName);
                    Object value = getMethod.invoke(d);
                    // Null values are left out of the map, so an insert leaves the column NULL and
                    // an update keeps its old value.
                    if (value != null) {
                        dataType = value.getClass();
                        // invoke returns primitives boxed, so the wrapper checks do the matching.
                        // Enums are stored by name(), and any other type is cast to String, so
                        // fields of other types must hold Strings.
                        if (dataType.equals(Integer.class) || dataType.equals(int.class)) {
                            values.put(columnName, (Integer) value);
                        } else if (dataType.equals(Boolean.class) || dataType.equals(boolean.class)) {
                            values.put(columnName, (Boolean) value);
                        } else if (dataType.equals(Long.class) || dataType.equals(long.class)) {
                            values.put(columnName, (Long) value);
                        } else if (dataType.equals(Float.class) || dataType.equals(float.class)) {
                            values.put(columnName, (Float) value);
                        } else if (dataType.equals(Double.class) || dataType.equals(double.class)) {
                            values.put(columnName, (Double) value);
                        } else if(dataType.isEnum()){
                        	values.put(columnName, ((Enum<?>)value).name());
                        }else {
                            values.put(columnName, (String) value);
                        }
                    }
                }
            }
        }
        }
        // Unlike the getDeclaredMethod calls above, getMethod also finds a public getId inherited
        // from a superclass. The id is written to the literal column "id".
        Method idMethod = d.getClass().getMethod(Helper.GET_ID);
        Integer id = (Integer) idMethod.invoke(d);
        if (id != null) {
            values.put("id", id);
        }
        return values;
    }

    /**
     * Needs a public no-argument constructor, and reads the cursor's current row, which the caller
     * must already have moved to. Any failure, including one inside invokeValueToObject, prints
     * the stack trace and returns null instead of throwing.
     */
    public static DomainObject dbCursorToDomainObject(Cursor c, Class<? extends DomainObject> clazz) {
        DomainObject domainObject = null;
        try {
            Class<?> zoClass = Class.forName(clazz.getName());
            Constructor<?> constructor = zoClass.getConstructor();
            Object out = constructor.newInstance();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isAnnotationPresent(NeedStore.class)) {
                    invokeValueToObject(c, clazz, out, field);
                }
            }
            while(clazz.getSuperclass()!=null){
            	clazz = (Class<? extends DomainObject>) clazz.getSuperclass();
                fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    if (field.isAnnotationPresent(NeedStore.class)) {
                        invokeValueToObject(c, clazz, out, field);
                    }
                }
            }
            domainObject = (DomainObject) out;
        } catch (Exception ex) {
        	//如果异常了,就认为返回空指针.
        	ex.printStackTrace();
        }
        return domainObject;
    }

    /**
     * Reads one column and passes its value to the field's setter. The setter is looked up by the
     * declared field type on clazz, which is the class that declares the field.
     */
    private static void invokeValueToObject(Cursor c, Class<? extends DomainObject> clazz, Object out, Field field) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, InstantiationException {
        NeedStore store = field.getAnnotation(NeedStore.class);
        String columnName = generateFieldName(store.name(), field.getName());
        String methodName = generateSetMethod(field);
        Class<?> fieldType = field.getType();
        Method method;
        if (StoreRegistrar.isStoreObject(fieldType)) {
            // A reference becomes a new instance of its type with only setId applied, not a loaded
            // row. A NULL column passes null to the setter instead.
            Class<?> doClass = Class.forName(fieldType.getName());
            Constructor<?> doConstructor = doClass.getConstructor();
            Object doObject = doConstructor.newInstance();
            Integer doId = c.getInt(c.getColumnIndex(columnName));
            Method setIdMethod = doClass.getSuperclass().getDeclaredMethod(Helper.SET_ID, Integer.class);
            setIdMethod.invoke(doObject, doId);
            method = clazz.getDeclaredMethod(methodName, fieldType);
            method.invoke(out, c.isNull(c.getColumnIndex(columnName)) ? null : doObject);
        } else {
            Object value;
            if (fieldType.equals(Integer.class) || fieldType.equals(int.class)) {
                value = c.getInt(c.getColumnIndex(columnName));
            } else if (fieldType.equals(Boolean.class) || fieldType.equals(boolean.class)) {
                // Booleans are stored as integers, so only 1 reads as true and any other value
                // reads as false.
                value = (c.getInt(c.getColumnIndex(columnName)) == 1);
            } else if (fieldType.equals(Long.class) || fieldType.equals(long.class)) {
                value = c.getLong(c.getColumnIndex(columnName));
            } else if (fieldType.equals(Float.class) || fieldType.equals(float.class)) {
                value = c.getFloat(c.getColumnIndex(columnName));
            } else if (fieldType.equals(Double.class) || fieldType.equals(double.class)) {
                value = c.getDouble(c.getColumnIndex(columnName));
            } else if(fieldType.isEnum()){
                // Turns the stored name() back into its constant. A NULL or unknown name throws,
                // and dbCursorToDomainObject then returns null for the whole row.
                value = Enum.valueOf((Class<Enum>)Class.forName(fieldType.getName()), c.getString(c.getColumnIndex(columnName)));
            } else {
                value = c.getString(c.getColumnIndex(columnName));
            }
            method = clazz.getDeclaredMethod(methodName, fieldType);
            method.invoke(out, value);
        }
    }

    /**
     * Uses "is" only for primitive boolean fields and upper-cases the first letter; for example,
     * userName gives getUserName.
     */
    private static String generateGetMethod(Field field) {
        String filedName = field.getName();
        field.setAccessible(true);
        boolean isSmallBoolean = field.getType().equals(boolean.class);
        return (isSmallBoolean ? Helper.IS : Helper.GET) + String.valueOf(Character.toUpperCase(filedName.charAt(0))) + filedName.substring(1);
    }

    /**
     * Uses "set" for every type, including boolean; for example, count gives setCount.
     */
    private static String generateSetMethod(Field field) {
        String filedName = field.getName();
        field.setAccessible(true);
        return Helper.SET + String.valueOf(Character.toUpperCase(filedName.charAt(0))) + filedName.substring(1);
    }

    public static String getStoreAnnotationTableName(Class<? extends DomainObject> clazz) {
        String tableName = Helper.SUFFIX + clazz.getSimpleName().toLowerCase();
        if (clazz.isAnnotationPresent(NeedStore.class)) {
            NeedStore ft = clazz.getAnnotation(NeedStore.class);
            if (!"".equals(ft.name())) {
                tableName = ft.name();
            }
        }
        return tableName;
    }

    /**
     * fieldName is the annotation's name and is used verbatim when it is non-empty. Otherwise
     * defaultName is lowercased and prefixed; for example, userName gives tn_username.
     */
    public static String generateFieldName(String fieldName, String defaultName) {
        String filedName = fieldName;
        if (TextUtils.isEmpty(fieldName)) {
            filedName = defaultName;
            filedName = Helper.SUFFIX + filedName.toLowerCase();
        }
        return filedName;
    }

    /**
     * Runs the CREATE_TABLE template, which gives a table with only the id column, and returns the
     * name for the column additions.
     */
    public static String createTable(Class<? extends DomainObject> clazz, SQLiteDatabase db) {
        String tableName = getStoreAnnotationTableName(clazz);
        db.execSQL(String.format(Helper.CREATE_TABLE, tableName));
        return tableName;
    }

    /**
     * For example, a boolean field active on table tn_user runs "alter table tn_user add column
     * tn_active integer;".
     */
    public static void alterAndAddColumn(SQLiteDatabase db, String tableName, Field field, String filedName) {
        Class<?> fieldType = field.getType();
        db.execSQL(String.format(Helper.ALTER_TABLE_ADD_COLUMN, tableName, filedName, Helper.getColumnType(fieldType)));
    }

    /**
     * The index name is idx_ followed by the table and column joined with "_"; for example,
     * idx_tn_user_tn_name.
     */
    public static void createIndexColumn(SQLiteDatabase db, String tableName, String filedName) {
        String indexName = tableName + "_" + filedName;
        db.execSQL(String.format(Helper.CREATE_INDEX, indexName, tableName, filedName));
    }
}
