/*
 * Shows this screen's tracks in a list and, from each row's context menu, a dialog with the
 * track's tags or stream status. The list comes either straight from resource arrays or, when
 * expandable, from Audio548735_PlaylistManager. onCreate asks for the saved file, and the receiver
 * registered between onStart and onStop either takes the answer or asks for an expansion that is
 * saved for next time. A track-info request runs in order: the menu sets pendingItem and shows
 * dialog 3, its prepare starts one lookup task, and the result path fills the fields and shows
 * dialog 2.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The list of this screen's tracks, loaded, expanded and saved through Audio548735_PlaylistManager,
 * with the track info of a row; there is no player here.
 */
public class Audio548735 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created with the activity on the main thread, so work posted through it runs there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Null until onCreate's resource branch or the receiver supplies a list; the menu code checks
     * before use.
     */
    private Playlist playlist;
    private PlaylistAdapter adapter;
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister playlistReceiver.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Non-null only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The dialog 2 content, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True from when a result fills the fields until dialog 2 is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The scroll offset dialog 2 returns to; every fill path sets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item to look up. onContextItemSelected sets it, onPrepareDialog(3) reads it, and it is
     * cleared once a lookup answers or fails.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the screen can stop it.
     */
    InfoTask trackInfoTask;
    /**
     * Read by isNewHtml. Being volatile, a write from another thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null uri that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Can be reached from a lookup callback. The task and pending item are cleared at once; all
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once, not in the runnable, so dialog 3's cancel handler no longer finds a
        // task that has already answered.
        this.trackInfoTask = null;
        this.pendingItem = null;
        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing dialog 3 drops its cached instance, so the next request builds a fresh
                // one.
                removeDialog(3);
                Audio548735.this.fillTrackInfo(item, metadata);
                Audio548735.this.trackInfoScrollY = 0;
                // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                // fills the views only while it is true.
                Audio548735.this.showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Stays "" when there is no metadata, which hides the status section.
        String info = "";
        this.trackInfoTitle = item.title;
        // Null or the TrackMetadata.empty() instance gives only the item title and description.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String property = System.getProperty("line.separator");
            // Example: item title "A" and song title "B" give "A", two line separators, then "B".
            if (metadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = item.title + property + property + metadata.getStreamTitle();
            }
            // Example: status 0 gives the offline line and any other status the online line. Four
            // lines follow with the listener counts, peak, maximum and bitrate, joined by the line
            // separator.
            info = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + property
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + property
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + property
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + property
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        this.trackInfoShoutcast = info;
        // A stream carries no tags: artist, album and year stay hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Asks the manager for the saved list, up to 86400000 ms (a day) old. Its answer comes to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile() {
        // The explicit component sends the request to this screen's own manager service.
        Intent intent = new Intent(Audio548735_PlaylistManager.getActionPrefix() + "action.LOAD", null, this, Audio548735_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548735_playlist.json");
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    private Playlist.PlaylistExpander playlistExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // "Audio548735" before the slash is the folder that the asset tracks are opened in.
        expander.path = "Audio548735/playlist_991218_417767_548735";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    private void expandPlaylist() {
        // The playlist description is set in the manager before the service is started, so it is
        // in place when the EXPAND intent is handled.
        Audio548735_PlaylistManager.setCurrentPlaylist(playlistExpander().build());
        Intent intent = new Intent(Audio548735_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this.getApplicationContext(), Audio548735_PlaylistManager.class);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548735_track_files);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548735_track_titles);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548735_track_descriptions);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548735_track_types);
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.FILENAME", "Audio548735_playlist.json");
        // The manager saves the result to the same json file that loadPlaylistFile later reads.
        intent.putExtra("com.Pelretor.sjsungguh.kumerasaresah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this can touch the adapter directly.
     * It is registered only while the screen is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio548735_PlaylistManager.getActionPrefix() + "broadcast.";
            // The filter set up in onStart lets only these three actions through.
            if (action.equals(prefix + "PLAYLIST_NOT_LOADED")) {
                // No saved playlist was available, so it is built from the resource arrays.
                expandPlaylist();
            } else if (action.equals(prefix + "PLAYLIST_LOADED") || action.equals(prefix + "PLAYLIST_EXPANDED")) {
                Playlist current = Audio548735_PlaylistManager.getCurrentPlaylist();
                // A null current list leaves the screen as it was before the broadcast.
                if (current != null) {
                    playlist = current;
                    adapter.setPlaylist(playlist);
                }
            }
        }
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it. The platform caches the dialog
                // and reuses it for later showDialog(2) calls.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both ways of closing clear the flag, and the next result sets it again
                        // before showDialog(2).
                        Audio548735.this.showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, closed).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio548735.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, as the lookup tasks report no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the lookup; the next showDialog(3) creates the
                        // dialog fresh and starts a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            Audio548735.this.trackInfoTask = null;
                            Audio548735.this.pendingItem = null;
                            Audio548735.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548735_activity_title);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that changes in the adapter's content do not alter its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // playlist is still null here; setPlaylist supplies it once it is built or loaded.
        this.adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio548735);
        recyclerView.setAdapter(this.adapter);
        // An expandable list comes through the manager; a fixed one is built from resources here.
        if (Playlist.isExpandable(this, R.array.Audio548735_track_types, R.array.Audio548735_track_files)) {
            // The rows appear only after the manager's broadcast reaches PlaylistManagerReceiver.
            loadPlaylistFile();
        } else {
            // Built with the same expander set-up as the EXPAND path, so both lists share path,
            // mode and owner.
            this.playlist = playlistExpander().fromResources(this, R.array.Audio548735_track_files, R.array.Audio548735_track_titles, R.array.Audio548735_track_descriptions, R.array.Audio548735_track_types).build();
            // Given straight to the adapter, so the rows show without waiting for any broadcast.
            this.adapter.setPlaylist(this.playlist);
        }
    }

    /**
     * A running track-info lookup is cancelled.
     */
    @Override
    protected void onDestroy() {
        // Cancelled so that its callback does not show dialogs on a destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only after a result path has set the flag and the fields.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = this.trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the no-title text instead.
                title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                // Each section's heading, divider and text are hidden together when its value is
                // empty.
                int[][] sections = {
                        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                        {R.id.album_heading, R.id.album_line, R.id.album_text},
                        {R.id.year_heading, R.id.year_line, R.id.year_text},
                        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                        {R.id.description_heading, R.id.description_line, R.id.description_text}};
                // In the same order as sections; index 2 of each row there is the text view.
                String[] values = {this.trackInfoArtist, this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription};
                for (int i = 0; i < sections.length; i++) {
                    // Example: an artist of "" or null hides the artist heading, line and text. A
                    // stream result always does this for artist, album and year.
                    int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;
                    for (int viewId : sections[i]) {
                        this.trackInfoView.findViewById(viewId).setVisibility(visibility);
                    }
                    ((TextView) this.trackInfoView.findViewById(sections[i][2])).setText(values[i]);
                }
                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                // Scrolling is posted because the dialog's views have not been laid out yet
                // during prepare.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, Audio548735.this.trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            // Id 3 starts the lookup for pendingItem. Streams go to RemoteInfoTask, assets to
            // AssetInfoTask and other files to DownloadInfoTask.
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem == null) {
                // Posted, so dialog 3 is removed after this prepare call for it has returned; the
                // failure is told in a toast.
                this.uiHandler.post(new TrackInfoErrorTask(this));
            } else if (requestedItem.type.isLiveStream()) {
                // A stream whose status page was bad is not asked again: the dialog opens at once
                // with the title and description.
                if (isNewHtml(requestedItem.uri)) {
                    // Stored before execute, so dialog 3's cancel handler can stop the task.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new AudioItemListener(this, requestedItem));
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{requestedItem.uri});
                } else {
                    // The empty() instance sends fillTrackInfo down its title-and-description
                    // branch.
                    showTrackInfo(requestedItem, TrackMetadata.empty());
                }
            } else if (requestedItem.isAsset()) {
                // The task is stored before the file is opened, so a failure below has to clear it
                // again.
                AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, requestedItem));
                this.trackInfoTask = assetTask;
                try {
                    // playlist cannot be null here, because pendingItem is only non-null when
                    // onContextItemSelected found a playlist.
                    String folder = this.playlist.folder;
                    // Asset path example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    String path = folder != null && !"".equals(folder) ? folder + "/" + requestedItem.uri : requestedItem.uri;
                    // openFd throws IOException for a missing asset or one stored compressed.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // The task never ran, so the state is cleared here. The posted task, given the
                    // item, runs after this prepare returns.
                    this.trackInfoTask = null;
                    this.pendingItem = null;
                    this.uiHandler.post(new ItemUpdateTask(this, requestedItem));
                }
            } else {
                DownloadInfoTask downloadTask = new DownloadInfoTask(new TrackInfoCallback(this, requestedItem));
                this.trackInfoTask = downloadTask;
                downloadTask.execute(new String[]{requestedItem.uri});
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second registration if onStart runs again without onStop.
        if (playlistReceiver == null) {
            String prefix = Audio548735_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            // Reset so the next onStart registers a fresh receiver.
            playlistReceiver = null;
        }
    }

    @Override
    protected void setContentView() {
        // The base onCreate calls this before this class's own set-up, so the recycler exists for
        // findViewById.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 marks the entry added in onCreateItemContextMenu; other menus fall through to
        // the platform.
        if (item.getGroupId() == 6) {
            // onPrepareDialog for id 3 reads this item and starts the lookup.
            this.pendingItem = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // This screen has no player: a tap plays nothing, the row's menu offers track info.
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // A missing list, or an index outside it, gives no menu entry at all.
        AudioItem selected = this.playlist != null && this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (selected != null) {
            menu.setHeaderTitle(selected.title);
            // The menu item id carries the track index; onContextItemSelected reads it back
            // through getItemId.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
    }
}
