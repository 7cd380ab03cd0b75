// Stand-in for the Dropbox client's entry metadata: the name, and the path within the account folder.
package com.dropbox.core.e.f;

public class t {
    private final String name;
    private final String path;

    t(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String a() {
        return name;
    }

    /** The path as stored (case kept, so it resolves on a case-sensitive disk). */
    public String b() {
        return path;
    }
}
