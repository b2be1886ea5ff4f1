/*
 * Represents one reply to a mood and moves it between a Parcel, a local table row and the
 * inherited data map, in the same way as Mood. The parent mood is referenced by moodId as text,
 * mrId is unique in the table, and id is left for the database to assign.
 */
package com.valravik.dto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalranix.core.db.Dto;

import java.util.HashMap;

/**
 * 心情的评论
 */
public class MoodReply extends Dto implements Parcelable {

    public long mrId;//mood reply id
    public String moodId;
    public String content;
    public String uid;
    public String tinyurl;
    public int sex;
    public String customurl;
    public String name;
    public String mainurl;
    public String active;
    public String headurl;
    public long reply_time;//回复时间
    public long save_time;//保存到本地的时间

    public MoodReply() {
    }

    public MoodReply(HashMap map) {
        super(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The written order must match the reads in CREATOR one for one; reply_time sits between
        // active and headurl in both.
        parcel.writeInt(id);
        parcel.writeLong(mrId);

        parcel.writeString(content);
        parcel.writeString(moodId);
        parcel.writeString(uid);
        parcel.writeString(tinyurl);
        parcel.writeInt(sex);
        parcel.writeString(customurl);
        parcel.writeString(name);
        parcel.writeString(mainurl);
        parcel.writeString(active);
        parcel.writeLong(reply_time);
        parcel.writeString(headurl);
    }

    public static final Creator<MoodReply> CREATOR = new Creator<MoodReply>() {
        @Override
        public MoodReply createFromParcel(Parcel parcel) {
            MoodReply mr = new MoodReply();
            mr.id = parcel.readInt();
            mr.mrId = parcel.readLong();
            mr.content = parcel.readString();
            mr.moodId = parcel.readString();
            mr.uid = parcel.readString();

            mr.tinyurl = parcel.readString();
            mr.sex = parcel.readInt();
            mr.customurl = parcel.readString();
            mr.name = parcel.readString();
            mr.mainurl = parcel.readString();

            mr.active = parcel.readString();
            mr.reply_time = parcel.readLong();
            mr.headurl = parcel.readString();
            return mr;
        }

        @Override
        public MoodReply[] newArray(int i) {
            return new MoodReply[i];
        }
    };

    @Override
    protected <T extends Dto> T cursorToDto() {
        // Numeric columns go through Integer.valueOf or Long.valueOf, so a missing or non-numeric
        // value throws NumberFormatException before any later field is set.
        id = Integer.valueOf(data.get("id"));
        mrId = Long.valueOf(data.get("mrId"));
        moodId = data.get("moodId");
        content = data.get("content");
        uid = data.get("uid");
        tinyurl = data.get("tinyurl");
        sex = Integer.valueOf(data.get("sex"));
        customurl = data.get("customurl");
        name = data.get("name");
        mainurl = data.get("mainurl");
        active = data.get("active");
        headurl = data.get("headurl");
        reply_time = Long.valueOf(data.get("reply_time"));
        save_time = Long.valueOf(data.get("save_time"));
        // Clearing and nulling data releases the loaded row once it is copied; calling cursorToDto
        // again on the same object would dereference a null map.
        data.clear();
        data = null;
        return (T) this;
    }

    @Override
    protected String getCreateSQL() {
        // Yields a table named MoodReply; sex is stored as text and parsed back in cursorToDto,
        // while the two time columns use BIGINT.
        return "create table " + getClass().getSimpleName()
                + " (id integer PRIMARY KEY AUTOINCREMENT NOT NULL,mrId BIGINT UNIQUE,"
                + "moodId text,content text,uid text,tinyurl text,sex text,customurl text,name text,"
                + "mainurl text,active text,headurl text,reply_time BIGINT,save_time BIGINT);";
    }

    @Override
    protected ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // id is omitted so the AUTOINCREMENT key is assigned on insert.
        values.put("mrId", mrId);
        values.put("moodId", moodId);
        values.put("content", content);
        values.put("uid", uid);
        values.put("tinyurl", tinyurl);
        values.put("sex", String.valueOf(sex));
        values.put("customurl", customurl);
        values.put("name", name);
        values.put("mainurl", mainurl);
        values.put("active", active);
        values.put("headurl", headurl);
        values.put("reply_time", reply_time);
        // Unlike reply_time, save_time is stamped with the current time on every call, so any
        // save_time read earlier is replaced when the row is written again.
        values.put("save_time", System.currentTimeMillis());
        return values;
    }

    /**
     * Returns true only when sex is 1.
     */
    public boolean isFemale() {
        return 1 == sex;
    }
}
