/*
 * Cuts a stretch of the chosen song's bytes into a ringtone file, starting at the seek bar's
 * position. The song arrives as a parcelable extra and the play state as a boolean extra. The only
 * button runs cut(), which reads the whole file, copies the stretch and bumps a counter in shared
 * preferences through Helper. It then returns the unchanged play state to the caller. On an I/O
 * error it shows a toast and stays open without setting a result.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.entity.PrefKeys;
import com.calnerel.entity.REMusicInfo;
import com.minyue.minnanyu100.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Cuts a stretch of the song's file, from the chosen start, into a ringtone in the public
 * Ringtones folder, counts it and goes back with "isPlaying". MP3 frames carry their own headers,
 * so a byte stretch plays on its own.
 */
public class FileCutActivity extends Activity {
    static final int MAX_BYTES = 480000; // 30 s at 128 kbps
    private REMusicInfo musicInfo;
    private boolean playing;
    private SeekBar start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicInfo = getIntent().getParcelableExtra("musicInfo");
        playing = getIntent().getBooleanExtra("isPlaying", false);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(musicInfo.getMusicName());
        start = new SeekBar(this);
        Button cut = new Button(this);
        cut.setText(R.string.cut);
        cut.setOnClickListener(v -> cut());
        layout.addView(name);
        layout.addView(start);
        layout.addView(cut);
        setContentView(layout);
    }

    void cut() {
        try {
            byte[] song = Files.readAllBytes(new File(musicInfo.getMusicPath()).toPath());
            // The start is in proportion to the bar, widened to long so the product cannot
            // overflow int. With the SeekBar's default max of 100, a 1,000,000 byte song at
            // progress 50 starts at byte 500000.
            int from = (int) ((long) song.length * start.getProgress() / start.getMax());
            // Takes 30% of the song, capped at MAX_BYTES and clipped at the file's end. For
            // 1,000,000 bytes from 500000 that is min(480000, 300000) = 300000, so to = 800000. At
            // full progress from equals the length, and an empty file is written.
            int to = Math.min(song.length, from + Math.min(MAX_BYTES, song.length * 3 / 10));
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            // Creates the Ringtones folder if it is absent. A file with the same song name there
            // is overwritten.
            folder.mkdirs();
            Files.write(new File(folder, musicInfo.getMusicName() + ".mp3").toPath(), Arrays.copyOfRange(song, from, to));
            Helper helper = new Helper(this, null);
            // loadIntData gives 0 for an unset key, so the first cut stores 1.
            helper.saveIntData(PrefKeys.RINGTONE_COUNT, helper.loadIntData(PrefKeys.RINGTONE_COUNT) + 1);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after the write and the counter both succeed.
        setResult(RESULT_OK, new Intent().putExtra("isPlaying", playing));
        finish();
    }
}
