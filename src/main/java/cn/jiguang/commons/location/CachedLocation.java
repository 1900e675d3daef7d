package cn.jiguang.commons.location;

import android.location.Location;

final class CachedLocation {
    public final Location location; // May be null: failed queries are debounced too.
    public final long time;

    public CachedLocation(Location location, long time) {
        this.location = location;
        this.time = time;
    }
}
