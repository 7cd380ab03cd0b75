// Stand-in for the Dropbox client's write mode; b is overwrite, the mode the app uploads with.
package com.dropbox.core.e.f;

public final class af {
    public static final af b = new af();
}
