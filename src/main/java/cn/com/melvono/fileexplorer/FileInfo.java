package cn.com.melvono.fileexplorer;

import java.io.File;

/**
 * One row of a file list: a file or folder on storage, or a media store entry.
 */
public class FileInfo {
    public String fileName;
    public String filePath;
    // The storage root a search result was found under
    public String rootPath;
    public long fileSize;
    // Last modified time in milliseconds
    public long modifiedDate;
    public long dbId;
    public boolean isDir;
    public boolean isHidden;
    public boolean selected;
    // Number of entries in a folder
    public int count;

    /**
     * Folders get their entry count and keep fileSize 0; files get their length and keep count 0.
     */
    public static FileInfo fromFile(File f) {
        FileInfo info = new FileInfo();
        info.fileName = f.getName();
        info.filePath = f.getPath();
        info.isDir = f.isDirectory();
        info.isHidden = f.isHidden();
        info.modifiedDate = f.lastModified();
        if (info.isDir) {
            // list() gives null when the folder can't be read; that counts as empty.
            String[] children = f.list();
            info.count = children == null ? 0 : children.length;
        } else {
            info.fileSize = f.length();
        }
        return info;
    }
}
