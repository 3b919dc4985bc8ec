/*
 * Holds one song's fields and moves them between three forms: a Parcel for Android hand-offs, a
 * JSON object per song and a JSON array per list. withAppName copies a song through its JSON form.
 * The history and favourites lists are read from the files named by HISTORY_FILE and FAVORITE_FILE
 * and parsed with listFromJson. Every string field starts as "", and fields absent from JSON read
 * back as "" or 0, so songs read from JSON hold no null strings.
 */
package com.calnerel.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnerel.main.AppState;
import com.calnerel.main.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A song of a playlist, the history or the favourites. Songs with the same file name are equal.
 * Lists are kept in one JSON form: an array of song objects.
 */
public class Song implements Parcelable {
    public static final String HISTORY_FILE = "History";
    public static final String FAVORITE_FILE = "Favorites";

    private String title = "";
    private String fileName = "";
    private String app = "";
    private String LRC = "";
    private int favType;
    private int playCount;
    private String fileLocation = "";

    public Song() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one order without
     * the other shifts every later field.
     */
    protected Song(Parcel in) {
        title = in.readString();
        fileName = in.readString();
        app = in.readString();
        LRC = in.readString();
        favType = in.readInt();
        playCount = in.readInt();
        fileLocation = in.readString();
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /** A copy whose app is set: the song's own, else the running app's. */
    public static Song withAppName(Song song) {
        // The JSON round trip gives a separate object, so setting app here leaves the caller's
        // song unchanged.
        Song copy = fromJson(song.toJson());
        if (copy.app.isEmpty()) copy.app = AppState.getInstance().appName;
        return copy;
    }

    public static List<Song> listFromJson(String json) {
        List<Song> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            // If an element is not an object, the catch ends the loop and the songs read before it
            // are kept; text that is not an array gives an empty list.
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            // empty or broken file: no songs
        }
        return list;
    }

    public static String listToJson(List<Song> songs) {
        JSONArray array = new JSONArray();
        // Iterates over a snapshot of the list rather than over the caller's list itself.
        for (Song s : new ArrayList<>(songs)) array.put(s.toJson());
        return array.toString();
    }

    /**
     * Absent keys read as "" for strings and 0 for the two counts, so a stored song with only a
     * file name still loads.
     */
    private static Song fromJson(JSONObject o) {
        Song s = new Song();
        s.title = o.optString("title");
        s.fileName = o.optString("fileName");
        s.app = o.optString("app");
        s.LRC = o.optString("LRC");
        s.favType = o.optInt("favType");
        s.playCount = o.optInt("playCount");
        s.fileLocation = o.optString("fileLocation");
        return s;
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", title).put("fileName", fileName).put("app", app).put("LRC", LRC)
                    .put("favType", favType).put("playCount", playCount).put("fileLocation", fileLocation);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    public List<Song> getHistoryList() {
        return listFromJson(Helper.readFileAsString(HISTORY_FILE));
    }

    public List<Song> getFavoriteList() {
        return listFromJson(Helper.readFileAsString(FAVORITE_FILE));
    }

    @Override
    public boolean equals(Object o) {
        // Only fileName is compared, so two songs with different titles or apps but the same file
        // name are equal and match in list contains and remove; hashCode uses the same field to
        // stay consistent.
        return o instanceof Song && fileName.equals(((Song) o).fileName);
    }

    @Override
    public int hashCode() {
        return fileName.hashCode();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getLRC() {
        return LRC;
    }

    public int getFavType() {
        return favType;
    }

    public void setFavType(int favType) {
        this.favType = favType;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public String getFileLocation() {
        return fileLocation;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor.
        dest.writeString(title);
        dest.writeString(fileName);
        dest.writeString(app);
        dest.writeString(LRC);
        dest.writeInt(favType);
        dest.writeInt(playCount);
        dest.writeString(fileLocation);
    }
}
