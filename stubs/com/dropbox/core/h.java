package com.dropbox.core;

/** Stand-in for the Dropbox client's exception under the name DbMainUpload/DbMainDownload catch. */
public class h extends DbxException {

    public h(String message) {
        super(message);
    }
}
