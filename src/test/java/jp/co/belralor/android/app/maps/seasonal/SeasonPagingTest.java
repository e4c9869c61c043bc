/*
 * Checks that the prefecture search for a seasonal event returns pages of twenty and adds each
 * page to the list passed back in. It writes a copy of the places data with 41 extra spots of one
 * group and restarts ReplacementServer on that copy. It then asks for pages 1 to 3, each time
 * passing the list from the last answer and waiting for the listener to fire again.
 */
package jp.co.belralor.android.app.maps.seasonal;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import stubserver.ReplacementServer;

/** The prefecture search's pages of 20, a last page of one spot, and the list they fill. */
public class SeasonPagingTest extends AppTestBase {

    @After
    public void restoreServer() {
        // The server is stopped before the property is cleared and then started again, so later
        // tests get the default data back.
        ReplacementServer.stop();
        System.clearProperty("stubserver.data");
        ReplacementServer.start();
    }

    @Test
    public void pagesOfTwentyAppendToOneList() throws Exception {
        // 41 spots of one event in Tokyo (prefecture 13): pages of 20, 20 and 1
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/places.json")),
                StandardCharsets.UTF_8));
        JSONArray places = data.getJSONArray("places");
        for (int i = 1; i <= 41; i++) {
            places.put(new JSONObject().put("kind", "block").put("grp", "paging_test")
                    .put("code", String.format("PG%03d", i)).put("name", String.format("会場%02d", i))
                    .put("lat", 35.6 + i * 0.001).put("lon", 139.7).put("pref", "東京都").put("city", "千代田区")
                    .put("cityCode", "13101"));
        }
        // The copy goes under target, so the source data file stays unchanged.
        File file = new File("target/season-paging-places.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        ReplacementServer.stop();
        System.setProperty("stubserver.data", file.getAbsolutePath());
        ReplacementServer.start();

        SeasonSpecialItem event = new SeasonSpecialItem();
        event.setKeyData("paging_test");
        event.setMiniTitleData("テスト");
        List<Integer> sizes = new ArrayList<>();
        // One-element arrays let the lambda keep the latest list and hit count.
        List<BaseSpot>[] spots = new List[1];
        int[] hits = new int[1];
        SeasonSpotSearch.Listener listener = (list, hit) -> {
            spots[0] = list;
            hits[0] = hit;
            sizes.add(list.size());
        };
        for (int page = 1; page <= 3; page++) {
            int before = sizes.size();
            // On page 1 spots[0] is still null, so no list is passed. Later pages pass the
            // previous answer's list, so pages of 20, 20 and 1 give sizes 20, 40 and 41.
            new SeasonSpotSearch().getSeasonSearchPref("13", event, listener, page, spots[0]);
            runUntil(() -> sizes.size() > before);
        }
        assertEquals(List.of(20, 40, 41), sizes);
        assertEquals(41, hits[0]);
        HashSet<String> names = new HashSet<>();
        for (BaseSpot s : spots[0]) {
            names.add(s.getName());
        }
        assertEquals(41, names.size());
        // The spot built with i = 41 must come last, so the one-spot page is appended at the end.
        assertEquals("会場41", spots[0].get(40).getName());
    }
}
