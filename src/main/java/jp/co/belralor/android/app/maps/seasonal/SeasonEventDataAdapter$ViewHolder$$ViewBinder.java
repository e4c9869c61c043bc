/*
 * Binds the four views of a SeasonEventDataAdapter row holder. bind looks up the title, date,
 * arrow and image views by ID in the row and casts each into its holder field, and unbind sets all
 * four fields back to null.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SeasonEventDataAdapter$ViewHolder$$ViewBinder<T extends SeasonEventDataAdapter.ViewHolder>
    implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails at bind time if the row layout lacks this ID, so every ID listed here
    // must exist in the layout.
    view = finder.findRequiredView(source, R.id.list_title, "field 'list_title'");
    target.list_title = (TextView) finder.castView(view, R.id.list_title, "field 'list_title'");
    view = finder.findRequiredView(source, R.id.list_date, "field 'list_date'");
    target.list_date = (TextView) finder.castView(view, R.id.list_date, "field 'list_date'");
    view = finder.findRequiredView(source, R.id.listRightArrow, "field 'listRightArrow'");
    target.listRightArrow = (ImageView) finder.castView(view, R.id.listRightArrow, "field 'listRightArrow'");
    view = finder.findRequiredView(source, R.id.season_special_img, "field 'seasonImg'");
    target.seasonImg = (ImageView) finder.castView(view, R.id.season_special_img, "field 'seasonImg'");
  }

  @Override
  public void unbind(final T target) {
    target.list_title = null;
    target.list_date = null;
    target.listRightArrow = null;
    target.seasonImg = null;
  }
}
