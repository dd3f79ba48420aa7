/*
 * Serves media store queries from an in-memory SQLite table, rebuilt from a walk of the mounted
 * storages, narrowing to one media kind by the end of the URI path.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;

import cn.com.melvono.fileexplorer.MimeTypes;
import cn.com.melvono.fileexplorer.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the device's media store (the platform's provider of the "media" authority), which
 * the host has no copy of. On each query it indexes the files on the mounted storages into an
 * in-memory SQLite table (_id, _data, _size, date_modified in seconds, title, mime_type,
 * media_type) and runs the caller's projection, selection, arguments and sort order on it.
 * content://media/external/file lists every file; .../audio/media, .../video/media and
 * .../images/media only files of that kind. Register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
public class MediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                + "_size INTEGER, date_modified INTEGER, title TEXT, mime_type TEXT, media_type INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Unlike the platform media store, which updates its index from media scans, this stub
        // rescans all storages on each query.
        reindex();
        String path = uri.getPath();
        Integer kind = null;
        if (path.endsWith("/audio/media")) {
            kind = FileColumns.MEDIA_TYPE_AUDIO;
        } else if (path.endsWith("/video/media")) {
            kind = FileColumns.MEDIA_TYPE_VIDEO;
        } else if (path.endsWith("/images/media")) {
            kind = FileColumns.MEDIA_TYPE_IMAGE;
        } else if (!path.endsWith("/file")) {
            return null;
        }
        if (kind != null) {
            ArrayList<String> args = new ArrayList<String>();
            args.add(String.valueOf(kind));
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
            selection = "media_type = ?" + (selection == null ? "" : " AND (" + selection + ")");
            selectionArgs = args.toArray(new String[args.size()]);
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Replaces the table's rows with the files now on the storages. */
    private void reindex() {
        Set<String> roots = new LinkedHashSet<String>();
        if (StorageUtils.hasPhoneStorage()) {
            roots.add(StorageUtils.getPhoneStoragePath());
        }
        if (StorageUtils.hasSdCard()) {
            roots.add(StorageUtils.getSdCardPath());
        }
        if (StorageUtils.hasUsbStorage()) {
            roots.add(StorageUtils.getUsbStoragePath());
        }
        db.beginTransaction();
        try {
            db.delete("files", null, null);
            for (String root : roots) {
                addFiles(new File(root));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void addFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addFiles(f);
                continue;
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MimeTypes.getMimeType(name.substring(dot + 1));
            int mediaType = FileColumns.MEDIA_TYPE_NONE;
            if (mime != null && MimeTypes.isMusic(mime)) {
                mediaType = FileColumns.MEDIA_TYPE_AUDIO;
            } else if (mime != null && MimeTypes.isVideo(mime)) {
                mediaType = FileColumns.MEDIA_TYPE_VIDEO;
            } else if (mime != null && MimeTypes.isImage(mime)) {
                mediaType = FileColumns.MEDIA_TYPE_IMAGE;
            }
            ContentValues values = new ContentValues();
            values.put("_data", f.getAbsolutePath());
            values.put("_size", f.length());
            values.put("date_modified", f.lastModified() / 1000);
            values.put("title", dot < 0 ? name : name.substring(0, dot));
            values.put("mime_type", mime);
            values.put("media_type", mediaType);
            db.insert("files", null, values);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Writes are ignored here: insert gives null, and update and delete give 0, whereas the
     * platform store changes rows and returns the new item's Uri or the count.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
