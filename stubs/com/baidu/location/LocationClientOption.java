// Stand-in for the Baidu location SDK's LocationClientOption: of its settings, the stand-in
// LocationClient uses the scan span (ms between fixes; 0, the default, gives one fix per start or
// request); the others have no device to act on and are only kept.
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    private String coorType;
    private boolean openGps;
    private boolean needAddress;
    private boolean needDeviceDirect;
    private LocationMode mode;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public enum LocationMode {
        Hight_Accuracy
    }
}
