/*
 * Shows a live camera2 preview under a photo frame image loaded in the background. On the shutter
 * it merges a still capture with that frame into one JPEG saved to external storage. Startup
 * fetches the frame named by the "frame" intent extra while the texture view and camera permission
 * lead on through prepareCameraView, openCamera, createCameraPreviewSession and updatePreview, in
 * that order. The progress spinner closes only when a preview frame arrives after the frame is on
 * screen, since isFramePrepared and isTakingPhoto are shared gates read by dismissDialog. A
 * capture runs takePicture and then capcharScreen, which saves, closes the camera and shows a
 * result popup whose dismissal reopens the camera.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.ImageButtonUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class PhotoFrameActivityV2 extends AppCompatActivity {

    /**
     * Pixel size of A4 paper at 300 dpi; getOptimzedScale uses it to decide how far the merged
     * photo is enlarged.
     */
    private final int A4_HEIGHT_PX = 3508;
    private final int A4_WIDTH_PX = 2480;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_WRITE_PERMISSION = 786;
    /**
     * Maps display rotation to a base angle; getOrientation adds the sensor orientation and 270 to
     * it, mod 360, for both the JPEG metadata and the decoded bitmap rotation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * False until the first completed preview frame after a camera open has applied
     * configureTransform; prepareCameraView resets it so each reopen fits the preview again.
     */
    private boolean isConfigureTransform;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Ids for showDialog and onCreateDialog; createDialog returns null for any other id.
     */
    private static final int ALERT_DIALOG_NO_CAMERA = 0;
    private static final int ALERT_DIALOG_UNAVAILABLE_CAMERA = 1;
    private static final int ALERT_DIALOG_GET_FRAME_FAILURE = 2;

    /**
     * Holds a CameraCharacteristics.LENS_FACING value, not a camera id string; prepareCameraView
     * opens the first camera whose facing equals it, and switchCamera toggles it between back and
     * front.
     */
    private int mCurrentCameraId = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Holds the flash menu item id, 0 to 2, which is passed straight into
     * CaptureRequest.FLASH_MODE, where 0, 1 and 2 are OFF, SINGLE and TORCH.
     */
    private int mFlashMode = CaptureRequest.FLASH_MODE_OFF;
    /**
     * Set once a frame bitmap is on screen; dismissDialog keeps the spinner up while it is false,
     * so the preview is not shown without its frame.
     */
    private boolean isFramePrepared = false;
    /**
     * Blocks repeated shutter taps. It is cleared when the result popup is dismissed, a camera
     * switch finishes or storage access is denied.
     */
    private boolean isTakingPhoto = false;
    /**
     * Path of the last saved JPEG, handed to the result popup.
     */
    private String mImgPath;
    private AutoFitTextureView mTextureView;
    private CameraDevice mCameraDevice;
    /**
     * Id of the camera that prepareCameraView opened, used to look up its characteristics while
     * building the preview session.
     */
    private String mStrCameraId;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mPreviewSession;
    private Size mPreviewSize;
    private ImageView mBtnTakingPhoto;
    private ImageView mBtnSwitchCamera;
    private ImageView mBtnFlashSetup;
    private ImageView mBtnCancel;
    private PopupMenu mPopupMenu;
    private CameraPreviewWindow mPopupWindow;
    private ProgressDialog mProgressDialog;
    /**
     * Merged frame and photo from the last capture; it is written to disk and then shown in the
     * result popup.
     */
    private Bitmap mOffBitmap;
    private MediaActionSound mediaActionSound;

    /**
     * Sensor orientation in degrees of the opened camera, read by getOrientation.
     */
    private int mSensorOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The frame is loaded on a worker thread so the fetch does not block the UI; the spinner
        // shown here stays until dismissDialog sees both the frame and a preview frame.
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tohocp_photo_frame_v2);

        mTextureView = findViewById(R.id.texture);
        mBtnTakingPhoto = findViewById(R.id.shutter_btn);
        mBtnTakingPhoto.setOnTouchListener(mBtnShotTouched);
        mBtnSwitchCamera = findViewById(R.id.switch_camera_btn);
        mBtnSwitchCamera.setOnTouchListener(mBtnSwitchCameraTouched);
        mBtnFlashSetup = findViewById(R.id.flash_setup_btn);
        mBtnFlashSetup.setOnClickListener(mBtnFlashSetupClicked);
        mBtnCancel = findViewById(R.id.photo_cancel_btn);
        mBtnCancel.setOnClickListener(mBtnCancelClicked);
        mBtnCancel.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
        showProgress("フォトフレームを取得しています。");

        // Created on the main thread, so runnables posted to it run on the UI thread, where views
        // may be changed.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String frameUrl = getIntent().getStringExtra("frame");
                final Bitmap bm = PhotoFrameUtil.getImageBitmap(PhotoFrameUtil.getFrameImageUrl(frameUrl), frameUrl);
                if (bm != null) {
                    final ImageView frameImageView = (ImageView) findViewById(R.id.frame_image_view);
                    // The frame is set after a 500 ms delay and only then marked prepared; the
                    // spinner is not closed here but by the next preview frame through
                    // dismissDialog.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frameImageView.setImageBitmap(bm);
                            isFramePrepared = true;
                        }
                    }, 500);
                } else {
                    // On failure isFramePrepared stays false, so dismissDialog would never close
                    // the spinner; it is closed directly and the error dialog is posted to the
                    // main looper.
                    mProgressDialog.dismiss();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(ALERT_DIALOG_GET_FRAME_FAILURE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Managed-dialog hook: showDialog calls it the first time an id is shown and reuses the
     * returned dialog afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return createDialog(id);
    }

    /**
     * Both camera dialogs finish the activity on OK, while the frame failure dialog only closes,
     * leaving the preview usable without a frame.
     */
    private Dialog createDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case ALERT_DIALOG_NO_CAMERA:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("フォトフレームに対応していません。");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_DIALOG_UNAVAILABLE_CAMERA:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("このカメラは利用できません。");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_DIALOG_GET_FRAME_FAILURE:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("フォトフレームの取得に失敗しました。");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the surface may already exist, in which case the listener would not fire
        // again, so the camera is requested at once.
        if (mTextureView.isAvailable()) {
            requestCameraPermission();
        } else {
            mTextureView.setSurfaceTextureListener(mCameraViewStatusChanged);
        }
    }

    // カメラビューの初期化状態監視リスナ
    private final TextureView.SurfaceTextureListener mCameraViewStatusChanged = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Records the surface's first size in the custom texture view before the camera is
            // opened.
            mTextureView.setInitSize(width, height);
            requestCameraPermission();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView that the SurfaceTexture is not released by it
            // here.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    // 撮影ボタン押下リスナ
    private final View.OnTouchListener mBtnShotTouched = new View.OnTouchListener() {
        // 連続タップ防止処理
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // onTouch fires for every motion event of a tap, so without this guard a down and an
            // up would each start a capture.
            if (isTakingPhoto) {
                return true;
            }
            // Set before the permission check because a grant arrives asynchronously;
            // onRequestPermissionsResult clears it if storage access is refused.
            isTakingPhoto = true;
            checkPermission();  // 写真の保存を許可してもらう

            // 半透明に切り替え
            mBtnTakingPhoto.setColorFilter(0x880033ff, PorterDuff.Mode.SRC_ATOP);
            // Tints the button as press feedback and clears the tint 300 ms later by setting color
            // 0.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtnTakingPhoto.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
                }
            }, 300);
            // Returning false leaves the event unconsumed so the view can still handle it.
            return false;
        }
    };

    // カメラ切り替えボタンリスナ
    private final View.OnTouchListener mBtnSwitchCameraTouched = new View.OnTouchListener() {
        // 連続タップ防止処理
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts only while the button is enabled and a preview session exists, since
            // switchCamera stops that session's repeating request; otherwise the event is
            // consumed.
            if (mBtnSwitchCamera.isClickable() && mPreviewSession != null) {
                switchCamera(true);
                return false;
            }
            return true;
        }
    };

    // カメラとフォトフレームの切り替え
    private void switchCamera(boolean isClickable) {
        // Clearing isFramePrepared keeps the new spinner up until the new frame is loaded and the
        // new preview delivers a frame. The parameter decides whether the switch button is enabled
        // again afterwards; prepareCameraView passes false when the only camera faces front.
        isFramePrepared = false;
        mBtnSwitchCamera.setClickable(false);
        mBtnSwitchCamera.setFocusable(false);
        mBtnSwitchCamera.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        showProgress("フォトフレームを取得しています。");
        String frameUrl;
        // サブカメラ -> メインカメラ背景画像変更
        if (mCurrentCameraId == CameraCharacteristics.LENS_FACING_FRONT) {
            // Back camera uses the "frame" extra as is, the front camera the same value with
            // "_rev" appended; flash is enabled only for the back camera.
            mCurrentCameraId = CameraCharacteristics.LENS_FACING_BACK;
            frameUrl = getIntent().getStringExtra("frame");
            mBtnFlashSetup.setClickable(true);
            mBtnFlashSetup.setFocusable(true);
            mBtnFlashSetup.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
        }
        // メインカメラ -> サブカメラ背景画像変更
        else {
            mCurrentCameraId = CameraCharacteristics.LENS_FACING_FRONT;
            frameUrl = getIntent().getStringExtra("frame") + "_rev";
            mBtnFlashSetup.setClickable(false);
            mBtnFlashSetup.setFocusable(false);
            mBtnFlashSetup.setColorFilter(0xff888888, PorterDuff.Mode.SRC_IN);
        }
        try {
            // Stops preview frames from the old camera so dismissDialog is not reached while the
            // new frame loads; failures are only logged.
            mPreviewSession.stopRepeating();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String finalFrameUrl = frameUrl;
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String frameUrl = finalFrameUrl;
                final Bitmap bm = PhotoFrameUtil.getImageBitmap(PhotoFrameUtil.getFrameImageUrl(frameUrl), null);
                if (bm != null) {
                    final ImageView frameImageView = (ImageView) findViewById(R.id.frame_image_view);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            frameImageView.setImageBitmap(bm);
                            // The camera is closed and reopened only after the frame is set, so
                            // prepareCameraView picks the camera matching the toggled facing.
                            closeCamera();
                            prepareCameraView();
                            if (isClickable) {
                                mBtnSwitchCamera.setClickable(true);
                                mBtnSwitchCamera.setFocusable(true);
                                mBtnSwitchCamera.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                            }
                            isFramePrepared = true;
                            // Clearing isTakingPhoto here also re-arms the shutter after a switch.
                            isTakingPhoto = false;
                        }
                    }, 500);
                } else {
                    // On failure the camera is still switched and the flags still set, so the
                    // preview resumes without a frame and the error dialog explains why.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            closeCamera();
                            prepareCameraView();
                            if (isClickable) {
                                mBtnSwitchCamera.setClickable(true);
                                mBtnSwitchCamera.setFocusable(true);
                                mBtnSwitchCamera.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                            }
                            isFramePrepared = true;
                            isTakingPhoto = false;
                            showDialog(ALERT_DIALOG_GET_FRAME_FAILURE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private final View.OnClickListener mBtnFlashSetupClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The menu is built in createCameraPreviewSession; picking an item changes mFlashMode
            // and reissues the preview request.
            mPopupMenu.show();
        }
    };

    // 戻るボタンリスナ
    private final View.OnClickListener mBtnCancelClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Opens the camera straight away if access is already granted; otherwise the answer comes back
     * through onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            prepareCameraView();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Saving needs storage permission; when it is granted the capture starts immediately,
     * otherwise after the user answers.
     */
    private void checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, since each request asks for a single permission. A
        // refused camera closes the spinner so the screen is not blocked, and a refused storage
        // permission re-arms the shutter.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CAMERA_PERMISSION) {
                prepareCameraView();
            } else if (requestCode == REQUEST_WRITE_PERMISSION) {
                takePicture();
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSION) {
            mProgressDialog.dismiss();
        } else if (requestCode == REQUEST_WRITE_PERMISSION) {
            isTakingPhoto = false;
        }
    }

    /**
     * Finds the camera whose facing equals mCurrentCameraId, picks a preview size and opens it;
     * the opened callback continues to createCameraPreviewSession. Camera permission must be
     * granted before this runs.
     */
    private void prepareCameraView() throws SecurityException {
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Each id's characteristics are read and compared with the wanted facing; ids that do
            // not match are skipped.
            for (String camerId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camerId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The Integer read from the characteristics is unboxed for comparison with the int
                // field.
                if (facing != mCurrentCameraId) {
                    // カメラが前面のみの場合はフロントカメラに切り替える
                    if (cameraManager.getCameraIdList().length == 1 &&
                            characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        // With one front camera and no other, the spinner gate is opened and
                        // switchCamera(false) toggles to front while leaving the switch button
                        // disabled. If several cameras exist and none faces the wanted way,
                        // nothing is opened.
                        isFramePrepared = true;
                        dismissDialog();
                        switchCamera(false);
                        return;
                    }
                    continue;
                }
                mStrCameraId = camerId;
                mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Takes the first SurfaceTexture output size with both sides under 4000 px. If
                // none qualifies, mPreviewSize keeps its previous value, and
                // createCameraPreviewSession returns early while it is null.
                for (int i = 0; i < map.getOutputSizes(SurfaceTexture.class).length; i++) {
                    int w = map.getOutputSizes(SurfaceTexture.class)[i].getWidth();
                    int h = map.getOutputSizes(SurfaceTexture.class)[i].getHeight();
                    if (w < 4000 && h < 4000) {
                        mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[i];
                        break;
                    }
                }
                // Reset so the first frame of the new preview applies configureTransform again for
                // this camera's size.
                isConfigureTransform = false;
                // A null handler delivers these callbacks on the calling thread's looper, here the
                // main thread.
                cameraManager.openCamera(camerId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(@NonNull CameraDevice camera) {
                        mCameraDevice = camera;
                        createCameraPreviewSession();
                    }

                    @Override
                    public void onDisconnected(@NonNull CameraDevice camera) {
                        // Nulling the field after a disconnect or error makes updatePreview and
                        // takePicture return early.
                        camera.close();
                        mCameraDevice = null;
                    }

                    @Override
                    public void onError(@NonNull CameraDevice camera, int error) {
                        camera.close();
                        mCameraDevice = null;
                    }
                }, null);
                // 同じ向きのカメラが複数あっても開くのは最初の一台だけ
                break;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            showDialog(ALERT_DIALOG_UNAVAILABLE_CAMERA);
        }
        return;
    }

    /**
     * Flash menu id to title: 1 and 2 have their own titles and any other id gives "OFF".
     */
    private String convMenuTitle(int id) {
        String title;
        switch (id) {
            case 1:
                title = "自動";
                break;
            case 2:
                title = "常時ライト点灯";
                break;
            default:
                title = "OFF";
        }
        return title;
    }

    /**
     * Reverse of convMenuTitle, with unknown titles mapped to 0; since item titles come from
     * convMenuTitle, each item maps back to its own id.
     */
    private int convMenuTitleRev(String title) {
        int menuId;
        switch (title) {
            case "自動":
                menuId = 1;
                break;
            case "常時ライト点灯":
                menuId = 2;
                break;
            case "OFF":
            default:
                menuId = 0;
                break;
        }
        return menuId;
    }

    /**
     * Needs an open device, an available texture and a chosen preview size; without any of them no
     * session is built.
     */
    protected void createCameraPreviewSession() {
        if (mCameraDevice == null || !mTextureView.isAvailable() || mPreviewSize == null) {
            return;
        }
        // The shutter sound is loaded for each session because closeCamera and the capture
        // callback release it.
        mediaActionSound = new MediaActionSound();
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        if (surfaceTexture == null) {
            return;
        }
        // The buffer is sized to the chosen preview size; configureTransform later scales and
        // rotates it to fit the view.
        surfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        final Surface surface = new Surface(surfaceTexture);

        try {
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, mFlashMode);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        mPreviewBuilder.addTarget(surface);
        try {
            // This session outputs only the preview surface; takePicture later builds its own
            // session with an ImageReader surface added.
            mCameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    mPreviewSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                }
            }, null);

            CameraManager cm = (CameraManager) this.getSystemService(CAMERA_SERVICE);
            cm.getCameraCharacteristics(mStrCameraId);
            // The flash menu is built once, so its checked item and the flash icon persist across
            // camera reopens along with mFlashMode.
            if (mPopupMenu == null || mPopupMenu.getMenu().size() == 0) {
                mPopupMenu = new PopupMenu(PhotoFrameActivityV2.this, mBtnFlashSetup);
                int length = 3;
                for (int i = 0; i < length; i++) {
                    // Items get ids 0 to 2 in checkable group 1 with exclusive checking, so
                    // checking one unchecks the others; item 0, OFF, starts checked.
                    mPopupMenu.getMenu().add(1, i, i, convMenuTitle(i));
                    mPopupMenu.getMenu().setGroupCheckable(1, true, true);
                    if (i == 0) {
                        mPopupMenu.getMenu().getItem(0).setChecked(true);
                        mBtnFlashSetup.setImageResource(R.drawable.btn_flashoff);
                    }
                }
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The title is mapped back to an id, so mFlashMode becomes 0, 1 or 2
                        // before the repeating request is reissued with it.
                        mFlashMode = convMenuTitleRev(item.getTitle().toString());
                        item.setChecked(true);
                        if (item.getItemId() == 0) {
                            mBtnFlashSetup.setImageResource(R.drawable.btn_flashoff);
                        } else {
                            mBtnFlashSetup.setImageResource(R.drawable.btn_flashon);
                        }
                        updatePreview();
                        return true;
                    }
                });
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reissues the repeating preview request with continuous autofocus and auto exposure. Only
     * torch mode 2 lights the flash during preview; automatic mode 1 stays OFF here and applies
     * only to the still capture in takePicture.
     */
    protected void updatePreview() {
        if (mCameraDevice == null) {
            return;
        }
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        if (mFlashMode == CaptureRequest.FLASH_MODE_TORCH) {
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }

        // Each call starts a new HandlerThread named CameraPreview for the capture callbacks.
        HandlerThread thread = new HandlerThread("CameraPreview");
        thread.start();
        Handler backgroudHandler = new Handler(thread.getLooper());

        // Runs for every completed preview frame; its dismissDialog call closes the spinner only
        // once the frame is prepared and no capture is in progress.
        CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // The transform and the flag are set inside a runnable posted to the UI thread,
                // where the view transform may be changed.
                if (!isConfigureTransform) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            configureTransform();
                            isConfigureTransform = true;
                        }
                    });
                }
                // previewストリームが開始された時にダイアログを破棄する
                dismissDialog();
            }
        };
        try {
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureListener, backgroudHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the preview, shows a saving spinner and fires one still capture into a JPEG
     * ImageReader; the image is read on a CameraPicture thread and merged on the UI thread.
     */
    protected void takePicture() {
        if (mCameraDevice == null) {
            return;
        }
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            mPreviewSession.stopRepeating();
            showProgress("写真を保存しています。");
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(mCameraDevice.getId());
            ImageReader reader;
            try {
                // The reader first uses the preview size; if that throws, it takes the first JPEG
                // size under 4000 px on both sides. If none is, the loop ends on the last listed
                // size, and with no sizes at all 640 x 480 is kept.
                reader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.JPEG, 1);
            } catch (Exception e) {
                int width = 640;
                int height = 480;
                if (characteristics != null) {
                    Size[] jpegSizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                            .getOutputSizes(ImageFormat.JPEG);
                    if (jpegSizes != null && 0 < jpegSizes.length) {
                        for (int i = 0; i < jpegSizes.length; i++) {
                            width = jpegSizes[i].getWidth();
                            height = jpegSizes[i].getHeight();
                            if (width < 4000 && height < 4000) break;
                        }
                    }
                }
                reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            }

            // The session gets both the reader and the preview surface, but the still request
            // targets only the reader.
            List<Surface> outputSufaces = new ArrayList<>(2);
            outputSufaces.add(reader.getSurface());
            outputSufaces.add(new Surface(mTextureView.getSurfaceTexture()));

            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(reader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // For example portrait, ROTATION_0 mapping to 90, with a 90° sensor gives (90 + 90 +
            // 270) % 360 = 90.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));

            // Photos go to a fixed folder on external storage, named by the capture time down to
            // the millisecond.
            String path = Environment.getExternalStorageDirectory().getPath() + "/Pictures/tohocp/hitsuji/";
            String photoName = getNowDateStr(System.currentTimeMillis()) + ".jpg";
            mImgPath = path + photoName;
            final File file = new File(path, photoName);
            ImageReader.OnImageAvailableListener readerListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        // The JPEG bytes are copied out before the finally block closes the image,
                        // since the buffer belongs to the image.
                        image = reader.acquireLatestImage();
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        final byte[] bytes = new byte[buffer.capacity()];
                        buffer.get(bytes);
                        // Runs on the CameraPicture handler thread. Merging, saving and the popup
                        // touch the views, so they run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                capcharScreen(bytes, file);
                            }
                        });
                    } finally {
                        if (image != null) {
                            image.close();
                        }
                    }
                }
            };

            HandlerThread thread = new HandlerThread("CameraPicture");
            thread.start();
            final Handler backgroudHandler = new Handler(thread.getLooper());

            reader.setOnImageAvailableListener(readerListener, backgroudHandler);
            // SC-04Gで自動フラッシュの場合はフラッシュをOFFにする
            if (android.os.Build.MODEL.equals("SC-04G") && mFlashMode == 1) {
                // On that one model automatic flash, mode 1 or FLASH_MODE_SINGLE, is replaced by
                // OFF; other devices get mFlashMode as is.
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            } else {
                captureBuilder.set(CaptureRequest.FLASH_MODE, mFlashMode);
            }
            // Shutter Sound Play
            mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
            // The shutter sound played above is released when the still capture completes; the
            // next createCameraPreviewSession loads a new one.
            final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    if (mediaActionSound != null) {
                        mediaActionSound.release();
                    }
                }
            };
            // The capture session is configured on the CameraPicture thread and submits the still
            // request once ready; a failed configuration is ignored.
            mCameraDevice.createCaptureSession(outputSufaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        session.capture(captureBuilder.build(), captureListener, backgroudHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                }
            }, backgroudHandler);

            // Asks the media scanner to index the file path; the completion listener does nothing.
            String scanFilePath[] = {path + "/" + photoName};
            String mimeType[] = {"image/jpeg"};
            MediaScannerConnection.scanFile(getApplicationContext(), scanFilePath, mimeType, mScanSavedFileCompleted);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Analytics event sent for each shutter press, including when the capture setup threw
        // CameraAccessException.
        MyGATracker.DEFAULT.trackEvent("羊と鋼の森", "撮影ボタン押下", "", 1L);
    }

    private MediaScannerConnection.OnScanCompletedListener mScanSavedFileCompleted = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
            // NOP
        }
    };

    /**
     * Reapplies the preview transform when the activity itself handles a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureTransform();
    }

    /**
     * Fits the preview buffer into the texture view for the current display rotation, then sets
     * the view's aspect ratio. The buffer rectangle swaps the preview width and height.
     */
    private void configureTransform() {
        if (mTextureView == null || mPreviewSize == null) {
            return;
        }
        WindowManager wm = (WindowManager) getWindowManager();
        int rotation = wm.getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();

        RectF viewRect = new RectF(0, 0, mTextureView.getWidth(), mTextureView.getHeight());
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // rotation - 2 gives -90° for ROTATION_90 (value 1) and 90° for ROTATION_270 (value
            // 3), turning the buffer around the view centre.
            matrix.postRotate((90 * (rotation - 2)), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // An upside-down display needs only a half turn; ROTATION_0 keeps the identity matrix.
            matrix.postRotate(180, centerX, centerY);
        }
        mTextureView.setTransform(matrix);
        // Landscape keeps the preview's width to height ratio and portrait swaps it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        } else {
            mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
        }
    }

    /**
     * Decodes and rotates the capture, crops it to the view's proportions, draws the frame over it
     * at print scale, saves it, registers it with MediaStore, then closes the camera and shows the
     * result popup. It runs on the UI thread because it reads views.
     */
    private void capcharScreen(byte[] bytes, File file) {
        Bitmap captureBitmap = getOptimizedMap(bytes, 1);

        ImageView imageView = (ImageView) findViewById(R.id.frame_image_view);
        // Turning the drawing cache off and on drops any stale cache, so getDrawingCache renders
        // the frame view as it is now.
        imageView.setDrawingCacheEnabled(false);
        imageView.setDrawingCacheEnabled(true);
        Bitmap offBitmap = imageView.getDrawingCache();

        // インカメラの場合
        if (mCurrentCameraId == CameraCharacteristics.LENS_FACING_FRONT) {
            // 鏡像処理
            Matrix flip = new Matrix();
            // For the front camera the frame bitmap is mirrored horizontally; the captured photo
            // is left as is.
            flip.preScale(-1f, 1f);
            offBitmap = Bitmap.createBitmap(offBitmap, 0, 0, offBitmap.getWidth(), offBitmap.getHeight(), flip, false);
        }

        // If the texture view is wider than the frame bitmap, the photo is cropped to the same
        // share of its width, centred. For example a view 1440 px wide over a 1080 px frame gives
        // rate 1.33, so a 3024 px photo keeps 2268 px starting at x = 378.
        double textureViewRate = (double) mTextureView.getWidth() / offBitmap.getWidth();
        if (textureViewRate > 1) {
            int trimedBmpW = (int) Math.round(captureBitmap.getWidth() * (1 / textureViewRate));
            captureBitmap = Bitmap.createBitmap(captureBitmap, Math.round((captureBitmap.getWidth() - trimedBmpW) / 2), 0, trimedBmpW, captureBitmap.getHeight(), null, false);
        }
        // The same centred crop is applied to the height, using the view and frame heights.
        textureViewRate = (double) mTextureView.getHeight() / offBitmap.getHeight();
        if (textureViewRate > 1) {
            int trimedBmpH = (int) Math.round(captureBitmap.getHeight() * (1 / textureViewRate));
            captureBitmap = Bitmap.createBitmap(captureBitmap, 0, Math.round((captureBitmap.getHeight() - trimedBmpH) / 2), captureBitmap.getWidth(), trimedBmpH, null, false);
        }

        // フォトフレームとカメラ画像の合成
        mOffBitmap = createOffBitmap(offBitmap, captureBitmap, getOptimzedScale(offBitmap));

        String filePath = file.getAbsolutePath();
        // The fixed folder may not exist yet, so it and its parents are created first.
        file.getParentFile().mkdirs();
        try {
            // 画像保存処理
            FileOutputStream fos = new FileOutputStream(filePath, true);
            // Written at JPEG quality 90; the stream opens in append mode on a new time-stamped
            // name.
            mOffBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            // 保存画像の存在をAndroidDBに登録
            registAndroidDB(filePath, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The camera is closed before the popup, whose dismiss listener reopens it.
        closeCamera();
        showPopup();
        mProgressDialog.dismiss();
    }

    /**
     * Inserts a MediaStore row pointing at the saved file with its capture time and JPEG mime
     * type, so gallery apps can list it.
     */
    private void registAndroidDB(final String path, final long taken) {
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put("_data", path);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Decodes the JPEG with the given sample size and, when the bitmap is wider than tall, rotates
     * it by getOrientation for the current display rotation. On OutOfMemoryError it frees what it
     * has and retries with double the sample size, for example 1, then 2, then 4, each halving
     * both sides again.
     */
    private Bitmap getOptimizedMap(byte[] bytes, int scale) {
        Bitmap captureBitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            captureBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int w = captureBitmap.getWidth();
            int h = captureBitmap.getHeight();
            if (w > h) {
                int angle = getWindowManager().getDefaultDisplay().getRotation();
                Matrix mtx = new Matrix();
                mtx.postRotate(getOrientation(angle));
                Bitmap rotatedBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, w, h, mtx, false);
                // 回転なしの場合は元の画像がそのまま返るため解放しない
                if (rotatedBitmap != captureBitmap) {
                    captureBitmap.recycle();
                }
                captureBitmap = rotatedBitmap;
            }
        } catch (OutOfMemoryError e) {
            if (captureBitmap != null) {
                captureBitmap.recycle();
            }
            System.gc();
            return getOptimizedMap(bytes, scale * 2);
        }
        return captureBitmap;
    }

    /**
     * Makes a canvas the size of the first bitmap times rate, stretches the second bitmap over it,
     * then draws the first on top. capcharScreen passes the frame first and the photo second, so
     * the frame overlays the photo. On OutOfMemoryError it retries with rate lowered by 0.2, for
     * example 2.0, 1.8, then 1.6.
     */
    private Bitmap createOffBitmap(Bitmap scaled, Bitmap frame, float rate) {
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap((int) Math.floor(scaled.getWidth() * rate), (int) Math.floor(scaled.getHeight() * rate), Bitmap.Config.ARGB_8888);
            Canvas combineImage = new Canvas(newBitmap);
            combineImage.drawBitmap(frame, null, new Rect(0, 0, (int) Math.floor(scaled.getWidth() * rate), (int) Math.floor(scaled.getHeight() * rate)), null);
            combineImage.drawBitmap(scaled, null, new Rect(0, 0, (int) Math.floor(scaled.getWidth() * rate), (int) Math.floor(scaled.getHeight() * rate)), null);
        } catch (OutOfMemoryError oom) {
            if (newBitmap != null) {
                newBitmap.recycle();
            }
            System.gc();
            return createOffBitmap(scaled, frame, (float) (rate - 0.2));
        }
        return newBitmap;
    }

    /**
     * Both divisions are on ints, so each ratio is truncated before it becomes a float, and the
     * larger is returned. For example a 1080 x 1920 frame gives 3508 / 1920 = 1 and 2480 / 1080 =
     * 2, so 2 is used.
     */
    private float getOptimzedScale(Bitmap scaled) {
        float heightRate = A4_HEIGHT_PX / scaled.getHeight();
        float widthRate = A4_WIDTH_PX / scaled.getWidth();
        return (widthRate > heightRate)? widthRate : heightRate;
    }

    @Override
    public void onPause() {
        // Releasing the camera on pause frees it for other apps; onResume opens it again.
        closeCamera();
        super.onPause();
    }

    /**
     * The session and device are nulled after closing, so later calls skip them; the sound object
     * is released but the field keeps it.
     */
    private void closeCamera() {
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mediaActionSound != null) {
            mediaActionSound.release();
        }
    }

    /**
     * Each call makes a new dialog and replaces mProgressDialog, so later dismiss calls act only
     * on the newest one.
     */
    private void showProgress(String msg) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("フォトフレーム");
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Called from preview callbacks and prepareCameraView; the spinner stays until the frame is on
     * screen and no capture is running.
     */
    private void dismissDialog() {
        if (isFramePrepared && !isTakingPhoto) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Formats the time as a 17-digit string from year down to milliseconds, used as the photo file
     * name.
     */
    private String getNowDateStr(long taken) {
        Date date = new Date(taken);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(date);
    }

    /**
     * Shows the saved picture in a popup with the root layout's height, anchored at the bottom. On
     * dismissal it posts to the main looper to re-arm the shutter and reopen the camera.
     */
    private void showPopup() {
        mPopupWindow = new CameraPreviewWindow(this, mImgPath, mOffBitmap);
        RelativeLayout background = (RelativeLayout) findViewById(R.id.tohoco_photo_frame2);
        mPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(background.getHeight());
        mPopupWindow.showAtLocation(background, Gravity.BOTTOM, 0, 0);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        isTakingPhoto = false;
                        prepareCameraView();
                    }
                });
            }
        });
    }

    /**
     * For example ROTATION_0, mapping to 90, with a 270° sensor gives (90 + 270 + 270) % 360 =
     * 270.
     */
    private int getOrientation(int rotation) {
        return (ORIENTATIONS.get(rotation) + mSensorOrientation + 270) % 360;
    }
}
