/*
 * Represents a posted mood entry and moves it between three forms: an Android Parcel
 * (writeToParcel and CREATOR), a local table row (getCreateSQL and getContentValues), and the
 * inherited data map (cursorToDto). The table is named after the class, keeps moodId unique and
 * lets the database assign id. Numeric fields are stored as text and parsed back with
 * Integer.valueOf or Long.valueOf, while any is kept as "1" or "0".
 */
package com.valravik.dto;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalranix.core.db.Dto;

import java.util.HashMap;

public class Mood extends Dto implements Parcelable {
    public int belongUsrId;// 所属用户的
    public long moodId;

    public String content; // mood
    public String uid;
    public String tinyurl;
    public int sex;
    public String customurl;
    public String name;
    public String mainurl;
    public int comment_num; // 评论数
    public String active;
    public String headurl;
    public int from_os;
    public int os_type;
    public long post_time;
    public long save_time;

    /**
     * any defaults to true; it is persisted as "1" or "0" and read back as true only for "1".
     */
    public boolean any = true;

    public Mood() {
    }

    public Mood(HashMap map) {
        super(map);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Parcel reads are positional, so createFromParcel must read these values in exactly this
        // order and type; a new field has to be added at the same place in both methods.
        parcel.writeInt(id);
        parcel.writeInt(belongUsrId);
        parcel.writeLong(moodId);

        parcel.writeString(content);
        parcel.writeString(uid);
        parcel.writeString(tinyurl);
        parcel.writeInt(sex);
        parcel.writeString(customurl);
        parcel.writeString(name);
        parcel.writeString(mainurl);
        parcel.writeInt(comment_num);
        parcel.writeString(active);
        parcel.writeString(headurl);
        parcel.writeInt(from_os);
        parcel.writeInt(os_type);
        parcel.writeLong(post_time);
    }

    public static final Creator<Mood> CREATOR = new Creator<Mood>() {
        @Override
        public Mood createFromParcel(Parcel parcel) {
            Mood mood = new Mood();
            mood.id = parcel.readInt();
            mood.belongUsrId = parcel.readInt();
            mood.moodId = parcel.readLong();

            mood.content = parcel.readString();
            mood.uid = parcel.readString();
            mood.tinyurl = parcel.readString();
            mood.sex = parcel.readInt();
            mood.customurl = parcel.readString();
            mood.name = parcel.readString();
            mood.mainurl = parcel.readString();
            mood.comment_num = parcel.readInt();
            mood.active = parcel.readString();
            mood.headurl = parcel.readString();
            mood.from_os=parcel.readInt();
            mood.os_type=parcel.readInt();
            mood.post_time = parcel.readLong();
            return mood;
        }

        @Override
        public Mood[] newArray(int i) {
            return new Mood[i];
        }
    };

    @Override
    protected <T extends Dto> T cursorToDto() {
        // Each numeric column is parsed from its string value; a missing or non-numeric value
        // makes valueOf throw NumberFormatException, so every column named here must be present.
        id = Integer.valueOf(data.get("id"));
        belongUsrId = Integer.valueOf(data.get("belongUsrId"));
        moodId = Long.valueOf(data.get("moodId"));

        content = data.get("content");
        uid = data.get("uid");
        tinyurl = data.get("tinyurl");
        sex = Integer.valueOf(data.get("sex"));
        customurl = data.get("customurl");
        name = data.get("name");
        mainurl = data.get("mainurl");
        comment_num = Integer.valueOf(data.get("comment_num"));
        active = data.get("active");
        headurl = data.get("headurl");
        from_os= Integer.valueOf(data.get("from_os"));
        os_type= Integer.valueOf(data.get("os_type"));
        post_time = Long.valueOf(data.get("post_time"));
        save_time = Long.valueOf(data.get("save_time"));
        any = "1".equals(data.get("any"));
        // The data map is cleared and dropped once copied, so cursorToDto works only once per
        // loaded map; a second call would dereference a null data.
        data.clear();
        data = null;
        return (T) this;
    }

    @Override
    protected String getCreateSQL() {
        // For example, this yields "create table Mood (...)", and a subclass would get a table
        // named after its own simple name. moodId is UNIQUE, so a second row with the same moodId
        // conflicts with the existing one.
        return "create table " + getClass().getSimpleName()
                + " (id integer PRIMARY KEY AUTOINCREMENT NOT NULL,belongUsrId integer,moodId BIGINT UNIQUE,content text,"
                + "uid text,tinyurl text,sex text,customurl text,name text,mainurl text,comment_num text,active text,from_os text,headurl text,os_type text,post_time text,save_time BIGINT,any int);";
    }

    @Override
    protected ContentValues getContentValues() {
        // id is not put here, so the AUTOINCREMENT primary key assigns it on insert.
        ContentValues values = new ContentValues();
        values.put("belongUsrId", String.valueOf(belongUsrId));
        values.put("moodId", String.valueOf(moodId));

        values.put("content", content);
        values.put("uid", uid);
        values.put("tinyurl", tinyurl);
        values.put("sex", String.valueOf(sex));
        values.put("customurl", customurl);
        values.put("name", name);
        values.put("mainurl", mainurl);
        values.put("comment_num", String.valueOf(comment_num));
        values.put("active", active);
        values.put("from_os", String.valueOf(from_os));
        values.put("headurl", headurl);
        values.put("os_type", String.valueOf(os_type));
        values.put("post_time", String.valueOf(post_time));
        // A save_time of zero or less is replaced by the current time, while a positive value is
        // kept, which preserves an earlier save time when the row is written again.
        values.put("save_time", save_time > 0 ? save_time : System.currentTimeMillis());
        values.put("any", any ? "1" : "0");
        return values;
    }

    @Override
    public String toString() {
        return "Mood{" +
                "content='" + content + '\'' +
                ", belongUsrId=" + belongUsrId +
                ", moodId=" + moodId +
                ", uid='" + uid + '\'' +
                ", tinyurl='" + tinyurl + '\'' +
                ", sex=" + sex +
                ", customurl='" + customurl + '\'' +
                ", name='" + name + '\'' +
                ", mainurl='" + mainurl + '\'' +
                ", comment_num=" + comment_num +
                ", active='" + active + '\'' +
                ", headurl='" + headurl + '\'' +
                ", from_os=" + from_os +
                ", os_type=" + os_type +
                ", post_time=" + post_time +
                ", save_time=" + save_time +
                ", any=" + any +
                '}';
    }

    /**
     * Treats a sex value of 1 as female; any other value returns false.
     */
    public boolean isFemale() {
        return 1 == sex;
    }
}
