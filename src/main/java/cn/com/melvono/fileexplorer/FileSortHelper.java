package cn.com.melvono.fileexplorer;

import java.util.Comparator;

/**
 * The sort order of a file list. Folders always come before files; within each group, name and
 * type go up, size and date go down (largest and newest first), like the media store queries.
 */
public class FileSortHelper {

    public enum SortMethod {
        name, size, date, type
    }

    private SortMethod sortMethod = SortMethod.name;

    public void setSortMethod(SortMethod method) {
        sortMethod = method;
    }

    public SortMethod getSortMethod() {
        return sortMethod;
    }

    public Comparator<FileInfo> getComparator() {
        // The comparator reads sortMethod on each compare, so setSortMethod also changes the order
        // of a comparator already handed out.
        return new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                if (a.isDir != b.isDir) {
                    // Folders come before files whatever the method; a negative result puts a
                    // first.
                    return a.isDir ? -1 : 1;
                }
                switch (sortMethod) {
                    case size:
                        // b is compared with a so that the order goes down: largest or newest
                        // first.
                        return Long.compare(b.fileSize, a.fileSize);
                    case date:
                        return Long.compare(b.modifiedDate, a.modifiedDate);
                    case type:
                        // Equal extensions fall back to the name, so files of one type are still
                        // ordered.
                        int result = StorageUtils.getExtFromFilename(a.fileName)
                                .compareToIgnoreCase(StorageUtils.getExtFromFilename(b.fileName));
                        if (result != 0) {
                            return result;
                        }
                        return a.fileName.compareToIgnoreCase(b.fileName);
                    default:
                        return a.fileName.compareToIgnoreCase(b.fileName);
                }
            }
        };
    }
}
