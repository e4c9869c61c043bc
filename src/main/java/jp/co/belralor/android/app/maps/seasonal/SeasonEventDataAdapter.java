/*
 * Lists SeasonSpot results with a title, subtitle text and thumbnail, plus a trailing "もっとみる" row
 * when more results may remain. getCount decides whether that extra row exists, and getView fills
 * either that row or a spot row. Thumbnails are looked up in SeasonImageCache by URL; on a miss, a
 * SeasonImgLoader callback draws the image only if the row still expects the same image key.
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

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.R;

public class SeasonEventDataAdapter extends BaseAdapter {

  List<SeasonSpot> spotList;
  Context context;
  LayoutInflater layoutInflater;
  /**
   * Total number of hits reported for the search, which may be larger than the number of spots
   * loaded so far.
   */
  int numFound;

  public SeasonEventDataAdapter(final Context context, final List<SeasonSpot> list,
      final int numFound) {
    super();
    this.context = context;
    layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    spotList = list;
    this.numFound = numFound;
  }

  @Override
  public int getCount() {
    // The extra row appears when not all hits are loaded and the loaded count is a multiple of 20.
    // For example, 40 of 95 gives 41 rows, 40 of 40 gives 40, and 35 of 95 gives 35. An empty list
    // with a nonzero total also gets one extra row.
    if (spotList.size() != numFound && spotList.size() % 20 == 0) {
      return spotList.size() + 1;
    }
    return spotList.size();
  }

  @Override
  public Object getItem(final int position) {
    return spotList.get(position);
  }

  @Override
  public long getItemId(final int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    ViewHolder viewHolder;
    if (convertView != null) {
      viewHolder = (ViewHolder) convertView.getTag();
    } else {
      convertView = layoutInflater.inflate(R.layout.list_item_season_result_item, parent, false);
      viewHolder = new ViewHolder(convertView);
      convertView.setTag(viewHolder);
    }
    // A recycled row may carry state from another position, so the arrow visibility, the image and
    // both text sizes are reset first.
    viewHolder.listRightArrow.setVisibility(View.GONE);
    viewHolder.seasonImg.setImageBitmap(null);
    viewHolder.list_title.setTextSize(15);
    viewHolder.list_date.setTextSize(11);
    //もっと見る
    if (position >= spotList.size()) {
      viewHolder.list_title.setText("もっとみる");
      viewHolder.seasonImg.setVisibility(View.GONE);
      viewHolder.list_date.setVisibility(View.GONE);
    } else {
      // The tag records which image key this row expects. A null key becomes the string "null",
      // and no load callback is created for a null key.
      viewHolder.seasonImg.setTag(spotList.get(position).getImgKey() + "");
      final String imgKey = spotList.get(position).getImgKey();
      viewHolder.seasonImg.setVisibility(View.VISIBLE);
      viewHolder.list_date.setVisibility(View.VISIBLE);
      viewHolder.list_title.setText(spotList.get(position).getName());

      if (spotList.get(position).getExtraData() != null) {
        spotList.get(position).getExtraData();
      }
      final String str = spotList.get(position).makeSubtitleText();
      viewHolder.list_date.setText(str);
      if (imgKey != null) {
        final Uri uri = Uri.parse("http://img.example/f/img/special/" + spotList.get(position).getImgEvenKey() + "/"
            + spotList.get(position).getImgKey());

        // On a miss, a SeasonImgLoader reports the bitmap through its callback. The holder may be
        // reused for another position in the meantime, so the callback compares the tag with the
        // key captured here before drawing.
        if (SeasonImageCache.getImage(uri.toString()) == null) {
          final ViewHolder holder = viewHolder;
          final Uri.Builder builder = uri.buildUpon();
          final SeasonImgLoader imgLoader = new SeasonImgLoader(
              new SeasonImgLoader.Callback() {
                @Override
                public void onFinishLoading(final Bitmap bitmap) {
                  if (imgKey != null) {
                    if (imgKey.equals(holder.seasonImg.getTag())) {
                      holder.seasonImg.setImageBitmap(bitmap);
                    }
                  }
                }
              }
          );
          imgLoader.execute(builder);
        } else {
          viewHolder.seasonImg.setImageBitmap(SeasonImageCache.getImage(uri.toString()));
        }
      } else {
        viewHolder.seasonImg.setImageResource(R.drawable.no_image);
      }
    }
    return convertView;
  }

  interface OnClickDeleteButtonListener {
    void onClickDeleteButton(int i);
  }

  static class ViewHolder {
    @Bind(R.id.list_title) TextView list_title;
    @Bind(R.id.list_date) TextView list_date;
    @Bind(R.id.listRightArrow) ImageView listRightArrow;
    @Bind(R.id.season_special_img) ImageView seasonImg;

    ViewHolder(final View view) {
      ButterKnife.bind(this, view);
    }

  }


}
