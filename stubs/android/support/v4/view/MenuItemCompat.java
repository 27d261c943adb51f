// Stand-in for the support library's MenuItemCompat (no registry serves that library; the
// callers name its two members only by their short names): b shows the item's action view, the
// progress spinner of its actionLayout, and a hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
