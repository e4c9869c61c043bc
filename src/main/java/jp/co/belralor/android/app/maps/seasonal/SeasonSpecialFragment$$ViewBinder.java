/*
 * Connects the fragment's fields and click handlers to its inflated layout. bind looks up each
 * view by resource id, casts it into the matching target field, and attaches listeners that pass
 * list taps and button clicks to the fragment's handler methods. unbind clears the same fields.
 * The fragment calls bind from onCreateView and unbind from onDestroyView.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class SeasonSpecialFragment$$ViewBinder<T extends SeasonSpecialFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only goes into the error message raised when the view is missing or
    // has the wrong type.
    view = finder.findRequiredView(source, R.id.noticeTitleText, "field 'titleText'");
    target.titleText = (TextView) finder.castView(view, R.id.noticeTitleText, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.noticeListView, "field 'listView' and method 'onListItemClick'");
    target.listView = (ListView) finder.castView(view, R.id.noticeListView, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
          // Only the row position reaches the fragment; the parent, item view and row id are
          // dropped.
          target.onListItemClick(position);
        }
      });
    view = finder.findRequiredView(source, R.id.seasonBackButton, "field 'backButton' and method 'onClickBackButton'");
    target.backButton = (ImageView) finder.castView(view, R.id.seasonBackButton, "field 'backButton'");
    // The debouncing listener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap runs the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onClickBackButton();
        }
      });
    view = finder.findRequiredView(source, R.id.season_here, "field 'seasonHere' and method 'onClickSeasonHere'");
    target.seasonHere = (Button) finder.castView(view, R.id.season_here, "field 'seasonHere'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onClickSeasonHere();
        }
      });
    // The close button gets a click handler but no field, which is why unbind clears four fields
    // rather than five.
    view = finder.findRequiredView(source, R.id.closeButton, "method 'onClickMapButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View clicked) {
          target.onClickMapButton();
        }
      });
  }

  @Override public void unbind(T target) {
    target.titleText = null;
    target.listView = null;
    target.backButton = null;
    target.seasonHere = null;
  }
}
