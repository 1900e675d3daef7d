package cn.jiguang.commons.location;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-id state: the controller's frequency and count state, or DataBus's latest value and its
 * time.
 */
public final class ControlState {
    public volatile long lastTime;
    public volatile long count;
    public final AtomicBoolean collected = new AtomicBoolean(false);
    public volatile Object value;
    public volatile long time;

    public Object getCachedValue() {
        return value;
    }
}
