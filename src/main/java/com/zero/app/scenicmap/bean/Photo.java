/*
 * A serializable record of one picture: an id, a name and four address strings (url, img, img_big,
 * thumb), all filled through setters; only img and thumb have getters, so the other fields are
 * write-only here.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * 图片: 原图、大图和缩略图的地址
 */
public class Photo implements Serializable {

    private int id;
    private String name;
    private String url;
    private String img;
    private String img_big;
    private String thumb;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setImg_big(String img_big) {
        this.img_big = img_big;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
