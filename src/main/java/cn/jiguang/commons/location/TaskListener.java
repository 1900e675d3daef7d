package cn.jiguang.commons.location;

/**
 * Callbacks of PeriodicTaskScheduler: a tick, an error in a tick, and the start and stop.
 */
public interface TaskListener {
    /**
     * Called once per tick; a throw from it is caught and counted.
     */
    void onExecute();

    void onError(String error);

    void onStart();

    void onStop();
}
