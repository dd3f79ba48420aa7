/*
 * Sorts files into categories and queries the media store for them. A category comes either from a
 * file name, by its MIME info and then its extension, or from the value set on an instance, which
 * then supplies its filter and its name resource from the two static maps. For media-store queries
 * each category maps to a content URI and a selection. queryFilesByName combines these with an
 * optional title search and a sort order, while refreshCategoryInfos fills a per-category count
 * and total size. The static maps are shared by every instance, so a custom filter set through one
 * instance replaces the one every instance sees.
 */
package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.android.org.fileexplorer.DebugLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;

public class FileCategoryHelper {
    /**
     * Custom is chosen by the extension and search filters; All is the default of each new
     * instance.
     */
    public static enum FileCategory {
        All, Music, Video, Picture, Theme, Doc, Zip, Apk, Custom, Other, Favorite
    }

    private static String apkExt = "apk";
    private static String themeExt = "mtz";

    private static String archiveExts[] = new String[] {
            "zip", "rar"
    };

    /**
     * Maps a category to its display-name string resource; Custom has no entry here.
     */
    public static HashMap<FileCategory, Integer> categoryNames = new HashMap<FileCategory, Integer>();
    /**
     * Static, so one map serves all instances; only the Custom slot is written by this class.
     */
    public static HashMap<FileCategory, FilenameFilter> categoryFilters = new HashMap<FileCategory, FilenameFilter>();

    /**
     * The categories whose counts refreshCategoryInfos zeroes; All, Custom and Favorite are left
     * out.
     */
    public static FileCategory[] categories = new FileCategory[] {
            FileCategory.Music, FileCategory.Video, FileCategory.Picture,
            FileCategory.Theme, FileCategory.Doc, FileCategory.Zip, FileCategory.Apk,
            FileCategory.Other
    };

    static {
        categoryNames.put(FileCategory.All, R.string.category_all);
        categoryNames.put(FileCategory.Music, R.string.category_music);
        categoryNames.put(FileCategory.Video, R.string.category_video);
        categoryNames.put(FileCategory.Picture, R.string.category_picture);
        categoryNames.put(FileCategory.Theme, R.string.category_theme);
        categoryNames.put(FileCategory.Doc, R.string.category_document);
        categoryNames.put(FileCategory.Zip, R.string.category_zip);
        categoryNames.put(FileCategory.Apk, R.string.category_apk);
        categoryNames.put(FileCategory.Other, R.string.category_other);
        categoryNames.put(FileCategory.Favorite, R.string.category_favorite);

    }

    /**
     * The current category; it selects the filter in getFilter and the resource in
     * getCategoryNameRes.
     */
    private FileCategory category;
    private Context context;

    public FileCategoryHelper(Context context) {
        this.context = context;
        category = FileCategory.All;
    }

    public FileCategory getCategory() {
        return category;
    }

    public void setCategory(FileCategory cat) {
        category = cat;
    }

    public int getCategoryNameRes() {
        return categoryNames.get(category);
    }

    /**
     * Switches this instance to Custom and replaces the shared Custom filter with one built from
     * the given extensions.
     */
    public void setExtFilter(String[] exts) {
        category = FileCategory.Custom;
        if (categoryFilters.containsKey(FileCategory.Custom)) {
            categoryFilters.remove(FileCategory.Custom);
        }
        categoryFilters.put(FileCategory.Custom, new ExtFilter(exts));
    }

    /**
     * Switches this instance to Custom and replaces the shared Custom filter with one built from
     * the search text.
     */
    public void setSearchFilter(String searchStr) {
        category = FileCategory.Custom;
        if (categoryFilters.containsKey(FileCategory.Custom)) {
            categoryFilters.remove(FileCategory.Custom);
        }
        categoryFilters.put(FileCategory.Custom, new SearchFileFilter(searchStr));
    }

    /**
     * Leaves the category unchanged, so while it is still Custom, getFilter then returns null.
     */
    public void clearCustomFilter() {
        if (categoryFilters.containsKey(FileCategory.Custom)) {
            categoryFilters.remove(FileCategory.Custom);
        }
    }

    /**
     * Returns null for any category with no entry in the shared map.
     */
    public FilenameFilter getFilter() {
        return categoryFilters.get(category);
    }

    private FilenameFilter packageFilter;

    /**
     * Keeps the entries named after the package, e.g. a folder "com.example.app" on a storage root.
     */
    public void setPackageFilter(final String packageName) {
        // The packageName argument is captured by the anonymous filter; a name must match it
        // exactly, case included.
        packageFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.equals(packageName);
            }
        };
    }

    public FilenameFilter getPackageFilter() {
        return packageFilter;
    }

    /**
     * Filled by refreshCategoryInfos; getCategoryInfos hands out this same map, not a copy.
     */
    private HashMap<FileCategory, CategoryInfo> categoryInfos = new HashMap<FileCategory, CategoryInfo>();

    public HashMap<FileCategory, CategoryInfo> getCategoryInfos() {
        return categoryInfos;
    }

    /**
     * Reuses an existing CategoryInfo, so objects already taken from getCategoryInfos see the new
     * values.
     */
    private void updateCategoryInfo(FileCategory fc, long count, long size) {
        CategoryInfo info = categoryInfos.get(fc);
        if (info == null) {
            info = new CategoryInfo();
            categoryInfos.put(fc, info);
        }
        info.count = count;
        info.size = size;
    }

    public class CategoryInfo {
        public long count;
        public long size;
    }
    
/**
 * Appends one equality test per document MIME type followed by " OR ", then cuts after the last
 * closing parenthesis to drop the trailing " OR ". For types a and b this yields (mime_type=='a')
 * OR (mime_type=='b').
 */
private String buildDocSelection() {
        StringBuilder selection = new StringBuilder();
        Iterator<String> iter = FileUtils.docMimeTypes.iterator();
        while (iter.hasNext()) {
            selection.append("(" + FileColumns.MIME_TYPE + "=='" + iter.next() + "') OR ");
        }
        return selection.substring(0, selection.lastIndexOf(")") + 1);
    }

    /**
     * Music, Video and Picture get null here, so their queries take every row of their own media
     * table.
     */
    private String buildSelection(FileCategory fc) {
        String select;
        switch (fc) {
            case Theme:
                select = "_data LIKE '%.mtz'";
                break;
            case Doc:
                select = buildDocSelection();
                break;
            case Zip:
                select = "(" + FileColumns.MIME_TYPE + " == '" + FileUtils.zipMimeType + "')";
                break;
            case Apk:
                select = "_data LIKE '%.apk' and " + FileColumns.MIME_TYPE + " LIKE 'application%'";
                break;
            default:
                select = null;
                break;
        }
        return select;
    }
    
 // Build search selection
    private String buildSearchSelection(String searchFileName) {
        if (TextUtils.isEmpty(searchFileName)) {
            return null;
        }
        // Only the placeholder is built here; queryFilesByName supplies the pattern as the bound
        // argument.
        return FileColumns.TITLE + " LIKE ?";
    }
    
    /**
     * Only the seven listed categories get a URI; any other yields null, which queryFilesByName
     * logs and answers with a null cursor.
     */
    private Uri getContentUri(FileCategory fc) {
        Uri uri = null;
        String volumeName = "external";
        switch (fc) {
            case Theme:
            case Doc:
            case Zip:
            case Apk:
                uri = Files.getContentUri(volumeName);
                break;
            case Music:
                uri = Audio.Media.getContentUri(volumeName);
                break;
            case Video:
                uri = Video.Media.getContentUri(volumeName);
                break;
            case Picture:
                uri = Images.Media.getContentUri(volumeName);
                break;
        }
        return uri;
    }

    /**
     * Any other sort method yields null, which leaves the order to the provider.
     */
    private String buildSortOrder(FileSortHelper.SortMethod sort) {
        String sortOrder = null;
        switch (sort) {
            case name:
                sortOrder = FileColumns.TITLE + " asc";
                break;
            case size:
                sortOrder = FileColumns.SIZE + " desc";
                break;
            case date:
                sortOrder = FileColumns.DATE_MODIFIED + " desc";
                break;
            case type:
                sortOrder = FileColumns.MIME_TYPE + " asc, " + FileColumns.TITLE + " asc";
                break;
            default:
                break;
        }
        return sortOrder;
    }

    /**
     * Same query as queryFilesByName with no search text.
     */
    public Cursor queryFiles(FileCategory fc, FileSortHelper.SortMethod sort) {
        return queryFilesByName(fc, null, sort);
    }
    
    // Retrieve files from cursor by search file name
    public Cursor queryFilesByName(FileCategory fc, String searchFileName, FileSortHelper.SortMethod sort) {
        Uri uri = getContentUri(fc);
        String selection = buildSelection(fc);
        String sortOrder = buildSortOrder(sort);
        String selectionSearch = null;
        String[] argsStr = null;
        // The text is wrapped in % so it matches anywhere in the title; for example "cat" becomes
        // %cat%.
        if (!TextUtils.isEmpty(searchFileName)) {
            selectionSearch = buildSearchSelection(searchFileName);
            argsStr =  new String[] {
                    "%" + searchFileName + "%"
            };
        }
        DebugLogger.getInstance().info("FileCategoryHelper", "query argsStr = " + argsStr + ",selectionSearch="+ selectionSearch);
        Cursor c = null;
        if (uri == null) {
            DebugLogger.getInstance().error("FileCategoryHelper", "invalid uri, category:" + fc.name());
        } else {
            String[] columns = new String[] {
                    FileColumns._ID, FileColumns.DATA, FileColumns.SIZE, FileColumns.DATE_MODIFIED
            };
            // Both parts are put in parentheses before AND so that the OR terms of the document
            // selection stay grouped. With no category selection the search clause stands alone,
            // and with no search the category selection is kept as it is.
            if (null != selection && null != selectionSearch) {
                selection = "(" + selection + ") AND (" + selectionSearch + ")";
            } else {
                if (null == selection) {
                    selection = selectionSearch;
                }
            }
            DebugLogger.getInstance().info("FileCategoryHelper", "query selection = " + selection);
            DebugLogger.getInstance().info("FileCategoryHelper", "query argsStr = " + argsStr);
            DebugLogger.getInstance().info("FileCategoryHelper", "query sortOrder = " + sortOrder); 
            
            // The resolver's result is returned as is and may be null; the caller owns the cursor
            // and closes it.
            c = context.getContentResolver().query(uri, columns, selection, argsStr, sortOrder);
        }
        return c;
    }
    
    /**
     * Zeroes every entry in categories first, so a category whose query fails or yields no row
     * keeps a count and size of 0. Other is zeroed but never queried here.
     */
    public void refreshCategoryInfos() {
        for (FileCategory fc : FileCategoryHelper.categories) {
            updateCategoryInfo(fc, 0, 0);
        }
        String volumeName = "external";
        Uri uri = Audio.Media.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Music, uri);

        uri = Video.Media.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Video, uri);

        uri = Images.Media.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Picture, uri);

        uri = Files.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Theme, uri);

        uri = Files.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Doc, uri);

        uri = Files.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Zip, uri);

        uri = Files.getContentUri(volumeName);
        queryCategoryInfo(FileCategory.Apk, uri);

    }

    /**
     * Asks the provider for a single aggregate row, the row count and the sum of sizes, over the
     * category's selection. Returns false when the cursor is null or has no row.
     */
    private boolean queryCategoryInfo(FileCategory fc, Uri uri) {
        Cursor c = context.getContentResolver().query(uri,
                new String[] {
                        "COUNT(*)", "SUM(_size)"
                },
                buildSelection(fc), null, null);

        if (c == null) {
            DebugLogger.getInstance().error("FileCategoryHelper", "fail to query uri:" + uri);
            return false;
        } else if (c.moveToNext()) {
            updateCategoryInfo(fc, c.getLong(0), c.getLong(1));
            DebugLogger.getInstance().verbose(
                    "FileCategoryHelper",
                    "Retrieved " + fc.name() + " info >>>" + " count:" + c.getLong(0) + " size:"
                            + c.getLong(1));
            c.close();
        } else {
            return false;
        }
        return true;
    }

    /**
     * MIME info decides first: music, video, image or a document type. Only after that does the
     * extension pick Apk, Theme or Zip, compared without regard to case. For example, "a.MTZ" that
     * no MIME check matches becomes Theme, and a name with no dot becomes Other.
     */
    public static FileCategory getCategoryForPath(String name) {
        FileCategory fc = FileCategory.Other;

        MimeTypes.MimeInfo type = MimeTypes.getMimeInfo(name);
        if (type != null) {
            if (MimeTypes.isMusic(type.mimeType))
                return FileCategory.Music;
            else if (MimeTypes.isVideo(type.mimeType))
                return FileCategory.Video;
            else if (MimeTypes.isImage(type.mimeType))
                return FileCategory.Picture;
            else if (FileUtils.docMimeTypes.contains(type.mimeType))
                return FileCategory.Doc;
        }

        // lastIndexOf means only the final extension counts, so "x.tar.zip" is tested as zip.
        int dotPosition = name.lastIndexOf('.');
        if (dotPosition < 0)
            return FileCategory.Other;

        String ext = name.substring(dotPosition + 1);

        if (ext.equalsIgnoreCase(apkExt))
            fc = FileCategory.Apk;
        else if (ext.equalsIgnoreCase(themeExt))
            fc = FileCategory.Theme;
        else if (containsExt(ext, archiveExts))
            fc = FileCategory.Zip;
        else
            fc = FileCategory.Other;
        return fc;
    }

    /**
     * A linear, case-insensitive search; an empty array gives false.
     */
    private static boolean containsExt(String ext, String[] exts) {
        boolean found = false;
        for (String ex : exts) {
            if (ex.equalsIgnoreCase(ext)) {
                found = true;
                break;
            }
        }
        return found;
    }

}
