/*
 * Runs the music player screen. It drives a shared PlaybackController from the play, next,
 * previous, repeat and seek controls, and redraws the title, times, seek bar, lyrics, favorite
 * state, background image and ads from what the controller reports. Play state broadcasts steer
 * the flow: state 1 calls onSongPreparing; state 2 calls startPreparedPlayback, which starts the
 * one-second timer and a LyricSearchTask whose result returns through lyricHandler; state 4 exits.
 * Most state lives in the AppState singleton (playlist, favorites, history, flowerCount,
 * backgroundIndex and flags) and is also written from HISTORY_WORKER, download threads and loader
 * threads. The timer ticks periodicRunnable, which counts flowerCount only while online and
 * playing, and that count gates background rotation, banner reloads and review prompts.
 * Connectivity broadcasts swap the playlist between the online list and offline favorites or
 * history, then rebuild the more-functions menu.
 */
package com.calnerel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import common.ext.anim.AnimationHelper;
import common.ext.app.ConfigFetcher;
import common.ext.app.PlaylistStore;
import common.ext.app.async.TaskCallback;
import common.ext.data.PlaylistListener;
import common.ext.feature.PlayerHelper;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calnerel.core.AppInitializer;
import com.calnerel.core.LocalDataLoader;
import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.InstallInfo;
import com.calnerel.entity.LyricInfo;
import com.calnerel.entity.MenuData;
import com.calnerel.entity.MessageType;
import com.calnerel.entity.PermissionName;
import com.calnerel.entity.PrefKeys;
import com.calnerel.entity.REMusicInfo;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.ThemeEntity;
import com.calnerel.entity.User;
import com.calnerel.lyric.LyricRow;
import com.calnerel.lyric.RELyricView;
import com.calnerel.service.PlaybackController;
import com.minyue.minnanyu100.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * As a TaskCallback this activity receives ConfigFetcher results in onTaskSuccess and
 * onTaskFailed. As a PlaylistListener it receives onPlaylistReset, which picks a new random start
 * index and hands the playlist back to the controller.
 */
public class PlayerActivity extends Activity
        implements MediaPlayer.OnBufferingUpdateListener, TaskCallback, ComponentCallbacks, PlaylistListener {
    /**
     * Action of the buffering-progress broadcasts that PrepareBufferReceiver listens for; it
     * carries the percentage in the MUSIC_PREPARE_BUFF extra.
     */
    public static final String PREPARE_BUFF_ACTION = Notifier.PREPARE_BUFF_ACTION;
    private ImageView nextButton;
    private FrameLayout flyContainer;
    private ImageView previousButton;
    private ImageView playlistButton;
    private ImageView repeatButton;
    private SeekBar progressBar;
    private TextView titleText;
    private PlaybackController playbackController;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private PlayStateReceiver playStateReceiver;
    private PrepareBufferReceiver prepareBufferReceiver;
    private AppUtils appUtils;
    /**
     * Set together with singleLoop by the repeat button so that both match loopMode; the
     * controller itself is told the mode through setLoopMode.
     */
    private boolean shuffle;
    private boolean singleLoop;
    private AdView adView;
    private TextView readmeText;
    private TextView supportText;
    private ImageView favoriteButton;
    private ImageView backgroundImage;
    private ImageView moreButton;
    private boolean exitFlag;
    private Map<String, LyricInfo> lyricMap;
    private List<LyricInfo> lyricList;
    private LyricInfo currentLyric;
    /**
     * Last playback position in milliseconds, copied from the controller by progressRunnable and
     * pushed into the seek bar, whose maximum is durationMs.
     */
    private int currentPosition;
    private RELyricView lyricView;
    private boolean seekedByUser;
    private String updateUrl;
    private ImageLoader imageLoader;
    public TextView statusText;
    private DisplayImageOptions bgDisplayOptions;
    public InterstitialAd interstitialAd;


    private LyricSearchTask lyricSearchTask;
    private REMusicInfo musicInfo;
    Timer progressTimer;
    private boolean lyricSearching;
    Helper helper;
    LinearLayout bannerLayout;
    private FirebaseAnalytics analytics;
    PlayerHelper playerHelper;
    /**
     * The ".dat" file of the download in progress. downloadFile assigns it before opening the
     * connection and deletes it in either catch block when the copy fails.
     */
    private File tempDownloadFile;
    /**
     * Background image names without the ".jpg" suffix. They come from the app config split on
     * "|", and a theme chosen in ChoiceThemeActivity replaces them.
     */
    String[] backgroundImages;
    private ConnectivityReceiver connectivityReceiver;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Whole days since the first run, computed in onCreate; it picks the random start range and
     * decides whether the last more-menu rows are shown.
     */
    int installDays;
    Integer versionCode;
    private ListView moreListView;
    private PopupWindow morePopup;
    /**
     * Allows one download at a time. downloadSong sets it before the download thread starts, so a
     * second call returns at once, and every exit of downloadFile clears it again.
     */
    boolean downloading;
    private ListView popupListView;
    private int selectedMenuIndex;
    Song currentSong;
    private ImageView playButton;
    /**
     * Each request made by this activity is added here, and onRequestPermissionsResult passes
     * every result to all of them.
     */
    protected List<PermissionRequest> permissionRequests = new ArrayList<>();
    AppState appState = AppState.getInstance();
    boolean checkedFlag = false;
    boolean playing = false;
    String TAG = "PlayerActivity";
    /**
     * True from onPause until onResume. It stops periodicRunnable from being run and blocks the
     * end-of-song review prompt in progressRunnable.
     */
    boolean paused = false;
    /**
     * Taken from appState.appConfig when the activity is constructed, then reassigned in onCreate
     * if AppState has not been initialised yet.
     */
    AppConfig config = appState.appConfig;

    /**
     * Song length in milliseconds, read from the controller in startPreparedPlayback. It is the
     * seek bar maximum, the lyric duration and the basis of the lyric-search length.
     */
    long durationMs = 0;
    boolean reviewShown = false;
    String websiteUrl = "";
    String failedImageUrl = "";
    /**
     * Number of periodic ticks between background image changes. It is 90 by default, 180 when the
     * config shows lyrics, 360 after the lyric button reveals the text, 30 in debug mode, and it
     * toggles to 10 in one time zone.
     */
    int refreshInterval = 90;
    private Handler progressHandler = new Handler();
    /**
     * Index into appState.playlist. PlayStateReceiver sets it from appState.startIndex, and
     * several methods reset it to 0 when it is past the last entry.
     */
    private int songIndex = 0;
    /**
     * Counts ringtone clicks made while the favorite song is still downloading: the first two
     * clicks show a toast and later ones a dialog. downloadSong resets it.
     */
    private int waitClickCount = 0;
    /**
     * Repeat mode cycled by the repeat button: 0 loops the whole list, 1 loops one song, 2
     * shuffles, then back to 0.
     */
    private int loopMode = 0;
    private boolean fullScreenDisplayed = false;
    boolean versionChecked = false;
    ImageView lyricButton = null;

    /**
     * Sub-menu rows, indexed by the row position clicked in the more-functions list. Index 2 holds
     * today-music titles and index 3 the "others" entries. loadMoreMenu and refreshTodayMusicList
     * replace the arrays.
     */
    private String[][] moreMenuItems = {{}, {"香港", "澳门"}, {"哈尔滨", "齐齐哈尔", "牡丹江", "大庆", "伊春", "双鸭山",
            "鹤岗", "鸡西", "佳木斯", "七台河", "黑河", "绥化", "大兴安岭"}, {}, {}};
    int ringtoneCount = 0;
    int loopCount = 0;
    LinearLayout lyricLayout = null;
    /**
     * Days offered for watching a rewarded video: the base amount plus the days already stored
     * under REWARD_DAYS_KEY.
     */
    int rewardDays = Notifier.BASE_REWARD_DAYS;

    /**
     * True while onLowMemory empties flyContainer; animateFlyingView checks it before starting a
     * flight.
     */
    private boolean clearingViews = false;
    private String versionName = "";
    private boolean newsEnabled = false;
    private CharSequence selectedMenuTitle = "";
    String debugInfo = "";
    private final String PLAY_STATE_ACTION = Notifier.PLAY_STATE_ACTION;
    /**
     * releaseResources unregisters the receivers only once this is false, and only play state 4
     * sets it to false. Until then onDestroy leaves the receivers and the controller connection in
     * place.
     */
    private boolean skipUnregister = true;
    /**
     * Set by startPreparedPlayback and cleared when state 1 (preparing) arrives. togglePlayback
     * does nothing while it is false, so the play button has no effect between preparing and
     * prepared.
     */
    private boolean playRequested = false;
    /** Reads and writes of the play history, one at a time and in order. */
    private static final ExecutorService HISTORY_WORKER = Executors.newSingleThreadExecutor();
    /**
     * Updates the time labels and seek bar, then reposts itself every 10 ms while the controller
     * reports STATE_PLAYING. Once playback stops, the chain ends until scheduleLyricUpdate posts
     * it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            try {
                // Returning here, without reposting, is what ends the chain.
                if (playbackController == null || !isPlaying()) return;

                long cur = playbackController.getCurrentPosition();
                currentPosition = (int) cur;

                totalTimeText.setText("" + appUtils.formatTime(durationMs));
                currentTimeText.setText("" + appUtils.formatTime(cur));
                progressBar.setProgress(currentPosition);
                progressHandler.postDelayed(this, 10);

                // The review window is the second that starts 12 s before the end. For example, a
                // 200000 ms song gives cur in [188000, 189000). Only songs longer than 188888 ms
                // count, and only for non-pro users once more than 80 ticks have passed. With 10
                // ms reposts the window is hit about 100 times, so showReviewDialog and
                // reviewShown keep the dialog to one.
                if (!paused &&
                        appState.flowerCount > 80 &&
                        cur >= durationMs - 12000 && cur < durationMs - 11000 &&
                        durationMs > 188888 &&
                        !appState.proUser) {
                    int roll = new Random().nextInt(30);
                    // The review dialog needs more than 1200 ticks and must not have been shown
                    // already; packages whose name contains "chinastore" never get it.
                    if (appState.flowerCount > 1200 && !reviewShown && !appState.packageName.contains("chinastore")) {
                        showReviewDialog(AppUtils.localizedString(R.string.title_review, PlayerActivity.this),
                                AppUtils.localizedString(R.string.text_gotoreview, PlayerActivity.this));
                        // Setting this stops later songs in the same activity from prompting
                        // again. onCreate starts it from hasReviewed, so a stored review also
                        // suppresses the prompt.
                        PlayerActivity.this.reviewShown = true;
                    } else if (roll < 25 && !appState.fullScreenDisplayed) {
                        readmeText.getVisibility();
                    }
                }
            } catch (IllegalStateException e1) {
            }
        }

    };


    /**
     * Receives the result of a LyricSearchTask. The Handler is created with the activity, so
     * handleMessage runs on the main thread and may touch views. msg.obj is a LyricInfo or null.
     */
    private Handler lyricHandler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                // Results that arrive after playback has stopped are dropped.
                if (!isPlaying()) return;
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
                return;
            }
            if (appState.playlist.size() == 0) {
                return;
            }
            PlayerActivity.this.playing = true;
            playButton.setImageResource(R.drawable.ic_pause_black_36dp);

            // Clamps a stale index, for example after the playlist was swapped to a shorter
            // offline list.
            if (songIndex > appState.playlist.size() - 1) {
                songIndex = 0;
            }
            if (PlayerActivity.this.playing) {
                progressBar.setMax((int) durationMs);
            }


            lyricSearching = false;


            // Restarts the progress updates one second from now; they stop whenever playback
            // pauses.
            scheduleLyricUpdate();
            if (msg.obj != null) {
                currentLyric = (LyricInfo) msg.obj;

                // Fewer than three rows count as no lyrics. The app readme is shown instead if it
                // has at least 10 characters; otherwise the text and the lyric button are hidden.
                if (currentLyric.getRows() == null || currentLyric.getRows().size() < 3) {
                    String readme = appState.readme;
                    if (readme.length() < 10) {
                        Log.i("searchLrcHandler", "Entities = null");

                        readmeText.setVisibility(View.GONE);
                        readmeText.setText("");
                        lyricButton.setVisibility(View.GONE);
                    } else {
                        readmeText.setText(readme);

                        lyricButton.setVisibility(View.VISIBLE);
                    }

                    lyricLayout.setVisibility(View.GONE);
                } else {
                    Log.i("searchLrcHandler", "GotLRC");
                    String result = "";

                    // Builds the readable lyric text. Rows containing "*" are skipped. A "●" row
                    // becomes blank within the first five rows and is dropped after that. "|"
                    // becomes a line break. After row 5, a row with "【" or "《" gets a blank line
                    // before it. English apps use double spacing. For example, row 0 "●x" adds
                    // only "\n", and row 1 "a|b" then adds "a\nb\n".
                    for (int i = 0; i < currentLyric.getRows().size(); i++) {
                        LyricRow row = currentLyric.getRows().get(i);
                        String line = row.getContent().replace("|", "\n");


                        if (!row.getContent().contains("*")) {

                            if (row.getContent().contains("●") && i < 5) {
                                line = "";
                            } else if (row.getContent().contains("●")) {
                                continue;
                            }

                            if (line.contains("【") && i > 5) {
                                line = "\n" + line;
                            } else {
                                if (line.contains("《") && i > 5) {
                                    line = "\n" + line;

                                }
                            }
                            if (currentSong.getApp().contains("English")) {
                                result = result + line + "\n\n";
                            } else {
                                result = result + line + "\n";
                            }
                        }
                    }
                    readmeText.setText(result);
                    lyricButton.setVisibility(View.VISIBLE);
                    lyricLayout.setVisibility(View.VISIBLE);
                }
                // For English apps the scrolling lyric view is not fed at all, and the method
                // returns before setDuration.
                if (appState.language.equals("en") || appState.appName.contains("English")) {
                    lyricLayout.setVisibility(View.GONE);
                    return;
                }
                // The duration is set before the rows, so the view can time its lines against the
                // song length.
                currentLyric.setDuration(durationMs);
                lyricView.setLrcRows(currentLyric.getRows());
            }

        }

    };

    /**
     * Runs on the UI thread once per timer tick, but only while playing and not paused (see
     * refreshProgress). Offline it only shows the offline text and returns before the increment,
     * so flowerCount counts online playing seconds.
     */
    private Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            if (!helper.isNetworkAvailable()) {
                statusText.setText(R.string.offlinemode);
                return;
            }
            // The increment happens here on every online tick. Pro users also have the support
            // text hidden during their first 14 ticks.
            if (++appState.flowerCount < 15 && appState.proUser) {
                supportText.setVisibility(View.GONE);
            }
            Date now = new Date();
            String expire = appState.expireDate;
            Date expireDate = new Date();
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            try {
                expireDate = format.parse(expire);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Helper.compareTo(now, expireDate);
            int count = appState.flowerCount;
            if (count % 8 == 0) {
                boolean checked = checkedFlag;
            }
            // Every FLOWER_INTERVAL ticks after the first 20, the shared fullScreenDisplayed flag
            // is cleared. This class never sets its own fullScreenDisplayed field, so the shared
            // flag is always cleared here, which lets showReviewDialog run again.
            if (count > 20 && count % Notifier.FLOWER_INTERVAL.intValue() == 0) {
                if (!fullScreenDisplayed) {
                    appState.fullScreenDisplayed = false;
                }
                Log.i("PlayerActivity", "myGlobal.isFullScreenDisplayed = false");
            }
            // Every 90 ticks (90, 180, ...) a banner is loaded if none is held.
            if (appState.flowerCount != 0 && appState.flowerCount % 90 == 0 && adView == null) {
                checkProStatus();
                loadBannerAd();
            }
            // After 1800 ticks the empty-playlist hint stops appearing on later onCreate calls.
            if (appState.flowerCount != 0 && appState.flowerCount % 1800 == 0) {
                Log.i("PlayerActivity", "myGlobal.flowerCount = " + appState.flowerCount);
                AppState.getInstance().showNoMusicHint = false;
            }
            // Rotates the background every refreshInterval ticks. With 180, the changes fall at
            // 180, 360 and so on, and none happen while paused because the ticks stop. No change
            // happens when no image names are known.
            if (appState.flowerCount != 0 && appState.flowerCount % refreshInterval == 0 && playing && !paused) {
                if (backgroundImages == null) return;
                changeBackgroundImage();
            }
        }
    };

    /**
     * Sets flag 8 on API 12..18. On API 19 and later the OR evaluates to 4102 (immersive sticky,
     * full screen, hidden navigation), because 6 only repeats the bits of the last two. It is
     * called again in onResume and after a popup opens.
     */
    private void applyFullScreenFlags() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion > Build.VERSION_CODES.HONEYCOMB && currentApiVersion < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(8);
        } else if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 6);
        }
    }

    /**
     * Picks a random start index from 0 up to Max inclusive. After the first day, Max is size - 10
     * (100 songs give 0..90); before that it is min(50, size - 1), and 0 for SampleDiZi and xfenglish.
     * Max is clamped to 0 so nextInt always gets a bound of at least 1.
     */
    private void pickRandomStart() {
        int Min = 0;
        int Max = 50;
        Random random = new Random();
        if (installDays > 1) Max = appState.playlist.size() - 10;
        else {
            if (Max >= appState.playlist.size()) Max = appState.playlist.size() - 1;
            if (appState.appName.equals("SampleDiZi") || getPackageName().contains("xfenglish")) Max = 0;
        }
        if (Max < 0) Max = 0;
        appState.startIndex = random.nextInt(Max - Min + 1) + Min;
        // The controller gets the playlist after startIndex is chosen, so it can begin from the
        // new index.
        playbackController.setPlaylist(appState.playlist);
    }

    /**
     * Builds the sub-menu popup used by the more-functions list. Its width is a third of the
     * screen width, for example (int) (0.33 * 1080) = 356 px, and its height wraps its content.
     */
    private void setupPopupWindow() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.popupwindow, null);

        popupListView = layout.findViewById(R.id.popu_listView);

        popupListView.setOnItemClickListener(popupItemClickListener);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int DeviceWidth = dm.widthPixels;
        morePopup = new PopupWindow(layout, (int) (0.33 * DeviceWidth),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 去掉背景白边
        // The popup takes focus only below Lollipop; on later versions it stays unfocusable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)

            morePopup.setFocusable(true);
        else {
            morePopup.setFocusable(false);
        }
    }

    /**
     * Shared click handler for next, play, playlist and previous.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnNext:
                    if (isPlaying()) {
                        // Next pauses first, then advances through stopAndResetPlayer on
                        // TaskExecutor, which also reloads the banner.
                        stopPlayback();
                    }
                    TaskExecutor.getInstance().execute(() -> stopAndResetPlayer());
                    break;
                case R.id.btnPlay:
                    // While playing, the pause toggle runs directly on the click. Otherwise the
                    // resume toggle runs through TaskExecutor. Both ways go through
                    // togglePlayback, which does nothing until the song has been prepared.
                    if (isPlaying()) {
                        togglePlayback(true);
                        TaskExecutor.getInstance().execute(() -> {
                        });
                        break;
                    }
                    TaskExecutor.getInstance().execute(() -> togglePlayback(true));
                    break;
                case R.id.btnPlaylist:
                    openPlaylist();
                    break;
                case R.id.btnPrevious:
                    playPrevious();
                    break;
                default:
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every progress change, whether from the user or from the 10 ms updates, is forwarded
            // to the lyric view; fromUser tells it which.
            lyricView.seekLyric(progress, true, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The 10 ms updates stop during a drag so they do not move the thumb under the finger.
            progressHandler.removeCallbacks(progressRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            progressHandler.removeCallbacks(progressRunnable);
            int progress = seekBar.getProgress();
            // Seeks to the released position, then restarts the updates one second later.
            playbackController.seekTo(progress);
            seekedByUser = true;
            scheduleLyricUpdate();
        }
    };

    /**
     * Finds the playback controls and wires their listeners. It expects progressBar to be found
     * already: onCreate looks it up before calling this method, and setting the seek listener
     * would fail on a null field.
     */
    private void bindControls() {
        appUtils = new AppUtils();

        playButton = findViewById(R.id.btnPlay);
        playButton.setOnClickListener(controlClickListener);

        previousButton = findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(controlClickListener);

        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(controlClickListener);

        repeatButton = findViewById(R.id.btnRepeat);

        playlistButton = findViewById(R.id.btnPlaylist);
        progressBar.setOnSeekBarChangeListener(seekBarListener);

        // Each click also increments the stored LOOP_COUNT, which the info dialog shows. It then
        // moves to the next mode, updates the icon and the controller mode, and logs the new mode
        // to analytics.
        repeatButton.setOnClickListener((new View.OnClickListener() {
                                             public void onClick(View view) {
                                                 Bundle b = new Bundle();
                                                 Helper help = new Helper(PlayerActivity.this, PlayerActivity.this);
                                                 loopCount = help.loadIntData(PrefKeys.LOOP_COUNT);
                                                 help.saveIntData(PrefKeys.LOOP_COUNT, loopCount + 1);
                                                 if (loopMode == 0) {
                                                     loopMode = 1;

                                                     singleLoop = true;
                                                     Toast.makeText(getApplicationContext(), AppUtils.localizedString(R.string.text_singleloopisturnedon, PlayerActivity.this), Toast.LENGTH_SHORT).show();
                                                     shuffle = false;
                                                     repeatButton.setImageResource(R.drawable.ic_repeat_one_black_36dp);
                                                     b.putString("Mode", "Single Loop");
                                                     playbackController.setLoopMode(PlaybackController.LOOP_SINGLE);
                                                 } else if (loopMode == 1) {
                                                     loopMode = 2;
                                                     singleLoop = false;
                                                     Toast.makeText(getApplicationContext(), AppUtils.localizedString(R.string.text_shuttleturnedon, PlayerActivity.this), Toast.LENGTH_SHORT).show();
                                                     repeatButton.setImageResource(R.drawable.ic_shuffle_black_36dp);
                                                     shuffle = true;
                                                     b.putString("Mode", "Shuttle Loop");
                                                     playbackController.setLoopMode(PlaybackController.LOOP_SHUFFLE);
                                                 } else {
                                                     loopMode = 0;
                                                     Toast.makeText(getApplicationContext(), AppUtils.localizedString(R.string.text_loopisturnedon, PlayerActivity.this), Toast.LENGTH_SHORT).show();
                                                     repeatButton.setImageResource(R.drawable.ic_loop_black_36dp);
                                                     shuffle = false;
                                                     b.putString("Mode", "Loop All");
                                                     playbackController.setLoopMode(PlaybackController.LOOP_ALL);
                                                 }
                                                 analytics.logEvent("Loop_Mode", b);
                                             }
                                         }
        ));
        playlistButton.setOnClickListener(controlClickListener);
    }


    /**
     * Starts the ringtone cutter with request code 0. An "isPlaying" extra already on the intent
     * is kept (startRingtoneCreation sets it before pausing); otherwise the current playing flag
     * is used. The result arrives in the final RESULT_OK branch of onActivityResult.
     */
    private void openFileCut(Intent intent) {
        intent.putExtra("musicInfo", (Parcelable) musicInfo);
        intent.putExtra("isPlaying", intent.getBooleanExtra("isPlaying", playing));
        intent.setClass(this, FileCutActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * After opening the update link, the forced-update path stops AppService and kills the
     * process, so the outdated build does not keep running.
     */
    private void onForceUpdateClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            StoreUtils.openUrl(this, updateUrl);
            stopService(new Intent(this, AppService.class));
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void onNewVersionClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A link of six or more characters is opened directly; anything shorter falls back to
            // the store page.
            if (updateUrl != null && updateUrl.length() > 5) {
                StoreUtils.openUrl(this, updateUrl);
            } else {

                StoreUtils.openStorePage(this);
            }
        }
    }

    /**
     * Runs when the sleep timer set from TimerStopActivity expires; it only pauses and leaves the
     * playlist position alone.
     */
    private void onSleepTimerEnd() {

        stopPlayback();
    }

    /**
     * Toggles the current song's favorite state, using the button tag that setFavoriteState keeps:
     * 100 means not favorite, 101 means favorite. The list is reloaded from storage first and
     * saved at the end on both paths. Offline, nothing changes.
     */
    private void onFavoriteClick(View view) {
        if (!helper.isNetworkAvailable()) {
            Notifier.showMessage(R.string.offlinecannotunfavorite, this);
            return;
        }

        appState.favorites = new Song().getFavoriteList();
        // A null song or any tag other than 100 takes the removal path.
        if (currentSong == null || !favoriteButton.getTag().equals(100)) {

            appState.favorites.remove(currentSong);
            setFavoriteState(false);
            Toast.makeText(PlayerActivity.this, R.string.text_FavoriteCancelled, Toast.LENGTH_LONG).show();
        } else {
            setFavoriteState(true);

            // A local song is favorited under its file location. An online song is downloaded for
            // offline use unless a download is already running.
            if (this.appState.localMode) {
                currentSong.setFileName(currentSong.getFileLocation());
            } else if (!downloading) {
                this.downloadCurrentSong();
            }

            currentSong.setFavType(2);
            appState.favorites.add(Song.withAppName(currentSong));

            // The cloud-sync suggestion replaces the toast when the list reaches 2 entries or any
            // non-zero multiple of 10 (2, 10, 20, ...).
            if (appState.favorites.size() == 2 || (appState.favorites.size() > 0 && appState.favorites.size() % 10 == 0)) {
                Notifier.showAlertWithButton(AppUtils.localizedString(R.string.suggest_usecloud, this), this, AppUtils.localizedString(R.string.isee, this));
            } else {
                Toast.makeText(PlayerActivity.this, R.string.text_FavoriteSaved, Toast.LENGTH_LONG).show();
            }
            Bundle b = new Bundle();
            b.putString("Music_Title", currentSong.getTitle());
            analytics.logEvent("Favorite_Music", b);
        }
        Helper.SaveFavorite();
    }

    private void startDownload(String mediaUrl, String filename) {

        downloadFile(mediaUrl, filename);

    }

    /**
     * Clamps songIndex into range before logging the current entry's lyric name, so the get call
     * cannot go past the end.
     */
    private void logCurrentSong() {
        if (songIndex >= appState.playlist.size()) {
            songIndex = 0;
        }
        Log.d("internetsongs", appState.playlist.get(songIndex).getLRC());
    }

    /**
     * Clears the playing flag before asking for the next song, and loads a fresh banner on every
     * skip.
     */
    private void stopAndResetPlayer() {

        playing = false;
        this.playbackController.next();
        loadBannerAd();
    }

    private void playPrevious() {
        this.playbackController.previous();
    }

    /**
     * Called on the Timer thread once a second. periodicRunnable touches views, so it is posted to
     * the UI thread, and only while playing and not paused.
     */
    private void refreshProgress() {
        if (playing && !paused) {
            runOnUiThread(periodicRunnable);
        }
    }


    /**
     * Starts a lyric lookup for currentSong on its own thread. Any previous task is cancelled and
     * dropped first, so that only the newest task is referenced.
     */
    private void startLyricSearch() {
        if (this.songIndex > appState.playlist.size() - 1) this.songIndex = 0;
        if (this.lyricMap == null && this.lyricList == null) {
            this.logCurrentSong();
        }
        this.currentLyric = null;
        if (lyricSearchTask != null) {
            lyricSearchTask.cancel();
            lyricSearchTask = null;

        }
        // Whole seconds, truncated: 215600 ms gives 215. A duration that is not yet known (0)
        // falls back to 228 s.
        int durationSec = (int) (this.durationMs * 0.001);
        if (durationSec <= 0) durationSec = 228;
        String appName = "";
        if (currentSong.getApp() != null) appName = currentSong.getApp();
        // With no lyric name, or with the fixed value compared here, the task searches by duration
        // and skips lyrics already listed in displayedLrcs. Otherwise it fetches by the song's own
        // lyric name.
        if (this.currentSong.getLRC().isEmpty() || this.currentSong.getLRC().equals("lw6i2fhFc1+IfqeNGlpFdw=="))
            this.lyricSearchTask = new LyricSearchTask(this.lyricHandler, Integer.toString(durationSec), appState.displayedLrcs, appName);
        else {

            this.lyricSearchTask = new LyricSearchTask(this.lyricHandler, this.currentSong.getLRC(), appName);
        }

        (new Thread(this.lyricSearchTask)).start();
    }

    private void downloadCurrentSong() {
        if (currentSong == null) return;
        String songUrl = appState.server.getServerURL() + "Product/app/" + this.currentSong.getApp()
                + "/mp3/" + this.currentSong.getFileName();
        this.downloadSong(songUrl, this.currentSong.getFileName());
    }

    /**
     * Starts a background download unless storage permission was denied or another download is
     * running. The flag is set here, before the thread starts, so a second call returns right
     * away.
     */
    private void downloadSong(String url, String fileName) {
        if (appState.permissionDenied) return;
        if (this.downloading) return;
        this.downloading = true;
        this.waitClickCount = 0;
        downloadInBackground(url, 5208, 216, fileName);
    }

    private void dismissPopups() {
        if (morePopup != null) morePopup.dismiss();
        if (moreListView != null) moreListView.setVisibility(View.GONE);
    }

    /**
     * Dispatches a more-functions row by comparing its text with localized strings, so a row
     * matches only if it shows exactly the same resource text. The index and title are stored for
     * popupItemClickListener.
     */
    private AdapterView.OnItemClickListener moreItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            System.out.println(index);

            Bundle b = new Bundle();

            selectedMenuIndex = index;
            final CharSequence selectedMenu = ((TextView) view).getText();
            selectedMenuTitle = selectedMenu;
            if (selectedMenu.equals(AppUtils.localizedString(R.string.function_timerStop, PlayerActivity.this))) {
                TaskExecutor.getInstance().execute(() -> {
                            openTimerStop();
                        }
                );

                return;
            }

            if (selectedMenu.equals(AppUtils.localizedString(R.string.function_choose_theme, PlayerActivity.this))) {
                analytics.logEvent("more_functions_theme", b);
                TaskExecutor.getInstance().execute(() -> {
                            openThemePicker();
                        }
                );

            } else if (selectedMenu.equals(AppUtils.localizedString(R.string.function_createRingtone, PlayerActivity.this))) {
                dismissPopups();
                b.putString("function_name", AppUtils.localizedString(R.string.function_createRingtone, PlayerActivity.this));
                final Intent i = new Intent();
                boolean songFileExists = false;
                // The cutter needs a local file: either musicInfo's path or the song's name in the
                // main folder. Any exception while checking, such as a missing path, counts as no
                // file.
                try {
                    songFileExists = new File(musicInfo.getMusicPath()).exists();

                    if (!songFileExists) {
                        String localFile = Helper.getMainFolder() + currentSong.getFileName();
                        File f = new File(localFile);
                        songFileExists = f.exists();
                    }
                } catch (Exception ee) {
                }

                // With permission denied the request is made again. On grant, history, favorites
                // and local songs are reloaded on HISTORY_WORKER so they run in order with other
                // history work.
                if (appState.permissionDenied) {
                    PermissionRequest req = PermissionRequest.request(PermissionName.WRITE_EXTERNAL_STORAGE,
                            PlayerActivity.this, new PermissionRequest.PermissionCallback() {
                                @Override
                                public void onDenied() {
                                    appState.permissionDenied = true;
                                }

                                @Override
                                public void onGranted() {
                                    appState.permissionDenied = false;

                                    Runnable r = () -> {
                                        appState.history = new Song().getHistoryList();
                                        appState.favorites = new Song().getFavoriteList();
                                        LocalDataLoader loader = new LocalDataLoader(PlayerActivity.this);
                                        appState.localSongs = loader.load();
                                    };
                                    HISTORY_WORKER.execute(r);
                                }
                            });
                    permissionRequests.add(req);

                } else if (songFileExists) {
                    PlayerActivity.this.startRingtoneCreation(i);
                } else if (currentSong != null && currentSong.getFavType() != 2) {
                    PlayerActivity.this.downloadCurrentSong();
                    Notifier.showTitledAlert(AppUtils.localizedString(R.string.text_hint, PlayerActivity.this), AppUtils.localizedString(R.string.text_favoritefirst, PlayerActivity.this), PlayerActivity.this);
                } else {
                    if (!downloading) downloadCurrentSong();
                    if (waitClickCount < 2) {
                        Toast.makeText(PlayerActivity.this, R.string.pleasewaitforfewseconds, Toast.LENGTH_LONG).show();
                    } else
                        Notifier.showDialog(null, R.string.pleasewaitforfewsecondsOr, PlayerActivity.this);
                    waitClickCount++;
                }
                analytics.logEvent("more_functions_ringtone", b);
            } else if (selectedMenu.equals(AppUtils.localizedString(R.string.function_todaymusic, PlayerActivity.this))
                    || selectedMenu.equals(AppUtils.localizedString(R.string.function_other, PlayerActivity.this))
                    || selectedMenu.equals(AppUtils.localizedString(R.string.function_todaynews, PlayerActivity.this))) {
                // Opens the sub-menu for the clicked row using moreMenuItems[index]. It drops down
                // from the more list, shifted right by the row width and up by the list height.
                popupListView.setAdapter(new ArrayAdapter<String>(PlayerActivity.this,
                        android.R.layout.simple_list_item_1, moreMenuItems[index]));
                morePopup.showAsDropDown(moreListView, view.getMeasuredWidth(), -moreListView.getMeasuredHeight());

                PlayerActivity.this.applyFullScreenFlags();
                b.putString("function_name", AppUtils.localizedString(R.string.function_todaymusic, PlayerActivity.this));
                analytics.logEvent("more_functions_todaymusic", b);
            } else if (selectedMenu.equals(AppUtils.localizedString(R.string.function_removeAds, PlayerActivity.this))) {
                analytics.logEvent("more_functions_removepop", null);
                // Rebuilds rewardDays from the stored days. The "#" in the message is replaced
                // with the total when a rewarded video is ready. Otherwise the stored days are
                // reported if there are any, or a try-later toast is shown.
                int rewardedDays = helper.loadIntData(Notifier.REWARD_DAYS_KEY);
                rewardDays = Notifier.BASE_REWARD_DAYS + rewardedDays;
                if (rewardedVideoAd.isLoaded()) {
                    String message = AppUtils.localizedString(R.string.text_msgforremovepop, PlayerActivity.this).replace("#", "" + rewardDays);
                    AlertDialog.Builder b1 = new AlertDialog.Builder(PlayerActivity.this);
                    if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
                        b1 = new AlertDialog.Builder(PlayerActivity.this,
                                R.style.AlertTheme);
                    b1.setTitle(null).setMessage(message)
                            .setPositiveButton(AppUtils.localizedString(R.string.watch, PlayerActivity.this), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int i) {

                                    rewardedVideoAd.show();
                                }
                            });
                    b1.setNegativeButton(AppUtils.localizedString(R.string.text_button_cancel, PlayerActivity.this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int i) {
                            d.dismiss();
                        }
                    });
                    AlertDialog alert = b1.create();
                    alert.show();
                } else {
                    String msg = AppUtils.localizedString(R.string.msg_rewardedfordays, PlayerActivity.this)
                            .replace("#", "" + rewardedDays);
                    if (rewardedDays >= 1)
                        Notifier.showAlert(msg, PlayerActivity.this);
                    else
                        Toast.makeText(PlayerActivity.this, AppUtils.localizedString(R.string.text_tryagainlater, PlayerActivity.this), Toast.LENGTH_LONG).show();
                }
            } else if (selectedMenu.equals(AppUtils.localizedString(R.string.function_zan, PlayerActivity.this))) {
                rateApp();
            } else if (selectedMenu.equals(AppUtils.localizedString(R.string.function_savePhoto, PlayerActivity.this))) {
                savePhoto();
                // Resets the index to 0 when it is negative or past the last entry, before using it
                // as the analytics name.
                if (appState.backgroundIndex >= backgroundImages.length || appState.backgroundIndex < 0) {
                    appState.backgroundIndex = 0;
                }
                b.putString("function_name", backgroundImages[appState.backgroundIndex]);
                analytics.logEvent("more_functions_savephoto", b);
                dismissPopups();
            } else {
                analytics.logEvent("more_functions_error", null);
            }
        }
    };

    /**
     * Marks the review as done: the pending flag is cleared, and the stored "review"+package value
     * of 1 is what hasReviewed reads on the next onCreate.
     */
    void rateApp() {
        appState.reviewPending = false;
        helper.saveIntData("review" + appState.packageName, 1);

        StoreUtils.openStorePage(this);
    }

    /**
     * Request code 528; the chosen theme is applied in onActivityResult.
     */
    public void openThemePicker() {
        Intent si = new Intent();
        si.setClass(this, ChoiceThemeActivity.class);
        startActivityForResult(si, 528);
    }

    /**
     * Request code 529; the chosen number of minutes arms the sleep timer in onActivityResult.
     */
    public void openTimerStop() {
        Intent si = new Intent();
        si.setClass(this, TimerStopActivity.class);
        startActivityForResult(si, 529);
    }

    void openWebsite() {
        Uri webpage = Uri.parse(this.websiteUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        startActivity(intent);
    }

    /**
     * "forceupdate" builds a dialog that cannot be cancelled and has only the update button.
     * "newversion" is cancelable and adds a No button. Any other type shows nothing.
     */
    void showUpdateDialog(String type) {
        if (type == "forceupdate") {
            DialogInterface.OnClickListener mClickListener = (dialog, which) -> onForceUpdateClick(dialog, which);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertTheme);
            if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
                builder = new AlertDialog.Builder(this, R.style.CustomDialog);
            builder.setCancelable(false);
            builder.setMessage(R.string.datedversion)
                    .setPositiveButton(R.string.update, mClickListener)
                    .show();
        } else if (type.equals("newversion")) {
            DialogInterface.OnClickListener mClickListener = (dialog, which) -> onNewVersionClick(dialog, which);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
                builder = new AlertDialog.Builder(this, R.style.CustomDialog);
            builder.setCancelable(true);
            builder.setMessage(R.string.newversionfound)
                    .setPositiveButton(R.string.update, mClickListener)
                    .setNegativeButton("No", null)
                    .show();
        }
    }

    /**
     * Copies the readme text into a new TextView at the readme's window position and flies it
     * toward the lyric button. When the animation ends, the readme is hidden and the button turns
     * green.
     */
    void showLyricPopup() {
        int[] readmeLocation = new int[2];
        readmeText.getLocationInWindow(readmeLocation);

        TextView newView = new TextView(this);
        newView.setText(readmeText.getText());

        newView.setTextColor(AppUtils.getColor(this, R.color.colorPrimary));
        newView.setLayoutParams(readmeText.getLayoutParams());

        animateFlyingView(newView, readmeLocation);
    }

    /**
     * STATE_PLAYING is the only controller state treated as playing.
     */
    public boolean isPlaying() {
        return playbackController != null &&
                playbackController.getState() == AppService.STATE_PLAYING;
    }

    /**
     * Reconciles the stored "VersionCode" with the installed package; the installed code wins and
     * is saved. If the server config names this package and lists a higher version, the update
     * link is kept and a forced or optional dialog follows. For example, installed 57 and server
     * "58" gives a dialog.
     */
    void checkAppVersion() {
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        versionCode = helper.loadIntData("VersionCode");


        if (pi != null && pi.versionCode != 0) {

            versionName = pi.versionName;

            if (pi.versionCode != versionCode) {

                versionCode = pi.versionCode;
                helper.saveIntData("VersionCode", pi.versionCode);
            }
        } else helper.saveIntData("VersionCode", pi.versionCode);

        if (appState.serverConfig.getAppID().equals(appState.packageName)) {
            if (Integer.parseInt(appState.serverConfig
                    .getVersion()) > versionCode) {
                this.updateUrl = appState.serverConfig.getNewURL();
                if (this.appState.serverConfig.isForeUpdate()) {

                    this.showUpdateDialog("forceupdate");
                } else {
                    this.showUpdateDialog("newversion");
                }
            }
        }
    }

    @Override
    public void onTaskSuccess(Object message) {
        // Only the version result triggers a check. Any other success message clears downloading,
        // so a new download may start.
        if (message.equals(MessageType.Version)) {
            checkAppVersion();
            versionChecked = true;
        } else {
            downloading = false;
        }
    }


    void stopPlayback() {
        if (playbackController != null) {
            playbackController.pause();
            showPausedState();
        }
    }

    @Override
    public void onPlaylistReset() {
        // The controller asked for a new start after its playlist was reset.
        pickRandomStart();
    }

    public void playSongAt(int index) {
        playbackController.play(index);
    }

    @Override
    public void onTaskFailed(Object message) {
        // A failed version fetch falls back to the installed version data. A failed news fetch
        // turns news off and rebuilds the menu. Any other failure clears downloading.
        if (message.equals(getString(R.string.failedtogetversion))) {
            PackageInfo pi = null;
            try {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pi != null && pi.versionCode != 0) {

                versionCode = pi.versionCode;

                versionName = pi.versionName;
            }
        } else if (message.equals(MessageType.News)) {
            newsEnabled = false;
            loadMoreMenu();
        } else
            downloading = false;
    }


    boolean hasReviewed() {
        return helper.loadIntData("review" + appState.packageName) == 1;
    }

    /**
     * Handles play state 1. It resets the lyric view and fills musicInfo for the cutter: the main
     * folder plus the file name for online songs, or the file name as a full path in local mode.
     * It then records the play in the history.
     */
    public void onSongPreparing() {
        AppState.PlayState state = AppState.PlayState.PREPARING;
        if (appState.playlist.size() == 0) {
            Notifier.showAlert("playlist is empty", this);
            return;
        }
        if (lyricView != null) lyricView.reset();
        Song song = currentSong;

        String title = song.getTitle();
        titleText.setText(title);

        currentLyric = null;
        musicInfo.setMusicName(title);
        if (!appState.localMode)
            musicInfo.setMusicPath(Helper.getMainFolder() + song.getFileName());
        else
            musicInfo.setMusicPath(song.getFileName());
        musicInfo.setLRCName(song.getLRC());

        statusText.setText(getString(R.string.buffering) + "...");

        updatePlayHistory();
    }


    void continuePlayback() {
        if (playbackController != null) {
            playbackController.resume();
            showPlayingState();
        }
    }


    public void checkProStatus() {

        boolean newGood = appState.proUser;
    }


    /**
     * Writes the current background bitmap as a quality-100 JPEG into the public Downloads folder,
     * named after the image shown, and asks the media scanner to index it. Any failure is printed
     * and ends the method.
     */
    void savePhoto() {
        Toast.makeText(getApplicationContext(), AppUtils.localizedString(R.string.text_SavingPhoto, this), Toast.LENGTH_SHORT).show();
        final Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
        if (bitmap == null) return;
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(root, backgroundImages[shownBackgroundIndex()].trim() + ".jpg");

        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();

            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            // A roll of 0 out of 0..4 (one in five) schedules the review prompt 8 s later,
            // provided no review was shown and the package is not a "chinastore" one; the success
            // dialog is then skipped.
            int roll = new Random().nextInt(5);
            if (roll < 1 && (!reviewShown && !appState.packageName.contains("chinastore"))) {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                        showReviewDialog(AppUtils.localizedString(R.string.title_review, PlayerActivity.this),
                                AppUtils.localizedString(R.string.text_gotoreview, PlayerActivity.this));
                    }
                }, 8000);

                return;
            }

            // roll < 5 holds for every value, so the success dialog follows after 1.5 s whenever
            // the review branch did not return.
            if (roll < 5) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        TaskExecutor.getInstance().execute(() -> {
                                    Notifier.showDialog(null, R.string.SavedPhotoSuccessfully, PlayerActivity.this);
                                }
                        );
                    }
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * Shows the review prompt only if no other prompt holds the shared fullScreenDisplayed flag,
     * and takes the flag. Cancel releases it; the rate buttons do not, and periodicRunnable clears
     * it later. Buttons are added only for the go-to-review message.
     */
    void showReviewDialog(String title, String message) {
        if (appState.fullScreenDisplayed) return;
        appState.fullScreenDisplayed = true;
        appState.reviewPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
            builder = new AlertDialog.Builder(this,
                    R.style.AlertTheme);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        if (message.equals(AppUtils.localizedString(R.string.text_gotoreview, this))) {
            builder.setNegativeButton(AppUtils.localizedString(R.string.text_button_cancel, PlayerActivity.this), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appState.reviewPending = false;
                    appState.fullScreenDisplayed = false;
                }
            });
            builder.setNeutralButton(AppUtils.localizedString(R.string.five_star, PlayerActivity.this), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    rateApp();
                    analytics.logEvent("FiveStar", null);
                }
            });
            // Add the buttons
            builder.setPositiveButton(AppUtils.localizedString(R.string.text_rate, PlayerActivity.this), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    rateApp();
                }
            });
        }

        // Nothing is shown once the activity is finishing.
        if (!isFinishing())
            builder.create().show();
    }

    /**
     * Resets the favorite button, then on HISTORY_WORKER reloads the history and counts the play.
     * A history entry with the same file name gets its count incremented; otherwise a copy of the
     * song is added, and the history is saved. It then marks the button if the song is a favorite.
     */
    void updatePlayHistory() {
        setFavoriteState(false);

        Runnable history = new Runnable() {
            public void run() {
                appState.history = new Song().getHistoryList();

                if (!appState.localMode && currentSong != null && appState.history != null) {
                    int counter = currentSong.getPlayCount();
                    currentSong.setPlayCount(counter + 1);
                    boolean playCountUpdated = false;
                    for (int i = 0; i < appState.history.size(); i++) {
                        Song song = appState.history.get(i);
                        if (song != null && song.getFileName() != null && currentSong.getFileName() != null && song.getFileName().equals(currentSong.getFileName())) {
                            song.setPlayCount(song.getPlayCount() + 1);
                            playCountUpdated = true;
                            break;
                        }
                    }
                    if (!playCountUpdated)
                        appState.history.add(Song.withAppName(currentSong));

                    Helper.SavePlayHistory();
                }

                if (!appState.localMode && currentSong != null && appState.favorites != null) {
                    for (int i = 0; i < appState.favorites.size(); i++) {
                        Song song = appState.favorites.get(i);
                        // The first favorite with the same file name marks the song as favorite
                        // (favType 2) and fetches its file if it is missing; return ends the scan
                        // after that match.
                        if (currentSong != null && currentSong.getFileName().equals(song.getFileName())) {

                            setFavoriteState(true);
                            currentSong.setFavType(2);
                            if (!Helper.checkFileExists(song.getFileName()))
                                downloadCurrentSong();
                            return;
                        }
                    }
                }
            }
        };
        HISTORY_WORKER.execute(history);
    }

    /**
     * Called from HISTORY_WORKER as well as the UI thread, so the color change is posted to the UI
     * thread. The tag, which onFavoriteClick reads, is set right away.
     */
    void setFavoriteState(boolean isFavorite) {
        if (isFavorite) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    favoriteButton.setColorFilter(AppUtils.getColor(PlayerActivity.this,
                            R.color.red));
                }
            });
            favoriteButton.setTag(101);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    favoriteButton.setColorFilter(AppUtils.getColor(PlayerActivity.this,
                            R.color.colorFavorite));
                }
            });
            favoriteButton.setTag(100);
        }
    }


    /**
     * Called when buffering reaches 100 %. It downloads the next song while at least two songs
     * follow the current one: with 10 songs, songIndex 0..7 prefetch. It goes through
     * downloadSong, so it is skipped while another download runs.
     */
    void prefetchNextSong() {

        if (songIndex < appState.playlist.size() - 2) {
            Song s = appState.playlist.get(songIndex + 1);

            String songUrl = appState.server.getServerURL() + "Product/app/" + s.getApp() + "/mp3/" + s.getFileName();
            downloadSong(songUrl, s.getFileName());
        }

    }

    /**
     * Applies the saved "curLocal" language to the resources. No saved value leaves them
     * unchanged. "zh_CN" and "zh_TW" pick simplified and traditional Chinese, "en" the device
     * default, and any other value simplified Chinese.
     */
    public void applyLocale() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);

        String selectedLanguage = pref.getString("curLocal", null);

        if (selectedLanguage == null) return;
        Locale locale = Locale.SIMPLIFIED_CHINESE;

        if (selectedLanguage.equalsIgnoreCase(
                "zh_CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (selectedLanguage.equalsIgnoreCase(
                "zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (selectedLanguage.equalsIgnoreCase(
                "en")) {

            locale = Locale.getDefault();

        }

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Loads background image server URL + "playerbgimages/<name>.jpg" with the fading display
     * options, and skips the change while the app is in the background. The index is clamped
     * before use and advanced after it, wrapping at the end: with three names, index 2 shows the
     * third one and the index returns to 0.
     */
    void changeBackgroundImage() {
        if (isAdDisabled() || AppExtend.inBackground) return;

        if (appState.backgroundIndex >= backgroundImages.length || appState.backgroundIndex < 0) {
            appState.backgroundIndex = 0;
        }
        String url = appState.server.getServerURL() + "playerbgimages/" + backgroundImages[appState.backgroundIndex].trim() + ".jpg";
        Log.i("playerbgimage", url);

        ImageLoader.getInstance().displayImage(url, backgroundImage, bgDisplayOptions);

        if (appState.backgroundIndex >= backgroundImages.length - 1) {
            appState.backgroundIndex = 0;
        } else appState.backgroundIndex++;
    }

    /** The index moves on after each display, so the image shown is the one before it. */
    private int shownBackgroundIndex() {
        return appState.backgroundIndex > 0 ? appState.backgroundIndex - 1 : 0;
    }

    /**
     * Shows the more-functions list, or hides it together with any open sub-menu.
     */
    public void toggleMoreMenu() {
        if (moreListView == null) return;
        if (moreListView.getVisibility() == View.VISIBLE) {
            dismissPopups();
        } else moreListView.setVisibility(View.VISIBLE);
    }

    /**
     * With allowToggle true it pauses or resumes. With false it only redraws the button and timers
     * to match the controller, which is how status-change broadcasts use it.
     */
    public void togglePlayback(boolean allowToggle) {

        if (!playRequested) return;

        if (playbackController != null) {
            if (allowToggle) {
                if (isPlaying()) {

                    stopPlayback();
                } else {

                    continuePlayback();
                }
            } else {
                if (isPlaying()) showPlayingState();
                else
                    showPausedState();

            }

        }
    }


    /**
     * Runs the download on a new thread. Only the URL and destination are passed on to
     * startDownload.
     */
    public void downloadInBackground(String url, long size0, long size1, String destPath) {
        Runnable r = () -> startDownload(url, destPath);
        (new Thread(r)).start();
    }


    /**
     * Handles a sub-menu row according to selectedMenuTitle, the more-functions row that opened
     * the popup. The popup is dismissed after each click.
     */
    private AdapterView.OnItemClickListener popupItemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            Bundle b = new Bundle();
            if (selectedMenuTitle.equals(AppUtils.localizedString(R.string.function_todaynews,
                    PlayerActivity.this))) {
                CharSequence menuText = ((TextView) view).getText();

                String currentText = menuText.toString();
                // Only the "more" row of the news sub-menu acts: it opens the playlist screen in
                // news mode, with CLEAR_TOP so an existing instance is reused.
                if (currentText.equals(AppUtils.localizedString(R.string.text_more, PlayerActivity.this))) {
                    Intent intent = new Intent(
                            getApplicationContext(),
                            PlayListActivity.class);
                    intent.putExtra("ShowTodayNews", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PlayerActivity.this.startActivity(intent);
                }
                b.putString("function_name", "More");
                analytics.logEvent("more_functions_todaynews", b);
            } else if (selectedMenuTitle.equals(AppUtils.localizedString(R.string.function_todaymusic, PlayerActivity.this))) {
                // The last today-music row does nothing. Any other row plays the todayMusic song
                // listed under its title and makes todayMusic the playlist.
                if (position != moreMenuItems[2].length - 1) {
                    appState.localMode = false;

                    // Fills in four fixed songs when no today-music list has arrived, so every row
                    // can map to a song.
                    if (appState.todayMusic.size() == 0) {
                        Song s = new Song();
                        s.setTitle("Wind Oath");
                        s.setFileName("jfdVcmwQvpz2vGJmEafmiPAcYutObCU67zFulrDIiy0=.mp3");
                        s.setApp("DiXiaoQu");
                        appState.todayMusic.add(s);

                        s = new Song();
                        s.setTitle("Romance in the Rain");
                        s.setFileName("fabNG5exA_SQmUZWYVltDovKcVyUhLgPSIrjrZIZ2hQ=.mp3");
                        s.setApp("DiXiaoQu");
                        appState.todayMusic.add(s);

                        s = new Song();
                        s.setTitle("The dawn of the hero");
                        s.setFileName("bwBbX2rZgTlkN7MKY6D7tA==.mp3");
                        s.setApp("DiZiQuJingHua");
                        appState.todayMusic.add(s);

                        s = new Song();
                        s.setTitle("More");
                        s.setFileName("bwBbX2rZgTlkN7MKY6D7tA==.mp3");
                        s.setApp("DiZiQuJingHua");
                        appState.todayMusic.add(s);
                    }

                    // Filtered titles are not listed, so the row's text finds the song.
                    int songPosition = position;
                    String rowTitle = ((TextView) view).getText().toString();
                    for (int i = 0; i < appState.todayMusic.size(); i++) {
                        // The match compares the part of the title before the first "|" with the
                        // row text. With no match, the row position itself is used as the index.
                        if (appState.todayMusic.get(i).getTitle().split("\\|")[0].equals(rowTitle)) {
                            songPosition = i;
                            break;
                        }
                    }
                    currentSong = appState.todayMusic.get(songPosition);
                    playbackController.setPlaylist(appState.todayMusic);
                    playSongAt(songPosition);
                    Toast.makeText(PlayerActivity.this, AppUtils.localizedString(R.string.text_todaymusic_hint, PlayerActivity.this), Toast.LENGTH_LONG).show();
                }
            } else if (selectedMenuTitle.equals(AppUtils.localizedString(R.string.function_other,
                    PlayerActivity.this))) {
                CharSequence menuText = ((TextView) view).getText();

                // Rows 0 and 1 are fixed (related apps, website), the share row is found by its
                // text, and position 3 opens recommended apps only when the server config allows
                // it.
                if (position == 0) {
                    openRelatedApps();
                    b.putString("function_name", PlayerActivity.this.getString(R.string.relatedApp));
                    analytics.logEvent("more_functions_related", b);
                } else if (position == 1) {
                    openWebsite();
                    b.putString("function_name", PlayerActivity.this.getString(R.string.function_website));
                    analytics.logEvent("more_functions_website", b);
                } else if (menuText.toString()
                        .equals(AppUtils.localizedString(R.string.function_share,
                                PlayerActivity.this))) {
                    final Intent shareIntent = new Intent();

                    shareIntent.setAction(Intent.ACTION_SEND);

                    // The shared text is the app name, a colon, and the store page link for this
                    // package.
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,

                            (getString(R.string.app_name) + ":" + "https://play.google.com/store/apps/details?id=" + getPackageName()));
                    shareIntent.setType("text/plain");

                    startActivity(shareIntent);
                    b.putString("function_name", "Share_App");
                    analytics.logEvent("more_functions_recommand", b);
                } else if (position == 3 && appState.serverConfig.isShowRecommand()) {
                    openRecommendedApps();
                    b.putString("function_name", "Recommanded_Apps");
                    analytics.logEvent("more_functions_recommand", b);
                }
            } else if (selectedMenuTitle.equals(AppUtils.localizedString(R.string.function_removeAds,
                    PlayerActivity.this))) {
                if (position == 0) {
                    if (rewardedVideoAd.isLoaded()) {
                        String msg = AppUtils.localizedString(R.string.text_msgforremovepop, PlayerActivity.this);
                        int rewardedDays = helper.loadIntData(Notifier.REWARD_DAYS_KEY);
                        rewardDays = rewardedDays + Notifier.BASE_REWARD_DAYS;
                        msg = msg.replace("#", "" + rewardDays);
                        AlertDialog.Builder b1 = new AlertDialog.Builder(PlayerActivity.this);
                        if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
                            b1 = new AlertDialog.Builder(PlayerActivity.this,
                                    R.style.AlertTheme);
                        b1.setTitle(null).setMessage(msg)
                                .setPositiveButton(AppUtils.localizedString(R.string.watch, PlayerActivity.this), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Show Ad.
                                        rewardedVideoAd.show();
                                        // The reward date and the new day total are stored as soon
                                        // as Watch is pressed.
                                        helper.saveCurrentDate(Notifier.REWARD_DATE_KEY);
                                        helper.saveIntData(Notifier.REWARD_DAYS_KEY, rewardDays);

                                    }
                                });
                        b1.setNegativeButton(AppUtils.localizedString(R.string.text_button_cancel, PlayerActivity.this), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = b1.create();
                        alert.show();

                    } else
                        Toast.makeText(PlayerActivity.this, AppUtils.localizedString(R.string.text_tryagainlater, PlayerActivity.this), Toast.LENGTH_LONG).show();

                }
            }
            dismissPopups();
        }
    };


    /**
     * Handles play state 2, when the song is prepared. playRequested is set first, so the play
     * button works even when the playlist is empty and the rest is skipped. It then reads the
     * duration, makes sure the timer runs, starts the lyric search, keeps the screen on and
     * records the play.
     */
    public void startPreparedPlayback() {

        playRequested = true;

        if (appState.playlist.size() == 0) return;

        statusText.setText("");

        if (songIndex >= appState.playlist.size()) {
            songIndex = 0;
        }

        AppState.PlayState state = AppState.PlayState.PLAYING;

        durationMs = playbackController.getDuration();
        this.playing = true;
        if (progressTimer == null) {

            this.startProgressTimer();
        }


        startLyricSearch();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updatePlayHistory();
    }

    /**
     * Posts the progress updates after one second; progressRunnable then repeats every 10 ms while
     * playing.
     */
    public void scheduleLyricUpdate() {

        this.progressHandler.postDelayed(this.progressRunnable, 1000);
    }


    /**
     * Downloads url into the main music folder as fileName. The bytes go to a temporary ".dat"
     * file first and are renamed to fileName only after the stream ends, so fileName appears only
     * once all bytes are written. Every exit path, including both catch blocks, clears downloading
     * so the next downloadSong call is allowed, and both catch blocks delete the temporary file.
     */
    public void downloadFile(String mediaUrl, String fileName) {
        // obtain a local file to store downloaded media.

        try {

            String localMusicFolder = Helper.getMainFolder();
            String destFilePath = localMusicFolder + fileName;
            File destFile = new File(destFilePath);
            // Rejects file names whose canonical path leaves the music folder, such as "../x.mp3";
            // downloading is cleared so later downloads are not blocked.
            if (!isInsideFolder(new File(localMusicFolder), destFile)) {
                downloading = false;
                return;
            }
            // The temporary name is the URL-safe Base64 of the full URL ("-" and "_" instead of
            // "+" and "/", so it is never a path). Base64 wraps its output with line breaks every
            // 76 characters, so the breaks are stripped before the text is used as a file name.
            String tempName = Base64.encodeToString(mediaUrl.getBytes(), Base64.URL_SAFE);
            tempName = tempName.replaceAll("\n", "");

            tempDownloadFile = new File(Helper.getMainFolder(), tempName + ".dat");

            // A ".dat" file for this URL means a download of it is running or was left behind. An
            // existing destination means the song is already downloaded. Either way nothing is
            // fetched.
            if (tempDownloadFile.exists() || destFile.exists()) {
                downloading = false;
                return;
            }

            URL url = new URL(mediaUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream is = urlConnection.getInputStream();
            if (is == null) {
                Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
            }

            // Both streams are closed when the copy ends or fails.
            try (InputStream in = is; FileOutputStream fos = new FileOutputStream(tempDownloadFile)) {
                // Copies in 16 KB chunks. read returns -1 at the end of the stream, and any length
                // of 0 or less stops the loop.
                byte[] buf = new byte[16 * 1024];
                int total = 0;
                while (true) {
                    int len = in.read(buf);
                    if (len <= 0) break;
                    fos.write(buf, 0, len);
                    total += len;
                    int cp = total / 1000;

                }
            }
            // The rename is the only step that makes the song visible under its real name. A
            // stream that fails midway ends in a catch below, which deletes the ".dat" file so
            // that it does not block later attempts for the same URL at the check above.
            tempDownloadFile.renameTo(destFile);
            this.downloading = false;

        } catch (IOException ioex) {
            if (tempDownloadFile != null) tempDownloadFile.delete();
            this.downloading = false;
        } catch (Exception ex) {
            if (tempDownloadFile != null) tempDownloadFile.delete();
            this.downloading = false;
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The trailing
     * separator stops a sibling such as "/music2/a.mp3" from matching the folder "/music".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Unregisters all receivers and disconnects the controller, but only after play state 4 has
     * set skipUnregister to false. An exception in any step ends the sequence and is swallowed.
     */
    void releaseResources() {
        if (!skipUnregister) {
            try {
                if (this.connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
                unregisterReceiver(offlineReceiver);

                unregisterReceiver(playStateReceiver);

                unregisterReceiver(prepareBufferReceiver);
                playbackController.disconnect();
            } catch (Exception e) {
            }
        }
    }

    public void exitPlayer() {
        releaseResources();
        lyricView.reset();
        finish();
    }

    /**
     * Confirming exit kills the process. The "see in store" button appears only when the server
     * config asks for it and the network is up; mode 0 or 1 opens recommended apps and mode 2
     * related apps.
     */
    void showExitDialog(String message, final int mode) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayerActivity.this);
        if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
            alertDialog = new AlertDialog.Builder(PlayerActivity.this,
                    R.style.AlertTheme);
        alertDialog.setMessage(message);
        alertDialog.setTitle(AppUtils.localizedString(R.string.text_confirmexit, PlayerActivity.this)
                + getString(R.string.text_questionmark));
        alertDialog.setPositiveButton(AppUtils.localizedString(R.string.text_confirmexit, PlayerActivity.this),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitFlag = false;
                        android.os.Process.killProcess(android.os.Process.myPid());

                    }
                });

        if (appState.serverConfig.isExitRecommand() && helper.isNetworkAvailable())
            alertDialog.setNeutralButton(AppUtils.localizedString(R.string.text_toseeinstore, PlayerActivity.this),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mode < 2)
                                openRecommendedApps();
                            else
                                openRelatedApps();

                            analytics.logEvent("Exit_GoToSee", null);
                        }
                    });

        alertDialog.setNegativeButton(AppUtils.localizedString(R.string.text_button_cancel, PlayerActivity.this),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertWindow = alertDialog.create();
        alertWindow.show();
    }


    /**
     * Rebuilds the more-functions list and the "others" sub-menu. When there are fewer than three
     * sub-menus, or at most three today titles, it resets to six empty sub-menus with three
     * default today titles.
     */
    void loadMoreMenu() {
        if (moreMenuItems.length < 3 || moreMenuItems[2].length <= 3) {
            moreMenuItems = new String[][]{{}, {}, {}, {}, {},
                    {}};
            moreMenuItems[2] = new String[]{"Wind Oath",
                    "Romance in the Rain", "The dawn of the hero"};

        }
        moreListView = findViewById(R.id.pop_ListView_1);
        String[] source = AppUtils.localizedArray(R.array.morefunctions, PlayerActivity.this);


        if (getPackageName().contains("chinastore"))
            source = AppUtils.localizedArray(R.array.morefunctions_china, PlayerActivity.this);

        // Offline, the list comes from the offline array and news is switched off. Online, fewer
        // than six sub-menus are replaced by six empty ones so index 3 can be written below.
        if (!helper.isNetworkAvailable()) {
            newsEnabled = false;
            source = AppUtils.localizedArray(R.array.morefunctions_offline, PlayerActivity.this);
        } else {

            if (moreMenuItems.length < 6) {
                moreMenuItems = new String[][]{{}, {}, {}, {}, {}, {}};
            }
        }

        // Every row up to the second-to-last is kept; the i <= length - 2 test already covers the
        // second-to-last row whatever newsEnabled is. The last row is kept only for "chinastore"
        // or "xfenglish" packages, or after the first day with more than three favorites. For
        // example, with 8 rows, rows 0..6 are always shown.
        List<String> sourceList = new ArrayList<String>();
        for (int i = 0; i < source.length; i++) {
            if (i == source.length - 2 && newsEnabled)
                sourceList.add(source[i]);
            else if (i <= source.length - 2 || appState.packageName.contains("chinastore")
                    || appState.packageName.contains("xfenglish")
                    || (i == source.length - 1 && installDays > 0 && appState.favorites.size() > 3))
                sourceList.add(source[i]);
        }

        moreListView.setAdapter(new ArrayAdapter<String>(PlayerActivity.this,
                android.R.layout.simple_list_item_1, sourceList));
        moreListView.setOnItemClickListener(moreItemClickListener);

        // Offline, the sub-menus shrink to three empty arrays and the "others" list is not built.
        if (!helper.isNetworkAvailable()) {
            moreMenuItems = new String[][]{{}, {}, {}};
            return;
        }

        source = AppUtils.localizedArray(R.array.others, PlayerActivity.this);
        sourceList = new ArrayList<String>();
        for (int i = 0; i < source.length; i++) {
            // The last "others" row is the recommend entry. It needs more than two ringtones made,
            // or more than three favorites after the first day, and the server config must allow
            // recommendations. Every earlier row is always kept.
            if (i == source.length - 1 && (ringtoneCount > 2 || (installDays > 0 && appState.favorites.size() > 3))) {

                if (!appState.serverConfig.isShowRecommand())
                    continue;
                else
                    sourceList.add(source[i]);
            } else if (i < source.length - 1)
                sourceList.add(source[i]);
        }

        moreMenuItems[3] = sourceList.toArray(new String[sourceList
                .size()]);

        refreshTodayMusicList();
    }

    /**
     * Records whether music was playing before pausing, so the cutter's result can resume it. A
     * song that is not yet a favorite gets tag 100 and a simulated favorite click, which adds it
     * and starts its download.
     */
    public void startRingtoneCreation(Intent i) {
        i.putExtra("isPlaying", playing);
        stopPlayback();

        TaskExecutor.getInstance().execute(() -> {
                    openFileCut(i);
                }
        );

        dismissPopups();

        if (currentSong.getFavType() != 2) {

            favoriteButton.setTag(100);
            favoriteButton.callOnClick();
        }
    }

    public void openPlaylist() {
        Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
        intent.putExtra("ShowTodayMenu", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    /**
     * Picks one "|"-separated entry at random from the config and opens a store search for it.
     */
    void openRecommendedApps() {
        String[] urls = appState.serverConfig.getRecommandTo().split("\\|");
        String url = urls[new Random().nextInt(urls.length)];
        url = "market://search?q=" + url;
        StoreUtils.openUrl(this, url);
    }

    void openRelatedApps() {
        String[] urls = appState.serverConfig.getRelatedApp().split("\\|");
        String url = urls[new Random().nextInt(urls.length)];
        url = "market://search?q=" + url;
        StoreUtils.openUrl(this, url);
    }

    class PrepareBufferReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    PREPARE_BUFF_ACTION)) {
                handle(intent);


            }

        }

        /**
         * Shows the buffering percentage. At 100 % or more it prefetches the next song and clears
         * the text.
         */
        public void handle(Intent intent) {
            int percent = intent.getIntExtra("MUSIC_PREPARE_BUFF", 0);

            statusText.setText(String.valueOf(percent) + "%");
            if (percent >= 100) {
                prefetchNextSong();

                statusText.setText("");
            }
        }
    }

    /**
     * Replaces the banner area with the next cached native ad, if any are cached.
     */
    void showNativeAd() {
        NativeAdManager.Holder ads = NativeAdManager.nativeAds;
        if (ads.getAds().size() > 0) {
            UnifiedNativeAdView im = (UnifiedNativeAdView) LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.ad_native_hor, bannerLayout, false);
            ads.bindAd(ads.nextAd(), im);
            bannerLayout.removeAllViews();

            bannerLayout.addView(im);
        }
    }

    /**
     * Stopping the timer also stops periodicRunnable, so flowerCount does not grow while paused.
     * The keep-screen-on flag is cleared.
     */
    public void showPausedState() {
        AppState.PlayState state = AppState.PlayState.PAUSED;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
        stopProgressTimer();
        playing = false;
        lyricView.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
    }

    /**
     * resultCode 100 is acted on whatever the requestCode, and it reads "songIndex" from the
     * result extras. The theme (528) and timer (529) results return early, so the final RESULT_OK
     * branch serves the other requests, such as the ringtone cutter (request 0).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == 100) {
            Bundle b = intent.getExtras();
            songIndex = b.getInt("songIndex");
            playbackController.play(songIndex);
        }

        if (requestCode == 528 && resultCode == RESULT_OK) {
            ThemeEntity theme = (ThemeEntity) intent.getSerializableExtra("data");
            // "a.jpg|b.jpg" becomes ["a", "b"]; the index restarts at 0 and the first image is
            // shown at once.
            String jpgList = theme.images.replace(".jpg", "");
            backgroundImages = jpgList.split("\\|");
            appState.backgroundIndex = 0;
            changeBackgroundImage();
            return;
        }

        if (requestCode == 529 && resultCode == RESULT_OK) {
            int time = intent.getIntExtra("time", 0);

            // Minutes to milliseconds: 30 gives 1800000. A time of 0 arms nothing. The posted
            // timer is not tied to the activity's timers.
            int ms = time * 1000 * 60;
            if (ms > 0) {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                        onSleepTimerEnd();
                        }, ms);
                config.setTimerStop(true);
                Notifier.showAlert(getString(R.string.tip_stop_timing, time), this);
            }
            return;
        }

        if (resultCode == RESULT_OK) {

            Log.i("BackFromRingtome", "Continue playing");

            Bundle myBundle = intent.getExtras();
            if (myBundle != null) {

                boolean isPlaying = myBundle.getBoolean("isPlaying");
                if (isPlaying)
                    continuePlayback();
                ringtoneCount = helper.loadIntData(PrefKeys.RINGTONE_COUNT);
                // The first ringtone made (count 1) rebuilds the menu, since ringtoneCount affects
                // which "others" rows appear.
                if (ringtoneCount == 1) {

                    loadMoreMenu();
                }
            }
        }
    }

    /**
     * Shows the percentage, then clears it at exactly 100.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {


        statusText.setText(String.valueOf(percent) + "%");
        if (percent == 100) {
            statusText.setText("");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // densityDpi / 160 in floating point: 120 dpi gives 0.75 and 420 dpi gives 2.625.
        float scale = getResources().getDisplayMetrics().densityDpi / 160f;
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) readmeText
                .getLayoutParams();

        // Portrait gives the readme 320×300 dp with a 50 dp bottom margin; landscape gives 160×500
        // dp with 25 dp. At scale 2.0, portrait is 640×600 px with a 100 px margin.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(TAG, "Changed to portrait");
            rl.height = (int) (320 * scale);

            rl.width = (int) (300 * scale);

            rl.setMargins(0, 0, 0, (int) (50 * scale));
            readmeText.setLayoutParams(rl);

        } else {
            Log.d(TAG, "Changed to landscape");

            boolean isBigLayout = getResources().getBoolean(R.bool.isTab);
            if (isBigLayout) {
                System.out.println("tablet");
            }

            rl.height = (int) (160 * scale);
            rl.width = (int) (500 * scale);
            rl.setMargins(0, 0, 0, (int) (25 * scale));

            readmeText.setLayoutParams(rl);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);

        int apiVersion = AppUtils.getSdkVersion();
        // Runs after setContentView and before the string lookups below, so those lookups use the
        // chosen language.
        applyLocale();

        analytics = FirebaseAnalytics.getInstance(this);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

        // First start in this process: initialises the config, names the playlist file after the
        // app, picks server list entry 1 (the offline path switches to entry 0), and loads
        // history, favorites, user data and install info.
        if (appState.server == null) {
            AppInitializer initializer = new AppInitializer(this, Notifier.CONFIG_KEY);
            String appId = getPackageName();
            initializer.init(appId);
            appState.appName = (config = appState.appConfig).getAppName();
            PlaylistStore.playlistFile = "Playlist_" + appState.appName;
            appState.server = ServerEntity.getServerList(this).get(1);
            appState.history = new Song().getHistoryList();
            appState.favorites = new Song().getFavoriteList();
            appState.userData = new PlaylistStore().loadUserData(this);
            appState.installInfo = new InstallInfo().load(this);
        }

        // With no user held, the stored user is loaded. If one exists, its password is blanked in
        // memory and personalUrl is built from the part of its e-mail before "@".
        if (appState.currentUser.getID().intValue() == 0) {
            appState.currentUser = new User().getUser();
            if (appState.currentUser.getID().intValue() != 0) {
                appState.currentUser.setPassword("");
                appState.personalUrl = "http://www.player-home.example/?U=" + appState.currentUser.getEmail().split("@")[0];
            }
        }

        websiteUrl = "https://www.player-home.example";

        PermissionRequest req = PermissionRequest.request(PermissionName.WRITE_EXTERNAL_STORAGE,
                this, new PermissionRequest.PermissionCallback() {
                    @Override
                    public void onDenied() {
                        appState.permissionDenied = true;
                    }

                    @Override
                    public void onGranted() {
                        // After permission is granted, the playlist text held in memory is written
                        // to file if no file exists yet and the text is longer than 20 characters.
                        // The lists are then reloaded on HISTORY_WORKER; favorites are kept when
                        // offline filtering already replaced them.
                        if (!Helper.checkFileExists(PlaylistStore.playlistFile) && appState.playlistContent.length() > 20) {
                            Helper.writeStringAsFile(appState.playlistContent, PlaylistStore.playlistFile);
                        }
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                appState.history = new Song().getHistoryList();
                                if (!appState.favoritesFiltered)
                                    appState.favorites = new Song().getFavoriteList();
                                LocalDataLoader loader = new LocalDataLoader(PlayerActivity.this);
                                appState.localSongs = loader.load();
                            }
                        };

                        HISTORY_WORKER.execute(r);
                    }
                });
        permissionRequests.add(req);

        musicInfo = new REMusicInfo();
        helper = new Helper(this, this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ringtoneCount = helper.loadIntData(PrefKeys.RINGTONE_COUNT);
        loopCount = helper.loadIntData(PrefKeys.LOOP_COUNT);
        flyContainer = AnimationHelper.createContainer(PlayerActivity.this);

        if (appState.showNoMusicHint && appState.playlist.size() == 0) {
            if (appState.playlist.size() == 0)
                Toast.makeText(getApplicationContext(), getString(R.string.NoMusic), Toast.LENGTH_LONG).show();
        }

        lyricView = findViewById(R.id.play_small_lyric);

        lyricView.setOnLrcClickListener(lyricClickListener);

        lyricView.setOnSeekToListener(seekListener);

        RelativeLayout MainScreen = findViewById(R.id.MainLayout);

        backgroundImage = findViewById(R.id.backgroundImageView);

        TextView statusText2 = findViewById(R.id.statusText2);
        readmeText = findViewById(R.id.tvReadme);
        readmeText.setMovementMethod(ScrollingMovementMethod.getInstance());

        bannerLayout = findViewById(R.id.banner);

        favoriteButton = findViewById(R.id.btnFavorite);

        titleText = findViewById(R.id.songTitle);

        statusText = findViewById(R.id.tv_status);

        totalTimeText = findViewById(R.id.songTotalDurationLabel);

        progressBar = findViewById(R.id.songProgressBar);

        currentTimeText = findViewById(R.id.songCurrentDurationLabel);
        Button rmAdbtn = findViewById(R.id.btnRemoveAds);

        // Despite its name, this button drops the banner and shows a diagnostic dialog with the
        // server, version, background, counts and install days. It also changes refreshInterval,
        // and in debug mode it toggles the header and footer.
        rmAdbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                supportText.setVisibility(View.GONE);
                if (adView != null) {
                    bannerLayout.removeAllViews();
                    adView = null;
                }
                int imageIndex = shownBackgroundIndex();

                String info = appState.server.getServerURL() + "\n版本号:" + versionCode + "("
                        + versionName + ")" + "\n背景:" + backgroundImages[imageIndex] + "\n时区:" + appState.timeZone +
                        "\n中国市场：" + appState.packageName.contains("chinastore") + "\n包名：" + appState.packageName + "\nLoop Count:" + loopCount + "\nRingtone Count:" + ringtoneCount +
                        "\nFavorite Count:" + appState.favorites.size() + "\nPlay History Count:" + appState.history.size() + "\nInstall Days:" + installDays;

                if (failedImageUrl != "") {
                    info = info + "\n图片加载失败:" + failedImageUrl;
                }
                if (!versionChecked) info += "\n从服务器获取版本配置失败";
                info = info + "\n" + debugInfo;

                if (appState.timeZone.equals("America/Montevideo")) {
                    if (refreshInterval == 90 || refreshInterval == 360 || refreshInterval == 180) {
                        refreshInterval = 10;
                    } else {
                        refreshInterval = 90;
                    }
                } else refreshInterval = 90;
                if (appState.debugMode) {

                    LinearLayout layout = findViewById(R.id.player_footer_bg);
                    refreshInterval = 30;
                    if (layout.getVisibility() == View.INVISIBLE)
                        layout.setVisibility(View.VISIBLE);
                    else
                        layout.setVisibility(View.INVISIBLE);
                    RelativeLayout layout2 = findViewById(R.id.player_header_bg);
                    if (layout2.getVisibility() == View.INVISIBLE)
                        layout2.setVisibility(View.VISIBLE);
                    else {
                        layout2.setVisibility(View.INVISIBLE);
                        progressBar.setProgress(0);
                    }
                }

                Notifier.showAlert(info, PlayerActivity.this);

            }
        });


        supportText = findViewById(R.id.txtViewSupport);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // The receivers registered here are released only by releaseResources after play state 4.
        playStateReceiver = new PlayStateReceiver();
        IntentFilter filter = new IntentFilter(PLAY_STATE_ACTION);
        registerReceiver(playStateReceiver, filter);
        prepareBufferReceiver = new PrepareBufferReceiver();
        IntentFilter filter2 = new IntentFilter(PREPARE_BUFF_ACTION);
        registerReceiver(prepareBufferReceiver, filter2);
        registerReceiver(offlineReceiver, new IntentFilter(Notifier.OFFLINE_ACTION));
        // The controller is a shared instance; init and connect happen once per activity because
        // the field starts null.
        if (playbackController == null) {
            playbackController = PlaybackController.getInstance();
            playbackController.init(this);
            playbackController.connect();

        }


        favoriteButton.setTag(100);
        favoriteButton.setOnClickListener(view -> onFavoriteClick(view));
        FirebaseApp.initializeApp(this);
        Date firstDate = helper.readFirstRunDate();

        // Whole days between the stored first-run date and now, copied to AppState for other
        // screens.
        installDays = Helper.getDaysDifference(firstDate, new Date());
        appState.installDays = installDays;

        // ImageLoader must be initialised before changeBackgroundImage uses it. The options fall
        // back to a bundled drawable on an empty or failed URL, cache on disk only and fade in
        // over 6 s.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        imageLoader = ImageLoader.getInstance();
        bgDisplayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.player_bg_ver)
                .showImageOnFail(R.drawable.player_bg_ver)

                .cacheInMemory(false)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new FadeInBitmapDisplayer(6000))

                .build();
        backgroundImages = config.getBackgroundImages().split("\\|");
        appState.backgroundIndex = 0;
        moreButton = findViewById(R.id.btnShowMoreSpinner);

        moreButton.setColorFilter(AppUtils.getColor(this, R.color.moreFunctionColor));

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                b.putString("function_name", "more button clicked");
                analytics.logEvent("more_functions_button", b);
                toggleMoreMenu();
            }
        });

        checkProStatus();


        bindControls();
        lyricLayout = findViewById(R.id.main_LrcLayout);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.player));
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);

        // Starts the one-second timer and a first banner right away, whether or not a song is
        // playing.
        startProgressTimer();
        loadBannerAd();

        supportText.setText("");
        supportText.setMovementMethod(LinkMovementMethod.getInstance());
        supportText.setLinkTextColor(Color.parseColor("#ffffff"));
        Log.d("Website Url:", appState.server.getServerURL());
        supportText.setVisibility(View.VISIBLE);
        // The fetch reports back through onTaskSuccess and onTaskFailed.
        new ConfigFetcher(PlayerActivity.this, PlayerActivity.this).fetch();

        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter3);

        // Chooses appState.startIndex with the same rules as pickRandomStart, but does not hand
        // the playlist to the controller.
        int Min = 0;
        int Max = 50;
        Random random = new Random();
        if (installDays > 1) Max = appState.playlist.size() - 10;
        else {
            if (Max >= appState.playlist.size()) Max = appState.playlist.size() - 1;
            if (appState.appName.equals("SampleDiZi") || getPackageName().contains("xfenglish")) Max = 0;
        }
        if (Max < 0) Max = 0;
        appState.startIndex = random.nextInt(Max - Min + 1) + Min;
        if (playbackController != null) {
            if (!isPlaying()) {
                playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                playing = false;
            }

        }

        Log.d("PlayerActivity", " playSong" + songIndex);

        // songIndex is still 0 here unless a play state broadcast has already set it.
        playSongAt(songIndex);
        reviewShown = hasReviewed();
        // Loads user data, install info and the menu lists off the UI thread, then refreshes the
        // today-music titles.
        Runnable userDataLoad = new Runnable() {
            @Override
            public void run() {
                appState.userData = new PlaylistStore().loadUserData(PlayerActivity.this);

                appState.installInfo = new InstallInfo().load(PlayerActivity.this);

                MenuData.getApplistFromConfig(ringtoneCount, installDays);
                MenuData.getApplistFromFavorite();
                refreshTodayMusicList();
                helper.saveStringData("UserWebShow", "");
            }
        };
        new Thread(userDataLoad).start();

        // Shows the new-feature dialog once; the stored "F4" value marks it as seen.
        if (helper.loadStringData("F4").equals("")) {
            Notifier.showDialog(getString(R.string.NewFeature), R.string.text_playernewfeature, this);
            helper.saveStringData("F4", "showed");
        }

        lyricButton = findViewById(R.id.btnGeCi);
        // The first tap reveals the lyric text, logs the first use once and slows background
        // changes to every 360 ticks. A tap while the text is visible flies it back to the button.
        lyricButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (readmeText.getVisibility() == View.GONE) {
                    readmeText.setVisibility(View.VISIBLE);

                    lyricButton.setColorFilter(AppUtils.getColor(PlayerActivity.this, R.color.colorAccent));
                    if (helper.loadStringData("geci").equals("")) {
                        analytics.logEvent("btn_geci", null);
                        helper.saveStringData("geci", "geci");
                    }
                    refreshInterval = 360;
                } else showLyricPopup();

            }
        });
        setupPopupWindow();

        // When the config shows lyrics, the text starts visible and backgrounds change every 180
        // ticks; onPause then leaves it visible.
        if (config.isShowLyrics()) {
            readmeText.setVisibility(View.VISIBLE);
            lyricButton.setColorFilter(AppUtils.getColor(this, R.color.colorPrimary));
            refreshInterval = 180;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
        if (adView != null)
            adView.destroy();
        if (playerHelper != null) {
            playerHelper.release();
            throw null;
        }
        // Cancelling the timer stops refreshProgress calls after the activity is gone.
        if (progressTimer != null)
            progressTimer.cancel();

        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy(this);

        lyricView.reset();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            // Back opens the exit dialog with a random roll of 0..2: rolls 0 and 1 use the first
            // message, roll 2 the second. The roll also picks the store target. Returning true
            // consumes the key.
            case KeyEvent.KEYCODE_BACK:
                int roll = new Random().nextInt(3);
                if (roll < 2) {
                    showExitDialog(AppUtils.localizedString(R.string.exitmsg_molintube, PlayerActivity.this), roll);
                } else showExitDialog(AppUtils.localizedString(R.string.text_exitmessage, PlayerActivity.this), roll);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:

            // Volume keys go to the superclass handler; every other key is consumed by the final
            // return true.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    @Override
    public void onLowMemory() {
        // The flag is up only while the fly container is being emptied, so animateFlyingView can
        // tell a clear is in progress.
        clearingViews = true;
        try {
            flyContainer.removeAllViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        clearingViews = false;
        super.onLowMemory();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Popups are closed so they are not left attached when the screen returns. The lyric text
        // is hidden unless the config keeps it shown.
        dismissPopups();
        if (!config.isShowLyrics()) {
            readmeText.setVisibility(View.GONE);
        }
        AppExtend.activityPaused();


        // Blocks periodic ticks and the review window until onResume. The controller is told the
        // screen paused.
        paused = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playbackController.onActivityPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        for (PermissionRequest pr : permissionRequests) {
            pr.handleResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if (appState == null) Log.i(TAG, "onResume 1");
        // Reloads the stored playlist when none is held, for example after the process was
        // recreated.
        if (appState.playlist == null || appState.playlist.size() == 0) {
            Log.i(TAG, "onResume 2");
            appState.playlist = new PlaylistStore().loadPlaylist(this);
            appState.songCount = appState.playlist.size();
        }
        // Syncs the lyric view to the seek bar position on the main thread.
        lyricSyncHandler.sendEmptyMessage(0);


        paused = false;
        Log.i(TAG, "onResume 3");
        appState.displayedLrcs = Helper.readFileAsString("displayedLRCs");
        // The list of lyrics already shown is cleared once it holds more than 300 comma-separated
        // entries, so duration searches can offer them again.
        if (appState.displayedLrcs.split(",").length > 300) appState.displayedLrcs = "";
        Log.i(TAG, "onResume 4");

        if (adView != null) adView.resume();
        Log.i(TAG, "endResume");

        AppExtend.activityResumed();
        int flowerCount = appState.flowerCount;
        // A "songIndex" extra from the playlist screen is played once and then reset to -1, so a
        // later resume does not replay it.
        int value = getIntent().getIntExtra("songIndex", -1);
        if (value != -1) {
            playSongAt(value);
            getIntent().putExtra("songIndex", -1);
            appState.pendingSong = null;
        }

        // The menu is rebuilt while the today list has fewer than five titles, and recommendations
        // stay hidden for the first 15 minutes after the first run.
        if (moreMenuItems.length > 2 && moreMenuItems[2].length < 5) {
            Date firstDate = helper.readFirstRunDate();
            int mins = Helper.getMinsDifference(firstDate, new Date());
            if (mins < 15) appState.serverConfig.setShowRecommand(false);
            loadMoreMenu();
        }
        applyFullScreenFlags();

    }

    @Override
    public void onStart() {
        super.onStart();


    }

    @Override
    protected void onStop() {
        super.onStop();


        dismissPopups();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int action = event.getAction();


        float x = event.getX();
        float y = event.getY();

        // Any touch-down outside the controls flies visible lyrics back to their button, resets
        // the background interval to 90 ticks and closes the more menu.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (readmeText.getVisibility() == View.VISIBLE) {
                showLyricPopup();

            }
            refreshInterval = 90;
            if (moreListView != null && moreListView.getVisibility() == View.VISIBLE)
                toggleMoreMenu();
        }
        return true;
    }

    void loadBannerAd() {

        // On an even songIndex with cached native ads, a cached ad is shown and adView is dropped.
        // Otherwise a new native ad is loaded into the banner area. For example, songIndex 4 with
        // cached ads shows a cached one.
        if (NativeAdManager.nativeAds.getAds().size() > 0 && songIndex % 2 == 0) {
            showNativeAd();
            adView = null;
        } else {
            NativeAdLoader loader = new NativeAdLoader(PlayerActivity.this, bannerLayout);
            loader.load(lyricLayout, false, 5.0F);
        }
    }

    /**
     * Restarts the progress updates and the timer, resumes the lyric view at the current seek bar
     * position and keeps the screen on.
     */
    public void showPlayingState() {
        AppState.PlayState state = AppState.PlayState.PLAYING;
        scheduleLyricUpdate();


        lyricView.resume();
        lyricView.seekLyric(progressBar.getProgress(), false, true);


        startProgressTimer();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playing = true;
        playButton.setImageResource(R.drawable.ic_pause_black_36dp);

    }

    /**
     * Switches the playlist whenever connectivity changes.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityManager connectivityManager;
        private NetworkInfo info;
        AppState appState = AppState.getInstance();

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.i("mark", "网络状态已经改变");

                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) return;
                info = connectivityManager.getActiveNetworkInfo();
                // Online: the online list is reloaded if it holds fewer than 60 songs, becomes the
                // playlist (type 0) and goes to the controller. A banner is reloaded after 118
                // ticks.
                if (info != null && info.isAvailable()) {
                    String name = info.getTypeName();
                    Log.i("mark", "当前网络名称：" + name);

                    if (appState.onlinePlaylist.size() < 60) {
                        appState.onlinePlaylist = new PlaylistStore().loadPlaylist(context);
                    }
                    appState.playlist = appState.onlinePlaylist;
                    appState.playlistType = 0;
                    appState.localMode = false;
                    Log.i("Network Available ", "Flag No 1");

                    appState.songCount = appState.playlist.size();
                    playbackController.setPlaylist(appState.playlist);

                    statusText.setText("");
                    if (appState.flowerCount > 118)
                        loadBannerAd();
                    appState.favoritesFiltered = false;
                } else {

                    Log.i("mark", "没有可用网络");
                    // Offline: favorites are filtered through Helper.filterPlaylist unless that
                    // already happened. More than four favorites become the playlist (type 1);
                    // otherwise a non-empty history does (type 2). Ads are dropped and server
                    // entry 0 is used.
                    if (!appState.favoritesFiltered) {
                        List<Song> filtered = Helper.filterPlaylist(appState.favorites);
                        appState.playlist = filtered;
                        appState.favorites = filtered;
                    }
                    if (appState.favorites.size() > 4) {

                        appState.playlist = appState.favorites;
                        appState.playlistType = 1;
                    } else if (appState.history.size() > 0) {
                        appState.playlist = appState.history;
                        appState.playlistType = 2;
                    }

                    readmeText.setVisibility(View.GONE);

                    playbackController.setPlaylist(appState.playlist);
                    interstitialAd = null;
                    bannerLayout.removeAllViews();
                    adView = null;

                    appState.server = ServerEntity.getServerList(PlayerActivity.this).get(0);

                    statusText.setText(R.string.offlinemode);
                    if (appState.playlist.size() == 0)
                        Notifier.showAlert(AppUtils.localizedString(R.string.msg_cannotplayoffline, PlayerActivity.this), PlayerActivity.this);
                    debugInfo += "No network";
                }

                // Both branches rebuild the menu, because online and offline menus differ.
                loadMoreMenu();
            }

        }

    }

    class PlayStateReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(
                    PLAY_STATE_ACTION)) {
                handle(intent);

            }

        }

        /**
         * A bundle in the broadcast sets currentSong. If it holds no song, the playlist entry at
         * startIndex is used, and songIndex follows startIndex.
         */
        public void handle(Intent intent) {
            int playState = intent.getIntExtra("PLAY_STATE_NAME", -1);

            Bundle b = intent.getBundleExtra("MusicData");

            if (b != null) {
                Song song = b.getParcelable("MusicData");
                if (song == null) {
                    song = appState.playlist.get(appState.startIndex);
                }
                PlayerActivity.this.currentSong = song;
                PlayerActivity.this.songIndex = appState.startIndex;
                PlayerActivity.this.playing = isPlaying();
            }

            int statusChange = intent.getIntExtra("MUSIC_STATUS_CHANGE", -1);

            // A status change only syncs the play button and timers, without toggling playback.
            if (statusChange == 1) {
                togglePlayback(false);
                return;
            }

            // State 0 reports an invalid music file, 1 means preparing, 2 prepared, and 4 exit,
            // which first allows releaseResources to unregister.
            switch (playState) {
                case 0:
                    Toast.makeText(PlayerActivity.this, "当前音乐文件无效", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    PlayerActivity.this.playRequested = false;
                    onSongPreparing();
                    break;
                case 2:
                    startPreparedPlayback();
                    break;
                case 4:
                    skipUnregister = false;
                    exitPlayer();
                    break;
            }
        }
    }

    private BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The offline broadcast is handed to statusHandler with what = 0.
            statusHandler.sendEmptyMessage(0);
        }
    };
    /**
     * what 0 shows the offline text and skips to the next song, what 1 clears the text and skips,
     * and anything else only clears the text.
     */
    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    statusText.setText(R.string.offlinemode);
                    stopAndResetPlayer();
                    break;
                case 1:
                    statusText.setText("");
                    stopAndResetPlayer();
                    break;
                default:
                    statusText.setText("");
                    break;
            }
        }
    };

    /**
     * Moves the lyric view to the seek bar's current position; onResume sends the message.
     */
    private Handler lyricSyncHandler = new Handler() {

        public void handleMessage(Message msg) {
            if (playbackController != null) {


                lyricView.updateProgress(progressBar.getProgress());

            }

        }

    };
    private RELyricView.OnSeekToListener seekListener = new RELyricView.OnSeekToListener() {
        @Override
        public void onSeekTo(int progress) {
            // Dragging the lyric view seeks the controller to the chosen position.
            playbackController.seekTo(progress);
        }
    };

    private RELyricView.OnLrcClickListener lyricClickListener = new RELyricView.OnLrcClickListener() {
        @Override
        public void onLrcClick() {


        }
    };

    /**
     * At most one timer runs at a time. It ticks refreshProgress immediately and then every second
     * on its own thread.
     */
    private void startProgressTimer() {

        if (progressTimer != null) return;
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                refreshProgress();
            }
        }, 0L, 1000);
    }


    private void stopProgressTimer() {
        if (progressTimer != null) {
            // The field is nulled after cancelling because a cancelled java.util.Timer cannot be
            // scheduled again; the next start creates a new one.
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Flies the text view from fromLocation to the lyric button's window position. If a low-memory
     * clear is in progress, the container is emptied first and clearingViews is set back to true
     * afterwards.
     */
    private void animateFlyingView(final TextView view, final int[] fromLocation) {
        int[] buttonLocation = new int[2];
        lyricButton.getLocationInWindow(buttonLocation);

        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                readmeText.setVisibility(View.GONE);

                lyricButton.setColorFilter(AppUtils.getColor(PlayerActivity.this, R.color.green));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        if (!clearingViews)
            AnimationHelper.flyTo(this, flyContainer, view, fromLocation, buttonLocation, al);
        else {
            try {
                flyContainer.removeAllViews();
                clearingViews = false;
                AnimationHelper.flyTo(this, flyContainer, view, fromLocation, buttonLocation, al);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                clearingViews = true;
            }
        }

    }

    /**
     * Rebuilds the today-music titles from MenuData. Nothing is done when there is no today menu,
     * when more than 20 today songs are held, or when there are fewer than three sub-menus.
     */
    private void refreshTodayMusicList() {
        if (appState.todayMenu.size() == 0) return;
        if (appState.todayMusic.size() > 20 || moreMenuItems.length < 3) return;
        List<String> names = new ArrayList<>();
        List<Song> songs = MenuData.getTodayMusic();
        // Only lists longer than seven songs are read, and only their first seven; a shorter list
        // leaves the titles empty. For example, "A - B|x" splits into "A" and "B|x", and if
        // neither appears in the not-good list, "A - B" is listed.
        if (songs.size() > 7)

            for (int i = 0; i < 7; i++) {
                String title = songs.get(i).getTitle();
                // A full-width dash is turned into "-" so both dash styles split the same way.
                title = title.replace("－", "-");
                String first = title.split("-")[0].trim();
                String[] tokens = title.split("-");
                String second = "@";
                if (tokens.length > 1) second = tokens[1].trim();
                if (appState.serverConfig.getNotGoodStar().isEmpty())
                    appState.serverConfig.setNotGoodStar(Notifier.DEFAULT_NOT_GOOD_STAR);
                boolean notGoodSong = (appState.serverConfig.getNotGoodStar().contains(first) ||
                        appState.serverConfig.getNotGoodStar().contains(second));
                if (!notGoodSong)

                    names.add(songs.get(i).getTitle().split("\\|")[0]);
            }
        moreMenuItems[2] = names.toArray(new String[names.size()]);
    }

    private boolean isAdDisabled() {
        return false;
    }

}
