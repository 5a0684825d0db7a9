package com.symetix.neoapplib.utils;

import android.os.AsyncTask;

public class AppUtils {
    /**
     * Runs the task on the pool executor, so one long task does not hold up the others.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
