/*
 * Holds the tests for screens that also have the player strip, run per screen by concrete
 * subclasses and inherited through ListScreenJobs. They drive playback through row taps, strip
 * buttons, the options menu and numbered context-menu entries. They then read AudioService and
 * AudioCacheService through device to check the result. Screen turns change the qualifiers and
 * recreate the controller, so after each recreate the helpers at the end fetch activity again, and
 * later steps use the new instance. Downloads are fetched from the media host that Device starts,
 * and the cache service does this work.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs a screen with the player offers besides its list and track info; each screen's test names it. */
public abstract class PlayerScreenJobs extends ListScreenJobs {
    PlayerScreenJobs(Class<? extends AndromoActivity> screen) {
        super(screen);
    }

    @Test
    public void tappingARowPlaysItInTheStrip() {
        // The tap only asks for playback; settle lets the start reach AudioService.
        row(0).performClick();
        settle();
        assertState(AudioService.PlaybackState.Playing);
        assertEquals(rowTitle(0), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseNextPreviousAndStop() {
        row(0).performClick();
        settle();
        click(R.id.pause);
        assertState(AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertState(AudioService.PlaybackState.Playing);
        assertEquals(rowTitle(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rowTitle(0), text(R.id.track_title));
        menu(R.id.stop);
        assertState(AudioService.PlaybackState.Stopped);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theRowMenuPlaysPausesRestartsAndStopsItsTrack() {
        choose(1, 14);
        assertState(AudioService.PlaybackState.Playing);
        assertEquals(rowTitle(1), text(R.id.track_title));
        // Moves the main looper's clock two seconds, so the track's position is past 0 before
        // pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Entries 14, 16, 18 and 17 play, pause, restart and stop, as the asserts after each show.
        choose(1, 16);
        assertState(AudioService.PlaybackState.Paused);
        assertTrue(device.audio.getCurrentPosition() > 0);
        choose(1, 18);
        assertEquals(0, device.audio.getCurrentPosition());
        choose(1, 17);
        assertState(AudioService.PlaybackState.Stopped);
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysShownWhilePlaying() {
        row(0).performClick();
        settle();
        View time = activity.findViewById(R.id.time_current);
        // After 750 ms of playing the time must still be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.pause);
        // After 500 ms of pause the blink has hidden the time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        // A full second of playing again must leave it shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetByButtonsAndMenuAndKept() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu's repeat-all replaces the repeat-current set by the button, and the recreate
        // checks that the choices outlast the screen.
        menu(R.id.repeat_mode_all);
        controller.recreate();
        activity = controller.get();
        settle();
        // The modes are read from AudioService only after a track plays, so the kept choices must
        // reach the service with it.
        row(0).performClick();
        settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audio.getShuffleMode());
    }

    @Test
    public void turningTheScreenKeepsTheListPositionAndTheTrackInfoDialog() {
        turn("+land");
        choose(0, 6);
        // Scrolling to the last row in landscape makes the first fully visible row lie past 0.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        settle();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        turn("+port");
        assertEquals("The Bell Ringers", dialogText(R.id.artist_text));
        // The row that was first on the screen is shown again.
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Only asks that the earlier first row is still on screen, not that it is on top.
        assertTrue(rows.findFirstCompletelyVisibleItemPosition() <= first && first <= rows.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void aTrackAutoPlayedAtLaunchIsNotStartedAgainWhenTheScreenTurns() {
        controller.pause().stop().destroy();
        // AutoPlayTrack names row 1; this MAIN intent carries no launcher category.
        controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).setClassName(activity, screen.getName())
                .putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        settle();
        assertState(AudioService.PlaybackState.Playing);
        assertEquals(rowTitle(1), text(R.id.track_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        turn("+land");
        assertState(AudioService.PlaybackState.Playing);
        // A position of at least 2000 ms after the turn shows the track went on rather than
        // starting over.
        assertTrue(device.audio.getCurrentPosition() >= 2000);
    }

    /** Android shows the saved progress dialog again before the list is back; the test host leaves that out, so the test does it. */
    @Test
    public void turningTheScreenWhileAnAssetIsLookedUpShowsItsInfo() {
        // No settle after it, so the lookup is still pending when the screen turns.
        activity.onContextItemSelected(entry(0, 6));
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        // Dialog 3, the same number shown in trackInfoWithNoItemToastsTheFailure.
        activity.showDialog(3);
        settle();
        assertEquals(item(0).title, dialogText(R.id.title_text));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        // Entry 4 shares the row's track.
        choose(0, 4);
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, rowTitle(0)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsSetAsRingtoneNotificationOrAlarmAfterThePermissionSteps() {
        // Both write-settings and the storage permission start out denied, so both steps must be
        // taken.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 2);
        // First the system's write-settings screen, through the app's explanation…
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowed before the result returns, so the check made on return passes.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // …then the storage permission.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        settle();
        // Only the notification default is checked, and it must now be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshExpandsTheListAgainBehindTheSpinner() {
        // The refresh item is looked up in the support action bar's menu; it is null when the
        // screen has no dynamic track.
        MenuItem refresh = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
        if (!Playlist.isExpandable(activity, tracks("types"), tracks("files"))) {
            assertNull(refresh);
            return;
        }
        activity.onOptionsItemSelected(refresh);
        // The expanded action view is the spinner shown while expanding.
        assertTrue(refresh.isActionViewExpanded());
        // Peeked before settle, so the EXPAND intent is seen queued for the playlist manager and
        // stays for settle to deliver.
        assertTrue(shadowOf(activity.getApplication()).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("evening chime", rowTitle(activity.getResources().getStringArray(tracks("titles")).length - 1));
    }

    @Test
    public void downloadKeepsTheFileAndTheCacheSyncShowsTheRowsState() {
        // Entry 12 downloads the track; getPath gives where the cache keeps it.
        choose(1, 12);
        String uri = item(1).uri;
        File file = new File(device.cache.getPath(uri));
        assertTrue(file.exists());
        assertTrue(device.cache.isDownloaded(uri));
        // Going to the background and back runs the cache sync that updates the rows.
        comeBack();
        assertEquals(activity.getString(R.string.cache_state_downloaded), rowCacheState(1));
        // A file that went away behind the app's back is unmarked when the screen comes back.
        assertTrue(file.delete());
        comeBack();
        assertFalse(device.cache.isDownloaded(uri));
        assertEquals("", rowCacheState(1));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Entry 11 downloads, then plays; isStreaming false shows the local file is what plays.
        choose(1, 11);
        assertState(AudioService.PlaybackState.Playing);
        assertEquals(item(1).title, device.audio.getCurrentItem().title);
        assertTrue(device.cache.isDownloaded(item(1).uri));
        assertFalse(device.audio.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A file that never ends: the live stream's address given to a downloadable track.
        item(1).uri = activity.getString(R.string.media_server_url) + "/stream";
        // deliver passes the download to the worker without waiting, so it keeps running.
        activity.onContextItemSelected(entry(1, 12));
        device.deliver();
        // Polls for up to 1000 × 5 ms, idling so the cache's state changes reach the main thread;
        // if it never starts, the asserts below fail.
        for (int i = 0; i < 1000 && device.cache.getItem(item(1).uri).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Entry 13 cancels; the worker must then end, or settle fails on its deadline.
        choose(1, 13);
        assertEquals(CacheItem.CacheState.CANCELLED, device.cache.getItem(item(1).uri).state);
        assertFalse(new File(device.cache.getPath(item(1).uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadAndItsMark() {
        choose(1, 12);
        File file = new File(device.cache.getPath(item(1).uri));
        // Entry 19 deletes the download.
        choose(1, 19);
        assertFalse(file.exists());
        assertFalse(device.cache.isDownloaded(item(1).uri));
    }

    @Test
    public void aMissingFileOrAnHtmlAnswerEndsInTheCachesErrorAndNoFile() {
        List<String> errors = new ArrayList<>();
        // The cache's error broadcast action, with the default category added.
        IntentFilter errorFilter = new IntentFilter("com.Pelretor.sjsungguh.kumerasaresah.AudioCache.broadcast.ERROR");
        errorFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getAction());
            }
        }, errorFilter);
        // A file the host lacks, then an HTML page, each expected to end in an error broadcast;
        // the list is emptied for each.
        for (String path : new String[]{"/files/missing.wav", "/files/not_audio.html"}) {
            errors.clear();
            item(1).uri = activity.getString(R.string.media_server_url) + path;
            choose(1, 12);
            assertFalse(errors.isEmpty());
            assertFalse(new File(device.cache.getPath(item(1).uri)).exists());
        }
    }

    void writeSettings(int mode) {
        // Sets the write-settings app op for this process's uid and package: MODE_ERRORED blocks
        // it, MODE_ALLOWED permits it.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    void turn(String orientation) {
        // "+land" or "+port" is added on top of the current qualifiers before the screen is
        // rebuilt.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.recreate();
        activity = controller.get();
        settle();
    }

    /** The screen goes to the background and comes back. */
    void comeBack() {
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
    }

    String rowCacheState(int position) {
        TextView state = (TextView) row(position).findViewById(R.id.cache_state_text);
        // A hidden state counts as "", so an empty result means nothing is shown.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }
}
