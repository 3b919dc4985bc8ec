/*
 * Builds a settings object from JSON text with fromJson, taking each known key when it is present
 * and the field's default otherwise. A null or unparseable input is treated as an empty object, so
 * every field then holds its default: strings are "", version is "0" and each flag is false. A few
 * setters let callers change timerStop, notGoodStar and showRecommand after loading.
 */
package com.calnerel.entity;

import org.json.JSONObject;

/**
 * One config form for both the bundled app config and the server's version config; each fills
 * the fields it has.
 */
public class AppConfig {
    private String appName = "";
    private String backgroundImages = "";
    private boolean showLyrics;
    private boolean timerStop;
    private String appID = "";
    /**
     * Unlike the other strings, this defaults to "0" when the key is absent.
     */
    private String version = "0";
    private String newURL = "";
    private boolean foreUpdate;
    private String notGoodStar = "";
    private String recommandTo = "";
    private String relatedApp = "";
    private boolean exitRecommand;
    private boolean showRecommand;

    public static AppConfig fromJson(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (Exception e) {
            o = new JSONObject();
        }
        AppConfig c = new AppConfig();
        // Passing the current field value as the fallback keeps the default when the key is
        // missing. For example, {"version":"3"} gives version "3" and appName "".
        c.appName = o.optString("appName", c.appName);
        c.backgroundImages = o.optString("backgroundImages", c.backgroundImages);
        // optBoolean without a fallback gives false when the key is absent or cannot be read as a
        // boolean.
        c.showLyrics = o.optBoolean("showLyrics");
        c.timerStop = o.optBoolean("timerStop");
        c.appID = o.optString("appID", c.appID);
        c.version = o.optString("version", c.version);
        c.newURL = o.optString("newURL", c.newURL);
        c.foreUpdate = o.optBoolean("foreUpdate");
        c.notGoodStar = o.optString("notGoodStar", c.notGoodStar);
        c.recommandTo = o.optString("recommandTo", c.recommandTo);
        c.relatedApp = o.optString("relatedApp", c.relatedApp);
        c.exitRecommand = o.optBoolean("exitRecommand");
        c.showRecommand = o.optBoolean("showRecommand");
        return c;
    }

    public String getAppName() {
        return appName;
    }

    public String getBackgroundImages() {
        return backgroundImages;
    }

    public boolean isShowLyrics() {
        return showLyrics;
    }

    public void setTimerStop(boolean timerStop) {
        this.timerStop = timerStop;
    }

    public String getAppID() {
        return appID;
    }

    public String getVersion() {
        return version;
    }

    public String getNewURL() {
        return newURL;
    }

    public boolean isForeUpdate() {
        return foreUpdate;
    }

    public String getNotGoodStar() {
        return notGoodStar;
    }

    public void setNotGoodStar(String notGoodStar) {
        this.notGoodStar = notGoodStar;
    }

    public String getRecommandTo() {
        return recommandTo;
    }

    public String getRelatedApp() {
        return relatedApp;
    }

    public boolean isExitRecommand() {
        return exitRecommand;
    }

    public boolean isShowRecommand() {
        return showRecommand;
    }

    public void setShowRecommand(boolean showRecommand) {
        this.showRecommand = showRecommand;
    }
}
