package net.mivorio.dev710560.app831901;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base class of every screen: lays out the screen through its setContentView() hook, titles the
 * action bar, and leads Up to the start screen.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Tells whether the start screen, which lists the screens of activity_000_classes, is a parent
     * that the screen can go Up to.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            // True when the screen's own simple class name appears in the array that the screen
            // returns.
            return Arrays.asList(activity.getParentClassNamesArray())
                    .contains(activity.getClass().getSimpleName());
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets the window content first; the action bar is looked up only after that.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Shows the Up arrow only for screens that can reach their parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray colors = obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
        // -1 when the theme gives no colorPrimary; the text colour is not read from the theme, so
        // it is always passed as -1.
        int background = colors.getColor(0, -1);
        // The TypedArray must be recycled once it has been read.
        colors.recycle();
        onToolbarSwatchReady(background, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called with the toolbar's background and text colours once they are known; -1 stands for
     * a colour that the theme does not give.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /**
     * Called when the loading of the screen's ads was put off.
     */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, StartActivity.class);
            // Drops the screens above an existing start screen instead of stacking another start
            // screen on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Closes this screen even when the start screen was not in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
