/*
 * Connects the fields of a search result header to the views found under a source by resource id,
 * and disconnects them again. bind looks up each required id through the Finder. It stores the two
 * container rows as plain View and casts the other five to their declared field types. unbind sets
 * all seven fields back to null. The quoted string passed with each id names the field, so the
 * Finder can say which one was not found or had the wrong type.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SearchResultHeaderView$$ViewBinder<T extends SearchResultHeaderView> implements ButterKnife.ViewBinder<T> {
  /**
   * The lookups must succeed before the fields are used, since the header's show methods read
   * these fields with no null checks.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.keywordView, "field 'keywordView'");
    target.keywordView = view;
    view = finder.findRequiredView(source, R.id.genreNameView, "field 'genreNameView'");
    target.genreNameView = view;
    view = finder.findRequiredView(source, R.id.keywordText, "field 'keywordText'");
    target.keywordText = finder.castView(view, R.id.keywordText, "field 'keywordText'");
    view = finder.findRequiredView(source, R.id.genreNameText, "field 'genreNameText'");
    target.genreNameText = finder.castView(view, R.id.genreNameText, "field 'genreNameText'");
    view = finder.findRequiredView(source, R.id.addressText, "field 'addressText'");
    target.addressText = finder.castView(view, R.id.addressText, "field 'addressText'");
    view = finder.findRequiredView(source, R.id.elevationText, "field 'elevationText'");
    target.elevationText = finder.castView(view, R.id.elevationText, "field 'elevationText'");
    view = finder.findRequiredView(source, R.id.reloadButton, "field 'reloadButton'");
    target.reloadButton = finder.castView(view, R.id.reloadButton, "field 'reloadButton'");
  }

  /**
   * After this runs the target no longer holds its views, and any show call on it would reach a
   * null field.
   */
  @Override public void unbind(T target) {
    target.keywordView = null;
    target.genreNameView = null;
    target.keywordText = null;
    target.genreNameText = null;
    target.addressText = null;
    target.elevationText = null;
    target.reloadButton = null;
  }
}
