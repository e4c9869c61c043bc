package jp.co.belralor.android.app.maps.seasonal;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

/** Seasonal specials from the menu and from the genre screen's box. */
public class SeasonJobsTest extends AppTestBase {

    @Test
    public void menuShowsSeasonListWhichStaysEmptyInOffMode() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.buttonNormalNavigatorMenu).performClick();
        idle(300);
        activity.findViewById(R.id.menuListSeasonSpecial).performClick();
        idle(300);
        assertEquals("季節のおすすめ", ((TextView) activity.findViewById(R.id.noticeTitleText)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.noticeListView)).getAdapter().getCount());
    }

    @Test
    public void genreBoxDailySpaShowsSpotsAndSearchesAgain() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.buttonNormalNavigatorGenre).performClick();
        idle(300);
        // a genre box passes its click listener to its first child, which the user taps
        ((ViewGroup) activity.findViewById(R.id.genreBoxDailySpa)).getChildAt(0).performClick();
        runUntil(() -> !SpotOverlayStateManager.getInstance().getMultiSpots().isEmpty());
        BaseSpot first = SpotOverlayStateManager.getInstance().getMultiSpots().get(0);
        assertEquals("渓谷の湯 日帰り館", first.getName());
        assertEquals("日帰り温泉", ((TextView) activity.findViewById(R.id.genreNameText)).getText().toString());

        // The header's "search this area again".
        activity.findViewById(R.id.reloadButton).performClick();
        // a new search result replaces the spots with new ones of the same place
        runUntil(() -> !SpotOverlayStateManager.getInstance().getMultiSpots().isEmpty()
                && SpotOverlayStateManager.getInstance().getMultiSpots().get(0) != first);
        assertEquals("渓谷の湯 日帰り館", SpotOverlayStateManager.getInstance().getMultiSpots().get(0).getName());
    }
}
