package cn.com.melvono.fileexplorer;

import android.app.Application;

/**
 * Start-up work of the application: hands it to FileClearController, which needs it before the
 * file clean screen can get a controller.
 */
public class AppInitializer {
    /**
     * Must run before the file clean screen asks FileClearController for a controller.
     */
    public static void init(Application application) {
        FileClearController.setApplication(application);
    }
}
