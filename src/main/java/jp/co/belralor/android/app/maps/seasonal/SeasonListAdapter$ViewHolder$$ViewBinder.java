/*
 * Wires a SeasonListAdapter.ViewHolder to its row views through ButterKnife: bind looks up four
 * views by id and casts them into the holder's fields, and unbind clears those fields again.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SeasonListAdapter$ViewHolder$$ViewBinder<T extends SeasonListAdapter.ViewHolder>
  implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // Each lookup is required, so a row layout lacking one of these ids fails at bind time, and
    // the quoted field name appears in that error.
    target.list_title = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.list_title,
        "field 'list_title'"), R.id.list_title, "field 'list_title'");
    target.list_date = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.list_date,
        "field 'list_date'"), R.id.list_date, "field 'list_date'");
    target.new_event = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.new_event,
        "field 'new_event'"), R.id.new_event, "field 'new_event'");
    target.eventImg = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.eventI_img,
        "field 'eventImg'"), R.id.eventI_img, "field 'eventImg'");
  }

  @Override public void unbind(T target) {
    // Nulling the fields drops the holder's references to the row views.
    target.list_title = null;
    target.list_date = null;
    target.new_event = null;
    target.eventImg = null;
  }
}
