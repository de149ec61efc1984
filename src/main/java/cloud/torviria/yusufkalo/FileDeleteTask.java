/*
 * Deletes a batch of paths in the background and reports one combined result on the main thread;
 * the callback may be null.
 */
package cloud.torviria.yusufkalo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every
 * one was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure; with no
            // paths the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(callback != null) {
            callback.onResult(result);
        }
    }
}
