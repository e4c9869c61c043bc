/*
 * Drives genre search on the main activity against the sandboxed server. It first taps an icon
 * genre and checks the header's genre name, the spots in SpotOverlayStateManager and the
 * result-count toast. It then opens the genre lists from the header's genre name, picks a small
 * genre, and finally picks a big genre's all-genres row. Each search reopens the lists from the
 * header the previous search left on screen, so the steps have to run in this order.
 */
package jp.co.belralor.android.app.maps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

@RunWith(HttpsSandboxRunner.class)
public class GenreSearchJobsTest extends AppTestBase {

    /**
     * Keeps the order of the spots, so the assertions check the ranking as well as the membership.
     */
    private static List<String> names(List<BaseSpot> spots) {
        List<String> out = new ArrayList<>();
        for (BaseSpot s : spots) {
            out.add(s.getName());
        }
        return out;
    }

    private static View row(ViewGroup genreList, String text) {
        for (int i = 0; i < genreList.getChildCount(); i++) {
            View row = genreList.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.listTextView)).getText().toString())) {
                return row;
            }
        }
        // The failure message lists the texts that were offered, so a missing genre shows what
        // came instead.
        throw new AssertionError(text + " not in " + texts(genreList));
    }

    @Test
    public void iconGenreAndBigSmallGenreListsSearchAroundTheMapCentre() {
        MainActivity activity = startApp();
        SearchResultHeaderView header = activity.searchResultController.getResultHeaderView();
        SpotOverlayStateManager state = SpotOverlayStateManager.getInstance();

        // An icon genre: ramen shops around the centre.
        activity.findViewById(R.id.buttonNormalNavigatorGenre).performClick();
        idle(300);
        View fragment = activity.findViewById(R.id.genreSearchIcons);
        assertTrue(fragment.isShown());
        // The box hands its click listener to its content, which is what a tap hits.
        ((ViewGroup) activity.findViewById(R.id.genreBoxRamen)).getChildAt(0).performClick();
        // The search answers asynchronously; the header appears only once its results are in.
        runUntil(() -> header.isShown());
        assertFalse(fragment.isShown());
        assertEquals("ラーメン", ((TextView) header.findViewById(R.id.genreNameText)).getText().toString());
        assertEquals(List.of("麺処やえす亭"), names(state.getMultiSpots()));
        assertEquals("近い順に 1件 表示しています", ShadowToast.getTextOfLatestToast());

        // The genre lists came from the server at start: big genres, then a big genre's small ones.
        header.findViewById(R.id.genreNameText).performClick();
        idle(300);
        // The same genreListLayout is refilled when a big genre is tapped, so this reference stays
        // valid for the small-genre rows.
        ViewGroup genreList = activity.findViewById(R.id.genreListLayout);
        assertEquals(List.of("グルメ", "ショッピング", "レジャー", "宿泊", "温泉", "観光", "クルマ", "暮らし", "交通",
                "公共施設", "金融"), texts(genreList));
        row(genreList, "グルメ").performClick();
        idle(300);
        assertEquals(List.of("グルメの全ジャンル", "和食", "ラーメン", "寿司", "ファミレス", "ファーストフード", "カフェ",
                "居酒屋・バー"), texts(genreList));
        row(genreList, "カフェ").performClick();
        // The header is already showing from the earlier search, so waiting for isShown would pass
        // at once; the change of genre name marks the new result.
        runUntil(() -> "カフェ".equals(((TextView) header.findViewById(R.id.genreNameText)).getText().toString()));
        assertEquals(List.of("丸の内珈琲テラス"), names(state.getMultiSpots()));

        // A whole big genre: every gourmet place around, nearest first.
        header.findViewById(R.id.genreNameText).performClick();
        idle(300);
        row(genreList, "グルメ").performClick();
        idle(300);
        row(genreList, "グルメの全ジャンル").performClick();
        // Again the name changes, here from the café genre to the big genre, and that change
        // signals that the whole-genre search has finished.
        runUntil(() -> "グルメ".equals(((TextView) header.findViewById(R.id.genreNameText)).getText().toString()));
        // Three spots nearest first, which matches the count of 3 in the toast that follows.
        assertEquals(List.of("丸の内珈琲テラス", "麺処やえす亭", "有楽町ガード下酒場"), names(state.getMultiSpots()));
        assertEquals("近い順に 3件 表示しています", ShadowToast.getTextOfLatestToast());
    }
}
