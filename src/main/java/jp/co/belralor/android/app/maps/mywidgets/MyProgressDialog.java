/*
 * A spinner ProgressDialog built only through static factories, which records whether it was
 * cancelled. create configures the dialog without showing it, while show also displays it and
 * shows a toast with a given message on cancel. The wrapping cancel listener sets the flag before
 * calling the caller's listener, so isCancelled is already true inside that callback.
 */
package jp.co.belralor.android.app.maps.mywidgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import jp.co.belralor.android.app.maps.App;

public class MyProgressDialog extends ProgressDialog {
    private boolean cancelled;

    /**
     * Private so that every instance goes through create, which always installs the flag-setting
     * cancel listener.
     */
    private MyProgressDialog(Activity activity) {
        super(activity);
    }

    public static MyProgressDialog create(Activity activity, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
        MyProgressDialog res = new MyProgressDialog(activity);

        res.setProgressStyle(ProgressDialog.STYLE_SPINNER); // くるくるタイプ
        res.setMessage(message);
        res.setCancelable(cancelable);
        // A later call to setOnCancelListener by the caller would replace this wrapper, and the
        // cancelled flag would then stop being updated.
        res.setCancelListener(listener);

        return res;
    }

    public static MyProgressDialog show(Activity activity, String message, boolean cancelable, final String cancelToastMessage) {
        MyProgressDialog dialog = create(activity, message, cancelable, new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                App.toast(cancelToastMessage);
            }
        });

        dialog.show();
        return dialog;
    }

    private void setCancelListener(final OnCancelListener userCancelListener) {
        cancelled = false;
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
                userCancelListener.onCancel(MyProgressDialog.this);
            }
        });
    }

    /**
     * True only after a cancel; a plain dismiss does not run the cancel listener and leaves this
     * false.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
