// Stand-in for the Dropbox client's download error exception: the file asked for is not in the account folder.
package com.dropbox.core.e.f;

public class g extends com.dropbox.core.f {

    public g(String message) {
        super(null, null, message);
    }
}
