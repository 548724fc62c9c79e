package com.fenvanix.washingtonusa;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (run by ./start, left out of the test run): opens the
 * launcher under Robolectric and prints what it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        System.out.println(launcher.getString(R.string.app_name) + ":");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
