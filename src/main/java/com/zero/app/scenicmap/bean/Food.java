/*
 * Serializable dish with a name, a price string, text and an image list; unlike most lists here,
 * imgs starts null.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Food implements Serializable{

    public String name;
    public String price;
    public String rtext;
    public ArrayList<String> imgs;
}
