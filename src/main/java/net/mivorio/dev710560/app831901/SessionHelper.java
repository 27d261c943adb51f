package net.mivorio.dev710560.app831901;

import android.content.Context;

/**
 * The session is the app's process: its id is the process id.
 */
public final class SessionHelper {
    /**
     * The context is not used; every call within one process gives the same id.
     */
    public static int getSessionId(Context context) {
        return android.os.Process.myPid();
    }
}
