/*
 * Binds the four row views of a spot list item into a ViewHolder and clears them again. bind finds
 * each required id under the source and casts the two text views and the season image to their
 * field types. The detail container is kept as a plain View. unbind sets all four holder fields
 * back to null.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SpotListAdapter$ViewHolder$$ViewBinder<T extends SpotListAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.spotNameText, "field 'spotNameText'");
    target.spotNameText = finder.castView(view, R.id.spotNameText, "field 'spotNameText'");
    view = finder.findRequiredView(source, R.id.spotDetailText, "field 'spotDetailText'");
    target.spotDetailText = finder.castView(view, R.id.spotDetailText, "field 'spotDetailText'");
    view = finder.findRequiredView(source, R.id.spotDetailView, "field 'spotDetailView'");
    target.spotDetailView = view;
    view = finder.findRequiredView(source, R.id.list_season_img, "field 'seasonImg'");
    target.seasonImg = finder.castView(view, R.id.list_season_img, "field 'seasonImg'");
  }

  @Override public void unbind(T target) {
    target.spotNameText = null;
    target.spotDetailText = null;
    target.spotDetailView = null;
    target.seasonImg = null;
  }
}
