/*
 * Serializable bundle with id, name, two price strings and a count, plus hotel and ticket lists
 * that start empty rather than null.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Combo implements Serializable{
    public String id;
    public String name;
    public String price;
    public String price2;
    public String count;

    public ArrayList<Hotel> hotels = new ArrayList<Hotel>();
    public ArrayList<Ticket> tickets = new ArrayList<Ticket>();
}
