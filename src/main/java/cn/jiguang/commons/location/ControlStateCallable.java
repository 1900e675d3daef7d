package cn.jiguang.commons.location;

import java.util.concurrent.Callable;

import cn.jiguang.log.Logger;

final class ControlStateCallable implements Callable {
    public final DataCollectionController controller;
    public final int configId;

    public ControlStateCallable(DataCollectionController controller, int configId) {
        this.controller = controller;
        this.configId = configId;
    }

    @Override
    public final Object call() {
        // Builds a fresh zeroed state. The controller field is not used in call().
        Logger.info("DataCollectionController", "create control state:" + this.configId);
        ControlState state = new ControlState();
        state.lastTime = 0L;
        state.count = 0;
        return state;
    }
}
