/*
 * Checks how search documents become spot objects and how bookmarks keep them. The first test
 * sends one document of each taxonomy through SearchRulesTest.spots and checks its class, name and
 * position. It then builds bare and block documents directly to see which class is chosen and what
 * code a spot without a POI code gets. The second test fills the bookmarks from a 21-row search.
 * It checks that a spot counts once by its code, that the count stops at twenty, that adding a
 * spot again moves it to the top and that removal goes by code.
 */
package jp.co.belralor.android.app.maps.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.keywordsearch.SearchRulesTest;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;

@RunWith(HttpsSandboxRunner.class)
public class SpotRulesTest extends AppTestBase {

    /**
     * Builds a spot straight from one JSON document without the search server. Stored raw JSON is
     * passed back through it to rebuild a spot.
     */
    private static BaseSpot build(String json) throws JSONException {
        return SpotUtil.getSimpleSpotFromJsonResult(new JSONObject(json));
    }

    @Test
    public void searchDocumentsBecomeSpotsByTaxonomy_blockDocumentsByGroup() throws Exception {
        // One document of each taxonomy from the search server, in the Tokyo datum.
        String[][] cases = {
                {"/search/station2/select?q=poi_name:東京駅&dtm=tky", "StationSpot", "東京駅", "35.681236", "139.767125"},
                {"/search/address/select?q=八重洲&dtm=tky", "AddressSpot", "東京都中央区八重洲", "35.6795", "139.7705"},
                {"/search/map_smp/select?q=poi_name:麺処やえす亭&dtm=tky", "GourmetSpot", "麺処やえす亭", "35.6797", "139.7697"},
                {"/search/map_smp/select?q=poi_name:銀行&dtm=tky", "PhoneBookSpot", "さくら通り銀行 丸の内支店", "35.683", "139.764"},
                {"/search/map_smp/select?q=poi_name:有楽町パーキング&dtm=tky", "PhoneBookSpot", "有楽町パーキング", "35.6752", "139.7632"},
        };
        for (String[] c : cases) {
            BaseSpot spot = SearchRulesTest.spots(c[0]).get(0);
            assertEquals(c[1], spot.getClass().getSimpleName());
            assertEquals(c[2], spot.getName());
            // Shown in WGS84.
            assertEquals(Double.parseDouble(c[3]), spot.getGeoPoint().getLatitude(), 1e-4);
            assertEquals(Double.parseDouble(c[4]), spot.getGeoPoint().getLongitude(), 1e-4);
        }

        // No taxonomy: a phone book entry. No POI code: a code of its own, the same when the spot
        // is rebuilt from what is stored, another for another place.
        BaseSpot bare = build("{\"poi_name\":\"A\",\"lat\":35.68,\"lon\":139.76}");
        assertEquals(PhoneBookSpot.class, bare.getClass());
        assertFalse(bare.getCode().isEmpty());
        // Rebuilding from getRawJson must give the same generated code. The next line shows that
        // moving the latitude by 0.01 changes the code.
        assertEquals(bare.getCode(), build(bare.getRawJson()).getCode());
        assertNotEquals(bare.getCode(), build("{\"poi_name\":\"A\",\"lat\":35.69,\"lon\":139.76}").getCode());
        try {
            // A document without lat must throw JSONException rather than give a spot.
            build("{\"poi_name\":\"A\",\"lon\":139.76}");
            fail("a document without lat");
        } catch (JSONException expected) {
            // the whole answer is refused
        }

        // Block documents: seasonal first, then campaign groups, else a plain block spot.
        String block = "{\"block_flag\":true,\"latitude\":35.68,\"longitude\":139.76";
        // season_flag wins over block_grp: the toho_campaign group gives a SeasonSpot once the
        // flag is set.
        assertEquals(SeasonSpot.class, build(block + ",\"season_flag\":\"1\",\"block_grp\":\"toho_campaign\"}").getClass());
        assertEquals(TohoCpSpot.class, build(block + ",\"block_grp\":\"toho_campaign\"}").getClass());
        // Both the toho_campaign and tohan_campaign groups give TohoCpSpot.
        assertEquals(TohoCpSpot.class, build(block + ",\"block_grp\":\"tohan_campaign\"}").getClass());
        BaseSpot hanabi = build(block + ",\"block_grp\":\"hanabi\"}");
        assertEquals(BlockSpot.class, hanabi.getClass());
        // A block document without a name gets the placeholder name 名称不明.
        assertEquals("名称不明", hanabi.getName());
    }

    @Test
    public void bookmarksAreKeptOncePerSpotCode_atMostTwenty_campaignSpotsRefused() throws Exception {
        // rows=21 gives one spot more than the bookmark limit, so spots.get(20) is the one that
        // gets refused.
        List<BaseSpot> spots = SearchRulesTest.spots("/search/map_smp/select?q=区&rows=21&dtm=tky");
        BaseSpot first = spots.get(0);

        // The same spot, also as rebuilt from its stored document, is one bookmark.
        assertTrue(BookmarkManager.addSpot(first));
        // Each add waits 2 ms so that adds made in a row differ in time. The test later expects
        // the latest add first.
        Thread.sleep(2);
        // Adding the rebuilt copy returns true, yet the count stays at one, because the copy has
        // the same code as first.
        assertTrue(BookmarkManager.addSpot(build(first.getRawJson())));
        assertEquals(1, BookmarkManager.loadBookmarks().size());
        assertTrue(BookmarkManager.hasSpot(build(first.getRawJson())));
        assertFalse(BookmarkManager.hasSpot(spots.get(1)));

        // A pressed point is kept by its position and name.
        PressedSpot pressed = new PressedSpot(new LatLng(35.7, 139.8), "東京都台東区", true);
        assertTrue(BookmarkManager.addSpot(pressed));
        BaseSpot loaded = BookmarkManager.loadBookmarks().get(0);
        assertEquals(PressedSpot.class, loaded.getClass());
        assertEquals("東京都台東区", loaded.getName());
        assertEquals(pressed.getCode(), loaded.getCode());

        // A campaign block spot is refused: addSpot returns false.
        assertFalse(BookmarkManager.addSpot(build("{\"block_flag\":true,\"latitude\":35.68,\"longitude\":139.76,\"block_grp\":\"toho_campaign\"}")));

        // Twenty at most; a bookmark already kept can still be added again, and goes to the top.
        for (int i = 1; i < 19; i++) {
            Thread.sleep(2);
            assertTrue(BookmarkManager.addSpot(spots.get(i)));
        }
        assertEquals(20, BookmarkManager.loadBookmarks().size());
        // A new spot is refused once twenty are kept.
        assertFalse(BookmarkManager.addSpot(spots.get(20)));
        Thread.sleep(2);
        // Adding first again at the limit is allowed. The count stays at 20 and first moves to
        // index 0.
        assertTrue(BookmarkManager.addSpot(first));
        List<String> codes = new ArrayList<>();
        for (BaseSpot s : BookmarkManager.loadBookmarks()) {
            codes.add(s.getCode());
        }
        assertEquals(20, codes.size());
        assertEquals(first.getCode(), codes.get(0));

        // Removing through a rebuilt copy works because it has the same code. That leaves 19.
        BookmarkManager.remove(build(first.getRawJson()));
        assertFalse(BookmarkManager.hasSpot(first));
        assertEquals(19, BookmarkManager.loadBookmarks().size());
    }
}
