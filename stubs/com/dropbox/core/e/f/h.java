// Stand-in for the Dropbox client's file metadata; the revision is the file's last-modified time.
package com.dropbox.core.e.f;

public class h extends t {
    private final String rev;

    h(String name, String path, String rev) {
        super(name, path);
        this.rev = rev;
    }

    public String c() {
        return rev;
    }
}
