/*
 * Checks playback through the player's buttons, seek bar and service callbacks, and
 * PlaybackController's loop modes called directly. Tests launch through Host and act by clicks,
 * listener calls or controller calls. They then run the clock and read the playback state, icons,
 * labels, toasts, preferences and downloaded files.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.calnerel.entity.PrefKeys;
import com.calnerel.lyric.RELyricView;
import com.calnerel.service.PlaybackController;
import com.minyue.minnanyu100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Playback controls, the seek bar, buffering and the service's end, and the controller's loop rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends Host {

    /**
     * The resource the button's drawable was created from, so icons compare directly with
     * R.drawable ids.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        launch();
        click(R.id.btnPlay);
        assertEquals(AppService.STATE_PAUSED, playback.getState());
        assertEquals(R.drawable.ic_play_arrow_black_36dp, icon(R.id.btnPlay));
        // While paused, the elapsed-time label must not move across two seconds of clock.
        String stopped = text(R.id.songCurrentDurationLabel);
        run(2000);
        assertEquals(stopped, text(R.id.songCurrentDurationLabel));
        click(R.id.btnPlay);
        assertEquals(AppService.STATE_PLAYING, playback.getState());
        assertEquals(R.drawable.ic_pause_black_36dp, icon(R.id.btnPlay));
    }

    @Test
    public void nextAndPreviousChangeTheSong() throws Exception {
        launch();
        int first = appState.startIndex;
        // Next moves startIndex on by one and keeps playing; previous returns to the first song.
        click(R.id.btnNext);
        assertEquals(appState.playlist.get(first + 1).getTitle(), text(R.id.songTitle));
        assertEquals(AppService.STATE_PLAYING, playback.getState());
        click(R.id.btnPrevious);
        assertEquals(appState.playlist.get(first).getTitle(), text(R.id.songTitle));
    }

    @Test
    public void seekBarDragMovesPlaybackAndTheLyric() throws Exception {
        launch();
        run(1000);
        SeekBar bar = activity.findViewById(R.id.songProgressBar);
        // The drag is played as a touch would: the listener's start, then setProgress, then stop.
        // After the 10000 ms seek the lyric view's current row must be the line asserted below.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(10000);
        listener.onStopTrackingTouch(bar);
        run(100);
        assertTrue(playback.getCurrentPosition() >= 10000);
        RELyricView lyric = activity.findViewById(R.id.play_small_lyric);
        assertEquals("《故乡的路》", lyric.getLrcRows().get(lyric.getCurrentRow()).getContent());
    }

    @Test
    public void repeatButtonCyclesModesAndTheControllerObeysThem() throws Exception {
        launch();
        // Each click moves to the next mode in this order, toasts its name and swaps the icon;
        // LOOP_COUNT counts the clicks, three here.
        int[][] steps = {{R.string.text_singleloopisturnedon, R.drawable.ic_repeat_one_black_36dp},
                {R.string.text_shuttleturnedon, R.drawable.ic_shuffle_black_36dp},
                {R.string.text_loopisturnedon, R.drawable.ic_loop_black_36dp}};
        for (int[] step : steps) {
            click(R.id.btnRepeat);
            assertEquals(activity.getString(step[0]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], icon(R.id.btnRepeat));
        }
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(PrefKeys.LOOP_COUNT, 0));

        // The fourth click comes round to single loop again, so after 20 s of clock the same index
        // and title remain.
        click(R.id.btnRepeat);
        int index = appState.startIndex;
        run(20000);
        assertEquals(index, appState.startIndex);
        assertEquals(appState.playlist.get(index).getTitle(), text(R.id.songTitle));
    }

    @Test
    public void loopAllWrapsAtTheEndAndShuffleNeverRepeatsTheSong() throws Exception {
        launch();
        // In loop-all, completing the last song wraps to index 0, and previous from 0 wraps back
        // to the last.
        playback.setLoopMode(PlaybackController.LOOP_ALL);
        playback.play(appState.playlist.size() - 1);
        playback.onCompletion();
        assertEquals(0, appState.startIndex);
        playback.previous();
        assertEquals(appState.playlist.size() - 1, appState.startIndex);

        playback.setLoopMode(PlaybackController.LOOP_SHUFFLE);
        // Shuffle must land on a different index on each of twenty completions.
        for (int i = 0; i < 20; i++) {
            int before = appState.startIndex;
            playback.onCompletion();
            assertNotEquals(before, appState.startIndex);
        }
    }

    @Test
    public void missingSongIsReportedInvalidAndOfflineSongsWithoutFilesAreSkippedOnce() throws Exception {
        launch();
        // A file name that does not exist makes play report the file invalid in a toast.
        appState.playlist.get(2).setFileName("missing.mp3");
        playback.play(2);
        run(100);
        assertEquals("当前音乐文件无效", ShadowToast.getTextOfLatestToast());

        // With no network the next song cannot play: the status shows offline mode and the player
        // stays idle.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        playback.play(3);
        run(500);
        assertEquals(activity.getString(R.string.offlinemode), text(R.id.tv_status));
        assertEquals(AppService.STATE_IDLE, playback.getState());
    }

    @Test
    public void bufferingShowsPercentAndAtFullFetchesTheNextSong() throws Exception {
        launch();
        // Only the percent matters here, so no player is passed. At 100 the status is cleared and
        // the next playlist song is downloaded into the main folder.
        service.onBufferingUpdate(null, 40);
        run(100);
        assertEquals("40%", text(R.id.tv_status));
        service.onBufferingUpdate(null, 100);
        run(1000);
        assertEquals("", text(R.id.tv_status));
        File next = new File(Helper.getMainFolder() + appState.playlist.get(appState.startIndex + 1).getFileName());
        assertTrue(next.exists());
    }

    @Test
    public void serviceEndClosesThePlayer() throws Exception {
        launch();
        // Ending the service makes the player finish, unbind from the service and unregister its
        // play-state receiver.
        service.onDestroy();
        run(100);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new android.content.Intent(Notifier.PLAY_STATE_ACTION)).size());
    }
}
