/*
 * Serializable room type whose details are all strings, including price, people, area and floor;
 * imgs starts as an empty list.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Room implements Serializable {
    public String id;
    public String name;
    public String price;
    public String people;
    public String area;
    public String floor;
    public String description;
    public String summary;
    public ArrayList<String> imgs = new ArrayList<String>();
}
