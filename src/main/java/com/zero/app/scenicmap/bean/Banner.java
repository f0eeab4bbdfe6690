/*
 * Serializable banner entry made of four string fields: icon, title, img and url.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

public class Banner implements Serializable {
    public String icon;
    public String title;
    public String img;
    public String url;
}
