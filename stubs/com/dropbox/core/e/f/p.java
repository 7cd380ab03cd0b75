// Stand-in for the Dropbox client's list-folder result: the folder's entries.
package com.dropbox.core.e.f;

import java.util.List;

public class p {
    private final List<t> entries;

    p(List<t> entries) {
        this.entries = entries;
    }

    public List<t> a() {
        return entries;
    }
}
