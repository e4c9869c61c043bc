/*
 * Builds one list row per bookmarked spot, reusing recycled rows through a holder kept in the
 * row's tag. Each row shows the spot name and a subtitle, with a coupon icon when the spot has a
 * coupon. Its delete button reports the row position to the listener given to the constructor.
 */
package jp.co.belralor.android.app.maps.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class BookmarkListAdapter extends ArrayAdapter<BaseSpot> {

    interface OnClickDeleteButtonListener {
        void onClickDeleteButton(int position);
    }

    /**
     * The same list is handed to the superclass; getView reads rows from it directly.
     */
    private List<BaseSpot> spots;
    private OnClickDeleteButtonListener listener;

    public BookmarkListAdapter(Context context, List<BaseSpot> spots, OnClickDeleteButtonListener listener) {
        super(context, R.layout.list_item_bookmark, spots);
        this.spots = spots;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookmarkListAdapter.ViewHolder holder = null;

        // A recycled row already carries its holder in the tag; a new row is inflated and tagged
        // once.
        if (convertView != null) {
            holder = (BookmarkListAdapter.ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_bookmark,parent,false);
            holder = new BookmarkListAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        }

        BaseSpot spot = spots.get(position);
        holder.spotNameText.setText(spot.getName());
        String subtitleText = spot.makeSubtitleText();
        holder.spotDetailText.setText(subtitleText + "  ");  // 右側にmargin確保
        // The detail view is hidden when the subtitle is null or empty, even though the text was
        // already set.
        holder.spotDetailView.setVisibility(subtitleText != null && subtitleText.length() != 0 ? View.VISIBLE : View.GONE);
        // A 0 resource means no drawable on that side, so only coupon spots get a right-hand icon.
        holder.spotDetailText.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, spot.hasCoupon() ? R.drawable.spot_coupon : 0, 0);
        // A new listener is set on every bind, so a recycled row reports its current position.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickDeleteButton(position);
            }
        });

        return convertView;
    }

    static class ViewHolder {

        TextView spotNameText;
        TextView spotDetailText;
        View spotDetailView;
        ImageView deleteBtn;

        ViewHolder (View view) {
            // Fills the four view fields from the row through ButterKnife's binder for this
            // holder.
            ButterKnife.bind(this, view);
        }
    }
}
