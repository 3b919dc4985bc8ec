/*
 * Lists the entries of the themes string-array resource and closes on the first tap. It returns
 * RESULT_OK with the tapped entry wrapped in a ThemeEntity, which is Serializable and so can
 * travel as the Intent extra.
 */
package com.calnerel.main;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calnerel.entity.ThemeEntity;
import com.minyue.minnanyu100.R;

/** Offers the background themes; the pick is returned as "data". */
public class ChoiceThemeActivity extends ListActivity {
    /**
     * Kept so that a click position maps back to the same entry the adapter shows.
     */
    private String[] themes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themes = getResources().getStringArray(R.array.themes);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, themes));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("data", new ThemeEntity(themes[position])));
        finish();
    }
}
