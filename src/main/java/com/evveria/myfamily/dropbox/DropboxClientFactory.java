/*
 * Holds one process-wide Dropbox client. init builds it once from an access token with an
 * OkHttp-backed request config, and getClient returns it, throwing IllegalStateException if init
 * has not run first.
 */
package com.evveria.myfamily.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 client;

    public static void init(String accessToken) {
        // Later init calls, even with a different token, keep the first client.
        if (client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("My Family")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }

        return client;
    }
}
