package galnotro.uae.radio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback whether the file is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onDeleteFinished(boolean result);
    }

    private final Callback callback;

    DeleteFileTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleteFinished(result);
    }
}
