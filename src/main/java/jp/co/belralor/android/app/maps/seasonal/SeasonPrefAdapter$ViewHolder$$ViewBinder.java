/*
 * Binds the single area_name TextView of a SeasonPrefAdapter.ViewHolder from id season_area
 * through ButterKnife, and clears it on unbind.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SeasonPrefAdapter$ViewHolder$$ViewBinder<T extends SeasonPrefAdapter.ViewHolder>
  implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    // Required lookup, so a layout without season_area fails at bind time.
    target.area_name = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.season_area,
        "field 'area_name'"), R.id.season_area, "field 'area_name'");
  }

  @Override public void unbind(T target) {
    target.area_name = null;
  }
}
