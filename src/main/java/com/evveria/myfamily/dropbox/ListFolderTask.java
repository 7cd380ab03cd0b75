package com.evveria.myfamily.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.e.a_2;
import com.dropbox.core.e.f.p;

/**
 * The first execute() argument is required; params[0] is passed on.
 */
public class ListFolderTask extends AsyncTask<String, Void, p> {

    private final a_2 client;
    private final Callback callback;
    private Exception error;

    public interface Callback {
        void onComplete(p result);
        void onError(Exception e);
    }

    public ListFolderTask(a_2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(p result) {
        super.onPostExecute(result);
        // A caught DbxException goes to onError. Otherwise onComplete runs, including when the
        // result is null.
        if (error != null) {
            callback.onError(error);
        } else callback.onComplete(result);
    }

    @Override
    protected p doInBackground(String... params) {
        try {
            return client.a().a(params[0]);
        } catch (DbxException e) {
            error = e;
        }
        return null;
    }
}
