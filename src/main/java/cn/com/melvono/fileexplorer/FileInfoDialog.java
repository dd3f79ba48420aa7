/*
 * Shows an alert dialog with the name, location, modification date and size of one file or
 * directory. For a file, onCreate fills every field at once. For a directory, onCreate also starts
 * a background walk that adds up the lengths of all files below it. Each file the walk reaches
 * posts the running total to handler, which rewrites the size field on the looper the handler was
 * built on. onStop cancels a walk that is still running, and formatSize renders every size shown.
 */
package cn.com.melvono.fileexplorer;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class FileInfoDialog extends AlertDialog {
    /**
     * Messages with what 100 come from the background walk and carry the running byte total under
     * the key "SIZE". They are handled on the looper of the thread that built the dialog, where
     * the views can be changed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // infoView is inflated in onCreate before the walk starts, so it is already
                    // set when any size message arrives.
                    TextView textView = ((TextView) infoView.findViewById(R.id.information_size));
                    textView.setText(": " + formatSize(msg.getData().getLong("SIZE")));
                    break;

                default:
                    break;
            }
        }

    };
    private FileInfo fileInfo;
    /**
     * Non-null only while a directory walk may still be running. doInBackground clears it when the
     * walk ends, and onStop cancels it if it is still set.
     */
    private AsyncTask sizeTask;
    private View infoView;
    private Context context;

    private FileIconHelper iconHelper;

    public FileInfoDialog(Context context, FileInfo fileInfo, FileIconHelper iconHelper) {
        super(context);
        this.fileInfo = fileInfo;
        this.iconHelper = iconHelper;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutInflater factory = getLayoutInflater();
        infoView = factory.inflate(R.layout.information_dialog, null);
        // A directory first shows fileInfo.fileSize and is updated later with the summed size. A
        // file takes its icon from its extension.
        if (fileInfo.isDir) {
            setIcon(R.drawable.folder);
            startSizeCalculation();
        } else {
            String extFromFilename = StorageUtils.getExtFromFilename(fileInfo.filePath);
            setIcon(FileIconHelper.getFileIcon(extFromFilename));
        }

        setTitle(R.string.file_info_title);

        ((TextView) infoView.findViewById(R.id.information_size)).setText(
                ": " + formatSize(fileInfo.fileSize));
        ((TextView) infoView.findViewById(R.id.information_location)).setText(
                ": " + StorageUtils.getDisplayPath(context, fileInfo.filePath));
        ((TextView) infoView.findViewById(R.id.information_modified)).setText(
                ": " + StorageUtils.formatDateString(context, fileInfo.modifiedDate));
        ((TextView) infoView.findViewById(R.id.information_name))
                .setText(": " + fileInfo.fileName);
        setView(infoView);

        // Runs after setView, so the inflated view is already in place when the dialog builds its
        // content.
        super.onCreate(savedInstanceState);
    }

    private void startSizeCalculation() {
        sizeTask = new AsyncTask() {
            // Total for the whole walk. calcSize adds to it recursively, and doInBackground resets
            // it to zero first.
            private long totalSize;

            @Override
            public Object doInBackground(Object... params) {
                String path = (String) params[0];
                totalSize = 0;
                // Depth-first walk: it descends into each subdirectory in listFiles order and adds
                // each plain file's length as it is reached.
                calcSize(path);
                // Once this is cleared, a later onStop has nothing to cancel.
                sizeTask = null;
                return null;
            }

            private void calcSize(String path) {
                // Checked on entry and between directory entries, so a cancel from onStop unwinds
                // every level of the recursion without reading further entries.
                if (isCancelled()) {
                    return;
                }

                File file = new File(path);
                if (file.isDirectory()) {
                    File[] content = file.listFiles();
                    // A directory that is empty or cannot be listed, where listFiles returns null,
                    // adds nothing.
                    if (null == content || content.length <= 0) {
                        return;
                    }
                    for (File f : content) {
                        if (isCancelled()) {
                            return;
                        }
                        calcSize(f.getPath());
                    }
                } else {
                    // One message is posted per file. For example, files of 10 and 30 bytes post
                    // 10 and then 40, so the shown size grows while the walk runs.
                    totalSize += file.length();
                    sendSizeMessage(totalSize);
                }
            }
        }.execute(fileInfo.filePath);
    }

    // A dismissed dialog stops the walk, so it no longer holds the dialog and its context
    @Override
    protected void onStop() {
        super.onStop();
        if (sizeTask != null) {
            // cancel(true) also interrupts the worker thread. calcSize sees isCancelled and
            // returns.
            sizeTask.cancel(true);
        }
    }

    private void sendSizeMessage(long size) {
        Message msg = new Message();
        msg.what = 100;
        Bundle bundle = new Bundle();
        bundle.putLong("SIZE", size);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Sizes under 1024 bytes show only the R.string.file_size text. For example, 2048 shows
     * StorageUtils.formatSize(2048) followed by the R.string.file_size text for 2048 in
     * parentheses.
     */
    private String formatSize(long size) {
        String sizeString;

        if (size < 1024) {
            sizeString = context.getResources().getString(R.string.file_size, size);
        } else {
            sizeString = StorageUtils.formatSize(size) + " (" + context.getResources().getString(R.string.file_size, size) + ")";
        }
        return sizeString;
    }

}
