package cn.jiguang.commons.location;

final class RefreshTask implements Runnable {
    public final LocationHelper helper;

    public RefreshTask(LocationHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // The request runs on whichever thread runs this task.
        LocationHelper.runBackgroundRequest(this.helper);
    }
}
