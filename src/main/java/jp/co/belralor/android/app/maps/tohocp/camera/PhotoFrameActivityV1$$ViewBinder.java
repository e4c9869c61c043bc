/*
 * Binds the camera overlay views to PhotoFrameActivityV1. bind looks up each required view by id
 * in the source and stores it in the activity's package-visible fields. It routes clicks on the
 * cancel, flash, switch-camera and shutter buttons through DebouncingOnClickListener to the
 * matching onClick methods. unbind clears the same six fields; the click listeners stay on the
 * views.
 */
package jp.co.belralor.android.app.maps.tohocp.camera;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

/**
 * ViewのBinding
 */
public class PhotoFrameActivityV1$$ViewBinder<T extends PhotoFrameActivityV1> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error quoting this description when the id is absent from the
    // inflated overlay layout.
    view = finder.findRequiredView(source, R.id.tohocp_photo_frame, "field 'bokuasuPhotoFrame'");
    target.bokuasuPhotoFrame = (View) view;
    view = finder.findRequiredView(source, R.id.frame_image_view, "field 'frameImageView'");
    // castView casts the found view to the field's declared type, ImageView here, and uses the
    // same description if the cast fails.
    target.frameImageView = finder.castView(view, R.id.frame_image_view, "field 'frameImageView'");
    view = finder.findRequiredView(source, R.id.photo_cancel_btn, "field 'photoCancelBtn' and method 'onClickPhotoCancelBtn'");
    target.photoCancelBtn = finder.castView(view, R.id.photo_cancel_btn, "field 'photoCancelBtn'");
    // DebouncingOnClickListener drops clicks that repeat in quick succession, so a double tap
    // doesn't run the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickPhotoCancelBtn(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.flash_setup_btn, "field 'flashSetupBtn' and method 'onClickFlashSetupBtn'");
    target.flashSetupBtn = finder.castView(view, R.id.flash_setup_btn, "field 'flashSetupBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickFlashSetupBtn(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.switch_camera_btn, "field 'switchCameraBtn' and method 'onClickSwitchCameraBtn'");
    target.switchCameraBtn = finder.castView(view, R.id.switch_camera_btn, "field 'switchCameraBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickSwitchCameraBtn(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.shutter_btn, "field 'shutterBtn' and method 'onClickShutterBtn'");
    target.shutterBtn = finder.castView(view, R.id.shutter_btn, "field 'shutterBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickShutterBtn(p0);
      }
    });
  }

  /**
   * Only the view fields are nulled; the activity keeps its other state and can be bound again to
   * a newly inflated overlay.
   */
  @Override public void unbind(T target) {
    target.bokuasuPhotoFrame = null;
    target.frameImageView = null;
    target.photoCancelBtn = null;
    target.flashSetupBtn = null;
    target.switchCameraBtn = null;
    target.shutterBtn = null;
  }
}
