/*
 * Runs on the UI thread to dismiss any showing progress dialog and show a non-cancelable message
 * that taking the photo failed and should be retried. Its only button, OK, finishes the activity
 * through FailureDialogClickListener.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.app.AlertDialog;

class FailureDialogRunnable implements Runnable {
    final FailureRunnable runnable;

    FailureDialogRunnable(FailureRunnable o) {
        this.runnable = o;
    }

    @Override
    public void run() {
        if (runnable.activity.mProgressDialog != null && runnable.activity.mProgressDialog.isShowing()) {
            runnable.activity.mProgressDialog.dismiss();
        }
        new AlertDialog.Builder(runnable.activity)
                .setMessage("写真の撮影に失敗しました。再度お試しください。")
                .setPositiveButton("OK", new FailureDialogClickListener(this))
                .setCancelable(false)
                .show();
    }
}
