package com.cyvinex.abbacollectionalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean result = true;
        for (String path : paths) {
            // The loop goes on after a failure, so every path is tried; one failed delete makes
            // the result false.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
