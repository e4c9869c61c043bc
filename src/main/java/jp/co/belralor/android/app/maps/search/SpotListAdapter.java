/*
 * List adapter for spot search results. Each row shows a spot's name and its subtitle, with a
 * coupon marker when the spot has a coupon, and a season spot also gets an image. Rows are reused
 * through a ViewHolder kept in the row's tag. A season image comes from SeasonImageCache when
 * present and is otherwise loaded in the background. A tag check makes sure a late result lands
 * only on the row that asked for it.
 */
package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.seasonal.SeasonImageCache;
import jp.co.belralor.android.app.maps.seasonal.SeasonImgLoader;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class SpotListAdapter extends ArrayAdapter<BaseSpot> {

	/**
	 * Kept as the same list passed to ArrayAdapter; getView reads each row's spot from it by
	 * position.
	 */
	private List<BaseSpot> spots;
	
	public SpotListAdapter(Context context, List<BaseSpot> spots){
		super(context, R.layout.list_item_spot_result_table, spots);
		this.spots = spots;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {  
		    ViewHolder holder;
		    // A reused row already carries its holder in its tag, so no lookups or binding are
		    // repeated.
		    if (convertView != null) {
				holder = (ViewHolder)convertView.getTag();
		    } else {
		        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_spot_result_table, parent,
		                false);
		        holder = new ViewHolder(convertView);
		        convertView.setTag(holder);
		    }

			// Use holder!
			BaseSpot spot = spots.get(position);
			holder.spotNameText.setText(spot.getName());
			String spotDetailText = spot.makeSubtitleText();
			// A null subtitle is written as the text "null  ", but the next line hides the detail
			// row in that case.
			holder.spotDetailText.setText(spotDetailText + "  ");
            holder.spotDetailView.setVisibility((spotDetailText == null || spotDetailText.length() == 0) ? View.GONE : View.VISIBLE);

			// Set Coupon
            holder.spotDetailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, spot.hasCoupon() ? R.drawable.spot_coupon : 0, 0);

			// Season Image
			holder.seasonImg.setImageBitmap(null);
			// The image and tag are cleared because the row may be reused from another spot, and a
			// cleared tag makes any earlier pending load fail its check.
			holder.seasonImg.setTag(null);
			// Exact class match, so subclasses of SeasonSpot are handled like plain spots and
			// their image is hidden.
			if (spot.getClass().equals(SeasonSpot.class)) {
	             holder.seasonImg.setVisibility(View.VISIBLE);
	             final SeasonSpot seasonSpot = (SeasonSpot) spot;
	             if (seasonSpot.getImgKey() != null) {
	                 String path = "http://images.example/f/img/special/"+ seasonSpot.getImgEvenKey() +"/"+seasonSpot.getImgKey();
	                 final Uri uri = Uri.parse(path);
	                 if (SeasonImageCache.getImage(uri.toString()) == null) {
	
	                     Uri.Builder builder = uri.buildUpon();
	
	                     // Image loading callback; the tag guards against a recycled row
	                	 holder.seasonImg.setTag(uri);
	                     SeasonImgLoader.Callback callback = new SeasonImgLoader.Callback() {
	
	                         @Override
	                         public void onFinishLoading(Bitmap bitmap) {
	                         	 // Identity check against this Uri, so a row reused or retagged in
	                         	 // the meantime drops the result.
	                         	 if (holder.seasonImg.getTag() == uri) {
	                            		holder.seasonImg.setImageBitmap(bitmap);
	                             }
	                         }
	                     };

	                     new SeasonImgLoader(callback).execute(builder);

	                 } else {
	                	 holder.seasonImg.setImageBitmap(SeasonImageCache.getImage(uri.toString()));
	                 }
	             } else {
	            	 // A season spot with no image key shows the placeholder.
	            	 holder.seasonImg.setImageResource(R.drawable.no_image);
	             }
			} else {
				// Non-season rows hide the image so that a reused season row does not keep showing
				// it.
				holder.seasonImg.setVisibility(View.GONE);
			}

		    return convertView;
		}

	/**
	 * Holds a row's views after one binding, so reused rows skip repeated view lookups.
	 */
	static class ViewHolder {
	    TextView spotNameText;
	    TextView spotDetailText;
	    View spotDetailView;
	    ImageView seasonImg;
	    ViewHolder(View view) {
	      ButterKnife.bind(this, view);
	    }
	  }
}
