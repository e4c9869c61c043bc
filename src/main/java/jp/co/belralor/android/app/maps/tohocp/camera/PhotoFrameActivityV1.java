/*
 * Shows a live camera preview under a downloaded decorative frame and lets the user pick a flash
 * mode, pinch to zoom, switch cameras and take a photo. The photo and frame are merged into one
 * JPEG, saved to external storage, registered with MediaStore and shown in CameraPreviewWindow.
 * onResume opens a camera, lays the ButterKnife-bound overlay over CameraView, and fetches the
 * frame bitmap on a worker thread whose result is posted back to the main thread. A shutter press
 * starts autofocus alongside a 500 ms timeout, and whichever acts first calls takePicture.
 * takePicture checks storage permission before Camera.takePicture, and the JPEG callback runs
 * capcharScreen to crop, compose and save. mCamera, mCameraView and mProgressDialog are shared by
 * all these steps, and the popup's dismiss listener calls onResume again to pick the preview back
 * up.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.ImageButtonUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class PhotoFrameActivityV1 extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * 書き込みパーミッション申請のリクエストコード
     */
    private final static int REQUEST_WRITE_PERMISSION = 786;

    /**
     * Ids passed to showDialog and mapped to messages in createDialog; pressing OK on the first
     * two ends the activity.
     */
    private static final int ALERT_DIALOG_NO_CAMERA = 0;
    private static final int ALERT_DIALOG_UNAVAILABLE_CAMERA = 1;
    private static final int ALERT_DIALOG_GET_FRAME_FAILURE = 2;
    /**
     * Opened in onResume and released in onClickSwitchCameraBtn, after which it is reassigned from
     * CameraView.switchCamera; between those two points it must not be used.
     */
    private Camera mCamera;
    /**
     * Holds the preview and mCurrentCameraId; it stays null until onResume opens a camera, and its
     * isCameraAvtive result decides whether onResume sets everything up again.
     */
    private CameraView mCameraView;

    /**
     * Its height sizes the preview popup in showPopup, which is anchored to it.
     */
    View bokuasuPhotoFrame; // 写真サイズ計算要
    ImageView frameImageView;
    ImageView photoCancelBtn;
    ImageView flashSetupBtn;
    ImageView switchCameraBtn;
    ImageView shutterBtn;

    /**
     * Replaced on every showProgress call, so dismiss targets the most recent dialog; it is
     * package-visible because FailureDialogRunnable dismisses it.
     */
    ProgressDialog mProgressDialog;
    private PopupMenu mPopupMenu;
    private ScaleGestureDetector mScaleDetector; // スケール取得検出用
    /**
     * Checked in the JPEG callback; while it is null, every picture that arrives is processed.
     */
    private ScheduledFuture<?> mTakePictureTimeoutFuture;
    /**
     * Set on each shutter press; onAutoFocus cancels it to claim the capture, and a failed cancel
     * means the timeout has already taken the picture.
     */
    private ScheduledFuture<?> mFocusTimeoutFuture;
    /**
     * First holds the save directory, then the full file path once the timestamp name is appended;
     * it is handed to CameraPreviewWindow.
     */
    private String mImgPath;
    /**
     * Composite of photo and frame built in capcharScreen; it is saved as JPEG and shown in the
     * popup.
     */
    private Bitmap mOffBitmap;
    /**
     * Non-null once a capture has been shown; onResume uses whether it is showing to tell a return
     * from sharing apart from a fresh start.
     */
    private CameraPreviewWindow mPopupWindow;
    /**
     * Target pixel size for the saved composite; getOptimzedScale compares these against the
     * frame's size.
     */
    private final int A4_HEIGHT_PX = 3508;
    private final int A4_WIDTH_PX = 2480;

    /**
     * Does no setup beyond the superclass; the camera and all views are created in onResume, so
     * those fields stay null until it succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the id of the first camera that faces back or front, or -1 if there is none.
     * onResume passes the result to Camera.open.
     */
    private int getDefaultFacing() {
        int foundFacing = -1;  // 見つからない場合は-1
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            // The loop stops at the lowest id whose facing is back or front.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                foundFacing = cameraId;
                break;
            }
        }
        return foundFacing;
    }

    /**
     * Managed-dialog hook: the first showDialog(id) call creates the dialog here, and later calls
     * reuse it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    /**
     * Returns null for any id other than the three constants.
     */
    private Dialog createDialog(int id) {
        if (id == ALERT_DIALOG_NO_CAMERA) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("フォトフレームに対応していません。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhotoFrameActivityV1.this.finish();
                }

            });
            return builder.create();

        }
        if (id == ALERT_DIALOG_UNAVAILABLE_CAMERA) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("このカメラは利用できません。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PhotoFrameActivityV1.this.finish();
                }
            });
            return builder.create();

        }
        // Unlike the other two, OK here only closes the dialog, leaving the activity open without
        // a frame.
        if (id == ALERT_DIALOG_GET_FRAME_FAILURE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("フォトフレームの取得に失敗しました。");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }
        return null;
    }

    /**
     * Also called directly from the popup's dismiss listener, so the early returns keep a repeat
     * call from reopening the camera or rebuilding the views.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // シェア後の戻りはプログレスを隠す
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            // While the capture popup is up, only its progress is hidden, and the stopped preview
            // is left alone until the popup closes.
            mPopupWindow.hideProgress();
            return;
        }
        // A camera already running in CameraView means setup is done, so a second Camera.open is
        // avoided.
        if (mCameraView != null && mCameraView.isCameraAvtive())
            return;


        int defaultFacing = getDefaultFacing();
        // -1 means no camera was found; pressing OK on the dialog ends the activity.
        if (defaultFacing == -1) {
            showDialog(ALERT_DIALOG_NO_CAMERA);
            return;
        }

        try {
            // Camera.open throws a RuntimeException when the camera is in use or unavailable,
            // which routes to the unavailable dialog.
            mCamera = Camera.open(defaultFacing);
        } catch (Exception e) {
            showDialog(ALERT_DIALOG_UNAVAILABLE_CAMERA);
            return;
        }

        // Create our Preview view and set it as the content of our activity.
        mCameraView = new CameraView(this, mCamera, defaultFacing);
        // CameraView becomes the whole content view, and the overlay added next sits on top of it
        // so the frame and buttons cover the preview.
        setContentView(mCameraView);

        // The overlay is inflated anew each time setup runs and then bound, so the view fields
        // point at this latest overlay.
        View view = getLayoutInflater().inflate(R.layout.tohocp_photo_frame_v1, null);
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // ButterKnife
        ButterKnife.bind(this, view);

        // Both branches of the worker's result dismiss this dialog.
        showProgress("フォトフレームを取得しています。");
        // Created on the main thread here, so runnables posted to it run on the main thread where
        // views may be touched.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {

                String frameKind = getIntent().getStringExtra("frame");
                String frameImageUrl = PhotoFrameUtil.getFrameImageUrl(frameKind);
                // Loading runs on the worker thread; a null bitmap selects the failure branch.
                final Bitmap bm = PhotoFrameUtil.getImageBitmap(frameImageUrl, frameKind);

                // On success the frame is applied on the main thread after a 500 ms delay,
                // FIT_START keeps it top-aligned with the preview, and only then is the progress
                // dismissed.
                if(bm != null) {
                    // 描写
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            frameImageView.setImageBitmap(bm);
                            // プレビューとImageView座標をあわせるため、topに合わせる
                            frameImageView.setScaleType(ImageView.ScaleType.FIT_START);
                            mProgressDialog.dismiss();
                        }
                    }, 500L);
                } else {
                    mProgressDialog.dismiss();
                    // showDialog touches the UI, so it is posted to the main looper instead of
                    // being called from the worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(ALERT_DIALOG_GET_FRAME_FAILURE);
                        }
                    });
                }

            }
        }
        ).start();

        // フラッシュモードの設定
        mPopupMenu = new PopupMenu(this, flashSetupBtn);
        // Items go into group 1 with id and order equal to their position in the supported list,
        // so id 0 is the first mode the camera reports; both the initial icon and the click
        // handler treat id 0 as flash off.
        int groupId = 1;
        int index = 0;
        // A camera without a flash lists no modes, and its menu stays empty.
        List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
        for (String flashMode : flashModes != null ? flashModes : Collections.<String>emptyList()) {
            mPopupMenu.getMenu().add(1, index, index, convMenuTitle(flashMode));
            // Makes the group exclusively checkable, so checking one item unchecks the rest.
            mPopupMenu.getMenu().setGroupCheckable(groupId, true, true);
            // Only the mode currently set on the camera gets checked; if none matches, no item is
            // checked and the button keeps its layout image.
            if (flashMode.equals(mCamera.getParameters().getFlashMode())) {
                mPopupMenu.getMenu().getItem(index).setChecked(true);
                if (index == 0) { //0:Offの場合
                    flashSetupBtn.setImageResource(R.drawable.btn_flashoff);
                } else {
                    flashSetupBtn.setImageResource(R.drawable.btn_flashon);
                }
            }
            index++;
        }
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps the title back to the Camera flash constant, so the titles in convMenuTitle
                // and convMenuTitleRev must stay identical.
                mCameraView.setFlashMode(convMenuTitleRev(item.getTitle().toString()));
                item.setChecked(true);
                if (item.getItemId() == 0) { //0:Offの場合
                    flashSetupBtn.setImageResource(R.drawable.btn_flashoff);
                } else {
                    flashSetupBtn.setImageResource(R.drawable.btn_flashon);
                }
                return true;
            }
        });

        // スケール取得検出用設定
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // スケール取得
                float fScale = detector.getScaleFactor();
                Camera.Parameters param = mCamera.getParameters();
                int zoom = param.getZoom();

                // Factors from 0.98 to 1.02 leave zoom alone. Outside that band, zoom moves by a
                // rounded half of the factor, or of its inverse: 1.05 gives round(0.525) = 1 step
                // up, and 0.95 gives round(1.053 / 2) = 1 step down. A step is taken only while
                // zoom is below the maximum or above 0.
                if (fScale > 1.02) {
                    if (zoom < param.getMaxZoom()) zoom += Math.round(fScale / 2f);
                } else if (fScale < 0.98) {
                    if (zoom > 0) zoom -= Math.round(1 / fScale / 2f);
                }
                param.setZoom(zoom);

                mCamera.setParameters(param);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // 特に処理はなし
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // 特に処理はなし
            }
        });

        // The switch button is hidden when fewer than two cameras exist, because there is nothing
        // to switch to.
        if(Camera.getNumberOfCameras() < 2){
            // 一つしかなければ無効化
            switchCameraBtn.setVisibility(View.GONE);
        }

        // OnTouchListeners
        photoCancelBtn.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
        switchCameraBtn.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
        shutterBtn.setOnTouchListener(ImageButtonUtil.createOnTouchListner());

    }


    // 拡大縮小操作時にこのクラスのonTouchEventに渡す
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScaleDetector.onTouchEvent(event);
    }

    public void onClickPhotoCancelBtn(View view) {
        // プレビュー抹殺
        finish();
    }

    /**
     * The shutter stays unclickable until showPopup, or a denied storage permission, re-enables
     * it. Autofocus and a 500 ms timeout race, and whichever acts first takes the picture.
     */
    public void onClickShutterBtn(View view) {
        // 多重押し禁止
        shutterBtn.setClickable(false);
        // The progress stays up until capcharScreen finishes, the save-failure dialog replaces it,
        // or permission is denied.
        showProgress("写真を保存しています。");

        // フォーカスを合わせる。

        mCamera.autoFocus(mAutoFocusCallback);

        // 0.5秒経過してもオートフォーカスができないときは、凍結勃発なのでオートフォーカスを無視して写真を取ります。
        mFocusTimeoutFuture = Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
            // Each press creates its own single-thread executor, so on expiry takePicture runs on
            // that executor's thread rather than on the main thread.
            @Override
            public void run() {
                // タイムアウト。ここではオートフォーカスなしで写真の撮影を行う。
                takePicture();
            }
        }, 500, TimeUnit.MILLISECONDS);


        // GAログ
        MyGATracker.DEFAULT.trackEvent("羊と鋼の森", "撮影ボタン押下", "", 1L);
    }

    /*
    * ON AUTO FOCUS CALLBACK
    ***********************************************************/
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        // cancel(false) fails once the timeout has started or finished, which keeps one press from
        // taking two pictures.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // オートフォーカスの結果にかかわらず、0.5秒タイムアウトをキャンセルできた場合のみ撮影します。
            if (mFocusTimeoutFuture.cancel(false)) {
                // 写真を撮ります。
                takePicture();
            }
        }
    };

    /**
     * Each call makes a new non-cancelable spinner and stores it in mProgressDialog for the
     * completion paths to dismiss; back cannot close it mid-operation.
     */
    private void showProgress(String message) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("フォトフレーム");
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void onClickFlashSetupBtn(View view) {
        // The menu was built in onResume from the flash modes of the camera opened there.
        mPopupMenu.show();
    }

    /**
     * Maps the five Camera flash constants to menu titles; any other mode reported by the device
     * yields an empty title.
     */
    private String convMenuTitle(String menuTitle) {
        switch (menuTitle) {
            case Camera.Parameters.FLASH_MODE_AUTO:
                return "自動";
            case Camera.Parameters.FLASH_MODE_ON:
                return "ON";
            case Camera.Parameters.FLASH_MODE_OFF:
                return "OFF";
            case Camera.Parameters.FLASH_MODE_RED_EYE:
                return "赤目軽減";
            case Camera.Parameters.FLASH_MODE_TORCH:
                return "常時ライト点灯";
        }
        // ここには来ない前提
        return "";
    }

    /**
     * Inverse of convMenuTitle; titles must match exactly, and an unknown title yields an empty
     * string.
     */
    private String convMenuTitleRev(String menuTitle) {
        switch (menuTitle) {
            case "自動":
                return Camera.Parameters.FLASH_MODE_AUTO;
            case "ON":
                return Camera.Parameters.FLASH_MODE_ON;
            case "OFF":
                return Camera.Parameters.FLASH_MODE_OFF;
            case "赤目軽減":
                return Camera.Parameters.FLASH_MODE_RED_EYE;
            case "常時ライト点灯":
                return Camera.Parameters.FLASH_MODE_TORCH;
        }
        // ここには来ない前提
        return "";
    }

    /**
     * Disables switching and the shutter, frees the current camera, and fetches the frame variant
     * for the target camera on a worker thread. Only after that does it ask CameraView to open the
     * other camera and re-enable the controls.
     */
    public void onClickSwitchCameraBtn(View view) {
        // 途中クリックさせないようにする
        switchCameraBtn.setClickable(false);
        switchCameraBtn.setFocusable(false);
        switchCameraBtn.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        shutterBtn.setClickable(false);
        showProgress("フォトフレームを取得しています。");

        // mCurrentCameraId still names the camera being left: leaving the front one enables the
        // flash button, and leaving any other greys it out.
        if (mCameraView.mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 背面に変わるので利用フラグを有効にする
            flashSetupBtn.setClickable(true);
            flashSetupBtn.setFocusable(true);
            flashSetupBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        } else {
            // 前面に変わるので利用フラグを無効にする
            flashSetupBtn.setClickable(false);
            flashSetupBtn.setFocusable(false);
            flashSetupBtn.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }

        // The camera is released before the frame download, so mCamera must not be used until
        // switchCamera returns the new one.
        mCamera.stopPreview();
        mCamera.release();

        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                String baseFrameName = getIntent().getStringExtra("frame");
                // Read before switchCamera runs, so leaving the front camera uses the base frame
                // name and any other direction appends "_rev".
                String frameKind = (mCameraView.mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) ? baseFrameName : baseFrameName + "_rev";

                String frameImageUrl = PhotoFrameUtil.getFrameImageUrl(frameKind);
                final Bitmap bm = PhotoFrameUtil.getImageBitmap(frameImageUrl, null);

                if (bm != null) {
                    // 描写
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            frameImageView.setImageBitmap(bm);
                            // プレビューとImageView座標をあわせるため、topに合わせる
                            frameImageView.setScaleType(ImageView.ScaleType.FIT_START);
                            // The camera is switched only after the new frame is shown, and the
                            // Camera it returns replaces the released one.
                            mCamera = mCameraView.switchCamera();

                            // フラッシュモード保持
                            for (int i = 0; i < mPopupMenu.getMenu().size(); i++) {
                                // The first checked item is reapplied to the new camera; the menu
                                // isn't rebuilt, so it still lists the modes reported by the
                                // camera opened in onResume.
                                MenuItem item = mPopupMenu.getMenu().getItem(i);
                                if (item.isChecked()) {
                                    mCameraView.setFlashMode(convMenuTitleRev(item.getTitle().toString()));
                                    break;
                                }
                            }

                            // 切替完了
                            switchCameraBtn.setClickable(true);
                            switchCameraBtn.setFocusable(true);
                            switchCameraBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            // The shutter is re-enabled only here, once the new camera exists.
                            shutterBtn.setClickable(true);
                            mProgressDialog.dismiss();
                        }
                    }, 500L);
                } else {
                    mProgressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Even without a frame, the camera is switched and the controls
                            // restored before the failure dialog appears, because the old camera
                            // is already released.
                            mCamera = mCameraView.switchCamera();
                            // フラッシュモード保持
                            for (int i = 0; i < mPopupMenu.getMenu().size(); i++) {
                                MenuItem item = mPopupMenu.getMenu().getItem(i);
                                if (item.isChecked()) {
                                    mCameraView.setFlashMode(convMenuTitleRev(item.getTitle().toString()));
                                    break;
                                }
                            }
                            // 切替完了
                            switchCameraBtn.setClickable(true);
                            switchCameraBtn.setFocusable(true);
                            switchCameraBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                            shutterBtn.setClickable(true);
                            showDialog(ALERT_DIALOG_GET_FRAME_FAILURE);
                        }
                    });

                }

            }
        }
        ).start();
    }

    /**
     * Shows the saved composite in CameraPreviewWindow, full width, as tall as the overlay frame
     * view and docked at the bottom. Dismissing it restarts the preview and reruns onResume.
     */
    private void showPopup() {
        mPopupWindow = new CameraPreviewWindow(this, mImgPath, mOffBitmap);
        mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(bokuasuPhotoFrame.getHeight());
        mPopupWindow.showAtLocation(bokuasuPhotoFrame, Gravity.BOTTOM, 0, 0);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // capcharScreen stopped the preview before showing the popup, so it is restarted
                // here when the camera is still active.
                if (mCameraView != null && mCameraView.isCameraAvtive()) {
                    // プレビューを再開する
                    mCamera.startPreview();
                }

                // 画面を再度呼び出す
                onResume();
            }

        });
        // This is the path that re-enables the shutter after a successful save.
        shutterBtn.setClickable(true);
    }


    @Override
    protected void onDestroy() {
        // 破棄前にダイアログを抹殺
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 写真を撮影する
     */
    private void takePicture() {
        // パーミッションチェック -> 撮影
        checkPermission();
    }

    /**
     * パーミッションチェック
     */
    private void checkPermission() {

        // When the permission is granted, the capture starts at once; otherwise the answer arrives
        // in onRequestPermissionsResult, which either captures or restores the shutter.
        if (ActivityCompat.checkSelfPermission(PhotoFrameActivityV1.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            try {

                mCamera.takePicture(mShutterListener, null, createPicJpgListener());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION);
        }
    }

    /**
     * 付与権限の申請結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only REQUEST_WRITE_PERMISSION is handled; an empty grantResults array, which an
        // interrupted request produces, counts as a denial.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 撮影
                    mCamera.takePicture(mShutterListener, null, createPicJpgListener());
                } else {
                    // 拒否された場合は撮影前の状態に戻す
                    mProgressDialog.dismiss();
                    shutterBtn.setClickable(true);
                }
                return;
        }
    }

    /*************************************************************************************************
     capcharView
     **************************************************************************************************/

    private void capcharScreen(byte[] _data) {
        // カメラの向きに合わせて画像を回転して縦にする
        Bitmap orgMap = getOptimizedMap(_data, 1);

        // フレーム読み込み + 反転対応
        frameImageView.setDrawingCacheEnabled(false);
        // Turning the drawing cache off and back on forces a fresh capture of the frame view as
        // currently drawn, so fmm has the view's on-screen size.
        frameImageView.setDrawingCacheEnabled(true);
        Bitmap fmm = frameImageView.getDrawingCache();
        // フロント用にリバースする
        if (mCameraView.mCurrentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
            fmm = Bitmap.createBitmap(fmm, 0, 0, fmm.getWidth(), fmm.getHeight(), matrix, false);
        }

        // フレームからクロップサイズを算出
        // x軸
        double xpitch = (double) mCameraView.getWidth() / fmm.getWidth();
        // xpitch is the preview width over the frame width; above 1, the photo is cut to its
        // centred 1/xpitch share. For example, preview 1080 and frame 900 give 1.2, and a 1200 px
        // photo keeps 1000 px starting at x = 100.
        if (xpitch > 1) { // 縮小している
            int moveww = (int) Math.round(orgMap.getWidth() * (1 / xpitch));
            int movex = Math.round((orgMap.getWidth() - moveww) / 2);
            orgMap = Bitmap.createBitmap(orgMap, movex, 0, moveww, orgMap.getHeight(), null, false);
        }
        // y軸
        double ypitch = (double) mCameraView.getHeight() / fmm.getHeight();
        // The same centred crop applies vertically; with a pitch of 1 or less, the photo is not
        // cut on that axis.
        if (ypitch > 1) { // 縮小している
            int movehh = (int) Math.round(orgMap.getHeight() * (1 / ypitch));
            int movey = Math.round((orgMap.getHeight() - movehh) / 2);
            orgMap = Bitmap.createBitmap(orgMap, 0, movey, orgMap.getWidth(), movehh, null, false);
        }


        // キャプチャ画像と背景画像を重ねる
        mOffBitmap = createOffBitmap(fmm, orgMap, getOptimzedScale(fmm));

        // 保存
        mImgPath = Environment.getExternalStorageDirectory().getPath() + "/Pictures/tohocp/hitsuji/";
        // Creates the folder chain if needed; if it can't, the write below throws and the failure
        // path runs.
        new File(mImgPath).mkdirs();
        // 作成時間の重複回避
        final long time = System.currentTimeMillis();
        // The name is the capture time with millisecond precision, a 17-digit string followed by
        // ".jpg".
        mImgPath += getNowDateStr(time) + ".jpg";
        boolean saved = false;
        try {
            // Written as JPEG at quality 90; the stream is opened in append mode.
            FileOutputStream out = new FileOutputStream(mImgPath, true);
            mOffBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // saved is set before registration, so a failed MediaStore insert still leads to the
            // preview, while a failed write does not.
            saved = true;
            // コンテント登録
            registAndroidDB(mImgPath, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!saved) {
            // 保存できなかった写真はプレビューせず、失敗を知らせる
            new FailureRunnable(this).run();
            return;
        }
        // プレビュー抹殺
        mCamera.stopPreview();

        // ポップアップの出力
        showPopup();
        // The progress is dismissed only after the popup is on screen.
        mProgressDialog.dismiss();
    }

    /**
     * Formats the given time in the default time zone as yyyyMMddHHmmssSSS.
     */
    private String getNowDateStr(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(date);
    }

    /**
     * Adds a MediaStore image row that points at the written file through the "_data" column, with
     * DATE_TAKEN set to the same millisecond time used in the file name.
     */
    private void registAndroidDB(String path, long time) {

        ContentValues values = new ContentValues();
        ContentResolver contentResolver = this.getContentResolver();
        values.put(MediaStore.Images.Media.DATE_TAKEN, time);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put("_data", path);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     * Decodes the JPEG with rotate used as inSampleSize, then rotates it by the camera
     * orientation. On OutOfMemoryError it frees what it made, requests GC and retries with the
     * sample size doubled (1, 2, 4, …), each step halving the decoded width and height.
     */
    private Bitmap getOptimizedMap(byte[] _data, int rotate) {

        Bitmap ret = null;
        Bitmap buf = null;
        // 大きすぎる写真を取得しないようサンプリング調改修
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = rotate;
            buf = BitmapFactory.decodeByteArray(_data, 0, _data.length, options);
            int w = buf.getWidth();
            int h = buf.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(getCameraOrientation());
            // The rotation matrix yields an upright copy; buf is recycled only once that copy
            // exists.
            ret = Bitmap.createBitmap(buf, 0, 0, w, h, matrix, false);
            buf.recycle();
            return ret;
        } catch (OutOfMemoryError ex) {
            if (ret != null)
                ret.recycle(); // ここではnullになるけど一応消す

            if (buf != null) {
                buf.recycle();
            }
            System.gc();
            // もう一度リトライ
            rotate *= 2;
            return this.getOptimizedMap(_data, rotate);
        }
    }

    /**
     * Builds a canvas of the frame size times scale, draws the photo stretched over all of it,
     * then draws the frame on top. For example, a 1080x1920 frame at scale 2 gives 2160x3840. On
     * OutOfMemoryError it retries with scale lowered by 0.2.
     */
    private Bitmap createOffBitmap(Bitmap fmm, Bitmap orgMap, float scale) {
        Bitmap offMap = null;
        try {
            offMap = Bitmap.createBitmap((int) Math.floor(fmm.getWidth() * scale), (int) Math.floor(fmm.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas onMemCnv = new Canvas(offMap);
            // 奥に撮影画像
            onMemCnv.drawBitmap(orgMap, null, new Rect(0, 0, (int) Math.floor(fmm.getWidth() * scale), (int) Math.floor(fmm.getHeight() * scale)), null);
            // 前面にフレーム
            onMemCnv.drawBitmap(fmm, null, new Rect(0, 0, (int) Math.floor(fmm.getWidth() * scale), (int) Math.floor(fmm.getHeight() * scale)), null);
            return offMap;

        } catch (OutOfMemoryError ex) {
            if (offMap != null)
                offMap.recycle(); // ここではnullになるけど一応消す

            System.gc();
            // もう一度リトライ 倍率を0.2落とす
            scale -= 0.2;
            return this.createOffBitmap(fmm, orgMap, scale);
        }
    }

    // 保存するための倍率を計算
    private float getOptimzedScale(Bitmap buf) {

        // Both divisions are on ints, and the larger ratio is returned: a 1080x1920 frame gives
        // 2480/1080 = 2 and 3508/1920 = 1, so 2.0.
        float scaleW = A4_WIDTH_PX / buf.getWidth();
        float scaleH = A4_HEIGHT_PX / buf.getHeight();
        if (scaleW > scaleH) {
            return scaleW;
        } else {
            return scaleH;
        }
    }

    // カメラの画像角度は製造メーカの任意となるため、αの実装
    private int getCameraOrientation() {
        // Reads CameraInfo.orientation (0, 90, 180 or 270 degrees) for the camera CameraView
        // currently uses; getOptimizedMap rotates the photo by this amount.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraView.mCurrentCameraId, info);
        return info.orientation;
    }

    /**
     * @return the takePicture Callback
     */
    private Camera.PictureCallback createPicJpgListener() {
        // A new callback is made per capture; it skips processing only when
        // mTakePictureTimeoutFuture exists and can no longer be cancelled.
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {

                // キャンセルできなかったときは何もしない。
                if (mTakePictureTimeoutFuture != null && !mTakePictureTimeoutFuture.cancel(false)) {
                    return;
                }
                capcharScreen(data);
            }
        };
    }

    private Camera.ShutterCallback mShutterListener = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results whose request code belongs to one of the three CameraPreviewWindow.SNS
        // entries are passed on for tracking.
        if (requestCode == CameraPreviewWindow.SNS.Twitter.requestCode
                || requestCode == CameraPreviewWindow.SNS.Facebook.requestCode
                || requestCode == CameraPreviewWindow.SNS.Instagram.requestCode) {
            // シェア
            CameraPreviewWindow.trackResultStatus(requestCode, resultCode);
        }

    }


}
