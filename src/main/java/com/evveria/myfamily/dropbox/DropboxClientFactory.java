package com.evveria.myfamily.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.a.b_2;
import com.dropbox.core.e.a_2;

public class DropboxClientFactory {

    private static a_2 client;

    /**
     * Only the first call builds the client. Later calls, even with another token, keep it.
     */
    public static void init(String accessToken) {
        if (client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("My Family")
                    .withHttpRequestor(new b_2(b_2.a()))
                    .build();

            client = new a_2(requestConfig, accessToken);
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static a_2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }

        return client;
    }
}
