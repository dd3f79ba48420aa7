/*
 * Routes progress of trash scanning and cleaning from worker threads to the UI. Items post coded
 * messages to the one handler this singleton owns, and the handler forwards each message to
 * whichever FileClearActivity is registered. Every message first records its code as the current
 * state in TrashSettings, whether or not an activity is attached. setApplication must run before
 * getInstance, because the constructor and the handler use the shared application to reach
 * TrashSettings; until it has run, getInstance returns null.
 */
package cn.com.melvono.fileexplorer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class FileClearController {

    /**
     * Shared by every TrashSettings lookup in the handler; it must be set before the first
     * getInstance call creates the singleton.
     */
    private static Application application = null;

    private static FileClearController instance;

    private Handler handler;

    /**
     * May be null; messages that arrive while no activity is registered only update the stored
     * state.
     */
    private FileClearActivity clearActivity;

    private FileClearController() {
        clearActivity = null;
        // The handler is bound to the main looper, so messages sent from worker threads reach
        // clearActivity on the UI thread. What codes: 1 means an item was found, 2 the scan
        // finished, 3 an item was cleaned, 4 the clean finished. For 1 and 3, obj is the path and
        // the data's "size" the size.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int message = msg.what;

                // The state is recorded before dispatching, so the latest code is kept even when
                // no activity is listening.
                if (TrashSettings.getInstance(application).getState() != message) {
                    TrashSettings.getInstance(application).setState(message);
                }

                switch (message) {
                    case 1:
                        if (null != clearActivity) {
                            String file = (String) msg.obj;
                            clearActivity.onScanProgress(file, msg.getData().getLong("size"));
                        }
                        break;
                    case 2:
                        if (null != clearActivity) {
                            clearActivity.onScanFinished();
                        }
                        break;
                    case 3:
                        if (null != clearActivity) {
                            String file = (String) msg.obj;
                            clearActivity.onClearProgress(file, msg.getData().getLong("size"));
                        }
                        break;
                    case 4:
                        if (null != clearActivity) {
                            clearActivity.onClearFinished();
                        }
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };

        TrashSettings.getInstance(application);
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static FileClearController getInstance() {
        // Created on first call only when an application is set; until then the result is null, so
        // callers must check it.
        if (null == instance && null != application) {
            instance = new FileClearController();
        }

        return instance;
    }

    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Passing null detaches the activity; later messages then only update the stored state.
     */
    public void setClearActivity(FileClearActivity activity) {
        clearActivity = activity;
    }
}
