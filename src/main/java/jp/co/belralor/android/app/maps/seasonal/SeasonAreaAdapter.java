/*
 * Shows the eight region names from Pref.regions as a list, one row per region. getView inflates
 * the row layout only when no recycled view is given. It stores the new ViewHolder as that view's
 * tag and then writes the region name for the position.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SeasonAreaAdapter extends BaseAdapter {
  Context context;

  LayoutInflater layoutInflater;

  public SeasonAreaAdapter(final Context context) {
    super();
    this.context = context;
    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    // Row count follows the size of the region table.
    return Pref.regions.size();
  }

  @Override
  public Object getItem(final int position) {
    // The position is used as the region key, which works only because keys run from 0 upward
    // without gaps.
    return Pref.regions.get(position);
  }

  @Override
  public long getItemId(final int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    ViewHolder viewHolder;
    // A recycled row already carries its holder in its tag, which was set when the row was first
    // inflated.
    if (convertView != null) {
      viewHolder = (ViewHolder) convertView.getTag();
    } else {
      convertView = layoutInflater.inflate(R.layout.list_item_season_area, parent, false);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    }
    viewHolder.area_name.setText(Pref.regions.get(position).toString());
    return convertView;
  }

  interface OnClickDeleteButtonListener {
    void onClickDeleteButton(int i);
  }

  static class ViewHolder {
    @Bind(R.id.season_area) TextView area_name;

    ViewHolder(final View view) {
      ButterKnife.bind(this, view);
    }
  }
}
