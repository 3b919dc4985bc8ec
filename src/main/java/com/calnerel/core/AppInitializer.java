/*
 * Copies the app's bundled text assets into the shared AppState at startup and adds the package
 * name, language and time zone. The config asset is read once and used twice: it is parsed into an
 * AppConfig and searched for a "language" value that overrides the device's language. Each asset
 * is read whole as UTF-8. An asset that cannot be opened reads as an empty string, so init does
 * not fail on missing assets, and AppConfig then keeps its defaults.
 */
package com.calnerel.core;

import android.content.Context;

import com.calnerel.entity.AppConfig;
import com.calnerel.main.AppState;

import org.json.JSONException;
import org.json.JSONObject;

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
        String config = readAsset(configKey);
        appState.appConfig = AppConfig.fromJson(config);
        appState.packageName = appId;
        // The language of the app's songs and texts, else the device's.
        appState.language = Locale.getDefault().getLanguage();
        try {
            appState.language = new JSONObject(config).optString("language", appState.language);
        } catch (JSONException e) {
            // no config: the device's language
        }
        appState.timeZone = TimeZone.getDefault().getID();
        appState.readme = readAsset(README_ASSET);
        appState.playlistContent = readAsset(PLAYLIST_ASSET);
    }

    /**
     * Opening the stream in try-with-resources closes it on both the success path and the failure
     * path.
     */
    private String readAsset(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
