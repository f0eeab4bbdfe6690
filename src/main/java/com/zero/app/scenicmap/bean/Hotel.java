/*
 * Serializable hotel with contact details, coordinates, a star rating, texts, and price and count
 * strings. The imgs and rooms lists start empty, so callers can add to them without null checks.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Hotel implements Serializable{
    public String id;
    public String name;
    public String address;
    public String phone;
    public double lat;
    public double lng;
    public ArrayList<String> imgs = new ArrayList<String>();
    public int star;
    public String introduction;
    public String environment;
    public String price;
    public String count;

    public ArrayList<Room> rooms = new ArrayList<Room>();
}
