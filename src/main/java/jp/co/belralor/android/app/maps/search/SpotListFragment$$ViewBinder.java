/*
 * Connects each view in a SpotListFragment's layout to the fragment's fields and handler methods:
 * bind looks each id up in the source through the finder, stores the view in the matching field,
 * and attaches listeners that forward list, text and button events to the fragment. unbind clears
 * the same fields, so it is meant to run after bind, once the views are no longer needed.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class SpotListFragment$$ViewBinder<T extends SpotListFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is missing, so the layout must
    // contain every id looked up below.
    view = finder.findRequiredView(source, R.id.spotListView, "field 'listView' and method 'onListItemClick'");
    target.listView = finder.castView(view, R.id.spotListView, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          // Only the row position is forwarded; parent, row view and id are dropped, and the
          // fragment finds the spot by that index.
          target.onListItemClick(position);
        }
      });
    view = finder.findRequiredView(source, R.id.keywordView, "field 'keywordView'");
    // Stored without a cast because the field is a plain View.
    target.keywordView = view;
    view = finder.findRequiredView(source, R.id.genreNameView, "field 'genreNameView'");
    target.genreNameView = view;
    view = finder.findRequiredView(source, R.id.keywordText, "field 'keywordText' and method 'onClickKeywordBox'");
    target.keywordText = finder.castView(view, R.id.keywordText, "field 'keywordText'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickKeywordBox();
        }
      });
    view = finder.findRequiredView(source, R.id.genreNameText, "field 'genreNameText' and method 'onClickGenreName'");
    target.genreNameText = finder.castView(view, R.id.genreNameText, "field 'genreNameText'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickGenreName();
        }
      });
    // The map button gets a click handler but no field, so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.mapButton, "method 'onClickMapButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onClickMapButton();
        }
      });
  }

  @Override public void unbind(T target) {
    target.listView = null;
    target.keywordView = null;
    target.genreNameView = null;
    target.keywordText = null;
    target.genreNameText = null;
  }
}
