package com.fenvanix.washingtonusa;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the station screens: an AppCompatActivity whose content comes from the setContentView()
 * hook, with R.id.toolbar as its action bar, up navigation to the parent screen named by
 * getParentClassNamesArray(), and a delayed ad load after the screen is created.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** How long after creation onDelayedAdLoad runs, so the ad does not hold up the first layout. */
    static final long DELAYED_AD_LOAD_MS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can navigate up to its parent.
     */
    public static class ActivityHelper
    {
        /**
         * True when a class named by the activity's getParentClassNamesArray() is another activity
         * that this app declares. style is the navigation style the caller asks about; "material",
         * the one every screen asks about, is the only one this app has.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            return findParent(activity) != null;
        }

        static ComponentName findParent(AndromoActivity activity)
        {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null)
                return null;
            for (String className : parents)
            {
                if (className == null || className.length() == 0 || className.equals(activity.getClass().getName()))
                    continue;
                ComponentName parent = new ComponentName(activity, className);
                try
                {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not an activity of this app: try the next name.
                }
            }
            return null;
        }
    }

    /** Sets the screen's content, e.g. setContentView(R.layout.audio_main). */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the status bar with its toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one goes up to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar's colours are known: swatchColor is its background, and a
     * swatchTextColor of -1 leaves the text colour to R.attr.toolbar_theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
    }

    /** Runs once, DELAYED_AD_LOAD_MS after the screen is created. */
    public void onDelayedAdLoad()
    {
    }

    /** The base adds no items of its own; addBaseItems is false in every screen. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        boolean toolbarEnabled = isToolbarEnabled();
        // The layout's toolbar takes the place of the window's action bar.
        if (toolbarEnabled)
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        NetworkUtils.appContext = getApplicationContext();
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbarEnabled)
            setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /** Once the screen's own onCreate has built its views, it gets the toolbar colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        TypedValue primary = new TypedValue();
        int toolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, primary, true) ? primary.data : -1;
        if (getHandleCustomWindowColor() && toolbarColor != -1 && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(toolbarColor);
        onToolbarSwatchReady(toolbarColor, -1);

        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            ComponentName parent = ActivityHelper.findParent(this);
            if (parent != null)
            {
                Intent up = new Intent().setComponent(parent);
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
