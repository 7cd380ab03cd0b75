// Stand-in for the Dropbox client's upload request (commit info) and its builder, as the fragment x.java uses
// them.
package com.dropbox.core.e.f;

public class a_2 {
    final String path;

    a_2(String path) {
        this.path = path;
    }

    public static class a_3 {
        private final String path;

        a_3(String path) {
            this.path = path;
        }

        /** The write mode: the only one here is af.b (overwrite), which is what the upload does. */
        public a_3 a(af mode) {
            return this;
        }

        public a_2 a() {
            return new a_2(path);
        }
    }
}
