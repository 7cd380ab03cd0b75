// Stand-in for the Dropbox client's upload request builder, which the first commit's fragment e/f/x.java
// extends.
package com.dropbox.core.e;

import com.dropbox.core.f;
import com.dropbox.core.h;
import com.dropbox.core.m;

import java.io.IOException;
import java.io.InputStream;

public abstract class d_2<R, E, X extends f> {

    /** Starts the request. */
    public abstract m<R, E, X> a();

    /** Starts the request and sends the stream. */
    public R a(InputStream in) throws X, h, IOException {
        return a().a(in);
    }
}
