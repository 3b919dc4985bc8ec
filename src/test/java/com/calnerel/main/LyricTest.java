/*
 * Checks the lyric side of the player under Robolectric: each test launches through Host, drives
 * it with playback calls, clicks, touches and clock runs, then reads views, app state and files. A
 * song's own lyric fills both the lyric view and the readme. Songs without one take
 * not-yet-displayed lyrics in turn, recorded in a shared file, and fall back to the readme once
 * none is left. Parsing and search are also checked directly on LyricInfo and LyricSearchTask.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.calnerel.entity.LyricInfo;
import com.calnerel.lyric.LyricRow;
import com.calnerel.lyric.RELyricView;
import com.minyue.minnanyu100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.List;

/** Lyrics and the readme, LRC parsing and the choice of a lyric for a song without one. */
@RunWith(RobolectricTestRunner.class)
public class LyricTest extends Host {

    /**
     * Read fresh on each call, so every assertion sees the rows of the song playing at that
     * moment.
     */
    private List<LyricRow> rows() {
        return ((RELyricView) activity.findViewById(R.id.play_small_lyric)).getLrcRows();
    }

    @Test
    public void songLyricFillsTheLyricViewAndTheReadme() throws Exception {
        launch();
        assertEquals("song01.lrc", appState.playlist.get(appState.startIndex).getLRC());
        assertEquals(7, rows().size());
        String readme = text(R.id.tvReadme);
        assertTrue(readme.startsWith("月光照在港边\n阿母的歌声轻轻\n"));
        assertTrue(readme.contains("\n\n【间奏】\n"));
        assertFalse(readme.contains("●"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_LrcLayout).getVisibility());
    }

    @Test
    public void songsWithoutLyricGetUnshownOnesThenTheAppReadme() throws Exception {
        // Frames wait for their time: unpaused, each moves the clock on, and the seek bar's 10 ms
        // updates would run a song to its end within one run.
        ShadowChoreographer.setPaused(true);
        launch();
        // Songs 5 to 8 have no lyric of their own; each half-second run lets the search finish and
        // load a four-row pick. The displayed file then lists the picks in the order used, from
        // pick02 round to pick01.
        for (int i = 5; i < 9; i++) {
            playback.play(i);
            run(500);
            assertEquals(4, rows().size());
        }
        assertEquals("pick02.lrc,pick03.lrc,pick04.lrc,pick01.lrc,",
                Helper.readFileAsString(LyricSearchTask.DISPLAYED_FILE));

        // With all four picks already in the displayed file, song 9 gets no lyric: the readme
        // shows the app's own text and the lyric layout is hidden.
        playback.play(9);
        run(500);
        assertEquals(appState.readme, text(R.id.tvReadme));
        assertEquals(View.GONE, activity.findViewById(R.id.main_LrcLayout).getVisibility());
    }

    @Test
    public void draggingTheLyricSeeksToTheRowLeftInTheMiddle() throws Exception {
        launch();
        RELyricView view = activity.findViewById(R.id.play_small_lyric);
        // One row is 28 dp in pixels. Going down at 4 * row and moving to row / 2 drags the lyric
        // up three and a half rows, which leaves row 3 in the middle. The test expects playback at
        // or past 9500 ms.
        float row = 28 * activity.getResources().getDisplayMetrics().density;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 4 * row, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, row / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, row / 2, 0));
        run(100);
        assertEquals(3, view.getCurrentRow());
        assertTrue(playback.getCurrentPosition() >= 9500);
    }

    @Test
    public void lrcLinesBecomeTimedRowsAndRowsPastTheSongAreDropped() {
        // The tag line and the "no time" line carry no stamp and give no row. The line with two
        // stamps gives two rows with the same text. "00:01.5" reads as 1500 ms and "01:02.30" as
        // 62300 ms. The \r is not kept in the text, and rows come out sorted by time.
        LyricInfo info = new LyricInfo("[ti:x]\n[00:10.00][00:01.5]a\r\n[01:02.30]b\nno time\n[00:03]c");
        List<Long> times = new ArrayList<>();
        for (LyricRow r : info.getRows()) times.add(r.getTime());
        assertEquals(List.of(1500L, 3000L, 10000L, 62300L), times);
        assertEquals("a", info.getRows().get(0).getContent());
        // Only the rows before 10000 ms stay, 1500 and 3000; the row at exactly 10000 is dropped
        // too.
        info.setDuration(10000);
        assertEquals(2, info.getRows().size());
    }

    @Test
    public void searchPicksTheClosestUnshownLyricAndCancelSendsNothing() throws Exception {
        launch();
        List<Object> results = new ArrayList<>();
        // Messages wait on the main looper until idle() below, so all three tasks have run before
        // any result is counted.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                results.add(msg.obj);
            }
        };
        Helper.writeStringAsFile("", LyricSearchTask.DISPLAYED_FILE);
        new LyricSearchTask(handler, "37", "pick04.lrc,", "").run();
        LyricSearchTask cancelled = new LyricSearchTask(handler, "song01.lrc", "MinNanYu100");
        // Cancelled before run, this task sends nothing, which is why only two results arrive.
        cancelled.cancel();
        cancelled.run();
        // An unknown app name still sends a message, holding a LyricInfo with no rows.
        new LyricSearchTask(handler, "song01.lrc", "NoSuchApp").run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pick03.lrc,", Helper.readFileAsString(LyricSearchTask.DISPLAYED_FILE));
        assertEquals(2, results.size());
        assertEquals("第3首 第一句", ((LyricInfo) results.get(0)).getRows().get(0).getContent());
        assertEquals(0, ((LyricInfo) results.get(1)).getRows().size());
    }

    @Test
    public void lyricButtonShowsTheReadmeAndFliesItBack() throws Exception {
        launch();
        View readme = activity.findViewById(R.id.tvReadme);
        click(R.id.btnGeCi);
        assertEquals(View.VISIBLE, readme.getVisibility());
        click(R.id.btnGeCi);
        run(1000);
        assertEquals(View.GONE, readme.getVisibility());

        click(R.id.btnGeCi);
        // A touch anywhere on the activity hides the shown readme, just as the second button click
        // does.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        run(1000);
        assertEquals(View.GONE, readme.getVisibility());
    }
}
