// Stand-in for the support library's LinearLayoutManager (no registry serves that library): the
// scroll position of a RecyclerView stand-in, counted in rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            // The library's LinearLayoutManager scrolls only as far as needed to make the item
            // visible. This stub always puts the row's top at the view's top, even when the row is
            // already fully shown.
            recyclerView.post(() -> {
                if (position >= 0 && position < recyclerView.rows.getChildCount()) {
                    recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
            View row = recyclerView.rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
