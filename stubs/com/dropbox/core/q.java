// Stand-in for the Dropbox client's "unable to access the account" exception, under the name the screens catch.
package com.dropbox.core;

public class q extends h {

    public q(String message) {
        super(message);
    }
}
