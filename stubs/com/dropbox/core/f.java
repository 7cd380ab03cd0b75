// Stand-in for the Dropbox client's API error exception, under the name the first commit's fragment
// com/dropbox/core/e/f/z.java extends.
package com.dropbox.core;

public class f extends h {

    public f(String requestId, p userMessage, String message) {
        super(message);
    }

    /** The message of an error returned by a route. */
    protected static String a(String routeName, p userMessage, Object errorValue) {
        return "Exception in " + routeName + ": " + errorValue;
    }
}
