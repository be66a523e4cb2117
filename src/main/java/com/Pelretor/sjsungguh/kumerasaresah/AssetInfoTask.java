/*
 * Reads tags in the background from an asset's file descriptor. The retriever is pointed at the
 * asset's byte range, the tags are read by DownloadInfoTask's helper, and the retriever is
 * released whatever happens. The listener gets the result, or null when the retriever throws a
 * runtime exception.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio file shipped in the assets. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because the asset is a range inside a larger file. Only
            // the first descriptor passed in is used.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return DownloadInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            DownloadInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
