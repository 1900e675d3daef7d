package cn.jiguang.commons.location;

/**
 * Payload of PeriodicTaskScheduler's message 4: the callback type ("task", "error", "started",
 * "stopped") and its text.
 */
final class TaskMessage {
    public final String type;
    public final String message;

    /**
     * The time is stored as decimal text, for example 1700 becomes "1700".
     */
    public TaskMessage(String type, long time) {
        this(type, String.valueOf(time));
    }

    public TaskMessage(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
