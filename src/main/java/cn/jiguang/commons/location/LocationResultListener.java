package cn.jiguang.commons.location;

/**
 * Receives the result of LocationHelper.requestLocation; the result may be null.
 */
public interface LocationResultListener {
    /**
     * Read no field of the argument before checking it for null.
     */
    void onResult(LocationInfo location);
}
