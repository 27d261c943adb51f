package net.mivorio.dev710560.app831901;

import android.content.Context;

/**
 * The name of a sound source, for a share or now-playing text that has nothing else to name.
 */
public class SourceNames {
    /**
     * The string of the given resource id; the app's name when the id is not set (-1).
     */
    public static String getName(Context context, int id) {
        // Any id of 0 or below, not only -1, gives the app's label.
        return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
