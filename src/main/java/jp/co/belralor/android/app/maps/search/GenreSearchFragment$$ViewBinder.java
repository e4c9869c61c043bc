/*
 * Connects the genre search fragment's layout to its fields and click handlers. bind looks up each
 * required view by id in source, casts it to the field's type where needed and stores it on the
 * target, then attaches debounced click listeners that call the fragment's public handler methods.
 * unbind clears only the six view fields; the four click listeners stay attached to their views.
 * bind has to run after the layout is inflated and before the fragment reads any of these fields.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class GenreSearchFragment$$ViewBinder<T extends GenreSearchFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from source, and the quoted description names
    // the field in that error; this field is a plain View, so no cast follows.
    view = finder.findRequiredView(source, R.id.bigGenreSearchBackButton, "field 'bigGenreSearchBackButton'");
    target.bigGenreSearchBackButton = view;
    view = finder.findRequiredView(source, R.id.genreSearchIcons, "field 'genreSearchIcons'");
    target.genreSearchIcons = finder.<LinearLayout>castView(view, R.id.genreSearchIcons, "field 'genreSearchIcons'");
    view = finder.findRequiredView(source, R.id.genreSearchTitle, "field 'genreSearchTitleTextView'");
    target.genreSearchTitleTextView = finder.<TextView>castView(view, R.id.genreSearchTitle, "field 'genreSearchTitleTextView'");
    view = finder.findRequiredView(source, R.id.genreListLayout, "field 'genreListLayout'");
    target.genreListLayout = finder.<LinearLayout>castView(view, R.id.genreListLayout, "field 'genreListLayout'");
    view = finder.findRequiredView(source, R.id.genreListTitle, "field 'genreListTitleTextView'");
    target.genreListTitleTextView = finder.<TextView>castView(view, R.id.genreListTitle, "field 'genreListTitleTextView'");
    view = finder.findRequiredView(source, R.id.genreSearchScrollView, "field 'scrollView'");
    target.scrollView = finder.<ScrollView>castView(view, R.id.genreSearchScrollView, "field 'scrollView'");
    // The close button and the three special genre boxes are looked up only to receive listeners
    // and are never stored on the target, which is why unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.closeButton, "method 'onClickBackButton'");
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap reaches
    // onClickBackButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickBackButton();
      }
    });
    view = finder.findRequiredView(source, R.id.genreBoxOtherGourmet, "method 'onClickOtherGourmet'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickOtherGourmet();
      }
    });
    view = finder.findRequiredView(source, R.id.genreBoxOtherSeasonSpecial, "method 'onClickOtherSeason'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickOtherSeason();
      }
    });
    view = finder.findRequiredView(source, R.id.genreBoxDailySpa, "method 'onClickDailySpa'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClickDailySpa();
      }
    });
  }

  /**
   * Drops the references to the bound views so the fragment stops holding them after its view is
   * destroyed.
   */
  @Override public void unbind(T target) {
    target.bigGenreSearchBackButton = null;
    target.genreSearchIcons = null;
    target.genreSearchTitleTextView = null;
    target.genreListLayout = null;
    target.genreListTitleTextView = null;
    target.scrollView = null;
  }
}
