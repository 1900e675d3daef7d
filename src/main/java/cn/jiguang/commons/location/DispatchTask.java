package cn.jiguang.commons.location;

import cn.jiguang.task.TaskExecutor;
import cn.jiguang.task.TaskOption;

final class DispatchTask implements Runnable {
    public final BaseCollector owner;
    public final Runnable task;
    public final TaskOption option;

    public DispatchTask(BaseCollector owner, Runnable task, TaskOption option) {
        this.owner = owner;
        this.task = task;
        this.option = option;
    }

    @Override
    public final void run() {
        // Does not run the task itself. It hands the task to the executor with its option on each
        // run.
        TaskExecutor.getInstance().submit(this.task, this.option);
    }
}
