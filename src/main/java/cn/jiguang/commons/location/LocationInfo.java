package cn.jiguang.commons.location;

/**
 * One location fix as LocationHelper caches, stores and hands it out.
 */
public final class LocationInfo {
    /**
     * Fields are public and mutable, so every holder of one instance sees changes made through any
     * other.
     */
    public double latitude;
    public double longitude;
    public double accuracy;
    public double altitude;
    public double bearing;
    public double speed;
    public long time; // Time of the fix itself.
    public long fetchTime; // Time the fix was received.
    public String provider;
    public boolean mock;
}
