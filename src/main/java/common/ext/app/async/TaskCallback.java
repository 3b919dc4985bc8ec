package common.ext.app.async;

/** Answer of a background task, delivered on the main thread. */
public interface TaskCallback {
    void onTaskSuccess(Object message);

    void onTaskFailed(Object message);
}
