// Stand-in for the JSON token type under the name the first commit's fragments call
// (com/dropbox/core/e/f/w.java): the constants of jackson-core's JsonToken.
package com.a.a.a;

public enum j {
    NOT_AVAILABLE, START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, FIELD_NAME, VALUE_EMBEDDED_OBJECT, VALUE_STRING,
    VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT, VALUE_TRUE, VALUE_FALSE, VALUE_NULL
}
