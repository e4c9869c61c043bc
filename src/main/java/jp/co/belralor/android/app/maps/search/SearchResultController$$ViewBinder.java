/*
 * Connects the search result screen's clickable views to SearchResultController handlers. bind
 * looks up each of eight views by resource id in the source through the ButterKnife finder. It
 * attaches a debouncing click listener to each view that calls the matching method on the target.
 * The controller calls bind from its onStart with the activity as source. findRequiredView throws
 * when an id is absent from that layout, so every id listed here must be present.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class SearchResultController$$ViewBinder<T extends SearchResultController> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The string only describes the binding in ButterKnife's error message when the view cannot be
    // found.
    view = finder.findRequiredView(source, R.id.closeButton, "method 'onClickCloseButton'");
    // DebouncingOnClickListener ignores a second click that arrives before the first has been
    // handled, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickCloseButton();
      }
    });
    view = finder.findRequiredView(source, R.id.reloadButton, "method 'onClickReloadButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickReloadButton();
      }
    });
    view = finder.findRequiredView(source, R.id.listButton, "method 'onClickListButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickListButton();
      }
    });
    view = finder.findRequiredView(source, R.id.keywordText, "method 'onClickKeywordText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickKeywordText();
      }
    });
    view = finder.findRequiredView(source, R.id.genreNameText, "method 'onClickGenreNameText'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickGenreNameText();
      }
    });
    view = finder.findRequiredView(source, R.id.actionStarView, "method 'onClickStarView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickStarView();
      }
    });
    view = finder.findRequiredView(source, R.id.actionRouteView, "method 'onClickRouteView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickRouteView();
      }
    });
    view = finder.findRequiredView(source, R.id.actionShareView, "method 'onClickShareView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickShareView();
      }
    });
  }

  /**
   * There are no bound fields to clear, and the click listeners stay on their views after unbind.
   */
  @Override public void unbind(T target) {
  }
}
