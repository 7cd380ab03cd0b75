// Stand-in for the JSON parse exception under the name the first commit's fragments call
// (com/dropbox/core/e/f/w.java): jackson-core's JsonParseException.
package com.a.a.a;

import com.fasterxml.jackson.core.JsonParseException;

public class f extends JsonParseException {

    public f(g parser, String message) {
        super(parser, message);
    }
}
