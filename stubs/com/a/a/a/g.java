// Stand-in for the JSON parser under the name the first commit's fragments call (com/dropbox/core/e/f/w.java):
// it hands the work on to jackson-core's JsonParser.
package com.a.a.a;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.JsonParserDelegate;

import java.io.IOException;

public class g extends JsonParserDelegate {

    public g(JsonParser parser) {
        super(parser);
    }

    /** The current token. */
    public j c() {
        JsonToken token = currentToken();
        return token == null ? null : j.valueOf(token.name());
    }

    /** The current field name. */
    public String d() throws IOException {
        return currentName();
    }

    /** Moves to the next token. */
    public j a() throws IOException {
        nextToken();
        return c();
    }
}
