package jp.co.belralor.android.app.maps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

@RunWith(HttpsSandboxRunner.class)
public class SpotJobsTest extends AppTestBase {

    /** Each row of a list as its visible texts joined by "|". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    static void tapRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Searches the keyword in the panel and shows the results on the map. */
    static void searchOnMap(MainActivity activity, String keyword, boolean nationwide) {
        activity.findViewById(R.id.normalNavigatorKeywordBox).performClick();
        idle(500);
        if (nationwide) {
            activity.findViewById(R.id.keywordSearchGlobalButton).performClick();
        }
        ListView list = activity.findViewById(R.id.keywordSearchListView);
        ((EditText) activity.findViewById(R.id.keywordSearchKeywordBoxEditText)).setText(keyword);
        runUntil(() -> rows(list).contains(keyword + "|を地図で探す"));
        tapRow(list, 0);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("件 表示しています"));
        idle(300);
    }

    @Test
    public void resultListSelectsSpot_footerStarBookmarksIt() {
        MainActivity activity = startApp();
        searchOnMap(activity, "東京", false);
        SpotOverlayStateManager state = SpotOverlayStateManager.getInstance();
        List<BaseSpot> spots = new ArrayList<>(state.getMultiSpots());

        // The list shows every result, in the map's order.
        activity.searchResultController.getResultHeaderView().findViewById(R.id.listButton).performClick();
        idle(300);
        ListView list = activity.findViewById(R.id.spotListView);
        assertTrue(list.isShown());
        List<String> rows = rows(list);
        assertEquals(spots.size(), rows.size());
        assertEquals("東京駅|東京都千代田区 / JR山手線,JR京浜東北線,JR中央線,東京メトロ丸ノ内線  ", rows.get(0));
        assertTrue(rows.get(4), rows.get(4).startsWith(spots.get(4).getName() + "|"));

        // A row selects its spot in the footer and centres the map on it.
        tapRow(list, 4);
        idle(500);
        assertFalse(list.isShown());
        assertEquals(4, state.getSelectedSpotIndex());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.spotInfoViewPager)).getCurrentItem());
        LatLng target = activity.getMapViewManager().getMapboxMap().getCameraPosition().target;
        assertEquals(spots.get(4).getGeoPoint().getLatitude(), target.getLatitude(), 1e-6);
        assertEquals(spots.get(4).getGeoPoint().getLongitude(), target.getLongitude(), 1e-6);

        // The footer's star bookmarks the selected spot, and a second tap takes it back.
        ImageView star = activity.findViewById(R.id.starImageView);
        activity.findViewById(R.id.actionStarView).performClick();
        assertEquals("お気に入りに追加しました", ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkManager.hasSpot(spots.get(4)));
        assertEquals(R.drawable.spot_star2, shadowOf(star.getDrawable()).getCreatedFromResId());
        idle(100);
        activity.findViewById(R.id.actionStarView).performClick();
        assertEquals("お気に入りを解除しました", ShadowToast.getTextOfLatestToast());
        assertFalse(BookmarkManager.hasSpot(spots.get(4)));
        assertEquals(R.drawable.spot_star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
