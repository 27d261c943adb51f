package net.mivorio.dev710560.app831901;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView which automatically performs a swapAdapter() with the removeAndRecycleExistingViews flag set to true when the view is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true for removeAndRecycleExistingViews drops the current views along with the
		// adapter, so the view keeps no adapter or item views after detaching; the call runs after
		// super has finished its own detach work.
		swapAdapter(null, true);
	}
}
