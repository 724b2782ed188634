/*
 * Shows the entries of one string array in a plain list; a tap looks up the entry at the same
 * position in a second array and starts the activity of that name inside the app's package.
 */
package com.mivorio.dev413647.app1067694;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the podcasts and opens the one tapped. It is the podcast screens' parent.
 */
public class LauncherActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        // The two arrays must match in order and length: tapping position 2 starts the package
        // name plus "." plus classes[2].
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[position]));
    }
}
