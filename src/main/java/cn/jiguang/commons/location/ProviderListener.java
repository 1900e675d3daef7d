package cn.jiguang.commons.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;


/**
 * Listener of one location request: caches the fix and releases the request's latch.
 */
final class ProviderListener implements LocationListener {
    public final LocationHelper helper;
    public final CountDownLatch latch;

    public ProviderListener(LocationHelper helper, CountDownLatch latch) {
        this.helper = helper;
        this.latch = latch;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // The fix is cached before the count-down, so it is in the cache by the time the latch
        // opens.
        LocationHelper.accessUpdateCache(helper, LocationHelper.accessToLocationInfo(helper, location));
        LocationHelper.accessCountDown(helper, latch);
    }

    /**
     * Status and provider changes are ignored, so a disabled provider never counts the latch down.
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
