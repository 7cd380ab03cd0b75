/*
 * Lists one Dropbox folder off the main thread with a given client. doInBackground calls
 * listFolder and stores any DbxException in a field. onPostExecute, back on the main thread, then
 * hands either that error or the result to the Callback.
 */
package com.evveria.myfamily.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 client;
    private final Callback callback;
    private Exception error;

    public interface Callback {
        void onComplete(ListFolderResult result);
        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        // A caught DbxException goes to onError. Otherwise onComplete runs, including when the
        // result is null.
        if (error != null) {
            callback.onError(error);
        } else callback.onComplete(result);
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            // Reads only params[0] as the folder path; calling execute with no argument throws
            // here, not through the callback.
            return client.files().listFolder(params[0]);
        } catch (DbxException e) {
            // Kept in a field because the callback can run only in onPostExecute, on the main
            // thread.
            error = e;
        }
        return null;
    }
}
