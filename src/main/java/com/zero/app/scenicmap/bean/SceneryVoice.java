/*
 * Serializable area entry with id, name, address and image, plus a list of Voice that starts
 * empty.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SceneryVoice implements Serializable{

    public int scId;
    public String scName;
    public String address;
    public String img;
    public ArrayList<Voice> voices = new ArrayList<Voice>();
}
