/*
 * Lists the screens named in the string array activity_000_classes under their titles and starts
 * the one tapped. The titles are built in the same order as the names, so one list position
 * indexes both arrays.
 */
package net.mivorio.dev710560.app831901;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the screens of activity_000_classes by their titles and opens the one tapped.
 */
public class StartActivity extends ListActivity {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Entry X is titled by the string resource X_activity_title; if no such resource
            // exists, getIdentifier gives 0 and getString throws.
            titles[i] = getString(getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
