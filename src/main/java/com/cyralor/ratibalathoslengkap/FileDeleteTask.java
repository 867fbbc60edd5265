package com.cyralor.ratibalathoslengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() in the background and hands the result to its
 * callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {

        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {

        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {

        // Only paths[0] is used; false when the file isn't there or can't be removed, such as a
        // non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // On the main thread. Never null here, since doInBackground always returns a boolean.
        this.callback.onResult(result);
    }
}
