/*
 * Finds the launcher intent that the manifest declares and starts the activity it names. It then
 * prints each tab's label, the tab shown, and for each list its resource name, row count and the
 * two strings of every row. It has no assertions, so a change in the menu shows only in the
 * printed output.
 */
package com.zalsavo.android.tobus;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher does and prints its menu screen. Not part of the
 * test run: `mvn -q test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalsavo.android.tobus");
        // The class comes from the launcher intent, not a fixed name, so the run follows whatever
        // the manifest declares; asSubclass throws if that class is not an Activity.
        Activity menu = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        TabHost tabs = menu.findViewById(android.R.id.tabhost);
        for (String tag : new String[] {"tab1", "tab2"}) {
            System.out.println(tag + ": " + shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorLabel());
        }
        System.out.println("shown: " + tabs.getCurrentTabTag());
        for (int id : new int[] {R.id.myList1, R.id.myList2}) {
            ListAdapter rows = ((ListView) menu.findViewById(id)).getAdapter();
            System.out.println(menu.getResources().getResourceEntryName(id) + ": " + rows.getCount() + " rows");
            for (int i = 0; i < rows.getCount(); i++) {
                // Both lists' adapters must hold String[] items with at least two entries, or the
                // cast or the index fails.
                String[] row = (String[]) rows.getItem(i);
                System.out.println("  " + row[0] + "  " + row[1]);
            }
        }
    }
}
