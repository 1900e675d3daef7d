package cn.jiguang.task;

/**
 * How a task submitted to TaskExecutor is meant to run.
 */
public enum TaskOption {
    /**
     * LIGHT_TASK is the only value this enum declares.
     */
    LIGHT_TASK
}
