/*
 * Checks the more menu and what its rows do. Tests open rows and popups through Host, then assert
 * on list rows, started intents, toasts, dialogs, preferences and files. The rows offered depend
 * on install age, favourite count, network state and package name, so launchAsRegular seeds an
 * older first run and four favourites before launch. Further tests cover the diagnostics dialog,
 * the tick that reloads the banner and changes the background, the review prompt near a track's
 * end, the exit dialog and the native ad banner.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.minyue.minnanyu100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The more menu, its dialogs, the ticks and the banner. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends Host {

    /**
     * The application's default preferences, where the reward days and the reward date are read
     * back.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Installed two days ago with four favourites: the conditional rows show. */
    private void launchAsRegular() throws Exception {
        // The runnable goes to launch so the first-run time and the Favorites file are in place
        // before the player reads them; 2 * 86400000 puts the first run 172800000 ms back.
        launch(true, () -> {
            firstRunAt(System.currentTimeMillis() - 2 * 86400000L);
            Helper.writeStringAsFile("[{\"fileName\":\"a.mp3\"},{\"fileName\":\"b.mp3\"},"
                    + "{\"fileName\":\"c.mp3\"},{\"fileName\":\"d.mp3\"}]", "Favorites");
        });
    }

    /**
     * Each adapter item's toString, so a list compares directly with a string array resource.
     */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /**
     * The array without its last drop entries; drop 1 gives the list without the conditional last
     * row.
     */
    private List<String> array(int res, int drop) {
        List<String> all = Arrays.asList(activity.getResources().getStringArray(res));
        return all.subList(0, all.size() - drop);
    }

    /**
     * Takes the next activity the player started, so each call sees a later start than the one
     * before.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void moreButtonTogglesTheFunctionsAllowedNow() throws Exception {
        // A fresh install has neither the install days nor the favourites, so the last row is held
        // back.
        launch();
        ListView list = activity.findViewById(R.id.pop_ListView_1);
        click(R.id.btnShowMoreSpinner);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(array(R.array.morefunctions, 1), rows(list));
        // The list must come after the banner in the same parent, so it is drawn over the ad.
        ViewGroup screen = (ViewGroup) list.getParent();
        assertTrue(screen.indexOfChild(list) > screen.indexOfChild(activity.findViewById(R.id.banner)));
        click(R.id.btnShowMoreSpinner);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void lastRowNeedsInstallDaysAndFavoritesOrChinastoreAndOfflineHasItsOwnRows() throws Exception {
        launchAsRegular();
        ListView list = activity.findViewById(R.id.pop_ListView_1);
        assertEquals(array(R.array.morefunctions, 0), rows(list));
        // With no active network the menu uses its offline array; loadMoreMenu rebuilds the rows
        // after each change.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.loadMoreMenu();
        assertEquals(array(R.array.morefunctions_offline, 0), rows(list));
        // Without favourites the last offline row drops again; a different package name brings it
        // back even with no favourites.
        appState.favorites.clear();
        activity.loadMoreMenu();
        assertEquals(array(R.array.morefunctions_offline, 1), rows(list));
        appState.packageName = "com.minyue.chinastore";
        activity.loadMoreMenu();
        assertEquals(array(R.array.morefunctions_offline, 0), rows(list));
    }

    @Test
    public void todayMusicListsGoodTitlesAndPlaysThePick() throws Exception {
        launch();
        // The popup lists seven titles in the order of appState.todayMusic. Tapping row 1 plays
        // that song and toasts a hint.
        menu(R.string.function_todaymusic);
        List<String> titles = rows(popup());
        assertEquals(7, titles.size());
        assertEquals(appState.todayMusic.get(0).getTitle(), titles.get(0));
        tapPopup(1);
        assertEquals(appState.todayMusic.get(1).getTitle(), text(R.id.songTitle));
        assertEquals(activity.getString(R.string.text_todaymusic_hint), ShadowToast.getTextOfLatestToast());

        // Titles starting with either listed name are left out, so three remain. Tapping row 1
        // plays the second shown title, so popup positions index the filtered list, not
        // todayMusic.
        appState.serverConfig.setNotGoodStar("Lim Bun|Tan Li");
        activity.loadMoreMenu();
        menu(R.string.function_todaymusic);
        List<String> shown = rows(popup());
        for (String title : shown) assertFalse(title.startsWith("Lim Bun") || title.startsWith("Tan Li"));
        assertEquals(3, shown.size());
        tapPopup(1);
        assertEquals(shown.get(1), text(R.id.songTitle));
    }

    @Test
    public void othersOpenStoreSearchWebsiteShareAndRecommendations() throws Exception {
        launchAsRegular();
        // The connectivity broadcast makes the player check the network again before the others
        // popup opens.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(100);
        menu(R.string.function_other);
        assertEquals(array(R.array.others, 0), rows(popup()));
        tapPopup(0);
        // Row 0 searches the store with one of two queries, row 1 opens the website, row 2 shares
        // text ending in the app's store details path, and row 3 searches the store for songs.
        assertTrue(started().getData().toString().matches("market://search\\?q=(minnan|taiwanese opera)"));
        menu(R.string.function_other);
        tapPopup(1);
        assertEquals("https://www.player-home.example", started().getData().toString());
        menu(R.string.function_other);
        tapPopup(2);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.minyue.minnanyu100"));
        menu(R.string.function_other);
        tapPopup(3);
        assertTrue(started().getData().toString().matches("market://search\\?q=(minnan|hokkien) songs"));
    }

    @Test
    public void todayNewsOpensItsSubmenu() throws Exception {
        launch();
        menu(R.string.function_todaynews);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void removeAdsOffersRewardOnlyForALoadedAd() throws Exception {
        launch();
        // With no rewarded ad loaded and no reward days, the row only toasts to try later. Once
        // two reward days are stored, a dialog states them instead.
        menu(R.string.function_removeAds);
        assertEquals(activity.getString(R.string.text_tryagainlater), ShadowToast.getTextOfLatestToast());
        prefs().edit().putInt(Notifier.REWARD_DAYS_KEY, 2).commit();
        menu(R.string.function_removeAds);
        assertEquals("You have 2 days without ads.", dialogText());

        MobileAds.getRewardedVideoAdInstance(activity).loadAd("test");
        menu(R.string.function_todaymusic);
        menu(R.string.function_removeAds);
        assertEquals("Watch a video to remove ads for 5 days.", dialogText());
        // Taking the offer and confirming stores five reward days and a start date, and the loaded
        // ad is used up.
        tapPopup(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertEquals(5, prefs().getInt(Notifier.REWARD_DAYS_KEY, 0));
        assertTrue(prefs().getLong(Notifier.REWARD_DATE_KEY, 0) > 0);
        assertFalse(MobileAds.getRewardedVideoAdInstance(activity).isLoaded());
    }

    @Test
    public void rateOpensTheStorePageAndIsRemembered() throws Exception {
        launchAsRegular();
        menu(R.string.function_zan);
        assertEquals("market://details?id=com.minyue.minnanyu100", started().getData().toString());
        assertTrue(activity.hasReviewed());
    }

    @Test
    public void savePhotoWritesTheBackgroundToDownloads() throws Exception {
        launch();
        // The background shown at launch is bg1, so the photo is saved to Downloads under that
        // name and passed to the media scanner.
        menu(R.string.function_savePhoto);
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bg1.jpg");
        assertTrue(photo.length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.toString()));
        // With bg3 shown, the photo is bg3 and bg4 still comes next.
        for (int i = 0; i < 3; i++) activity.changeBackgroundImage();
        menu(R.string.function_savePhoto);
        assertTrue(new File(photo.getParentFile(), "bg3.jpg").length() > 0);
        activity.changeBackgroundImage();
        List<ShadowLog.LogItem> shown = ShadowLog.getLogsForTag("playerbgimage");
        assertTrue(shown.get(shown.size() - 1).msg.endsWith("/bg4.jpg"));
        // Nine seconds later a follow-up dialog shows, either the saved message or the prompt to
        // review.
        run(9000);
        assertTrue(Arrays.asList(activity.getString(R.string.SavedPhotoSuccessfully), activity.getString(R.string.text_gotoreview))
                .contains(dialogText()));
    }

    @Test
    public void infoButtonShowsTheDiagnostics() throws Exception {
        launch();
        // On a fresh launch this button opens the diagnostics: no favourites, one song in the play
        // history, zero install days.
        click(R.id.btnRemoveAds);
        String info = dialogText();
        assertTrue(info.startsWith(SERVER + "\n版本号:1(1.0)\n背景:bg1\n"));
        assertTrue(info.endsWith("\nFavorite Count:0\nPlay History Count:1\nInstall Days:0\n"));
    }

    @Test
    public void ticksCountSecondsReloadTheBannerAndChangeTheBackground() throws Exception {
        launch();
        LinearLayout banner = activity.findViewById(R.id.banner);
        View ad = banner.getChildAt(0);
        // From 89, the loop runs the clock in 50 ms steps, for three seconds at most, until a tick
        // brings the count to 90. At that count the banner gets a new ad view and the background
        // index moves to 1.
        appState.flowerCount = 89;
        for (int i = 0; i < 60 && appState.flowerCount < 90; i++) run(50);
        assertEquals(90, appState.flowerCount);
        assertNotSame(ad, banner.getChildAt(0));
        assertEquals(1, appState.backgroundIndex);
    }

    @Test
    public void nearTheEndOfALongTrackTheReviewPromptShowsOnce() throws Exception {
        launch();
        // Every track reports 200000 ms. Seeking to 187900 leaves 12.1 s, and with a flower count
        // of 1300 that brings up the review dialog and sets reviewShown.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        playback.play(1);
        run(300);
        appState.flowerCount = 1300;
        playback.seekTo(187900);
        run(300);
        assertEquals(activity.getString(R.string.title_review),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(activity.reviewShown);
    }

    @Test
    public void backAsksBeforeExitAndOffersTheStore() throws Exception {
        launch();
        // On the first back press the neutral button opens a store search. On the second the
        // negative button only closes the dialog, and the activity keeps running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        run(100);
        assertTrue(started().getData().toString().startsWith("market://search?q="));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bannerShowsTheNativeAd() throws Exception {
        launch();
        LinearLayout banner = activity.findViewById(R.id.banner);
        UnifiedNativeAdView ad = (UnifiedNativeAdView) banner.getChildAt(0);
        // The native ad view's first child is its "Ad" label. The next song builds a new native ad
        // view in its place.
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText());
        click(R.id.btnNext);
        assertTrue(banner.getChildAt(0) instanceof UnifiedNativeAdView);
        assertNotSame(ad, banner.getChildAt(0));
    }
}
