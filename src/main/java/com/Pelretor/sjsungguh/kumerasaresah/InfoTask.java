/*
 * A generic AsyncTask base with no progress type. Its Callback's default onInfoError ignores the
 * message id and reports a null result to onInfoReady.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.os.AsyncTask;

/** A background lookup of what is known about a track. */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** A screen's own callback for a lookup; a null result means nothing was found. */
    abstract static class Callback {
        public abstract void onInfoReady(TrackMetadata metadata);

        public void onInfoError(int messageId) {
            onInfoReady(null);
        }
    }
}
