package com.sydarix.app.utils.executors;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs every submitted task on one shared background thread, so tasks execute one at a time in
 * submission order.
 */
public class DiskIOThreadExecutor implements Executor {

    private final Executor mDiskIO;

    public DiskIOThreadExecutor() {
        mDiskIO = Executors.newSingleThreadExecutor();
    }

    @Override
    public void execute(Runnable command) {
        mDiskIO.execute(command);
    }
}
