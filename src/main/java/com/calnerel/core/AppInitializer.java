package com.calnerel.core;

import android.content.Context;

import com.calnerel.entity.AppConfig;
import com.calnerel.main.AppState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;

/** Fills AppState from the assets bundled with the app. */
public class AppInitializer {
    static final String PLAYLIST_ASSET = "playlist.json";
    static final String README_ASSET = "readme.txt";
    private final Context context;
    private final String configKey;

    public AppInitializer(Context context, String configKey) {
        this.context = context;
        this.configKey = configKey;
    }

    public void init(String appId) {
        AppState appState = AppState.getInstance();
        appState.appConfig = AppConfig.fromJson(readAsset(configKey));
        appState.packageName = appId;
        appState.language = Locale.getDefault().getLanguage();
        appState.timeZone = TimeZone.getDefault().getID();
        appState.readme = readAsset(README_ASSET);
        appState.playlistContent = readAsset(PLAYLIST_ASSET);
    }

    private String readAsset(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
