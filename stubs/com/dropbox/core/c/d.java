// Stand-in for the Dropbox client's struct serializer, under the name the first commit's fragments call
// (com/dropbox/core/e/f/w.java): reads and writes one value as a JSON object through jackson-core.
package com.dropbox.core.c;

import com.a.a.a.d_2;
import com.a.a.a.f;
import com.a.a.a.g;
import com.a.a.a.j;
import com.fasterxml.jackson.core.JsonFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;

public abstract class d<T> {

    /** Reads a value from the parser. */
    public abstract T a(g parser, boolean collapse) throws IOException;

    /** Writes a value to the generator. */
    public abstract void a(T value, d_2 generator, boolean collapse);

    /** The value as JSON text. */
    public String a(T value, boolean collapse) {
        StringWriter text = new StringWriter();
        try (d_2 generator = new d_2(new JsonFactory().createGenerator(text))) {
            a(value, generator, collapse);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }

    /** Expects the start of an object and moves past it. */
    protected static void e(g parser) throws IOException {
        if (parser.c() != j.START_OBJECT) throw new f(parser, "expected object start");
        parser.a();
    }

    /** Reads the ".tag" field if the object starts with one; null when it has none. */
    protected static String c(g parser) throws IOException {
        if (parser.c() != j.FIELD_NAME || !".tag".equals(parser.d())) return null;
        parser.a();
        String tag = parser.getText();
        parser.a();
        return tag;
    }

    /** Skips the current value. */
    protected static void i(g parser) throws IOException {
        parser.skipChildren();
        parser.a();
    }

    /** Expects the end of an object and moves past it. */
    protected static void f(g parser) throws IOException {
        if (parser.c() != j.END_OBJECT) throw new f(parser, "expected object end");
        parser.a();
    }
}
