/*
 * Connects the bookmark fragment's title text and spot list to their layout views and wires the
 * events: a list item tap calls onListItemClick with its position, and the close button calls
 * onClickMapButton. unbind clears only the two view fields, and the listeners stay on the views.
 */
package jp.co.belralor.android.app.maps.bookmark;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class BookmarkFragment$$ViewBinder<T extends BookmarkFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the layout lacks the id.
    view = finder.findRequiredView(source, R.id.bookmarkTitleText, "field 'titleText'");
    target.titleText = finder.castView(view, R.id.bookmarkTitleText, "field 'titleText'");
    view = finder.findRequiredView(source, R.id.spotListView, "field 'listView' and method 'onListItemClick'");
    target.listView = finder.castView(view, R.id.spotListView, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(
        AdapterView<?> parent,
        View itemView,
        int position,
        long id
      ) {
        target.onListItemClick(position);
      }
    });
    view = finder.findRequiredView(source, R.id.closeButton, "method 'onClickMapButton'");
    // This ButterKnife listener ignores a click that comes right after another one, so a quick
    // double tap closes the fragment only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View clickedView
      ) {
        target.onClickMapButton();
      }
    });
  }

  @Override public void unbind(T target) {
    target.titleText = null;
    target.listView = null;
  }
}
