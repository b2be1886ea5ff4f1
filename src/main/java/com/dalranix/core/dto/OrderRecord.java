/*
 * Mutable holder for one order: the selling app's key, note and version code, unit price, count
 * and total, product name, status and times, and the buyer's contact details and notes.
 */
package com.dalranix.core.dto;

/**
 * 订单信息
 */
public class OrderRecord {
    public int id;
    public String appkey;
    public String appNote;
    public int appVCode;
    public float price;
    public int count;
    public float totalPrice;
    public String productName;
    public String orderStatus;
    public String orderTime;
    public String dealTime;
    public String mobileCode;
    public String user;
    public String email;
    public String qq;

    public String address;

    public String userNote;
}
