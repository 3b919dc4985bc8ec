package com.calnerel.entity;

import com.calnerel.core.Song;
import com.calnerel.main.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Today's menu (the apps whose songs make today's music) and today's music: a window of their
 * songs in the playlist that moves on each day and with each ringtone made.
 */
public class MenuData {
    static final int TODAY_SIZE = 10;
    private static int offset;

    public static void getApplistFromConfig(int ringtoneCount, int installDays) {
        AppState appState = AppState.getInstance();
        offset = installDays + ringtoneCount;
        addApp(appState.appConfig.getAppName());
    }

    public static void getApplistFromFavorite() {
        for (Song s : new ArrayList<>(AppState.getInstance().favorites)) addApp(s.getApp());
    }

    private static synchronized void addApp(String app) {
        List<String> menu = AppState.getInstance().todayMenu;
        if (!app.isEmpty() && !menu.contains(app)) menu.add(app);
    }

    /** Fills today's music once from the playlist songs of today's menu, and returns it. */
    public static synchronized List<Song> getTodayMusic() {
        AppState appState = AppState.getInstance();
        if (appState.todayMusic.isEmpty()) {
            List<Song> pool = new ArrayList<>();
            for (Song s : new ArrayList<>(appState.playlist)) {
                if (appState.todayMenu.contains(s.getApp())) pool.add(s);
            }
            for (int i = 0; i < Math.min(TODAY_SIZE, pool.size()); i++) {
                appState.todayMusic.add(pool.get((offset + i) % pool.size()));
            }
        }
        return appState.todayMusic;
    }
}
