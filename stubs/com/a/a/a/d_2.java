// Stand-in for the JSON generator under the name the first commit's fragments call
// (com/dropbox/core/e/f/w.java): it hands the work on to jackson-core's JsonGenerator.
package com.a.a.a;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.JsonGeneratorDelegate;

import java.io.IOException;
import java.io.UncheckedIOException;

public class d_2 extends JsonGeneratorDelegate {

    public d_2(JsonGenerator generator) {
        super(generator);
    }

    /** Writes the start of an object. */
    public void e() {
        try {
            writeStartObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes a field name. */
    public void a(String name) {
        try {
            writeFieldName(name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the end of an object. */
    public void f() {
        try {
            writeEndObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
