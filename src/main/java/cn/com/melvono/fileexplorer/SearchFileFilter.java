package cn.com.melvono.fileexplorer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

/**
 * Accepts names that contain the query, case ignored. An empty query accepts every name.
 */
public class SearchFileFilter implements FilenameFilter {
    private String query;

    public SearchFileFilter(String query) {
        // Lowered once here, so each accept call only lowers the name.
        this.query = query == null ? "" : query.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase(Locale.ROOT).contains(query);
    }
}
