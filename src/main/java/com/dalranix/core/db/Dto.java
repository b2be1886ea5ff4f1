/*
 * Abstract base for stored records: each subclass carries an integer id and a string map of raw
 * column values, and supplies its own create-table SQL, row values and map-to-fields conversion.
 */
package com.dalranix.core.db;

import android.content.ContentValues;

import java.util.HashMap;

/**
 * Dto , data transfer object
 */
public abstract class Dto {

    public int id;

    /**
     * Raw column values keyed by column name; the map constructor copies entries into this map.
     */
    protected HashMap<String, String> data = new HashMap<>();

    public Dto() {
    }

    public Dto(HashMap<String, String> data) {
        this.data.putAll(data);
    }


    protected abstract <T extends Dto> T cursorToDto();

    protected abstract String getCreateSQL();

    protected abstract ContentValues getContentValues();


}
