package cn.com.melvono.fileexplorer;

import android.content.Context;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Locale;

/**
 * Gives the icon of a file by its extension and sets it on list rows. While paused (the screen is
 * not visible) the icons asked for are held and set on resume.
 */
public class FileIconHelper {
    /**
     * Extension to icon, filled once for all helpers; the keys are lower case, so a lookup must
     * lower case first.
     */
    private static HashMap<String, Integer> fileExtToIcons = new HashMap<String, Integer>();

    static {
        addItem(new String[] {"mp3", "wav", "ogg", "m4a", "aac", "flac", "amr", "mid", "wma"}, R.drawable.file_icon_audio);
        addItem(new String[] {"mp4", "3gp", "mkv", "avi", "mov", "wmv", "flv", "webm", "ts"}, R.drawable.file_icon_video);
        addItem(new String[] {"jpg", "jpeg", "png", "gif", "bmp", "webp"}, R.drawable.file_icon_picture);
        addItem(new String[] {"txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "html", "htm", "xml"}, R.drawable.file_icon_doc);
        addItem(new String[] {"zip", "rar", "7z", "tar", "gz"}, R.drawable.file_icon_zip);
        addItem(new String[] {"apk"}, R.drawable.file_icon_apk);
    }

    private static void addItem(String[] exts, int resId) {
        for (String ext : exts) {
            fileExtToIcons.put(ext, resId);
        }
    }

    private boolean paused;
    /**
     * Keyed by view, so a row recycled while paused keeps only the last file asked for it.
     */
    private HashMap<ImageView, FileInfo> pendingIcons = new HashMap<ImageView, FileInfo>();

    // The lists build one helper per screen; the icons need nothing from it.
    public FileIconHelper(Context context) {
    }

    public static int getFileIcon(String ext) {
        // The root locale keeps lower casing the same in every language setting; a null or unknown
        // extension gets the default icon.
        Integer id = ext == null ? null : fileExtToIcons.get(ext.toLowerCase(Locale.ROOT));
        return id == null ? R.drawable.file_icon_default : id;
    }

    public void setIcon(FileInfo fileInfo, ImageView imageView) {
        if (paused) {
            pendingIcons.put(imageView, fileInfo);
            return;
        }
        if (fileInfo.isDir) {
            imageView.setImageResource(R.drawable.folder);
        } else {
            imageView.setImageResource(getFileIcon(StorageUtils.getExtFromFilename(fileInfo.fileName)));
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // paused is cleared first, so these calls set the icon instead of queueing it again.
        for (ImageView imageView : pendingIcons.keySet()) {
            setIcon(pendingIcons.get(imageView), imageView);
        }
        pendingIcons.clear();
    }
}
