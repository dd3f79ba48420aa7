package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileOpenHelper {

    public static void openFile(final Context context, final String filePath) {
        String type = getMimeType(filePath);
        // A known type opens the viewer at once. Only an unknown type asks the user.
        if (!TextUtils.isEmpty(type) && !TextUtils.equals(type, "*/*")) {
            startViewIntent(context,filePath, type);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dialog_select_type);
            builder.setItems(new CharSequence[] {
                context.getString(R.string.dialog_type_text),
                context.getString(R.string.dialog_type_audio),
                context.getString(R.string.dialog_type_video),
                context.getString(R.string.dialog_type_image) },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectType = "*/*";
                        switch (which) {
                            case 0:
                                selectType = "text/plain";
                                break;
                            case 1:
                                selectType = "audio/*";
                                break;
                            case 2:
                                selectType = "video/*";
                                break;
                            case 3:
                                selectType = "image/*";
                                break;
                            default:
                                break;
                        }
                        startViewIntent(context, filePath, selectType);
                    }
                }
            );
            builder.show();
        }
    }

    private static void startViewIntent(Context context, String filePath, String selectType) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Required because context need not be an Activity, and starting an activity from a
            // non-Activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7 on, the data is a content URI, so these flags grant the viewing
                // app read and write access to it.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(getUriForFile(context, new File(filePath)), selectType);
            context.startActivity(intent);
        } catch (Throwable e) {
            // Any failure, such as no app handling the intent or FileProvider rejecting the path,
            // is logged and shown as a toast rather than thrown to the caller.
            e.printStackTrace();
            Toast.makeText(context, "no app to open this type file", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android 7 on, a file leaves the app only as a content URI of the app's FileProvider.
     */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".provider". FileProvider throws
            // IllegalArgumentException for a file outside its configured paths.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    public static Intent createShareIntent(Context context, ArrayList<FileInfo> files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String mimeType = "*/*";
        // isFirst stays true until the first non-directory file is seen, so the first type never
        // counts as a mismatch.
        boolean isFirst = true;
        boolean isOneType = true;
        for (FileInfo file : files) {
            if (file.isDir) {
                continue;
            }
            File fileIn = new File(file.filePath);
            // The type comes from the file name, not the full path, so only the name's extension
            // matters.
            String tmpType = getMimeType(file.fileName);
            if (!mimeType.equals(tmpType) && !isFirst) {
                isOneType = false;
            }
            mimeType = tmpType;
            isFirst = false;
            uris.add(getUriForFile(context, fileIn));
        }
        // Returns null when the list is empty or holds only directories, so callers must check for
        // null.
        if (uris.size() == 0) {
            return null;
        }
        if (!isOneType) {
            mimeType = "*/*";
        }
        // Counts directories too. One file plus one directory gives ACTION_SEND_MULTIPLE with a
        // one-item URI list.
        boolean multiple = files.size() > 1;
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (multiple) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return intent;
    }

    private static String getMimeType(String filePath) {
        String type = "*/*";
        int dotIndex = filePath.lastIndexOf('.');
        if (-1 != dotIndex) {
            String end = filePath.substring(dotIndex + 1).toLowerCase();

            type = MimeTypes.getMimeType(end);
            // "mtz" always maps to this type, whatever MimeTypes returned.
            if (end.equals("mtz")) {
                type = "application/miui-mtz";
            }

            if (type == null) {
                type = "*/*";
            }
        }
        return type;
    }

}
