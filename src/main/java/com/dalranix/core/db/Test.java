/*
 * Sample record with an id and one text column, showing the create-table SQL, the content values
 * and the conversion from the raw column map.
 */
package com.dalranix.core.db;

import android.content.ContentValues;

import java.util.HashMap;

public class Test extends Dto {

    public String test = "dddddd";

    public Test() {
    }

    protected Test(HashMap<String, String> data) {
        super(data);
    }

    @Override
    protected <T extends Dto> T cursorToDto() {
        // A missing "id" key becomes the string "null", which Integer.valueOf rejects with a
        // NumberFormatException.
        id = Integer.valueOf("" + data.get("id"));
        test = data.get("test").toString();
        // The raw map is emptied and dropped once converted, so each instance can be converted
        // only once.
        data.clear();
        data = null;
        return (T) this;
    }

    @Override
    protected String getCreateSQL() {
        // The table is named after the runtime class's simple name, giving "Test" here.
        return "create table " + this.getClass().getSimpleName() + " (id integer PRIMARY KEY AUTOINCREMENT NOT NULL,test text);";
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("test", test);
        return values;
    }


}
