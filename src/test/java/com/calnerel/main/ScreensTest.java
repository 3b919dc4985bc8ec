/*
 * Checks the screens the player opens and what their results do back in the player. openAndReturn
 * takes the player's pending start-for-result and builds that screen from its intent. It lets the
 * test act on the screen, then hands the result code and intent back and runs the clock so the
 * player handles them. Screens started without a result send their next intent back through
 * controller.newIntent.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calnerel.entity.PrefKeys;
import com.minyue.minnanyu100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

/** The screens the player opens, and back. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Host {

    /** Opens the screen the player asked for, lets pick act on it and hands its result back. */
    private <T extends Activity> T openAndReturn(Class<T> type, java.util.function.Consumer<T> pick) throws Exception {
        // The pending request must target the expected screen class, or the test fails before
        // building it.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, asked.intent).setup().get();
        pick.accept(screen);
        shadowOf(activity).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        run(300);
        return screen;
    }

    /**
     * Clicks a row as a user would, through its adapter view; the position doubles as the row id.
     */
    private static void tap(ListActivity screen, int position) {
        ListView list = screen.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void sleepTimerPausesPlaybackWhenTheTimeIsUp() throws Exception {
        launch();
        menu(R.string.function_timerStop);
        // Row 0 sets a 15-minute timer; playback keeps going until the looper idles past that
        // time.
        openAndReturn(TimerStopActivity.class, screen -> tap(screen, 0));
        assertEquals("Playback stops in 15 minutes", dialogText());
        assertEquals(AppService.STATE_PLAYING, playback.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertEquals(AppService.STATE_PAUSED, playback.getState());
    }

    @Test
    public void chosenThemeBecomesTheBackgrounds() throws Exception {
        launch();
        menu(R.string.function_choose_theme);
        // Row 1 makes bg3 and bg4 the backgrounds at index 1, and the next change shows bg4 from
        // the playerbgimages folder.
        openAndReturn(ChoiceThemeActivity.class, screen -> tap(screen, 1));
        assertEquals(java.util.List.of("bg3", "bg4"), java.util.List.of(activity.backgroundImages));
        assertEquals(1, appState.backgroundIndex);
        activity.changeBackgroundImage();
        java.util.List<ShadowLog.LogItem> shown = ShadowLog.getLogsForTag("playerbgimage");
        assertTrue(shown.get(shown.size() - 1).msg.endsWith("/playerbgimages/bg4.jpg"));
    }

    @Test
    public void ringtoneWaitsForTheDownloadThenCutsTheSong() throws Exception {
        launch();
        menu(R.string.function_createRingtone);
        // The first try only asks to favourite the song first, while its file downloads; half a
        // second later the file exists.
        assertEquals(activity.getString(R.string.text_favoritefirst), dialogText());
        run(500);
        String name = appState.playlist.get(appState.startIndex).getTitle();
        assertTrue(Helper.checkFileExists(appState.playlist.get(appState.startIndex).getFileName()));

        // The second try pauses playback and opens the cutter. Clicking the third child of its
        // root layout saves the ringtone under the song's title, counts it in preferences and
        // resumes playback.
        menu(R.string.function_createRingtone);
        assertEquals(AppService.STATE_PAUSED, playback.getState());
        openAndReturn(FileCutActivity.class, screen -> ((LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(2).performClick());
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), name + ".mp3");
        assertTrue(ringtone.length() > 0);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(PrefKeys.RINGTONE_COUNT, 0));
        assertEquals(AppService.STATE_PLAYING, playback.getState());
    }

    @Test
    public void playlistPickIsPlayedAfterTodaysMusic() throws Exception {
        // Installed two days ago: today's music starts two songs into the playlist.
        launch(true, () -> firstRunAt(System.currentTimeMillis() - 2 * 86400000L));
        menu(R.string.function_todaymusic);
        tapPopup(1);
        // The playlist screen lists all ten songs. Tapping row 3 starts the player with an intent;
        // newIntent delivers it, and pause then resume lets the player act on it.
        click(R.id.btnPlaylist);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class, asked).setup().get();
        assertEquals(10, screen.getListView().getAdapter().getCount());
        tap(screen, 3);
        controller.newIntent(shadowOf(screen).getNextStartedActivity()).pause().resume();
        run(300);
        assertEquals(appState.playlist.get(3).getTitle(), text(R.id.songTitle));
    }

    @Test
    public void todayNewsListsTodaysMusicAndPlaysThePick() throws Exception {
        launch();
        // The ShowTodayNews extra makes the playlist screen list today's music, and a pick plays
        // that todayMusic entry.
        Intent asked = new Intent(activity, PlayListActivity.class).putExtra("ShowTodayNews", true);
        PlayListActivity screen = Robolectric.buildActivity(PlayListActivity.class, asked).setup().get();
        assertEquals(appState.todayMusic.size(), screen.getListView().getAdapter().getCount());
        tap(screen, 2);
        controller.newIntent(shadowOf(screen).getNextStartedActivity()).pause().resume();
        run(300);
        assertEquals(appState.todayMusic.get(2).getTitle(), text(R.id.songTitle));
    }
}
