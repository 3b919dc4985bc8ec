/*
 * Lists the public music folder of shared storage, one level deep, and makes a Song for each
 * regular file whose name ends in ".mp3" in any letter case. A folder that is missing or
 * unreadable, where listFiles gives null, yields an empty list.
 */
package com.calnerel.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The mp3 songs in the device's music folder; a song's file name is its full path. */
public class LocalDataLoader {
    public LocalDataLoader(Context context) {
    }

    public List<Song> load() {
        List<Song> songs = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        if (files == null) return songs;
        for (File f : files) {
            if (!f.isFile() || !f.getName().toLowerCase().endsWith(".mp3")) continue;
            Song song = new Song();
            // Strips the four-character extension, so "Tune.MP3" gets the title "Tune".
            song.setTitle(f.getName().substring(0, f.getName().length() - 4));
            song.setFileName(f.getAbsolutePath());
            song.setFileLocation(f.getAbsolutePath());
            songs.add(song);
        }
        return songs;
    }
}
