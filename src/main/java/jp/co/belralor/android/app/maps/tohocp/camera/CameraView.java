/*
 * Shows a live preview of a camera that the caller has already opened, with the surface callbacks
 * driving its lifecycle. Preview starts when the surface is created, is stopped and restarted when
 * the surface changes, and the camera is stopped and released when the surface is destroyed. After
 * that mCamera is null, so setFlashMode and the preview steps do nothing until switchCamera opens
 * a camera again. Each preview start recomputes the rotation from the display and the sensor's
 * mounting angle.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * カメラのプレビュー表示(PhotoFrameActivityV1用)
 * It shows the preview of the camera it was given and starts it when its surface is ready. When
 * the surface goes (the screen is left), it stops and releases the camera, and isCameraAvtive()
 * then returns false so the activity opens the camera again.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraView";

    private Camera mCamera;
    /**
     * 使用中のカメラID。switchCamera() は CameraInfo.CAMERA_FACING_BACK/FRONT の値をカメラIDとして使う
     */
    int mCurrentCameraId;

    public CameraView(Context context, Camera camera, int cameraId) {
        super(context);
        mCamera = camera;
        mCurrentCameraId = cameraId;
        // Without this registration the surface callbacks never reach this view, so the preview
        // would never start or be released.
        getHolder().addCallback(this);
    }

    /**
     * カメラを保持している(解放されていない)か
     */
    public boolean isCameraAvtive() {
        return mCamera != null;
    }

    /**
     * フラッシュモードを設定する。カメラが対応していないモードは無視する
     */
    public void setFlashMode(String flashMode) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> supported = params.getSupportedFlashModes();
        // A null list means the camera has no flash, so any requested mode is skipped.
        if (supported == null || !supported.contains(flashMode)) {
            return;
        }
        params.setFlashMode(flashMode);
        mCamera.setParameters(params);
    }

    /**
     * 背面と前面のカメラを切り替える。以前のカメラは呼び出し側で解放済みの前提
     *
     * @return 新しく開いたカメラ
     */
    public Camera switchCamera() {
        // Any id other than the front-facing one becomes front-facing, so back (0) turns into
        // front (1) and front turns into back.
        mCurrentCameraId = (mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
                ? Camera.CameraInfo.CAMERA_FACING_BACK
                : Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCamera = Camera.open(mCurrentCameraId);
        startPreview(getHolder());
        return mCamera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            // The preview is stopped before it is restarted with the new surface; the exception is
            // ignored when no preview was running yet.
            mCamera.stopPreview();
        } catch (Exception e) {
            // まだプレビューしていない
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void startPreview(SurfaceHolder holder) {
        // The surface can be missing or invalid before it is created or after it is destroyed, so
        // the preview is not started then.
        if (mCamera == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            // The rotation is set on every start, so a changed screen rotation takes effect when
            // the surface changes.
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
            mCamera.release();
        } catch (RuntimeException e) {
            // The activity may have released it already (camera switch in progress).
            Log.w(TAG, "Camera already released: " + e.getMessage());
        }
        // The field is cleared even when release threw, so isCameraAvtive returns false and later
        // calls skip the camera.
        mCamera = null;
    }

    /**
     * 画面の向きとカメラの取り付け角度からプレビューの回転角を求める
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, info);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 前面カメラは鏡像になるので反転分を補正する
            int result = (info.orientation + degrees) % 360;
            // Example: a front sensor at 270 with the display at 90 gives (270+90)%360=0, then
            // (360-0)%360=0.
            return (360 - result) % 360;
        } else {
            // Adding 360 keeps the result non-negative: a sensor at 90 with the display at 270
            // gives (90-270+360)%360=180.
            return (info.orientation - degrees + 360) % 360;
        }
    }
}
