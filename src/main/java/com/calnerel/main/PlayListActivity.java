/*
 * Shows song titles either from today's music or from the app's playlist. A tap hands that same
 * list to PlaybackController and reopens the player with the tapped index, then closes this
 * screen.
 */
package com.calnerel.main;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calnerel.core.Song;
import com.calnerel.entity.MenuData;
import com.calnerel.service.PlaybackController;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlist, or today's music with "ShowTodayNews"; a pick goes back to the player with
 * "songIndex", which it plays.
 */
public class PlayListActivity extends ListActivity {
    private List<Song> songs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean todayNews = getIntent().getBooleanExtra("ShowTodayNews", false);
        // Keeps the shown list, because the tapped position indexes into it.
        songs = todayNews ? MenuData.getTodayMusic() : AppState.getInstance().playlist;
        List<String> titles = new ArrayList<>();
        for (Song s : songs) titles.add(s.getTitle());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list is set before the player starts, so "songIndex" points into the list that was
        // on screen.
        PlaybackController.getInstance().setPlaylist(songs);
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("songIndex", position);
        // Together these flags bring back a player already in the task instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
