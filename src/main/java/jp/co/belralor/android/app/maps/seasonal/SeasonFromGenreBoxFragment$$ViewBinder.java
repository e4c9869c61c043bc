/*
 * Wires SeasonFromGenreBoxFragment to its layout. bind fills the title text, list and seasonHere
 * fields, sends list item clicks to onClickSeasonHere with the tapped position, and sends the
 * close and back buttons to onClickMapButton and onClickBackButton. unbind clears the three fields
 * only; the listeners stay attached to the views.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.co.belralor.android.app.maps.R;

public class SeasonFromGenreBoxFragment$$ViewBinder<T extends SeasonFromGenreBoxFragment>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.noticeTitleText, "field 'titleText'");
    target.titleText = (TextView) finder.castView(view, R.id.noticeTitleText, "field 'titleText'");
    // The row position, not the id argument, is passed on, so the fragment looks up its event list
    // by position.
    view = finder.findRequiredView(source, R.id.noticeListView, "field 'listView' and method 'onClickSeasonHere'");
    target.listView = (ListView) finder.castView(view, R.id.noticeListView, "field 'listView'");
    ((AdapterView<?>) view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(
          AdapterView<?> parent,
          View itemView,
          int position,
          long id
        ) {
          target.onClickSeasonHere(position);
        }
      });
    view = finder.findRequiredView(source, R.id.season_here, "field 'seasonHere'");
    target.seasonHere = (Button) finder.castView(view, R.id.season_here, "field 'seasonHere'");
    view = finder.findRequiredView(source, R.id.closeButton, "method 'onClickMapButton'");
    // DebouncingOnClickListener drops rapid repeat clicks, so a quick double tap runs the handler
    // once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClickMapButton();
        }
      });
    view = finder.findRequiredView(source, R.id.seasonBackButton, "method 'onClickBackButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClickBackButton();
        }
      });
  }

  @Override
  public void unbind(final T target) {
    target.titleText = null;
    target.listView = null;
    target.seasonHere = null;
  }
}
