/*
 * Describes an invite record and converts it to and from a single percent-delimited string.
 * toString writes seven fields in a fixed order and escapes any percent in the three text fields.
 * toInvateRule splits that string back and parses each field on its own, so a bad or absent field
 * keeps its default.
 */
package com.valravik.dto;

import java.io.Serializable;

public class InviteRule implements Serializable {
    /**
     * Every field starts at 0 or the empty string, and toInvateRule relies on this when a field
     * fails to parse.
     */
    private int id = 0;
    /**
     * 用户id
     */
    private int usrid = 0;
    /**
     * 邀请描述
     */
    private String msg = "";
    /**
     * 邀请发送数量
     */
    private int sentCount = 0;
    /**
     * 邀请被点击数量
     */
    private int clickCount = 0;
    /**
     * 发给被邀请人的短信内容
     */
    private String msmMsg = "";
    /**
     * 下载地址
     */
    private String downUrl = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUsrid() {
        return usrid;
    }

    public void setUsrid(int usrid) {
        this.usrid = usrid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getSentCount() {
        return sentCount;
    }

    public void setSentCount(int sentCount) {
        this.sentCount = sentCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }

    public String getMsmMsg() {
        return msmMsg;
    }

    public void setMsmMsg(String msmMsg) {
        this.msmMsg = msmMsg;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    /**
     * %号用作字段分隔符，字段内容中的%转换为&bfh;
     */
    private static final String PERCENT = "%";
    private static final String ESCAPED_PERCENT = "&bfh;";

    /**
     * Field order here is the index order toInvateRule reads: id, usrid, msg, sentCount,
     * clickCount, msmMsg, downUrl. For example, id 3, usrid 7 and msg "50% off" give "3%7%50&bfh;
     * off%...", so the text does not add an extra split point.
     */
    @Override
    public String toString() {
        return new StringBuffer().append(id).append(PERCENT).append(usrid).append(PERCENT).append(msg.replace(PERCENT, ESCAPED_PERCENT)).append(PERCENT).append(sentCount).append(PERCENT)
                .append(clickCount).append(PERCENT).append(msmMsg.replace(PERCENT, ESCAPED_PERCENT)).append(PERCENT).append(downUrl.replace(PERCENT, ESCAPED_PERCENT)).toString();
    }

    /**
     * Returns null for null or blank input.
     */
    public static InviteRule toInvateRule(String src) {
        InviteRule inviteRule = null;
        if (src != null && !src.trim().equals("")) {
            inviteRule = new InviteRule();
            // String.split drops trailing empty pieces, so a record ending in an empty downUrl
            // yields six elements; ss[6] then throws, the exception is caught, and downUrl stays
            // "".
            String[] ss = src.split(PERCENT);
            // Each field has its own try, so one non-numeric or missing value does not stop the
            // rest from loading.
            try {
                inviteRule.setId(Integer.parseInt(ss[0]));
            } catch (Exception ex) {
            }
            try {
                inviteRule.setUsrid(Integer.parseInt(ss[1]));
            } catch (Exception ex) {
            }
            try {
                inviteRule.setMsg(ss[2].replace(ESCAPED_PERCENT, PERCENT));
            } catch (Exception ex) {
            }
            try {
                inviteRule.setSentCount(Integer.parseInt(ss[3]));
            } catch (Exception ex) {
            }
            try {
                inviteRule.setClickCount(Integer.parseInt(ss[4]));
            } catch (Exception ex) {
            }
            try {
                inviteRule.setMsmMsg(ss[5].replace(ESCAPED_PERCENT, PERCENT));
            } catch (Exception ex) {
            }
            try {
                inviteRule.setDownUrl(ss[6].replace(ESCAPED_PERCENT, PERCENT));
            } catch (Exception ex) {
            }
        }
        return inviteRule;

    }
}
