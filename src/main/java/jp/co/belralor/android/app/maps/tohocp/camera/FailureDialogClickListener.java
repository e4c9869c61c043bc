/*
 * Ends the camera activity when OK is pressed on the capture-failure dialog, reaching the activity
 * through FailureDialogRunnable and the FailureRunnable it holds.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.content.DialogInterface;

class FailureDialogClickListener implements DialogInterface.OnClickListener {
    final FailureDialogRunnable dialogRunnable;
    FailureDialogClickListener(FailureDialogRunnable o) {
        this.dialogRunnable = o;
    }

    @Override 
    public void onClick(DialogInterface dialog, int which) {
        dialogRunnable.runnable.activity.finish();
    }
}
