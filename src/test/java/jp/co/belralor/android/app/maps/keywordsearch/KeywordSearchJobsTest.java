/*
 * Works the keyword search panel on a running map screen: live results in the local and nationwide
 * tabs, loading more rows, the forbidden-character alert, showing results on the map, and the
 * search history. Small helpers read the panel's ListView by building each adapter row and joining
 * its visible texts, so that tests can find and tap rows by their text. The tests type into the
 * search box, wait until the expected rows appear, and then check the map camera, the spot pager
 * and the overlay state.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.search.SearchResultHeaderView;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

@RunWith(HttpsSandboxRunner.class)
public class KeywordSearchJobsTest extends AppTestBase {

    /** Each row of the panel's list as its visible texts joined by "|". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // A list that has no adapter yet gives an empty row list instead of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so its texts are read without the ListView
            // having to lay anything out.
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    static void tapRow(ListView list, String text) {
        int i = rows(list).indexOf(text);
        // The failure message lists all current rows, which makes a missing text easy to see.
        assertTrue(text + " in " + rows(list), i >= 0);
        // The row's position is passed as its ID as well, as the panel's click handling receives
        // it.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static ListView openPanel(MainActivity activity) {
        // Tapping the keyword box on the map screen opens the panel, and 500 ms of idling lets it
        // appear.
        activity.findViewById(R.id.normalNavigatorKeywordBox).performClick();
        idle(500);
        return activity.findViewById(R.id.keywordSearchListView);
    }

    @Test
    public void typingShowsLiveResultsTabsAndMore_forbiddenCharacterAlerts_pickShowsSpotOnMap() {
        MainActivity activity = startApp();
        ListView list = openPanel(activity);
        EditText box = activity.findViewById(R.id.keywordSearchKeywordBoxEditText);
        // A fresh panel with an empty box shows only the no-history row.
        assertEquals(List.of("履歴がありません"), rows(list));

        // Local tab: stations and spots around the map centre, no address section.
        box.setText("東京");
        runUntil(() -> rows(list).contains("駅（1件）"));
        List<String> local = rows(list);
        // Row 0 is the search-on-map entry for the typed keyword, row 1 is the station section
        // header, and row 2 is its first station.
        assertEquals("東京|を地図で探す", local.get(0));
        assertTrue(local.get(2), local.get(2).startsWith("東京駅|東京都千代田区 / JR山手線"));
        assertFalse(local.toString(), local.stream().anyMatch(r -> r.startsWith("住所")));

        // Nationwide tab: 5 of the 7 addresses, then "more" loads the rest.
        activity.findViewById(R.id.keywordSearchGlobalButton).performClick();
        runUntil(() -> rows(list).contains("住所（7件）"));
        List<String> global = rows(list);
        int addresses = global.indexOf("住所（7件）");
        // The address header is followed by five addresses at offsets 1 to 5, and the "more" row
        // sits at offset 6.
        assertEquals("東京都千代田区丸の内", global.get(addresses + 1));
        assertEquals("もっと見る", global.get(addresses + 6));
        tapRow(list, "もっと見る");
        runUntil(() -> !rows(list).contains("もっと見る") && rows(list).contains("東京都墨田区向島"));
        // After "more", all seven addresses follow the header, so the seventh address sits at
        // header plus 7 and the "more" row is gone.
        assertEquals(rows(list).indexOf("住所（7件）") + 7, rows(list).indexOf("東京都墨田区向島"));

        // A forbidden character, also one of the brackets the alert names, clears the box.
        box.setText("東京[");
        idle(100);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("以下の入力禁止文字が入力されました。"));
        assertEquals("", box.getText().toString());
        alert.dismiss();

        // Nothing around the map: the row says that a tap searches nationwide, and a tap does.
        activity.findViewById(R.id.keywordSearchLocalButton).performClick();
        box.setText("ぬぬぬ");
        // With no local results, the single row offers a nationwide search. Tapping it runs that
        // search, and its empty result drops the offer.
        runUntil(() -> rows(list).equals(List.of("検索結果がありません|タップすると全国から検索します")));
        tapRow(list, rows(list).get(0));
        runUntil(() -> rows(list).equals(List.of("検索結果がありません")));

        // Picking a station closes the panel and shows it on the map.
        activity.findViewById(R.id.keywordSearchLocalButton).performClick();
        box.setText("東京");
        runUntil(() -> rows(list).contains("駅（1件）"));
        tapRow(list, rows(list).get(2));
        idle(500);
        assertFalse(list.isShown());
        assertTrue(texts(activity.findViewById(R.id.spotInfoViewPager)).contains("東京駅"));
        CameraPosition camera = activity.getMapViewManager().getMapboxMap().getCameraPosition();
        // Showing a picked station moves the camera to zoom 15 on the station, within 1e-4
        // degrees.
        assertEquals(15, camera.zoom, 0.01);
        assertEquals(35.681236, camera.target.getLatitude(), 1e-4);
        assertEquals(139.767125, camera.target.getLongitude(), 1e-4);
    }

    @Test
    public void keywordResultsOnMap_headerFooterPagerAndPinsSelectSpots() {
        MainActivity activity = startApp();
        ListView list = openPanel(activity);
        ((EditText) activity.findViewById(R.id.keywordSearchKeywordBoxEditText)).setText("東京");
        runUntil(() -> rows(list).contains("駅（1件）"));
        // Picking the keyword row shows the results on the map with a header, and a toast gives
        // the count.
        tapRow(list, "東京|を地図で探す");
        SearchResultHeaderView header = activity.searchResultController.getResultHeaderView();
        runUntil(() -> header.isShown());
        assertEquals("近い順に 9件 表示しています", ShadowToast.getTextOfLatestToast());
        assertEquals("東京", ((TextView) header.findViewById(R.id.keywordText)).getText().toString());

        SpotOverlayStateManager state = SpotOverlayStateManager.getInstance();
        // The overlay manager holds the result spots in order, nearest first, and the pager has
        // one page for each spot.
        List<BaseSpot> spots = state.getMultiSpots();
        assertEquals(9, spots.size());
        assertEquals("東京駅", spots.get(0).getName());
        ViewPager pager = activity.findViewById(R.id.spotInfoViewPager);
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // Paging selects the spot and moves the map to it.
        pager.setCurrentItem(3);
        idle(300);
        assertEquals(3, state.getSelectedSpotIndex());
        LatLng target = activity.getMapViewManager().getMapboxMap().getCameraPosition().target;
        assertEquals(spots.get(3).getGeoPoint().getLatitude(), target.getLatitude(), 1e-6);
        assertEquals(spots.get(3).getGeoPoint().getLongitude(), target.getLongitude(), 1e-6);

        // Tapping a pin selects its spot in the pager.
        MapView mapView = activity.getMapViewManager().getMapView();
        // The ninth spot's position is converted to a screen point, and a down and an up 50 ms
        // apart there make a tap on its pin.
        PointF pin = activity.getMapViewManager().getMapboxMap().getProjection().toScreenLocation(spots.get(8).getGeoPoint());
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y, 0));
        idle(500);
        assertEquals(8, state.getSelectedSpotIndex());
        assertEquals(8, pager.getCurrentItem());

        // The keyword in the header reopens the panel with it; closing the result clears the map.
        header.findViewById(R.id.keywordText).performClick();
        idle(500);
        assertTrue(list.isShown());
        assertEquals("東京", ((EditText) activity.findViewById(R.id.keywordSearchKeywordBoxEditText)).getText().toString());
        activity.findViewById(R.id.keywordSearchBackButton).performClick();
        idle(500);
        // Closing the result hides the header and pager and resets the overlay state to NONE.
        header.findViewById(R.id.closeButton).performClick();
        idle(300);
        assertFalse(header.isShown());
        assertFalse(pager.isShown());
        assertEquals(SpotOverlayStateManager.StateType.NONE, state.getCurrentState());
    }

    @Test
    public void searchHistoryRecordsKeywordsAndSpots_tapShowsSpot_clearEmptiesIt() {
        MainActivity activity = startApp();
        ListView list = openPanel(activity);
        EditText box = activity.findViewById(R.id.keywordSearchKeywordBoxEditText);
        box.setText("有楽町");
        runUntil(() -> rows(list).contains("駅（1件）"));
        // Picking the station records both the typed keyword and the station in the history.
        tapRow(list, rows(list).get(2));
        idle(300);

        openPanel(activity);
        // Clearing the box brings back the history list: the keyword, the station, and the clear
        // row.
        activity.findViewById(R.id.keywordSearchKeywordClearIcon).performClick();
        idle(300);
        String station = "有楽町駅|東京都千代田区 / JR山手線,JR京浜東北線,東京メトロ有楽町線";
        assertEquals(List.of("有楽町", station, "履歴を消去"), rows(list));

        // A spot from the history is shown on the map.
        tapRow(list, station);
        idle(500);
        assertFalse(list.isShown());
        assertTrue(texts(activity.findViewById(R.id.spotInfoViewPager)).contains("有楽町駅"));
        LatLng target = activity.getMapViewManager().getMapboxMap().getCameraPosition().target;
        // Only the latitude is checked, to within 1e-4, which is enough to show the map moved to
        // the stored station.
        assertEquals(35.675069, target.getLatitude(), 1e-4);

        // Clearing asks first, then leaves no history.
        openPanel(activity);
        tapRow(list, "履歴を消去");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The history is cleared only after the confirm dialog's positive button is pressed.
        assertEquals("検索履歴をクリアします。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(List.of("履歴がありません"), rows(list));
    }
}
