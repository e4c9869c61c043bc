/*
 * Drives the photo-frame camera activity on cameras registered through ShadowCamera. The first
 * test uses a back and a front camera with both permissions granted. It checks that the frame is
 * shown and its file written, takes a photo and shares it from the preview window. The second uses
 * one front camera without flash or storage permission. It checks that a refused request returns
 * to the preview and that, once granted, the photo is saved into a folder made at that point. Each
 * photo is a shutter click followed by a forced autofocus callback.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.R;

/** The photo-frame camera (Camera1): frame, photo, saved file, share. */
public class PhotoFrameJobsTest extends AppTestBase {

    @Test
    public void frameIsShownAndFramedPhotoIsSavedAndOfferedForSharing() throws Exception {
        // the device: a back camera (id 0) and a front one (id 1), a Pictures folder, permissions granted
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted from the start here, so the shutter goes straight to the photo.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PhotoFrameActivityV1 activity = startWithFrame(app);
        // Starting with frame "default" writes default_rev.png under the hitsuji frame folder.
        assertTrue(new File(pictures, "tohocp/hitsuji/frame/default_rev.png").exists());

        // The shutter only starts focusing. focus() delivers the callback that takes the picture.
        activity.findViewById(R.id.shutter_btn).performClick();
        focus(activity);

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof CameraPreviewWindow && popup.isShowing());
        // Only .jpg files are counted, so the frame folder inside does not count.
        File[] photos = new File(pictures, "tohocp/hitsuji").listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        assertTrue(photos[0].length() > 0);

        popup.getContentView().findViewById(R.id.preview_window_twitter_btn).performClick();
        // Sharing starts an activity for result with the Twitter request code and carries the JPEG
        // as EXTRA_STREAM.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraPreviewWindow.SNS.Twitter.requestCode, share.requestCode);
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        assertEquals("image/jpeg", share.intent.getType());
        assertNotNull((Uri) share.intent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void frontCameraWithoutFlash_storageDeniedThenGranted_photoGetsItsFolder() throws Exception {
        // a tablet: one camera (id 0) facing front, without a flash, and no Pictures folder yet
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Camera device = Camera.open(0);
        device.getParameters().remove("flash-mode-values");
        device.getParameters().remove("flash-mode");
        device.release();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        PhotoFrameActivityV1 activity = startWithFrame(app);
        // With only id 0 registered, the activity opens that front camera.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // the shutter asks for storage, and the user says no: back to the preview
        View shutter = activity.findViewById(R.id.shutter_btn);
        shutter.performClick();
        focus(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Robolectric records the request but does not answer it, so the denial is delivered by
        // calling onRequestPermissionsResult directly.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial, no dialog stays open and the shutter can be pressed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shutter.isShown() && shutter.isClickable());

        // allowed: the first photo makes its folder
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shutter.performClick();
        focus(activity);
        // Pictures was not made beforehand, so this folder's photo shows that the app created
        // Pictures/tohocp/hitsuji.
        File[] photos = new File(Environment.getExternalStorageDirectory(), "Pictures/tohocp/hitsuji")
                .listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, photos.length);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    /**
     * Registers a camera with ShadowCamera under id. orientation is the sensor angle in degrees.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Started as the campaign spot's camera button starts it; returns once its frame is shown. */
    private static PhotoFrameActivityV1 startWithFrame(Application app) {
        Intent intent = new Intent(app, PhotoFrameActivityV1.class).putExtra("frame", "default");
        PhotoFrameActivityV1 activity = Robolectric.buildActivity(PhotoFrameActivityV1.class, intent).setup().get();
        ImageView frame = activity.findViewById(R.id.frame_image_view);
        // The frame image arrives after setup, so the test waits until the view has a drawable.
        runUntil(() -> frame.getDrawable() != null);
        return activity;
    }

    /** The camera finishes focusing, which takes the picture. */
    private static void focus(PhotoFrameActivityV1 activity) throws Exception {
        // mCamera is private, so it is read by reflection to reach the camera the activity opened.
        Field field = PhotoFrameActivityV1.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity);
        ((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(camera)).invokeAutoFocusCallback(true, camera);
        idle(200);
    }
}
