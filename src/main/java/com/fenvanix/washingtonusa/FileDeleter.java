/*
 * Work runs in doInBackground, and the result reaches the optional callback through onPostExecute,
 * which AsyncTask runs on the main thread.
 */
package com.fenvanix.washingtonusa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Only the first path counts. A file that is already absent also gives true, so false
        // means an existing file is still there.
        return !file.exists() || file.delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
