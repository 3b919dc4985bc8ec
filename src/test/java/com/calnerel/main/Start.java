/*
 * Launches the player and prints the text of the dialog it opens. Then, for six one-second clock
 * steps, it prints the title, status, elapsed and total time, readme visibility and lyric row
 * count, as a trace to read with no assertions.
 */
package com.calnerel.main;

import android.view.View;

import com.calnerel.lyric.RELyricView;
import com.minyue.minnanyu100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the player against stubs/server, lets it play and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start extends Host {
    @Test
    public void start() throws Exception {
        launch();
        System.out.println("dialog: " + dialogText());
        for (int second = 1; second <= 6; second++) {
            run(1000);
            System.out.printf("[%ds] title=\"%s\" status=\"%s\" time=%s/%s readme=%s lyricRows=%d%n", second,
                    text(R.id.songTitle), text(R.id.tv_status),
                    text(R.id.songCurrentDurationLabel), text(R.id.songTotalDurationLabel),
                    activity.findViewById(R.id.tvReadme).getVisibility() == View.VISIBLE ? "shown" : "hidden",
                    ((RELyricView) activity.findViewById(R.id.play_small_lyric)).getLrcRows().size());
        }
    }
}
