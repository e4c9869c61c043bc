package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.seasonal.SeasonImageCache;
import jp.co.belralor.android.app.maps.seasonal.SeasonImgLoader;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;

/**
 * Map footer showing one swipeable card per spot, with a star that marks whether the current spot
 * is bookmarked. setSpots and setSpot put a copy of the list into a new pager adapter. A page
 * selection comes in through the generated binder to onPageSelected, which centres the map on that
 * spot, records the selected index in SpotOverlayStateManager and refreshes the star. selectPage
 * moves the pager for outside callers and sets mapMoveRejectFlag so that the next selection does
 * not move the map. Tapping a card reports its spot through the Callback, if one is set.
 */
public class SpotInfoFooterView extends FrameLayout {

    ViewPager spotInfoViewPager;
    ImageView starImageView;

    /**
     * Used only by onPageSelected to recentre the map; it must be set before a page is selected
     * while the flag is clear.
     */
    private MapViewManager mapViewManager;
    /**
     * Set by selectPage and cleared by the next onPageSelected, so it suppresses exactly one map
     * move.
     */
    private boolean mapMoveRejectFlag = false;
    /**
     * Null until the first setSpots call; replaced, not updated, whenever the spot list changes.
     */
    SpotInfoPagerAdapter adapter;
    /**
     * May be null, in which case card taps are ignored.
     */
    private Callback mCallback;

    public SpotInfoFooterView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.spot_info_map_footer_view, this, true);
        ButterKnife.bind(this);
        setVisibility(View.GONE);
    }

    public void setMapViewManager(MapViewManager manager){
        this.mapViewManager = manager;
    }

    /**
     * The map manager is cleared here too, so no page selection with the flag clear may reach
     * onPageSelected afterwards.
     */
    public void onDestroy(){
        ButterKnife.unbind(this);
        this.mapViewManager = null;
    }

    public void setCallback(Callback callback){
        this.mCallback = callback;
    }

    /**
     * Callback
     */
    public interface Callback{
        /**
         * Receives the spot of the card that was tapped.
         */
        void onPageClick(BaseSpot spot);
    }

    /**
     * PagerAdapter
     */
    private class SpotInfoPagerAdapter extends PagerAdapter{

        private LayoutInflater inflater;
        /**
         * Private copy made by setSpots. setSpots compares it with incoming lists, and
         * refreshFooterView checks its first element.
         */
        private List<BaseSpot> spots;


        private SpotInfoPagerAdapter(Context context, List<BaseSpot> spots){
            inflater = LayoutInflater.from(context);
            this.spots = spots;
        }

        @Override
        public int getCount() {
            return spots.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {

            // Inflated without a parent because instantiateItem must add the item to the container
            // itself, which it does at the end.
            final View itemView = inflater.inflate(R.layout.spot_info_pager_item, null);
            final BaseSpot spot = spots.get(position);

            // Spot name Text
            final TextView spotNameTxtView = (TextView)itemView.findViewById(R.id.spotNameText);
            spotNameTxtView.setText(spot.getName());

            // Spot detail text
            final TextView spotDetailTxtView = (TextView)itemView.findViewById(R.id.spotDetailText);
            final String spotDetailText = spot.makeSubtitleText();
            spotDetailTxtView.setText(spotDetailText);

            // Spot Coupon
            itemView.findViewById(R.id.couponView).setVisibility(spot.hasCoupon() ? VISIBLE : GONE);
            // The detail row is hidden when the subtitle is null or empty; for example "" gives
            // GONE.
            itemView.findViewById(R.id.spotDetailView).setVisibility(
                    (spotDetailText != null && spotDetailText.length() != 0) ? VISIBLE : GONE);

            // Season Image
            final ImageView imageView = (ImageView)itemView.findViewById(R.id.footer_img);
            imageView.setImageBitmap(null);
            imageView.setTag(null);
            // Exact class match, so subclasses of SeasonSpot get no image; other spots leave the
            // image view as the layout defines it.
            if (spot.getClass().equals(SeasonSpot.class)) {
                imageView.setVisibility(View.VISIBLE);
                final SeasonSpot seasonSpot = (SeasonSpot) spot;
                if (seasonSpot.getImgKey() != null) {
                    // For example, an event key "a" and an image key "b.jpg" give
                    // .../special/a/b.jpg.
                    String path = "http://images.example/f/img/special/"+ seasonSpot.getImgEvenKey() +"/"+seasonSpot.getImgKey();
                    final Uri uri = Uri.parse(path);
                    // The cache is keyed by the URI string. A miss starts an asynchronous load,
                    // and a hit sets the bitmap at once.
                    if (SeasonImageCache.getImage(uri.toString()) == null) {

                        Uri.Builder builder = uri.buildUpon();

                        // Image loading callback; the tag guards against a recycled view
                        imageView.setTag(uri);
                        SeasonImgLoader.Callback callback = new SeasonImgLoader.Callback() {

                            @Override
                            public void onFinishLoading(Bitmap bitmap) {
                                // Reference comparison with this exact Uri object, so the bitmap
                                // is applied only if no other load has retagged the view since.
                                if (imageView.getTag() == uri) {
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        };

                        new SeasonImgLoader(callback).execute(builder);

                    } else {
                        imageView.setImageBitmap(SeasonImageCache.getImage(uri.toString()));
                    }
                }else {
                    // A season spot with no image key shows the placeholder.
                    imageView.setImageResource(R.drawable.no_image);
                }
            }

            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mCallback!=null) {
                        mCallback.onPageClick(spot);
                    }
                }
            });

            // Campaign spots get a different card background and an icon chosen by their event
            // key.
            if (spot instanceof TohoCpSpot) {
                ImageView icon4TohoCp = (ImageView) itemView.findViewById(R.id.icon4TohoCp);
                TohoCpSpot tohoSpot = (TohoCpSpot) spot;
                // distance must parse as a double; otherwise Double.valueOf throws
                // NumberFormatException, or NullPointerException on null, out of instantiateItem.
                double distance = Double.valueOf(tohoSpot.distance);
                
                TohoCampaignUtil.setBackground(itemView,
                        ResourcesCompat.getDrawable(getResources(), R.drawable.selector_phonebook_action_bg, null));

                icon4TohoCp.setVisibility(VISIBLE);
                // The campaign info is used directly, so the event key must map to an entry.
                icon4TohoCp.setImageResource(CampaignManager.getCampaignInfo(tohoSpot.eventKey).getFooterIconResID());
            }

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity of view and key
            // is the match.
            return view.equals(o);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged destroys and rebuilds all
            // pages, as refreshFooterView relies on.
            return POSITION_NONE;
        }
    }


    /**
     * ViewPageListener
     * @param position the position of current page
     */
    void onPageSelected(int position){

        // Map move
        if(!mapMoveRejectFlag) {
            // The pager position is used as an index into getMultiSpots, so that list must be in
            // the same order as the adapter's spots.
            BaseSpot spot = (BaseSpot) SpotOverlayStateManager.getInstance().getMultiSpots().get(position);
            LatLng point = spot.getGeoPoint();
            mapViewManager.setCenter(point, true);
        }


        // These run whether or not the map moved, so the flag never outlives a single selection.
        SpotOverlayStateManager.getInstance().setSelectedSpotIndex(position);
        mapMoveRejectFlag = false;
        updateStarIcon();  // update star icon

    }


    public void selectPage(int position){

        // If the pager is already on this page, setCurrentItem would not call onPageSelected, and
        // a flag set here would then swallow the map move of the next user swipe.
        if(spotInfoViewPager.getCurrentItem()==position) return;

        mapMoveRejectFlag=true;
        spotInfoViewPager.setCurrentItem(position); // invoke pageListener's onPageSelected
        // onPageSelected refreshes the star as well; this second call covers the same state again.
        updateStarIcon();           // update star icon
    }


    public void setSpots(List<BaseSpot> spots){

        if(adapter!=null){
            // List equality compares elements in order, so the same spots in the same order are a
            // no-op even in a new list instance.
            if(spots.equals(adapter.spots)){
                return;
            }
        }

        // Copied so that later changes to the caller's list cannot alter the pager's data behind
        // its back.
        List<BaseSpot> tempSpots = new ArrayList<>();
        tempSpots.addAll(spots);
        adapter=null;

        adapter = new SpotInfoPagerAdapter(getContext(), tempSpots);
        // Setting a new adapter rebuilds every page from the new list.
        spotInfoViewPager.setAdapter(adapter);

        updateStarIcon();
    }

    /**
     * Wraps the spot in a one-element list, so setting the same single spot again returns early in
     * setSpots.
     */
    public void setSpot(BaseSpot spot){

        List<BaseSpot> spots = new ArrayList<>();
        spots.add(spot);
        setSpots(spots);

    }

    /**
     * Reads the current spot from SpotOverlayStateManager, not from the pager. A null spot or one
     * that is not bookmarked shows the plain star.
     */
    public void updateStarIcon(){

        boolean bookmark = false;

        BaseSpot spot = SpotOverlayStateManager.getInstance().getCurrentSpot();

        if (spot!=null) {
            if (BookmarkManager.hasSpot(spot)) {
                bookmark = true;
            }
        }

        if(bookmark){
            starImageView.setImageResource(R.drawable.spot_star2);
        }
        else{
            starImageView.setImageResource(R.drawable.spot_star);
        }
    }

	/**
	 * Rebuilds the pages only when the first spot is a TohoCpSpot; an empty list or a missing
	 * adapter does nothing.
	 */
	public void refreshFooterView() {
        if (adapter != null) {
            if (adapter.spots.size() > 0) {
                if (adapter.spots.get(0) instanceof TohoCpSpot) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}

}
