/*
 * Deletes files on an AsyncTask background thread and reports one combined result to a callback on
 * the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * none of them is left.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that was already gone counts as success. A file that could not be deleted
            // makes the whole result false, but the remaining paths are still tried.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback would throw here; the callback runs once per execution.
        callback.onComplete(success);
    }

    public interface Callback {
        void onComplete(boolean success);
    }
}
