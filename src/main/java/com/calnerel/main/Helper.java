/*
 * Gathers static and instance helpers over default shared preferences, the app's folder on
 * external storage, the network state, date arithmetic and a plain URL fetch. Every file helper
 * resolves names against getMainFolder(), which is built from AppState's appName, so that name
 * must be set before any file is touched. The playlist filter and the history and favourite savers
 * work through those same file helpers. Write failures are only printed, and a failed read returns
 * an empty string, so callers must treat "" as missing.
 */
package com.calnerel.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.calnerel.core.Song;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Preferences, the app's main folder on external storage, dates and the network. */
public class Helper {
    /**
     * Shared with tests, which preset this key to fake an earlier first run.
     */
    static final String FIRST_RUN_KEY = "FirstRunDate";
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Only the context is kept, and the preferences are that context's default shared preferences.
     */
    public Helper(Context context, PlayerActivity activity) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int loadIntData(String key) {
        // An unset key reads as 0.
        return prefs.getInt(key, 0);
    }

    public void saveIntData(String key, int value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putInt(key, value).apply();
    }

    public String loadStringData(String key) {
        return prefs.getString(key, "");
    }

    public void saveStringData(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** The date of the first run, stored on the first call. */
    public Date readFirstRunDate() {
        long first = prefs.getLong(FIRST_RUN_KEY, 0);
        // 0 stands for "never stored", so the first call saves the current time and later calls
        // return that same instant.
        if (first == 0) {
            first = System.currentTimeMillis();
            prefs.edit().putLong(FIRST_RUN_KEY, first).apply();
        }
        return new Date(first);
    }

    public void saveCurrentDate(String key) {
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's folder on external storage, ending in a separator. */
    public static String getMainFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), AppState.getInstance().appName);
        // Created on each call, so callers can write into the folder without checking first.
        folder.mkdirs();
        // The trailing separator lets callers append a bare file name.
        return folder.getPath() + File.separator;
    }

    public static boolean checkFileExists(String name) {
        return new File(getMainFolder() + name).isFile();
    }

    public static void writeStringAsFile(String content, String name) {
        try {
            Files.write(new File(getMainFolder() + name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The error is only printed, so callers cannot tell that the write failed.
            e.printStackTrace();
        }
    }

    /** The file's text, "" when it is missing. */
    public static String readFileAsString(String name) {
        try {
            return new String(Files.readAllBytes(new File(getMainFolder() + name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The text at url, read whole. */
    public static String fetchText(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static int getDaysDifference(Date from, Date to) {
        // Whole days, truncated toward zero: 36 hours gives 1, and it is negative when to is
        // before from.
        return (int) ((to.getTime() - from.getTime()) / 86400000L);
    }

    public static int getMinsDifference(Date from, Date to) {
        // Whole minutes, truncated the same way: 90 seconds gives 1.
        return (int) ((to.getTime() - from.getTime()) / 60000L);
    }

    public static int compareTo(Date a, Date b) {
        return a.compareTo(b);
    }

    /** The songs whose files are in the main folder; the favourites count as filtered from now on. */
    public static List<Song> filterPlaylist(List<Song> songs) {
        List<Song> kept = new ArrayList<>();
        for (Song s : songs) {
            if (checkFileExists(s.getFileName())) kept.add(s);
        }
        // The flag is set even when no song was dropped.
        AppState.getInstance().favoritesFiltered = true;
        return kept;
    }

    public static void SavePlayHistory() {
        // Overwrites the history file with the whole current list as JSON.
        writeStringAsFile(Song.listToJson(AppState.getInstance().history), Song.HISTORY_FILE);
    }

    public static void SaveFavorite() {
        writeStringAsFile(Song.listToJson(AppState.getInstance().favorites), Song.FAVORITE_FILE);
    }
}
