/*
 * Wires the fragment's back button so each debounced click calls onClickBackButton on the target;
 * unbind has nothing to release.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class RouteSearchInputFragment$$ViewBinder<T extends RouteSearchInputFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails the bind if the layout lacks this id, and the text names the handler
    // in that error.
    view = finder.findRequiredView(source, R.id.routeSearchBackButton, "method 'onClickBackButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackButton();
      }
    });
  }

  @Override
  public void unbind(T target) {
  }
}
