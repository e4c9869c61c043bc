/*
 * Base activity that runs runtime permission requests one at a time and reports each result to a
 * listener. checkRequiredPermissions asks only for the permissions not yet granted; if none are
 * missing the listener is answered at once. Otherwise a background thread takes the single-permit
 * semaphore and posts the request back to the caller's handler, the listener is stored under its
 * request code, and onRequestPermissionsResult answers it, removes it and releases the permit so
 * the next waiting request can run.
 */
package jp.co.belralor.android.app.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.SparseArray;

import java.util.concurrent.Semaphore;

import jp.co.belralor.android.app.maps.util.PermissionUtil;

public abstract class MyActivity extends EdgeToEdgeActivity {

    /**
     * Fixed request codes for the built-in checks; subclasses should pick their own codes from
     * PERMISSION_REQUEST_CODE_BASE up.
     */
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 9999;         // 位置情報取得
    public static final int PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 9998; // デバイスID取得

    protected static final int PERMISSION_REQUEST_CODE_BASE = 10000; // それ以降で権限を使いたいときにどうぞ

    /**
     * パーミッションリクエスト時のリスナー情報を保持しておくためのもの
     */
    private SparseArray<RequestPermissionsListener> requestPermissionsListeners = new SparseArray<>();

    /**
     * 非同期でパーミッションリクエストするときのロック
     * requestPermissionsが呼ばれたらロックさせて、結果が返ってくるまで待機させる
     */
    private Semaphore lock = new Semaphore(1);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestPermissionsListeners.clear();
        // Releasing here lets a thread still waiting in waitForRequestReady go on; its posted
        // action then returns early because isDestroyed() is true.
        lock.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only codes registered by checkRequiredPermissions are handled here; any other code goes
        // to the superclass.
        if (requestPermissionsListeners.indexOfKey(requestCode) >= 0) {
            RequestPermissionsListener listener = requestPermissionsListeners.get(requestCode);
            if (listener != null) {
                // granted starts false for an empty result array, so a cancelled request reports
                // not granted.
                boolean showRationale = false, granted = grantResults.length > 0;
                for (int i = 0; i < permissions.length; i++) {
                    boolean permGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    granted &= permGranted;
                    if (!permGranted) {
                        // For a denied permission, shouldShowRequestPermissionRationale returning
                        // false means the user chose not to be asked again; for example, with
                        // location, fine denied that way and coarse granted gives onResult(false,
                        // true).
                        showRationale |= !shouldShowRequestPermissionRationale(permissions[i]);
                    }
                }
                listener.onResult(granted, showRationale);
            }
            requestPermissionsListeners.remove(requestCode);
            // The permit is released only for a registered code, ending the wait of the next
            // queued request.
            lock.release();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 位置情報の権限取得
     * @param listener 結果が返されるリスナー
     */
    public void checkLocationPermissions(RequestPermissionsListener listener) {
        checkRequiredPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                PERMISSION_REQUEST_CODE_LOCATION, listener);
    }

    /**
     * デバイスIDの権限取得
     * @param listener 結果が返されるリスナー
     */
    public void checkReadPhoneStatePermissions(RequestPermissionsListener listener) {
        checkRequiredPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE },
                PERMISSION_REQUEST_CODE_READ_PHONE_STATE, listener);
    }

    /**
     * 任意のパーミッションをリクエストする
     * 権限が付与済の場合もある
     * @param permission パーミッション
     * @param requestCode onRequestPermissionsResult() コールバックで受け取るrequestCode値
     * @param listener 結果が返されるリスナー
     */
    public void checkRequiredPermission(String permission, int requestCode, RequestPermissionsListener listener) {
        checkRequiredPermissions(new String[]{permission}, requestCode, listener);
    }

    /**
     * 任意のパーミッションをリクエストする
     * 権限が付与済の場合もある
     * リクエストコードは他で使ってないもの ここに定数として保持しておくと被らないで済む
     * @param permissions パーミッション
     * @param requestCode onRequestPermissionsResult() コールバックで受け取るrequestCode値
     * @param listener 結果が返されるリスナー
     */
    public void checkRequiredPermissions(String permissions[], int requestCode, final RequestPermissionsListener listener) {
        // Only permissions still denied are requested, so asking for already granted ones costs no
        // dialog.
        final String[] requiredPermissions = PermissionUtil.getDeniedPermissions(this, permissions);
        if (requiredPermissions.length > 0) {
            // The request runs only after the permit is taken, so a second call waits until the
            // first result arrives.
            waitForRequestReady(new Runnable() {
                @Override
                public void run() {
                    // 例外避け
                    if (isDestroyed()) {
                        return;
                    }

                    // ここに来る時は未許可の権限がある状態
                    requestPermissions(requiredPermissions, requestCode);
                    // The listener is stored under the request code; a second request with the
                    // same code replaces it.
                    requestPermissionsListeners.put(requestCode, listener);
                }
            });
        } else {
            // When nothing is missing the listener is answered synchronously with (true, false)
            // and the permit is never taken.
            if (listener != null) {
                listener.onResult(true, false);
            }
        }
    }

    /**
     * パーミッションリクエストの準備が終わるまで待機する
     * リクエストしたい作業を引数に、ロックを取得できるまで待機してから実行する
     * @param requestAction パーミッションリクエストする作業
     */
    private void waitForRequestReady(final Runnable requestAction) {
        // The Handler is created on the calling thread and binds to its looper, so requestAction
        // runs back on that thread, not on the waiting thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // acquire() blocks this worker thread, never the UI thread, until the previous
                    // request releases the permit.
                    lock.acquire();
                    handler.post(requestAction);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * onResult is called once per request: directly when all permissions are already granted,
     * otherwise from onRequestPermissionsResult.
     */
    public interface RequestPermissionsListener {
        /**
         * パーミッションの結果
         * @param permGranted 全ての権限が付与済の場合 true
         * @param permRationale 一つでも権限が却下され"次回から聞かない"がチェックされている場合 true
         */
        public void onResult(boolean permGranted, boolean permRationale);
    }
}
