// Stand-in for the Dropbox client's uploader: sends a stream and returns the result (see e/f/aa.java).
package com.dropbox.core;

import java.io.IOException;
import java.io.InputStream;

public abstract class m<R, E, X extends f> {

    public abstract R a(InputStream in) throws X, h, IOException;
}
