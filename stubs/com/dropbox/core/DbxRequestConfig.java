// Stand-in for the Dropbox client's request configuration; it is its own builder and keeps the requestor, which
// here names the local account folder (see a/b_2.java).
package com.dropbox.core;

import com.dropbox.core.a.b_2;

public class DbxRequestConfig {
    public b_2 requestor;

    public static DbxRequestConfig newBuilder(String clientId) {
        return new DbxRequestConfig();
    }

    public DbxRequestConfig withHttpRequestor(b_2 requestor) {
        this.requestor = requestor;
        return this;
    }

    public DbxRequestConfig build() {
        return this;
    }
}
