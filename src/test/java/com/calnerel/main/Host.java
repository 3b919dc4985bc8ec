/*
 * Base for Robolectric tests that play the device's and the server's roles. launch() starts a
 * local HTTP server once, resets the AppState and PlaybackController singletons field by field,
 * and runs the test's setup. It then grants storage, binds AppService and broadcasts connectivity
 * before starting PlayerActivity. Helpers let simulated time pass, click views and menu rows, and
 * read dialogs, and close() tears the activity down after each test.
 */
package com.calnerel.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.calnerel.service.PlaybackController;
import com.google.android.gms.ads.MobileAds;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.minyue.minnanyu100.R;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.time.Duration;

/**
 * Does the phone's part for the app under Robolectric: serves stubs/server on this machine, grants
 * storage, sends the sticky connectivity broadcast, binds the service and tells MediaPlayer the
 * length of each song (its bytes at 32 kbps, the rate of the stub songs).
 */
public abstract class Host {
    /**
     * Must match the port and bind address that serve() passes to the server.
     */
    static final String SERVER = "http://127.0.0.1:8765/";
    /**
     * Relative path, so tests must run from the project folder.
     */
    static final File MP3_DIR = new File("stubs/server/Product/app/MinNanYu100/mp3");
    final AppState appState = AppState.getInstance();
    final PlaybackController playback = PlaybackController.getInstance();
    AppService service;
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    static synchronized void serve() throws Exception {
        // Reuses a server started by an earlier test.
        if (serverUp()) return;
        Process p = new ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1",
                "--directory", "stubs/server").redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stops the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Waits at most 100 × 50 ms = 5 s for the port to accept connections.
        for (int i = 0; i < 100 && !serverUp(); i++) Thread.sleep(50);
    }

    private static boolean serverUp() {
        // Any accepted connection counts as the server being up.
        try (Socket s = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    PlayerActivity launch() throws Exception {
        return launch(true, () -> {
        });
    }

    /** Fresh app state, the test's own setup, the system's part, then the player screen. */
    PlayerActivity launch(boolean grantStorage, Runnable setup) throws Exception {
        serve();
        // The singletons are static finals, so they are reset by copying a new instance's fields
        // into them.
        refresh(appState, new AppState());
        refresh(playback, new PlaybackController());
        NativeAdManager.nativeAds.getAds().clear();
        // Also resets the rewarded-video ad instance between tests.
        MobileAds.getRewardedVideoAdInstance(null).destroy(null);
        Application app = RuntimeEnvironment.getApplication();
        // Set only while the setup runs, so files the setup writes land in the MinNanYu100 main
        // folder.
        appState.appName = "MinNanYu100";
        setup.run();
        // Cleared again before the activity starts.
        appState.appName = "";
        if (grantStorage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        service = Robolectric.setupService(AppService.class);
        // bindService returns this service's binder, so PlaybackController connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.onBind(null));
        // Sticky, so receivers registered later still get the connectivity state at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        // Ten rounds of real sleep and looper time let the app's background fetches finish and
        // post back.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            run(30);
        }
        return activity;
    }

    /** Records the app's first run at the given time, before launch reads it. */
    static void firstRunAt(long millis) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong(Helper.FIRST_RUN_KEY, millis).commit();
    }

    @After
    public void close() {
        // Skipped when the test already destroyed the activity.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        for (File f : MP3_DIR.listFiles()) {
            if (source.equals(DataSource.toDataSource(SERVER + "Product/app/MinNanYu100/mp3/" + f.getName()))
                    || source.equals(DataSource.toDataSource(Helper.getMainFolder() + f.getName()))) {
                // At 32 kbps a song takes 4000 bytes per second, or 4 bytes per ms, so the
                // duration is bytes / 4. A 400000 byte file lasts 100000 ms.
                return new ShadowMediaPlayer.MediaInfo((int) (f.length() / 4), 0);
            }
        }
        // Other sources get no media info.
        return null;
    }

    /** Lets ms of playback pass, with real time for the app's own threads. */
    static void run(long ms) throws InterruptedException {
        // Each step sleeps 10 ms of real time and advances the looper by 50 ms: run(300) is 6
        // steps, 300 ms of app time against 60 ms of real time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        // Waits 300 ms so the click's effects can settle.
        run(300);
    }

    /** Taps the row of the more menu that reads as the string res. */
    void menu(int res) throws InterruptedException {
        ListView list = activity.findViewById(R.id.pop_ListView_1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(activity.getString(res))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                run(300);
                return;
            }
        }
        // Fails the test when no row matches the string.
        throw new AssertionError("no menu row " + activity.getString(res));
    }

    ListView popup() {
        // Reads the latest popup window the app showed.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popu_listView);
    }

    void tapPopup(int position) throws InterruptedException {
        popup().performItemClick(popup().getAdapter().getView(position, null, popup()), position, position);
        run(300);
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" when no dialog has been shown.
        return d == null ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void refresh(Object target, Object fresh) throws IllegalAccessException {
        for (Field f : target.getClass().getDeclaredFields()) {
            // Static and final fields keep their values, so references such as
            // PlaybackController's appState still point to the shared singleton.
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(target, f.get(fresh));
        }
    }
}
