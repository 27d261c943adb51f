// Stand-in for the support library's v7 AlertDialog (no registry serves that library). The
// callers name most of the builder's members only by their short names: a(int) title, a(View)
// view, b(CharSequence) message, a/b(OnClickListener) the positive and negative buttons, a()
// create. The buttons are given no text by the callers, so they read OK and Cancel.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private int titleId;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder a(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder a(View view) {
            this.view = view;
            return this;
        }

        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            positive = listener;
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            negative = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            if (titleId != 0) {
                dialog.setTitle(titleId);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
