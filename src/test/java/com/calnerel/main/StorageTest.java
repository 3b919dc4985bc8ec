/*
 * Robolectric tests of favourites, play history, downloads, offline playlists, the storage
 * permission, a user playlist file and the first-run date, checked through the files Helper
 * reports, the Song lists and the shared appState. Two private helpers read the favourite button's
 * tint and switch the shadow network on or off, broadcasting the change and running for 300 so the
 * activity can react. Several tests rely on order: a favourite is saved before it is cancelled,
 * and the network goes down only after the lists it falls back on are set up.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ImageView;

import com.calnerel.core.Song;
import com.calnerel.entity.PermissionName;
import com.minyue.minnanyu100.R;

import common.ext.app.PlaylistStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

/** Favourites, history, downloads, offline play and the first run, and the storage rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest extends Host {

    /**
     * Red marks the current song as a favourite and colorFavorite marks it as not one; the casts
     * fail if no PorterDuffColorFilter is set on btnFavorite.
     */
    private int favoriteColor() {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(R.id.btnFavorite)).getColorFilter()).getColor();
    }

    /**
     * Passing false sets no active network at all rather than a disconnected one; the
     * CONNECTIVITY_ACTION broadcast makes whatever listens re-read the state, and run(300) lets it
     * act.
     */
    private void network(boolean up) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run(300);
    }

    @Test
    public void favoriteSavesAndDownloadsThenCancels() throws Exception {
        launch();
        Song song = appState.playlist.get(appState.startIndex);
        click(R.id.btnFavorite);
        run(500);
        assertEquals(activity.getColor(R.color.red), favoriteColor());
        assertEquals(activity.getString(R.string.text_FavoriteSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(song), new Song().getFavoriteList());
        // Saving a favourite also downloads the song, so its file must now exist.
        assertTrue(Helper.checkFileExists(song.getFileName()));

        click(R.id.btnFavorite);
        assertEquals(activity.getColor(R.color.colorFavorite), favoriteColor());
        assertEquals(activity.getString(R.string.text_FavoriteCancelled), ShadowToast.getTextOfLatestToast());
        // Cancelling empties the stored favourite list again.
        assertTrue(new Song().getFavoriteList().isEmpty());

        // A download cut off midway can be tried again.
        byte[] bytes = Files.readAllBytes(new File(MP3_DIR, "song03.mp3").toPath());
        // Port 0 picks a free port, the backlog of 2 fits the two requests below, and only
        // loopback is bound.
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Connection 0 declares one chunk of the full length but sends only 10 bytes and
            // closes, cutting the download off; connection 1 sends the whole chunk plus the
            // closing zero-length chunk.
            for (int i = 0; i < 2; i++) {
                try (Socket s = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reading up to the blank line consumes the request headers before any reply
                    // is written.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream out = s.getOutputStream();
                    // The chunk size is the file length in hex, for example 1f40 for 8000 bytes,
                    // so the 10 bytes of the first reply fall short of it.
                    out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(bytes.length) + "\r\n").getBytes());
                    out.write(bytes, 0, i == 0 ? 10 : bytes.length);
                    if (i == 1) out.write("\r\n0\r\n\r\n".getBytes());
                } catch (IOException e) {
                }
            }
        }).start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/song03.mp3";
        activity.downloadFile(url, "cut.mp3");
        // The cut-off download leaves no file under its target name.
        assertFalse(Helper.checkFileExists("cut.mp3"));
        activity.downloadFile(url, "cut.mp3");
        // The retry with the same name must produce the full length in the main folder.
        assertEquals(bytes.length, new File(Helper.getMainFolder(), "cut.mp3").length());
    }

    @Test
    public void secondFavoriteSuggestsTheCloudAndOfflineChangesNothing() throws Exception {
        launch();
        click(R.id.btnFavorite);
        click(R.id.btnNext);
        click(R.id.btnFavorite);
        assertEquals(activity.getString(R.string.suggest_usecloud), dialogText());
        assertEquals(2, new Song().getFavoriteList().size());

        // Offline, a favourite cannot be cancelled: a toast says so and both entries stay.
        network(false);
        click(R.id.btnFavorite);
        assertEquals(activity.getString(R.string.offlinecannotunfavorite), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new Song().getFavoriteList().size());
    }

    @Test
    public void historyCountsEachPlayAndAFavoriteShowsRed() throws Exception {
        launch();
        click(R.id.btnFavorite);
        click(R.id.btnNext);
        // The next song is not a favourite, so the button shows colorFavorite; going back turns it
        // red again.
        assertEquals(activity.getColor(R.color.colorFavorite), favoriteColor());
        click(R.id.btnPrevious);
        run(300);
        List<Song> history = new Song().getHistoryList();
        assertEquals(2, history.size());
        // The start song is played at launch and again after Previous, and the next song once, so
        // counts 2 and 1 satisfy this, with the doubled count first in the list.
        assertEquals(2 * history.get(1).getPlayCount(), history.get(0).getPlayCount());
        assertEquals(activity.getColor(R.color.red), favoriteColor());
    }

    @Test
    public void offlinePlaysFavoritesOnStorageElseHistoryElseWarns() throws Exception {
        launch();
        run(300);
        network(false);
        assertEquals(activity.getString(R.string.offlinemode), text(R.id.tv_status));
        // With no favourites, going offline sets type 2, whose playlist is the stored history.
        assertEquals(2, appState.playlistType);
        assertEquals(new Song().getHistoryList(), appState.playlist);

        network(true);
        assertEquals("", text(R.id.tv_status));
        // Back online, the ten-song playlist returns and the favourites filter is off.
        assertEquals(10, appState.playlist.size());
        assertFalse(appState.favoritesFiltered);

        // Six playlist songs become favourites, but files are written only for indexes 1 to 5; the
        // content "mp3" does not matter, only that the file exists.
        for (int i = 0; i < 6; i++) {
            Song s = appState.playlist.get(i);
            appState.favorites.add(s);
            if (i > 0) Helper.writeStringAsFile("mp3", s.getFileName());
        }
        // An empty Song is added as a seventh favourite, with no file behind it.
        appState.favorites.add(new Song());
        network(false);
        assertEquals(1, appState.playlistType);
        // Offline, type 1 keeps only the favourites whose file exists: 7 favourites minus index 0
        // and the empty Song leaves 5.
        assertEquals(5, appState.playlist.size());
        assertTrue(appState.favoritesFiltered);

        network(true);
        // With favourites and history both cleared, the next drop has nothing to play and shows
        // msg_cannotplayoffline.
        appState.favorites.clear();
        appState.history.clear();
        network(false);
        assertEquals(activity.getString(R.string.msg_cannotplayoffline), dialogText());
    }

    @Test
    public void storageGrantWritesThePlaylistAndDenialStopsDownloads() throws Exception {
        // Launching with false and an empty setup leaves the storage permission requested, as the
        // next line asserts.
        launch(false, () -> {
        });
        assertEquals(PermissionName.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The same request code is passed back so the result matches this request.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {PermissionName.WRITE_EXTERNAL_STORAGE};
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // A one-byte mine.mp3 is put in the public Music folder before the grant.
        Files.write(new File(music, "mine.mp3").toPath(), new byte[]{1});
        assertFalse(Helper.checkFileExists(PlaylistStore.playlistFile));
        activity.onRequestPermissionsResult(code, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Helper.checkFileExists(PlaylistStore.playlistFile));
        run(300);
        // After the grant, mine.mp3 is listed first among the local songs by its full path.
        assertEquals(new File(music, "mine.mp3").getPath(), appState.localSongs.get(0).getFileName());

        // A later denial sets permissionDenied, after which a favourite no longer downloads the
        // current song's file.
        activity.onRequestPermissionsResult(code, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(appState.permissionDenied);
        click(R.id.btnFavorite);
        run(500);
        assertFalse(Helper.checkFileExists(appState.playlist.get(appState.startIndex).getFileName()));
    }

    @Test
    public void playlistFileInTheMainFolderWinsOverTheBundledOne() throws Exception {
        // A one-song playlist is written to the main folder before launch, so the launch must load
        // it instead of the ten-song list.
        launch(true, () -> Helper.writeStringAsFile("[{\"title\":\"Mine\",\"fileName\":\"song02.mp3\"}]",
                "Playlist_MinNanYu100"));
        assertEquals(1, appState.playlist.size());
        assertEquals("Mine", text(R.id.songTitle));
    }

    @Test
    public void firstRunDateIsKeptAndGivesTheInstallDays() throws Exception {
        // Three days are 259,200,000 ms; one extra second keeps the age above three whole days, so
        // installDays is 3.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 86400000L - 1000;
        launch(true, () -> firstRunAt(threeDaysAgo));
        assertEquals(3, appState.installDays);
        Helper helper = new Helper(activity, activity);
        assertEquals(new Date(threeDaysAgo), helper.readFirstRunDate());
        // Three days are 4320 minutes; the extra second and the test's run time are under a
        // minute, so the difference must drop the partial minute.
        assertEquals(3 * 24 * 60, Helper.getMinsDifference(helper.readFirstRunDate(), new Date()));
    }
}
