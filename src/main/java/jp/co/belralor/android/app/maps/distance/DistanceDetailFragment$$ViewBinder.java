/*
 * Connects the two buttons of the distance detail layout to DistanceDetailFragment. bind finds
 * each view by id in source and gives it a debouncing click listener that calls the matching
 * method on target.
 */
package jp.co.belralor.android.app.maps.distance;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class DistanceDetailFragment$$ViewBinder<T extends DistanceDetailFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used in the error findRequiredView throws when the id is absent,
    // so both ids must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.distance_backbutton, "method 'onClickDistanceBackButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickDistanceBackButton();
      }
    });
    view = finder.findRequiredView(source, R.id.run_kyorisoku_button, "method 'onClickRunKyorisokuButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickRunKyorisokuButton();
      }
    });
  }

  /**
   * Nothing to release, because no view references are stored on target.
   */
  @Override public void unbind(T target) {
  }
}
