/*
 * Robolectric tests of the screen helpers: TimeFormatter output, ThemeUtils colours of the toolbar
 * overlay, parent reachability with up navigation and the delayed ad load of a base-class screen,
 * and PlaylistAdapter's row binding and click reports. Screen is a minimal AndromoActivity whose
 * parent list comes from a static field. open sets that field and then builds the activity, so
 * each test picks its parents before the activity reads them.
 */
package com.fenvanix.washingtonusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelpersTest
{
    /** A screen on the base with the shared layout, naming the parents it is given. */
    public static class Screen extends AndromoActivity
    {
        /**
         * Static because Robolectric builds the activity by reflection and nothing can be passed
         * to it; the value stays set between tests, so every call of open overwrites it.
         */
        static String[] parents;
        /**
         * Counts the base class's calls of onDelayedAdLoad, so a test can check when, and how
         * often, that call happens.
         */
        int delayedAdLoads;

        @Override public void onDelayedAdLoad() { delayedAdLoads++; }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return parents; }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Reachability is decided by ActivityHelper from the parents list; the tests expect true
         * with MainActivity in the list, and false for an unknown class, the screen itself, an
         * empty list or null.
         */
        @Override protected boolean isParentReachable() { return new ActivityHelper().isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
    }

    private static Screen open(String... parents)
    {
        Screen.parents = parents;
        // visible() attaches the window after setup(), so the activity's views can be measured and
        // laid out.
        return Robolectric.buildActivity(Screen.class).setup().visible().get();
    }

    @Test
    public void timeFormatting()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        // 59999 ms is 59.999 s, and integer division drops the fraction, so the display shows 0:59
        // rather than rounding up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3599000 ms is 59 min 59 s, the last value in m:ss form; 3725000 ms is 3725 s, which is 1
        // h, 2 min and 5 s.
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void toolbarThemeColours()
    {
        Context context = open(MainActivity.class.getName());
        int toolbarTheme = ThemeUtils.getThemeResId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        // The dark toolbar overlay gives light text where the light app theme gives dark text.
        int toolbarText = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(context, toolbarTheme));
        // luminance gives 0 for black and 1 for white, so these bounds require light toolbar text
        // and dark text in the plain theme.
        assertTrue(luminance(toolbarText) > 0.8);
        assertTrue(luminance(ThemeUtils.getTextColor(context)) < 0.3);
        // With toolbarText as the fallback, a different result shows that the overlay supplies a
        // secondary colour of its own.
        assertNotEquals(toolbarText, ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(context, toolbarTheme), toolbarText));
        // A theme attribute the theme does not set has no theme id.
        assertEquals(0, ThemeUtils.getThemeResId(context, R.attr.insetForeground));
    }

    private static double luminance(int color)
    {
        // Weights the red, green and blue bytes by 0.299, 0.587 and 0.114 and scales to 0..1; the
        // alpha byte is masked off.
        return (0.299 * ((color >> 16) & 0xFF) + 0.587 * ((color >> 8) & 0xFF) + 0.114 * (color & 0xFF)) / 255.0;
    }

    @Test
    public void parentReachabilityUpNavigationAndDelayedAdLoad()
    {
        // The first name matches no class, so reachability can only come from the second entry.
        Screen screen = open("com.fenvanix.washingtonusa.NoSuchScreen", MainActivity.class.getName());
        assertTrue(screen.isParentReachable());
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(0, screen.delayedAdLoads);
        // Advances the main looper's clock by the delay; the ad load must run then and run only
        // once.
        ShadowLooper.idleMainLooper(AndromoActivity.DELAYED_AD_LOAD_MS, TimeUnit.MILLISECONDS);
        assertEquals(1, screen.delayedAdLoads);
        // Home must be handled by starting the parent with FLAG_ACTIVITY_CLEAR_TOP and finishing
        // this screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // Unknown classes and the screen itself are no parent.
        Screen orphan = open("com.fenvanix.washingtonusa.NoSuchScreen", Screen.class.getName());
        assertFalse(orphan.isParentReachable());
        assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(open().isParentReachable());
        // The cast passes a null array rather than an array that holds one null.
        assertFalse(open((String[]) null).isParentReachable());
    }

    @Test
    public void adapterBindsRowsAndReportsClicks()
    {
        Screen screen = open(MainActivity.class.getName());
        // expand takes parallel arrays of addresses, titles, descriptions and types; entry i of
        // each array forms item i.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                new String[]{"http://localhost:8086/radio111155/", "http://localhost:8086/radio111155/recorded.mp3"},
                new String[]{"Live", "Recorded"}, new String[]{"The live stream", ""},
                new String[]{"stream", "file"}).build();
        playlist.setCurrentIndex(1);
        final List<Integer> clicks = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        PlaylistAdapter adapter = new PlaylistAdapter(screen,
                new PlaylistAdapter.ItemClickListener() { public void onItemClick(int position) { clicks.add(position); } },
                new PlaylistAdapter.ContextMenuListener() { public void onCreateItemContextMenu(ContextMenu menu, int position) { menus.add(position); } },
                null, R.layout.audio_list_row_radio111155);
        // Before setPlaylist the adapter has no items, and getItem answers null instead of
        // throwing.
        assertEquals(null, adapter.getItem(0));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        recycler.setAdapter(adapter);
        adapter.setPlaylist(playlist);
        // The recycler is measured and laid out by hand at 480 by 800 pixels, so it creates and
        // binds its rows before the checks.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Live", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("The live stream", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        // An empty description hides the description view of its row.
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        assertFalse(first.isActivated());
        // Only the row at the playlist's current index, 1, is activated.
        assertTrue(second.isActivated());
        assertEquals("Recorded", adapter.getItem(1).title);
        // An index past the end returns null.
        assertEquals(null, adapter.getItem(2));

        second.performClick();
        second.performLongClick();
        assertEquals(1, (int) clicks.get(0));
        // Both the click and the long click must report the adapter position of the second row, 1.
        assertEquals(1, (int) menus.get(0));
    }
}
