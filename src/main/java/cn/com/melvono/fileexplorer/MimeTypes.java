/*
 * Looks up a MIME type by a file's extension in a fixed table built once when the class loads.
 * getMimeInfo pulls the extension from a name or path through StorageUtils and pairs it with the
 * type it finds. The isMusic, isVideo and isImage checks test only the leading part of a type such
 * as "audio/mpeg".
 */
package cn.com.melvono.fileexplorer;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps file extensions to MIME types.
 */
public class MimeTypes {
    public static class MimeInfo {
        public String mimeType;
        public String extension;
    }

    /**
     * Keys are all lower case, so every lookup lowercases the extension before searching.
     */
    private static HashMap<String, String> types = new HashMap<String, String>();

    static {
        types.put("mp3", "audio/mpeg");
        types.put("wav", "audio/x-wav");
        types.put("ogg", "audio/ogg");
        types.put("m4a", "audio/mp4");
        types.put("aac", "audio/aac");
        types.put("flac", "audio/flac");
        types.put("amr", "audio/amr");
        types.put("mid", "audio/midi");
        types.put("mp4", "video/mp4");
        types.put("3gp", "video/3gpp");
        types.put("mkv", "video/x-matroska");
        types.put("avi", "video/x-msvideo");
        types.put("mov", "video/quicktime");
        types.put("webm", "video/webm");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("png", "image/png");
        types.put("gif", "image/gif");
        types.put("bmp", "image/bmp");
        types.put("webp", "image/webp");
        types.put("txt", "text/plain");
        types.put("htm", "text/html");
        types.put("html", "text/html");
        types.put("xml", "text/xml");
        types.put("pdf", "application/pdf");
        types.put("doc", "application/msword");
        types.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        types.put("xls", "application/vnd.ms-excel");
        types.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        types.put("ppt", "application/vnd.ms-powerpoint");
        types.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        types.put("zip", "application/zip");
        types.put("rar", "application/x-rar-compressed");
        types.put("apk", "application/vnd.android.package-archive");
    }

    /**
     * Returns null for an unknown extension.
     */
    public static String getMimeType(String ext) {
        // Locale.ROOT keeps the lowering the same on every device language, so "MP3" always
        // becomes "mp3" and finds "audio/mpeg".
        return types.get(ext.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for a name without an extension or with an unknown one.
     */
    public static MimeInfo getMimeInfo(String name) {
        // For "/sdcard/Music/Song.MP3" this gives "MP3", which maps to "audio/mpeg", and the
        // stored extension is "mp3".
        String ext = StorageUtils.getExtFromFilename(name);
        String type = getMimeType(ext);
        if (type == null) {
            return null;
        }
        MimeInfo info = new MimeInfo();
        info.mimeType = type;
        // Lower-cased here as well, so the extension matches the table key and not the file's own
        // spelling.
        info.extension = ext.toLowerCase(Locale.ROOT);
        return info;
    }

    public static boolean isMusic(String mimeType) {
        // A prefix test, so any audio subtype counts, e.g. "audio/flac" as well as "audio/mpeg".
        return mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType.startsWith("video/");
    }

    public static boolean isImage(String mimeType) {
        return mimeType.startsWith("image/");
    }
}
