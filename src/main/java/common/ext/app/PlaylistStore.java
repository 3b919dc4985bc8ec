package common.ext.app;

import android.content.Context;

import com.calnerel.core.Song;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;

import java.util.List;

/** The playlist and the user's data, kept in the main folder. */
public class PlaylistStore {
    public static String playlistFile;
    static final String USER_DATA_FILE = "UserData";

    /** The playlist file in the main folder, else the playlist bundled with the app. */
    public List<Song> loadPlaylist(Context context) {
        String json = Helper.readFileAsString(playlistFile);
        if (json.isEmpty()) json = AppState.getInstance().playlistContent;
        return Song.listFromJson(json);
    }

    public String loadUserData(Context context) {
        return Helper.readFileAsString(USER_DATA_FILE);
    }
}
