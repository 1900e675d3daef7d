package cn.jiguang.commons.location;

/**
 * Lazy holder of the DataCollectionScheduler singleton: built on the first instance() call.
 */
final class DataCollectionSchedulerHolder {
    private static final DataCollectionScheduler INSTANCE = new DataCollectionScheduler((byte) 0);

    static DataCollectionScheduler instance() {
        return INSTANCE;
    }
}
