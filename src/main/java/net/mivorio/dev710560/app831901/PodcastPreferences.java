package net.mivorio.dev710560.app831901;

import android.content.Context;

/**
 * The user's playback settings, kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name());
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
