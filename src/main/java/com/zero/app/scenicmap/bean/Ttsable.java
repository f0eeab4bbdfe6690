/*
 * Declares one method that returns the text to be spoken; Announcement implements it with its
 * rtext.
 */
package com.zero.app.scenicmap.bean;

public interface Ttsable {

    /**
     * 返回要语音的文本
     */
    String getRtext();
}
