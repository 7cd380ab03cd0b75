// Stand-in for the Dropbox client's localized user message (a type the fragment com/dropbox/core/e/f/z.java
// names).
package com.dropbox.core;

public class p {
}
