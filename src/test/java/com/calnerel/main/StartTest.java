/*
 * Robolectric tests that launch PlayerActivity through the inherited launch helper and check the
 * first song and its timing labels, the one-off new-feature dialog, the readme box after
 * orientation changes, the strings for a saved language, and the fly container emptied on low
 * memory. The language test closes and relaunches once per case.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnerel.core.Song;
import com.minyue.minnanyu100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The start, rotation, language and low memory. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {

    @Test
    public void launchPlaysASongOfThePlaylistAndShowsTheNewFeatureDialogOnce() throws Exception {
        launch();
        Song song = appState.playlist.get(appState.startIndex);
        assertEquals(song.getTitle(), text(R.id.songTitle));
        assertEquals(2, playback.getState());
        assertEquals("", text(R.id.tv_status));
        assertEquals(activity.getString(R.string.text_playernewfeature), dialogText());
        // After run(2000) the label must read 0:02 and the progress bar must be checked against
        // the same count of 2000.
        run(2000);
        assertEquals("0:02", text(R.id.songCurrentDurationLabel));
        assertEquals("0:19", text(R.id.songTotalDurationLabel));
        assertTrue(((SeekBar) activity.findViewById(R.id.songProgressBar)).getProgress() >= 2000);
        assertEquals(10, appState.playlist.size());
        assertEquals("com.minyue.minnanyu100", appState.packageName);
        assertEquals(SERVER, appState.server.getServerURL());

        // The watcher is added only after launch, so it records just the status changes the next
        // click causes, in order; the List.of equality below needs exactly "buffering..." and then
        // the empty string.
        List<String> statuses = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.tv_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence t, int a, int b, int c) {
            }

            public void afterTextChanged(Editable e) {
                statuses.add(e.toString());
            }
        });
        click(R.id.btnNext);
        assertEquals(List.of("buffering...", ""), statuses);

        // Comparing counts before and after lets the first launch's dialog stay in the shown list;
        // a second activity taken through its whole lifecycle must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(PlayerActivity.class).setup().pause().stop().destroy();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rotationResizesTheReadmeBox() throws Exception {
        launch();
        // Only orientation is set on a fresh Configuration, and onConfigurationChanged is called
        // directly, so no real rotation or relaunch happens.
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        // The same params object is read again after the portrait change, so the activity has to
        // resize it in place; a replaced object would still hold the landscape values here.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) activity.findViewById(R.id.tvReadme).getLayoutParams();
        assertEquals(500, p.width);
        assertEquals(160, p.height);
        assertEquals(25, p.bottomMargin);
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(config);
        assertEquals(300, p.width);
        assertEquals(320, p.height);
        assertEquals(50, p.bottomMargin);
    }

    @Test
    public void savedLanguageIsAppliedToTheScreen() throws Exception {
        String[][] cases = {{"zh_TW", "今日音樂"}, {"zh_CN", "今日音乐"}, {"en", "Today's music"}};
        for (String[] c : cases) {
            // commit writes synchronously, so the saved language is in place before the activity
            // starts.
            launch(true, () -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("curLocal", c[0]).commit());
            menu(R.string.function_todaymusic);
            assertEquals(c[1], activity.getString(R.string.function_todaymusic));
            // Closing before the next case makes each language apply on a fresh launch.
            close();
        }
    }

    @Test
    public void lowMemoryClearsTheFlyContainer() throws Exception {
        launch();
        click(R.id.btnGeCi);
        // A single ACTION_DOWN at (10, 10), with zero times and meta state.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The fly container is taken as the decor view's last child, so anything added to the
        // decor view after it breaks this lookup.
        FrameLayout flyContainer = (FrameLayout) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(1, flyContainer.getChildCount());
        activity.onLowMemory();
        assertEquals(0, flyContainer.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvReadme).getVisibility());
    }
}
