// Stand-in for the Dropbox client's boolean serializer, under the name the first commit's fragments call
// (com/dropbox/core/e/f/w.java), through jackson-core.
package com.dropbox.core.c;

import com.a.a.a.d_2;
import com.a.a.a.g;

import java.io.IOException;
import java.io.UncheckedIOException;

public class c {
    private static final c serializer = new c();

    public static c d() {
        return serializer;
    }

    /** Writes the value. */
    public void a(Boolean value, d_2 generator) {
        try {
            generator.writeBoolean(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a value and moves past it. */
    public Boolean b(g parser) throws IOException {
        Boolean value = parser.getBooleanValue();
        parser.a();
        return value;
    }
}
