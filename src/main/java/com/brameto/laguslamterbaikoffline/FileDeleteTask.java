/*
 * Runs File.delete for one path on an AsyncTask worker and hands the boolean outcome to a listener
 * through onPostExecute, which AsyncTask runs on the main thread.
 */
package com.brameto.laguslamterbaikoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any further arguments are ignored. File.delete returns
        // false for a missing file as well as for a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
