// Stand-in for the Dropbox client, a small local replacement: "the account" is the folder the request config's
// requestor names (system property dropbox.account.dir, see com/dropbox/core/a/b_2.java). The access token is
// not checked, since no server is asked.
package com.dropbox.core.e;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.e.f.b_2;

public class a_2 {
    private final b_2 files;

    public a_2(DbxRequestConfig config, String accessToken) {
        files = new b_2(config.requestor.accountFolder);
    }

    /** The files routes. */
    public b_2 a() {
        return files;
    }
}
