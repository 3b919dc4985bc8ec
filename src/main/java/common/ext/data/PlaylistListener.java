package common.ext.data;

/** Asked by the playback controller for a new playlist when it has none to play. */
public interface PlaylistListener {
    void onPlaylistReset();
}
