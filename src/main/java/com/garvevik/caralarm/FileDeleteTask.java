/*
 * Deletes the given paths on a background thread and tells the optional callback on the main
 * thread whether every path is now gone.
 */
package com.garvevik.caralarm;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for(String path : paths)
        {
            File file = new File(path);
            // A path that was already missing counts as success. A file that exists but cannot be
            // deleted clears the flag for the whole batch, and the loop still tries the remaining
            // paths.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // A null callback is allowed; the deletions still run.
        if(null != callback)
        {
            callback.onDeleteFinished(success);
        }
    }
}
