/*
 * Serializable order with display fields, order and pay times, a state int, and a code value and
 * image; the constants 0 to 3 name payment and use states.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

public class Order implements Serializable {


    public static final int UN_PAY = 0;     //未支付
    public static final int PAY = 1;        //已支付
    public static final int UN_CHECK = 2;   //未使用
    public static final int CHECKED = 3;    //已使用

    public String image;
    public String orderID;
    public String orderType;
    public String title;
    public String price;
    public String count;
    public String address;
    public String phone;
    public long orderTime;

    public long payTime;
    public int state;
    public String codeValue;
    public String codeImg;
}
