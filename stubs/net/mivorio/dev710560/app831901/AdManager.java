// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad
// container empty.
package net.mivorio.dev710560.app831901;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    public static void load(Activity activity, LinearLayout container, AdPosition.Placement placement) {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
