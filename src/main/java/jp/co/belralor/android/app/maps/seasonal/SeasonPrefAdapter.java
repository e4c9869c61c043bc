/*
 * Shows the entries of Pref.all at one areaKey as ListView rows, one name per row, recycling each
 * row's ViewHolder through its tag.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.R;

public class SeasonPrefAdapter extends BaseAdapter {

    interface OnClickDeleteButtonListener {
        void onClickDeleteButton(int position);
    }

    Context context;
    LayoutInflater layoutInflater = null;
    /**
     * Index into Pref.all; it must be in range, or getCount, getItem and getView throw
     * ArrayIndexOutOfBoundsException.
     */
    int areaKey;

    public SeasonPrefAdapter(Context context, int areaKey) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.areaKey = areaKey;
    }

    @Override
    public int getCount() {
        return Pref.all[areaKey].length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry itself at position, the same element getView reads the name from.
        return Pref.all[areaKey][position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    static class ViewHolder {
        TextView area_name;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeasonPrefAdapter.ViewHolder holder;

        // Reuses the holder stored in the tag when this view was first inflated in the else
        // branch.
        if (convertView != null) {
            holder = (SeasonPrefAdapter.ViewHolder) convertView.getTag();
        } else {
            convertView =
                    layoutInflater.inflate(R.layout.list_item_season_area, parent, false);
            holder = new SeasonPrefAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.area_name.setText(Pref.all[areaKey][position].name);
        return convertView;
    }
}
