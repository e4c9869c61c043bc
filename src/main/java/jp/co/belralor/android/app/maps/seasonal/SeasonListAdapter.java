/*
 * Feeds a list of SeasonSpecialItem to a ListView, recycling rows through a ViewHolder stored in
 * each row's tag. Each row shows a title, a formatted date, a new-event marker and a banner image.
 * The banner comes from SeasonImageCache when present; otherwise a SeasonImgLoader fetches it, and
 * the result is applied only if the row still wants that URL.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.R;

public class SeasonListAdapter extends BaseAdapter {
    interface OnClickDeleteButtonListener {
        void onClickDeleteButton(int position);
    }


    Context context;
    LayoutInflater layoutInflater = null;
    List<SeasonSpecialItem> eventList;

    /**
     * The list is kept by reference, so later changes the caller makes to it show through getCount
     * and getView.
     */
    public SeasonListAdapter(Context context, List ev) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.eventList = ev;
    }

    @Override
    public int getCount() {
        return this.eventList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.eventList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    static class ViewHolder {
        TextView list_title;
        TextView list_date;
        ImageView new_event;
        ImageView eventImg;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled view already carries its holder in the tag, set when it was first inflated in
        // the else branch.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView =
                    layoutInflater.inflate(R.layout.list_item_season_result_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        holder.list_title.setTextSize(18.0f);
        holder.list_date.setTextSize(13.0f);
        if (eventList.get(position).getNewEventData()) {
            holder.new_event.setVisibility(ImageView.VISIBLE);
        } else {
            holder.new_event.setVisibility(ImageView.GONE);
        }
        holder.eventImg.setVisibility(ImageView.VISIBLE);
        // Clearing the tag first means a pending download started for this view's previous row no
        // longer matches, and its result is dropped when it finishes.
        holder.eventImg.setTag(null);
        if (eventList.get(position).getKeyData() != null) {
            final Uri uri = Uri.parse("http://special-images.example/f/special/img/top/bnr_top_pickup_" + eventList.get(position).getKeyData() + ".png");
            final ViewHolder viewHolder = holder;
            Bitmap bitmap = SeasonImageCache.getImage(uri.toString());
            if (bitmap == null) {
                Uri.Builder builder = uri.buildUpon();

                // ImageViewにユニークなidを設定
                viewHolder.eventImg.setTag(uri);
                viewHolder.eventImg.setImageDrawable(null);

                // The callback compares tags by reference; each getView call parses a new Uri, so
                // only the most recent request for this view passes. A failed download passes null
                // and leaves the image empty.
                SeasonImgLoader loader = new SeasonImgLoader(new SeasonImgLoader.Callback() {
                    @Override
                    public void onFinishLoading(Bitmap bitmap) {
                        // 設定されたuniqueIdが一緒の時だけImageViewに
                        // イメージを貼り付ける
                        if (viewHolder.eventImg.getTag() == uri) {
                            viewHolder.eventImg.setImageBitmap(bitmap);
                        }
                    }
                });
                loader.execute(builder);
            } else {
                holder.eventImg.setImageBitmap(bitmap);
            }

        } else {
            holder.eventImg.setImageResource(R.drawable.no_image);
        }

        holder.list_title.setText(this.eventList.get(position).getTitleData());
        String date = this.eventList.get(position).getDateData();
        // getDateData must have at least 8 characters laid out as yyyyMMdd, which becomes
        // yyyy年MM月dd日; anything shorter throws StringIndexOutOfBoundsException.
        holder.list_date.setText(date.substring(0, 4) + "年" + date.substring(4, 6) + "月" + date.substring(6, 8) + "日");

        return convertView;
    }

}
