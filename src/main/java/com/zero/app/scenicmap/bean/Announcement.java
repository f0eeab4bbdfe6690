package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * Serializable announcement with text, expiry, image and title. It implements Ttsable by returning
 * rtext, so the same text can be read aloud through that interface.
 */
public class Announcement implements Serializable, Ttsable {

    private String rtext;
    private long expiry;
    private String imgNotice;
    private String title;

    @Override
    public String toString(){
        return "[" + rtext + "," + expiry + "]";
    }

    @Override
    public String getRtext() {
        return rtext;
    }

    public void setRtext(String rtext) {
        this.rtext = rtext;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getImgNotice() {
        return imgNotice;
    }

    public void setImgNotice(String imgNotice) {
        this.imgNotice = imgNotice;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
