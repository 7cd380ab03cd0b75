package com.dropbox.core.e.f;

/** Stand-in for the Dropbox client's folder metadata. */
public class j extends t {

    j(String name, String path) {
        super(name, path);
    }
}
