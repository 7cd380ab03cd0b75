// Stand-in for the Dropbox client's folder metadata.
package com.dropbox.core.e.f;

public class j extends t {

    j(String name, String path) {
        super(name, path);
    }
}
