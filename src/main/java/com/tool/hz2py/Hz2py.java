/*
 * Converts a string to space-separated syllable text by calling the native hz2py routine from the
 * Hz2py library. It keeps the first reading of each syllable, then swaps a fixed set of exact
 * whole results for different spellings.
 */
package com.tool.hz2py;

public class Hz2py {

    private static Hz2py uniqueInstance = null;
    public native String hz2py(String str);

    static {
        // Runs once when the class initializes, so the native library is loaded before hz2py can
        // be called. If the library is missing, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("Hz2py");
    }

    String[] specialStrings = {"xiang gang "};

    public String convertHz2Py(String str){
        String res = "";

        // The native result is split on '#' into one piece per syllable, and each piece is
        // appended with a leading space.
        String[] ress = hz2py(str).split("\\#");
        for(int i=0; i<ress.length; i++){
            int dot = ress[i].indexOf(',');
            // Only a comma past index 0 cuts the piece, keeping the text before the first comma. A
            // piece with no comma, or one starting with a comma, is kept whole.
            if(dot > 0){
                res += (" " + ress[i].substring(0, dot));
            }else{
                res += (" " + ress[i]);
            }
        }
        // Drops the leading space added before the first piece. split always returns at least one
        // element, so res is never empty here.
        res = res.substring(1, res.length());
        // Only exact whole-string matches are replaced, for example "bang bu" becomes "beng bu". A
        // longer result that merely contains one of these is returned unchanged.
        if("bang bu".equals(res)){
            res = "beng bu";
        }else if("liu an".equals(res)){
            res = "lu an";
        }else if("hao zhou".equals(res)){
            res = "bo zhou";
        }else if("sha men".equals(res)){
            res = "xia men";
        }else if("zhang sha".equals(res)){
            res = "chang sha";
        }else if("sha men".equals(res)){
            res = "chang men";
        }else if("zhang chun".equals(res)){
            res = "chang chun";
        }else if("zhang zhi".equals(res)){
            res = "chang zhi";
        }else if("lu liang".equals(res)){
            res = "lv liang";
        }else if("cheng dou".equals(res)){
            res = "cheng du";
        }else if("yue shan".equals(res)){
            res = "le shan";
        }else if("yue dong xian".equals(res)){
            res = "le dong xian";
        }else if("bo yue".equals(res)){
            res = "bo le";
        }else if("dou jiang yan".equals(res)){
            res = "du jiang yan";
        }else if("nei qu".equals(res)){
            res = "na qu";
        }
        return res;
    }
}
