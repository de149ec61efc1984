/*
 * Stand-in for the support library's AlertDialog (short name c) and its builder (c.a_2), under
 * the short names this app calls, on the framework AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a_2 {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a_2(Context context) {
            this.context = context;
        }

        /** Title from a string resource. */
        public a_2 a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** Message. */
        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Content view. */
        public a_2 a(View view) {
            this.view = view;
            return this;
        }

        /** Positive (OK) button. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Negative (Cancel) button. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c c() {
            c dialog = new c(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
