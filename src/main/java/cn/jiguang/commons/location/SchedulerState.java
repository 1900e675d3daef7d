package cn.jiguang.commons.location;

/**
 * Only two states: there is no separate starting or paused state.
 */
public enum SchedulerState {
    RUNNING,
    STOPPED
}
