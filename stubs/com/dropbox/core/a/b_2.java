// Stand-in for the Dropbox client's HTTP requestor. Nothing is sent over the network: "the Dropbox account" is
// a local folder, set by the system property dropbox.account.dir (default: the folder dropbox-account in the
// temporary directory, which on Android is the app's cache).
package com.dropbox.core.a;

import java.io.File;

public class b_2 {
    public final File accountFolder;

    /** The account folder the setting points at. */
    public static File a() {
        return new File(System.getProperty("dropbox.account.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-account").getPath()));
    }

    public b_2(File accountFolder) {
        this.accountFolder = accountFolder;
    }
}
