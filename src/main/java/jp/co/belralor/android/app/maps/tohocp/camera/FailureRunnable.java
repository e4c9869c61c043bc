/*
 * Hands the capture-failure dialog to the activity's UI thread, so it can be started from any
 * thread.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

class FailureRunnable implements Runnable {
    final PhotoFrameActivityV1 activity;

    FailureRunnable(PhotoFrameActivityV1 o) {
        this.activity = o;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new FailureDialogRunnable(this));
    }
}
