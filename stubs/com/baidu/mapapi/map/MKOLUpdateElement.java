// Stand-in for the Baidu map SDK's MKOLUpdateElement: the download state of one offline map
// package on the device (status one of the constants below, ratio 0 to 100, serversize in bytes).
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
    public static final int UNDEFINED = 0;
    public static final int DOWNLOADING = 1;
    public static final int WAITING = 2;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int status;
    public int ratio;
    public int serversize;

    MKOLUpdateElement copy() {
        MKOLUpdateElement e = new MKOLUpdateElement();
        e.cityID = cityID;
        e.cityName = cityName;
        e.status = status;
        e.ratio = ratio;
        e.serversize = serversize;
        return e;
    }
}
