/*
 * Lists the minute values from a string-array resource and returns the tapped one as an int extra
 * named "time".
 */
package com.calnerel.main;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.minyue.minnanyu100.R;

/** Offers minutes after which playback stops; the pick is returned as "time". */
public class TimerStopActivity extends ListActivity {
    private String[] minutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minutes = getResources().getStringArray(R.array.timer_minutes);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, minutes));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each entry of timer_minutes must parse as an integer, or the tap throws
        // NumberFormatException.
        setResult(RESULT_OK, new Intent().putExtra("time", Integer.parseInt(minutes[position])));
        finish();
    }
}
