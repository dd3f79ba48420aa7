package org.swiftp;

import android.content.Context;

/**
 * Stand-in for the outside SwiFTP server library, which no package registry serves. The app only
 * hands it its context at start-up; this stand-in keeps that context and starts no FTP server.
 */
public class SwiftpInitializer {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }
}
