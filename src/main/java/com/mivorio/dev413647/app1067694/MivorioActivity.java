package com.mivorio.dev413647.app1067694;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the podcast screens. onCreate sets the content view through the setContentView() hook,
 * so a subclass can find its views right after super.onCreate. It sets up the toolbar, offers Up
 * when the parent is reachable, adds the About item to the options menu, hands the menu's About
 * and Up to ActivityLookup, and calls onDelayedAdLoad a moment after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Tells whether an activity has a parent screen to go Up to: the one its manifest entry
     * names. The screens pass their theme family ("material"), which does not change the answer.
     */
    public static class ParentChecker {
        public boolean isReachable(final Activity activity, final String family) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected Toolbar toolbar;

    private final Handler adHandler = new Handler();

    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    ////--------------------------------------------------------------------
    //// Hooks of the screens
    ////--------------------------------------------------------------------

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * True when the toolbar offers Up.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's color and its title color; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    /**
     * Runs AD_LOAD_DELAY_MILLIS after onCreate; the screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    ////--------------------------------------------------------------------
    //// Toolbar and options menu
    ////--------------------------------------------------------------------

    protected void setToolbarTitle(final int titleRes) {
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleRes);
        }
    }

    /**
     * Called by a screen's onCreateOptionsMenu once it has inflated its own menu.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addAbout) {
        if (addAbout) {
            inflater.inflate(R.menu.about_options_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return ActivityLookup.handleOptionsItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
