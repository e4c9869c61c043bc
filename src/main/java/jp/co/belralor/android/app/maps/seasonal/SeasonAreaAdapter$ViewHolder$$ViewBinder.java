/*
 * Binds the single TextView of a SeasonAreaAdapter row holder: bind looks up the season_area view
 * in the row and casts it into area_name, and unbind clears that field.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SeasonAreaAdapter$ViewHolder$$ViewBinder<T extends SeasonAreaAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.season_area, "field 'area_name'");
    target.area_name = (TextView) finder.castView(view, R.id.season_area, "field 'area_name'");
  }

  @Override
  public void unbind(final T target) {
    target.area_name = null;
  }
}
