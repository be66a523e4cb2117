/*
 * Sets each screen up in a fixed order: the platform onCreate, then the setContentView() hook,
 * then the Up arrow. After the subclass's onCreate has finished, onPostCreate reports two unknown
 * swatch colours and queues onDelayedAdLoad for a later turn of the main thread. Up navigation
 * takes the first name from getParentClassNamesArray, loads that class and starts it with
 * CLEAR_TOP in place of the default handling. Subclasses override the small boolean and string
 * hooks. The base versions give no parent, a shown toolbar and no custom window colour.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: lays out the screen through setContentView(), titles the action bar, shows
 * Up when a parent screen can be reached, and calls onToolbarSwatchReady and onDelayedAdLoad once
 * the screen's own onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds out whether a screen has a parent screen to go Up to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True when the screen names a parent class that can be loaded; the style is not used. */
        public boolean isReachable(Context context, String style) {
            return context instanceof AndromoActivity && parentClass((AndromoActivity) context) != null;
        }
    }

    /**
     * Only the first name counts. A null or empty array, or a name that does not load, gives null,
     * which both isReachable and onSupportNavigateUp treat as no parent.
     */
    private static Class<?> parentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null && names.length > 0) {
            try {
                return Class.forName(names[0]);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The arrow shows only when isParentReachable() returns true, which the base never does,
        // so a screen must override it to get Up.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is taken from artwork, so no swatch colours are known: -1 for both.
        onToolbarSwatchReady(-1, -1);
        // Posted rather than called, so onDelayedAdLoad runs after onPostCreate has returned. The
        // isFinishing check skips it when the screen was finished in the meantime.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        Class<?> parent = parentClass(this);
        if (parent == null) {
            return super.onSupportNavigateUp();
        }
        // If the parent is already in this task, CLEAR_TOP closes the screens above it rather than
        // stacking a new copy, and finish() removes this screen.
        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    /** Lays out the screen; called from onCreate before the screen's own set-up. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        // The window title is set too, so getActivityTitleForAnalytics, which reads getTitle(),
        // sees the same text.
        setTitle(resId);
    }

    /** The screen has inflated its own items; the base adds none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /** -1 for a colour that is not known. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }
}
