package com.calnerel.main;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on the main thread: every caller touches views or opens screens and dialogs. */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        handler.post(task);
    }
}
