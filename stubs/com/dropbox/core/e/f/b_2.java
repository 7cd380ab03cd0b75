// Stand-in for the Dropbox client's files routes, working on the local account folder: paths are "" (the root)
// or start with "/" and are resolved under that folder.
package com.dropbox.core.e.f;

import com.dropbox.core.q;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class b_2 {
    private final File accountFolder;

    public b_2(File accountFolder) {
        this.accountFolder = accountFolder;
    }

    /** Lists a folder. */
    public p a(String path) throws com.dropbox.core.h {
        File[] files = file(path).listFiles();
        if (files == null) throw new com.dropbox.core.h("Not a folder: " + path);
        Arrays.sort(files);
        List<t> entries = new ArrayList<t>();
        for (File file : files) {
            entries.add(metadata(file, path + "/" + file.getName()));
        }
        return new p(entries);
    }

    /** Downloads a file at the revision its metadata gave. */
    public Downloader a(String path, String rev) throws g, com.dropbox.core.h {
        File file = file(path);
        if (!file.isFile() || !rev.equals(Long.toHexString(file.lastModified()))) {
            throw new g("Not found: " + path + " rev " + rev);
        }
        return new Downloader(file);
    }

    /** Starts an upload to the path. */
    public x b(String path) {
        return new x(this, new a_2.a_3(path));
    }

    aa a(a_2 commitInfo) {
        return new aa(this, commitInfo.path);
    }

    File file(String path) throws q {
        if (!accountFolder.isDirectory() && !accountFolder.mkdirs()) {
            throw new q("Unable to access the account folder " + accountFolder);
        }
        return new File(accountFolder, path);
    }

    t metadata(File file, String path) {
        if (file.isDirectory()) return new j(file.getName(), path);
        return new h(file.getName(), path, Long.toHexString(file.lastModified()));
    }
}
