/*
 * Finds each of the four views in a bookmark list row by id and stores it in the row's holder,
 * casting where the field has a narrower type; unbind clears all four fields.
 */
package jp.co.belralor.android.app.maps.bookmark;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class BookmarkListAdapter$ViewHolder$$ViewBinder<T extends BookmarkListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the row layout lacks the id.
    view = finder.findRequiredView(source, R.id.spotNameText, "field 'spotNameText'");
    target.spotNameText = finder.castView(view, R.id.spotNameText, "field 'spotNameText'");
    view = finder.findRequiredView(source, R.id.spotDetailText, "field 'spotDetailText'");
    target.spotDetailText = finder.castView(view, R.id.spotDetailText, "field 'spotDetailText'");
    view = finder.findRequiredView(source, R.id.spotDetailView, "field 'spotDetailView'");
    // The field is a plain View, so no cast is needed.
    target.spotDetailView = view;
    view = finder.findRequiredView(source, R.id.deleteBookmarkBtn, "field 'deleteBtn'");
    target.deleteBtn = finder.castView(view, R.id.deleteBookmarkBtn, "field 'deleteBtn'");
  }

  @Override public void unbind(T target) {
    target.spotNameText = null;
    target.spotDetailText = null;
    target.spotDetailView = null;
    target.deleteBtn = null;
  }
}
