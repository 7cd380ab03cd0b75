// Stand-in for the Dropbox client's uploader: writes the stream to the path in the account folder.
package com.dropbox.core.e.f;

import com.dropbox.core.m;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class aa extends m<h, y, z> {
    private final b_2 files;
    private final String path;

    aa(b_2 files, String path) {
        this.files = files;
        this.path = path;
    }

    @Override
    public h a(InputStream in) throws com.dropbox.core.h, IOException {
        File file = files.file(path);
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return (h) files.metadata(file, path);
    }
}
