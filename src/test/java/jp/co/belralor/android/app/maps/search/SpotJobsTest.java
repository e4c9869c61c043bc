/*
 * Keyword search and spot detail tests, plus static helpers that the other search tests reuse.
 * searchOnMap drives the keyword panel to its show-on-map row and waits for the count toast.
 * openDetail taps a named spot among the panel's live results and opens the spot's detail from the
 * footer pager. The tests cover the result list and the footer's star, the detail's facts and its
 * dial, share, transit and route actions, recent spots, and the bookmark list with delete and
 * survival across a restart. State is read straight from the SpotOverlayStateManager singleton and
 * from BookmarkManager, and each ButterKnife-guarded tap goes through click so the next tap is not
 * swallowed.
 */
package jp.co.belralor.android.app.maps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.WebViewActivity;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.poiditail.PoiDetailView;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

@RunWith(HttpsSandboxRunner.class)
public class SpotJobsTest extends AppTestBase {

    /** Each row of a list as its visible texts joined by "|". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row view is built fresh from the adapter with no convert view, so every item counts
        // whether or not it is on screen. A list with no adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /**
     * A tap, then the main looper runs: ButterKnife takes one click until its posted re-enable
     * has run, and a test that ends before that leaves the clicks of the next tests dead.
     */
    static void click(View view) {
        view.performClick();
        idle(100);
    }

    static List<String> itemsOf(AlertDialog dialog) {
        List<String> out = new ArrayList<>();
        // Reads the item labels the dialog was given, as Robolectric's shadow records them.
        for (CharSequence item : shadowOf(dialog).getItems()) {
            out.add(item.toString());
        }
        return out;
    }

    static void tapRow(ListView list, int i) {
        // Fires the item click listener directly, without a touch, with i as both the position and
        // the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Searches the keyword in the panel and shows the results on the map. */
    static void searchOnMap(MainActivity activity, String keyword, boolean nationwide) {
        activity.findViewById(R.id.normalNavigatorKeywordBox).performClick();
        idle(500);
        if (nationwide) {
            // The nationwide switch is pressed before the keyword is typed, so that this keyword's
            // search covers the whole country.
            activity.findViewById(R.id.keywordSearchGlobalButton).performClick();
        }
        ListView list = activity.findViewById(R.id.keywordSearchListView);
        ((EditText) activity.findViewById(R.id.keywordSearchKeywordBoxEditText)).setText(keyword);
        // The row of the keyword followed by "を地図で探す" shows that the suggestions for this keyword
        // have arrived; tapRow then takes row 0, where that entry is expected.
        runUntil(() -> rows(list).contains(keyword + "|を地図で探す"));
        tapRow(list, 0);
        // The latest toast is null before any toast is shown, hence the null check. A toast
        // holding the count text marks the results as placed on the map.
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("件 表示しています"));
        idle(300);
    }

    @Test
    public void resultListSelectsSpot_footerStarBookmarksIt() {
        MainActivity activity = startApp();
        searchOnMap(activity, "東京", false);
        SpotOverlayStateManager state = SpotOverlayStateManager.getInstance();
        // A copy, so the reference order stays fixed while later taps change the selection state.
        List<BaseSpot> spots = new ArrayList<>(state.getMultiSpots());

        // The list shows every result, in the map's order.
        activity.searchResultController.getResultHeaderView().findViewById(R.id.listButton).performClick();
        idle(300);
        ListView list = activity.findViewById(R.id.spotListView);
        assertTrue(list.isShown());
        List<String> rows = rows(list);
        // As many rows as spots, and row 4 starting with spot 4's name, shows the list follows the
        // map's order.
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
        // The tap goes to actionStarView, but the icon that changes is starImageView. Its
        // drawable's source resource tells the bookmarked state from the plain one.
        click(activity.findViewById(R.id.actionStarView));
        assertEquals("お気に入りに追加しました", ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkManager.hasSpot(spots.get(4)));
        assertEquals(R.drawable.spot_star2, shadowOf(star.getDrawable()).getCreatedFromResId());
        // A second tap on the same star takes the bookmark back, with its own toast.
        click(activity.findViewById(R.id.actionStarView));
        assertEquals("お気に入りを解除しました", ShadowToast.getTextOfLatestToast());
        assertFalse(BookmarkManager.hasSpot(spots.get(4)));
        assertEquals(R.drawable.spot_star, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    /** Picks the spot row from the panel's live results and opens its detail from the footer. */
    static View openDetail(MainActivity activity, String keyword, String spotName, boolean nationwide) {
        activity.findViewById(R.id.normalNavigatorKeywordBox).performClick();
        idle(500);
        if (nationwide) {
            activity.findViewById(R.id.keywordSearchGlobalButton).performClick();
        }
        ListView list = activity.findViewById(R.id.keywordSearchListView);
        ((EditText) activity.findViewById(R.id.keywordSearchKeywordBoxEditText)).setText(keyword);
        // The wait ends only once a row for this exact spot name is in the live results.
        runUntil(() -> rows(list).stream().anyMatch(r -> r.startsWith(spotName + "|")));
        List<String> rows = rows(list);
        // Every row with a matching name is tapped, not only the first.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(spotName + "|")) {
                tapRow(list, i);
            }
        }
        idle(500);
        ViewPager pager = activity.findViewById(R.id.spotInfoViewPager);
        // The footer's first page is tapped to open the detail, and the returned view is the
        // PoiDetailView fragment's.
        pager.getChildAt(0).performClick();
        idle(1000);
        return activity.getFragment(PoiDetailView.class).getView();
    }

    @Test
    public void spotDetailShowsFactsAndActions() {
        MainActivity activity = startApp();
        // A dialer, so that the phone number can be called.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer.example";
        dialer.activityInfo.name = "Dialer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);

        View detail = openDetail(activity, "やえす", "麺処やえす亭", false);
        List<String> shown = texts(detail);
        // Only the presence of each text is checked, not where or in what order it appears.
        for (String expected : List.of("麺処やえす亭", "東京都中央区 / ラーメン", "東京都中央区八重洲1丁目", "3m", "03-5555-0101",
                "東京駅/有楽町駅/神田駅", "11:00～23:00")) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        String mapCode = ((TextView) detail.findViewById(R.id.mapcodeText)).getText().toString();
        // A map code is digits, a space, three digits, a space and three digits.
        assertTrue(mapCode, mapCode.matches("\\d+ \\d{3} \\d{3}"));

        ShadowActivity shadow = shadowOf(activity);
        click(detail.findViewById(R.id.phonebook_phone_number));
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The hyphens of the shown number are gone in the dial URI: 03-5555-0101 becomes
        // tel:0355550101.
        assertEquals("tel:0355550101", call.getDataString());

        click(detail.findViewById(R.id.actionShareView));
        // Sharing starts a chooser, whose wrapped intent carries the shared text in EXTRA_INTENT.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("麺処やえす亭 : "));

        click(detail.findViewById(R.id.actionStarView));
        assertEquals("お気に入りに追加しました", ShadowToast.getTextOfLatestToast());
        assertTrue(BookmarkManager.hasSpot(SpotOverlayStateManager.getInstance().getCurrentSpot()));

        // Transit: the nearest stations with the document's distances; the chosen one opens the
        // transit page.
        click(detail.findViewById(R.id.phonebook_norikae_bottun));
        AlertDialog stations = ShadowAlertDialog.getLatestAlertDialog();
        // Each item is a station name with its distance in metres, nearest first.
        assertEquals(List.of("東京駅 (289m)", "有楽町駅 (772m)", "神田駅 (1338m)"), itemsOf(stations));
        shadowOf(stations).clickOnItem(0);
        Intent transit = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), transit.getComponent().getClassName());
        // The station name without its final 駅 goes into e=, so 東京駅 gives e=東京.
        assertEquals(WebViewActivity.BASE_URL + "/smp/transit/?e=東京", transit.getStringExtra("url"));

        // Route from here to the spot.
        click(detail.findViewById(R.id.actionRouteView));
        idle(500);
        assertFalse(detail.isShown());
        List<String> route = texts(activity.getFragment(RouteSearchInputFragment.class).getView());
        // In the route's texts the goal sits two entries after the current-location start.
        assertEquals("麺処やえす亭", route.get(route.indexOf("現在地") + 2));

        // A place whose document names no stations: they are searched around it.
        activity.hideFragment(RouteSearchInputFragment.class);
        View osaka = openDetail(activity, "大阪城公園", "大阪城公園", true);
        // Nearby stations are searched after the detail opens; the wait lasts until the searching
        // message is gone.
        runUntil(() -> !texts(osaka).contains("最寄り駅を検索中です..."));
        assertTrue(texts(osaka).contains("なんば駅/大阪駅/天王寺駅"));
        click(osaka.findViewById(R.id.phonebook_station_route_button));
        stations = ShadowAlertDialog.getLatestAlertDialog();
        // Distances worked out from the found stations (this threw a NullPointerException).
        assertEquals(List.of("なんば駅 (3351m)", "大阪駅 (3460m)", "天王寺駅 (4582m)"), itemsOf(stations));
        // Choosing a station this time fills the route instead of opening the transit page: the
        // station as start at index 1 and the place as goal at index 3.
        shadowOf(stations).clickOnItem(0);
        idle(500);
        // Route from the chosen station to the place.
        route = texts(activity.getFragment(RouteSearchInputFragment.class).getView());
        assertEquals("なんば駅", route.get(1));
        assertEquals("大阪城公園", route.get(3));
    }

    @Test
    public void recentSpotsListTheDetailsSeen_tapShowsSpot() {
        MainActivity activity = startApp();
        // The header is tapped to leave the detail before the next openDetail.
        click(openDetail(activity, "やえす", "麺処やえす亭", false).findViewById(R.id.phonebook_header));
        click(openDetail(activity, "有楽町", "有楽町駅", false).findViewById(R.id.phonebook_header));

        click(activity.findViewById(R.id.buttonNormalNavigatorMenu));
        click(activity.findViewById(R.id.menuListRecentSpots));
        ListView list = activity.findViewById(R.id.spotListView);
        // Newest first: the station viewed second is listed first. Rows in this list end with two
        // spaces.
        assertEquals(List.of("有楽町駅|東京都千代田区 / JR山手線,JR京浜東北線,東京メトロ有楽町線  ", "麺処やえす亭|東京都中央区 / ラーメン  "),
                rows(list));
        // Row 1 is the spot viewed first, so the camera has to move away from the station seen
        // last.
        tapRow(list, 1);
        idle(300);
        assertFalse(list.isShown());
        BaseSpot spot = SpotOverlayStateManager.getInstance().getCurrentSpot();
        assertEquals("麺処やえす亭", spot.getName());
        assertTrue(texts(activity.findViewById(R.id.spotInfoViewPager)).contains("麺処やえす亭"));
        // the map moves to the spot, away from the one viewed last
        LatLng target = activity.getMapViewManager().getMapboxMap().getCameraPosition().target;
        assertEquals(spot.getGeoPoint().getLatitude(), target.getLatitude(), 1e-6);
        assertEquals(spot.getGeoPoint().getLongitude(), target.getLongitude(), 1e-6);
    }

    @Test
    public void bookmarksFromDetailAndFooter_listDeleteAndTap_keptAfterRestart() {
        MainActivity activity = startApp();
        View detail = openDetail(activity, "やえす", "麺処やえす亭", false);
        // One bookmark is made from the detail's star and one from the footer's star after the
        // station search.
        click(detail.findViewById(R.id.actionStarView));
        click(detail.findViewById(R.id.phonebook_header));
        searchOnMap(activity, "有楽町", false);
        click(activity.findViewById(R.id.actionStarView));

        click(activity.findViewById(R.id.buttonNormalNavigatorMenu));
        click(activity.findViewById(R.id.menuListBookmark));
        ListView list = activity.findViewById(R.id.spotListView);
        TextView title = activity.findViewById(R.id.bookmarkTitleText);
        String station = "有楽町駅|東京都千代田区 / JR山手線,JR京浜東北線,東京メトロ有楽町線  ";
        String shop = "麺処やえす亭|東京都中央区 / ラーメン  ";
        // The title and rows are newest first: the station starred second heads the list.
        assertEquals("お気に入り（2件）", title.getText().toString());
        assertEquals(List.of(station, shop), rows(list));

        // Deleting asks first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteBookmarkBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("このスポットをお気に入りから削除しますか？", shadowOf(confirm).getMessage().toString());
        // Confirming removes the station's row, and both the title's count and the list are
        // refreshed.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("お気に入り（1件）", title.getText().toString());
        assertEquals(List.of(shop), rows(list));

        // A bookmark is shown on the map.
        tapRow(list, 0);
        idle(300);
        assertFalse(list.isShown());
        BaseSpot shown = SpotOverlayStateManager.getInstance().getCurrentSpot();
        assertEquals("麺処やえす亭", shown.getName());
        LatLng target = activity.getMapViewManager().getMapboxMap().getCameraPosition().target;
        assertEquals(shown.getGeoPoint().getLatitude(), target.getLatitude(), 1e-6);
        assertEquals(shown.getGeoPoint().getLongitude(), target.getLongitude(), 1e-6);

        // The app starts again: the bookmark is still there.
        controller.pause().stop().destroy();
        activity = startApp();
        click(activity.findViewById(R.id.buttonNormalNavigatorMenu));
        click(activity.findViewById(R.id.menuListBookmark));
        assertEquals(List.of(shop), rows(activity.findViewById(R.id.spotListView)));
    }
}
