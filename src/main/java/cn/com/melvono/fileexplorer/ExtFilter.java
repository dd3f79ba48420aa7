package cn.com.melvono.fileexplorer;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts folders and the files whose extension is one of the given ones, case ignored.
 */
public class ExtFilter implements FilenameFilter {
    private String[] exts;

    public ExtFilter(String[] exts) {
        this.exts = exts;
    }

    @Override
    public boolean accept(File dir, String name) {
        // Folders pass whatever their name; only files are matched against exts.
        if (new File(dir, name).isDirectory()) {
            return true;
        }
        String ext = StorageUtils.getExtFromFilename(name);
        // An empty exts array lets folders through and nothing else.
        for (String e : exts) {
            if (e.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }
}
