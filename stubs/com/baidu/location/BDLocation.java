// Stand-in for the Baidu location SDK's BDLocation: one position fix (BD09 degrees) as
// LocationClient reports it.
package com.baidu.location;

public class BDLocation {
    private double latitude;
    private double longitude;
    private final float radius;
    private final float direction;
    private final float speed;

    BDLocation(double latitude, double longitude, float radius, float direction, float speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.direction = direction;
        this.speed = speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    /** Heading in degrees. */
    public float getDirection() {
        return direction;
    }

    /** Speed in km/h. */
    public float getSpeed() {
        return speed;
    }
}
