// Stand-in for the Dropbox client's exception under the name DbMainUpload/DbMainDownload catch.
package com.dropbox.core;

public class h extends DbxException {

    public h(String message) {
        super(message);
    }
}
