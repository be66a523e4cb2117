package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Opens a screen as the launcher does, on the test host, and holds the steps the screens' tests
 * share: rows, buttons, menus, a row's long-press menu and the track-info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenSteps {
    final Class<? extends AndromoActivity> screen;
    Device device;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    ScreenSteps(Class<? extends AndromoActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        device = new Device();
        controller = device.launch(screen);
        activity = controller.get();
        settle();
    }

    /** Closes the screen and leaves nothing behind for the tests that follow, screens' or not. */
    @After
    public void close() throws Exception {
        controller.close();
        Device.forget();
    }

    /** Lets the main thread run a little, so frames are drawn and posted work is done. */
    void settle() {
        device.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        device.run();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    String rowTitle(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position).title;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The row's long-press menu, as the row builds it. */
    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The entry of the given group in a row's long-press menu. */
    MenuItem entry(int position, int group) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    /** Picks an entry of a row's long-press menu and lets what it starts run. */
    void choose(int position, int group) {
        activity.onContextItemSelected(entry(position, group));
        settle();
    }

    /** The text of a view in the track-info dialog that is showing. */
    String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    int indexOfTitle(String title) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (rowTitle(i).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    int tracks(String kind) {
        return activity.getResources().getIdentifier(screen.getSimpleName() + "_track_" + kind, "array", activity.getPackageName());
    }

    void assertState(AudioService.PlaybackState state) {
        assertEquals(text(R.id.track_title), state, device.audio.getState());
    }
}
