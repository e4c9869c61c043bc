/*
 * Binds the recent-spots fragment's views after its layout is inflated. It finds the spot list by
 * id, stores it in the target's listView field and forwards each row tap as its position to
 * onListItemClick. It routes close-button taps to onClickMapButton. unbind clears only the list
 * field.
 */
package jp.co.belralor.android.app.maps.search;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class RecentSpotsFragment$$ViewBinder<T extends RecentSpotsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is not in the source layout, so both the list and the
    // close button must exist.
    view = finder.findRequiredView(source, R.id.spotListView, "field 'listView' and method 'onListItemClick'");
    target.listView = (ListView) finder.castView(view, R.id.spotListView, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onListItemClick(position);
      }
    });
    view = finder.findRequiredView(source, R.id.closeButton, "method 'onClickMapButton'");
    // DebouncingOnClickListener drops taps that arrive in quick succession, so a double tap hides
    // the fragment once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clicked) {
        target.onClickMapButton();
      }
    });
  }

  @Override public void unbind(T target) {
    target.listView = null;
  }
}
