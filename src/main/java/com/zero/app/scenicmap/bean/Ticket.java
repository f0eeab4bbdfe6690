/*
 * Serializable ticket offer whose prices, count and text fields are all strings, so any numeric
 * parsing is up to callers; imgs starts empty.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Ticket implements Serializable{
    public String name;
    public String provider;
    public String originalPrice;
    public String price;
    public String activity;
    public String content;
    public String term;
    public String desp;

    public String id;

    public ArrayList<String> imgs = new ArrayList<String>();
    public String howtogo;

    public String count;//票数量
    public String phone;
}
