/*
 * Loops over every path on the AsyncTask's worker thread and folds each delete into one flag. That
 * flag is delivered on the main thread, and the callback may be null.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback on the main thread whether every file
 * is gone. A file that is already missing counts as deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete clears the flag but the loop goes on, so every other path is still
            // tried. For example, with three paths and the second undeletable, the first and third
            // are removed and the result is false.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
