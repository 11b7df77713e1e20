package com.vallanor.arabicinstrumental;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports on the main thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    @FunctionalInterface
    public interface Callback {
        void onDeleted(boolean deleted);
    } // Callback

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    } // FileDeleter

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    } // doInBackground

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        } // if callback is not null
    } // onPostExecute
} // FileDeleter
