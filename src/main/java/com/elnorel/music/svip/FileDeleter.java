/*
 * One-shot AsyncTask: execute it with a path, and it deletes the file on a worker thread and gives
 * the outcome to the callback on the main thread.
 */
package com.elnorel.music.svip;

import android.os.AsyncTask;

import java.io.File;

//Deletes a file off the main thread and reports the result on the main thread
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; executing with no path throws.
        File file = new File(paths[0]);
        // Success means the file is gone
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
