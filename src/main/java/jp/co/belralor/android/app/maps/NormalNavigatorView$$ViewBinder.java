/*
 * Wires the views of a NormalNavigatorView after its layout is inflated. bind looks up each
 * required view by resource id, stores four of them in the target's package-private fields and
 * gives six of them a click handler that calls the matching target method. unbind clears the four
 * fields again. findRequiredView's last argument names the field and method for the error raised
 * when the id is missing from the layout.
 */
package jp.co.belralor.android.app.maps;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

// Generated code from Butter Knife. Do not modify!
public class NormalNavigatorView$$ViewBinder<T extends jp.co.belralor.android.app.maps.NormalNavigatorView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.normalNavigatorKeywordBox, "field 'keywordTextView' and method 'onClickKeywordBox'");
    target.keywordTextView = finder.castView(view, R.id.normalNavigatorKeywordBox, "field 'keywordTextView'");
    // DebouncingOnClickListener drops repeated clicks that arrive before the previous one has been
    // handled, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickKeywordBox();
      }
    });
    // The clear icon is stored as a plain View, so no cast is needed.
    view = finder.findRequiredView(source, R.id.NormalNavigatorKeywordClearIcon, "field 'keywordClearIcon' and method 'onClickKeywordClearIcon'");
    target.keywordClearIcon = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickKeywordClearIcon();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonNormalNavigatorArrow, "field 'arrowView' and method 'onClickNormalNavigatorArrow'");
    target.arrowView = finder.castView(view, R.id.buttonNormalNavigatorArrow, "field 'arrowView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // Only this handler passes the clicked view on; the other target methods take no argument.
        target.onClickNormalNavigatorArrow(p0);
      }
    });
    // newEventMenu gets a field but no click handler.
    view = finder.findRequiredView(source, R.id.new_event_menu, "field 'newEventMenu'");
    target.newEventMenu = finder.castView(view, R.id.new_event_menu, "field 'newEventMenu'");
    view = finder.findRequiredView(source, R.id.buttonNormalNavigatorGenre, "method 'onClikGenreButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClikGenreButton();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonNormalNavigatorNavi, "method 'onClickRouteButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickRouteButton();
      }
    });
    view = finder.findRequiredView(source, R.id.buttonNormalNavigatorMenu, "method 'onClickMenuButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickMenuButton();
      }
    });
  }

  /**
   * Only the fields are reset. The click listeners stay on the old views, which
   * NormalNavigatorView.resetView removes before binding again.
   */
  @Override public void unbind(T target) {
    target.keywordTextView = null;
    target.keywordClearIcon = null;
    target.arrowView = null;
    target.newEventMenu = null;
  }
}
