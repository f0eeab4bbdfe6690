/*
 * Rewrites four ISO language codes (ja, ko, es, fr) into the codes Baidu Translate expects. Every
 * other value comes back unchanged, including zh, en and null.
 */
package com.zero.app.scenicmap.util;

public class BdTranslateUtil {
    private static String zh = "zh";
    private static String jp = "jp";
    private static String kor = "kor";
    private static String fra = "fra";
    private static String spa = "spa";
    private static String en = "en";

    // Maps ISO language codes to Baidu Translate language codes
    public static String toBdLang(String lang) {
        // For example, "ja" becomes "jp", while "de" is returned as "de". Calling equals on the
        // literal lets a null argument pass through without throwing.
        if ("ja".equals(lang)) {
            lang = BdTranslateUtil.jp;
        } else if ("ko".equals(lang)) {
            lang = BdTranslateUtil.kor;
        } else if ("es".equals(lang)) {
            lang = BdTranslateUtil.spa;
        } else if ("fr".equals(lang)) {
            lang = BdTranslateUtil.fra;
        }
        return lang;
    }
}
