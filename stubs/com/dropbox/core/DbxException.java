// Stand-in for the Dropbox client's base exception (local-folder replacement of the client, see e/a_2.java).
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}
