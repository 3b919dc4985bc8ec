/*
 * Builds the config URL from AppState's server and appName, then fetches and parses it on a new
 * thread. Both outcomes are posted to the main thread, so AppState.serverConfig is written there
 * and the callback runs there too.
 */
package common.ext.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calnerel.entity.AppConfig;
import com.calnerel.entity.MessageType;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;
import com.minyue.minnanyu100.R;

import common.ext.app.async.TaskCallback;

/** Fetches the server's version config for this app into AppState.serverConfig. */
public class ConfigFetcher {
    private final Context context;
    private final TaskCallback callback;

    public ConfigFetcher(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** Answers on the main thread: success with MessageType.Version, or the failure text. */
    public void fetch() {
        AppState appState = AppState.getInstance();
        String url = appState.server.getServerURL() + "Product/app/" + appState.appName + "/config.json";
        Handler main = new Handler(Looper.getMainLooper());
        // A separate thread, since Android forbids network access on the main thread.
        new Thread(() -> {
            try {
                AppConfig config = AppConfig.fromJson(Helper.fetchText(url));
                main.post(() -> {
                    // The config is stored before the callback runs, so onTaskSuccess can read it.
                    appState.serverConfig = config;
                    callback.onTaskSuccess(MessageType.Version);
                });
            } catch (Exception e) {
                main.post(() -> callback.onTaskFailed(context.getString(R.string.failedtogetversion)));
            }
        }).start();
    }
}
