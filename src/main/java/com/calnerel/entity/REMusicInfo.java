/*
 * Carries a song's name, path and lyric file name to another component, either as a Parcelable or
 * through Java serialization. All three strings start empty. Being Serializable also lets the
 * object travel as an Intent extra without a Parcel.
 */
package com.calnerel.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** The song handed to the ringtone cutter. */
public class REMusicInfo implements Parcelable, Serializable {
    private String musicName = "";
    private String musicPath = "";
    private String LRCName = "";

    public REMusicInfo() {
    }

    /**
     * Reads the three strings in the order writeToParcel writes them; the two must change
     * together.
     */
    protected REMusicInfo(Parcel in) {
        musicName = in.readString();
        musicPath = in.readString();
        LRCName = in.readString();
    }

    public static final Creator<REMusicInfo> CREATOR = new Creator<REMusicInfo>() {
        public REMusicInfo createFromParcel(Parcel in) {
            return new REMusicInfo(in);
        }

        public REMusicInfo[] newArray(int size) {
            return new REMusicInfo[size];
        }
    };

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public void setLRCName(String LRCName) {
        this.LRCName = LRCName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same order as the Parcel constructor: name, path, then lyric name.
        dest.writeString(musicName);
        dest.writeString(musicPath);
        dest.writeString(LRCName);
    }
}
