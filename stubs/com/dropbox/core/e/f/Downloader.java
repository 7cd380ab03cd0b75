// Stand-in for the Dropbox client's downloader: copies a file of the account folder to the stream.
package com.dropbox.core.e.f;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class Downloader {
    private final File file;

    Downloader(File file) {
        this.file = file;
    }

    public void a(OutputStream out) throws IOException {
        Files.copy(file.toPath(), out);
    }
}
