/*
 * Checks rules of the keyword search directly, without the panel UI: how the history orders and
 * limits its rows, which characters refuse input, and how "more" extends a nationwide result.
 * Spots are built from the search server's response documents with the app's own JSON reader, so
 * the expected values come from the same data the app uses. A stub view records the alerts and the
 * box text that the controller sets.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;

@RunWith(HttpsSandboxRunner.class)
public class SearchRulesTest extends AppTestBase {

    /** Spots built from the search server's documents. */
    public static List<BaseSpot> spots(String pathAndQuery) throws Exception {
        // The server answers with response.docs, and each document becomes one spot.
        JSONArray docs = new JSONObject(get(pathAndQuery)).getJSONObject("response").getJSONArray("docs");
        List<BaseSpot> out = new ArrayList<>();
        for (int i = 0; i < docs.length(); i++) {
            out.add(SpotUtil.getSimpleSpotFromJsonResult(docs.getJSONObject(i)));
        }
        return out;
    }

    static List<String> codes(List<BaseSpot> spots) {
        List<String> out = new ArrayList<>();
        for (BaseSpot s : spots) {
            out.add(s.getCode());
        }
        return out;
    }

    /** Stored history rows as the panel lists them: keywords, and spots as "spot:" + name. */
    private static List<String> history() {
        List<String> out = new ArrayList<>();
        for (KeywordSearchListItemUtil.ListItem item : KeywordSearchHistoryManager.loadHistory()) {
            // Each stored item is either a spot row or a keyword row, so the cast in the else
            // branch relies on there being only these two kinds.
            out.add(item instanceof KeywordSearchListItemUtil.HistorySpotItem
                    ? "spot:" + ((KeywordSearchListItemUtil.HistorySpotItem) item).spot.getName()
                    : ((KeywordSearchListItemUtil.HistoryKeywordItem) item).keyword);
        }
        return out;
    }

    /** Rows are dated in milliseconds: one per millisecond keeps their order certain. */
    private static void nextMillisecond() throws InterruptedException {
        // Sleeping 2 ms gives each row added after it a later timestamp than the one before.
        Thread.sleep(2);
    }

    @Test
    public void historyIsNewestFirst_oneRowPerKeywordOrSpot_addingASpotCapsAllRowsAtTwenty() throws Exception {
        List<BaseSpot> stations = spots("/search/station2/select?q=poi_name:東京駅%20OR%20poi_name:神田駅&dtm=tky");
        BaseSpot tokyo = stations.get(0);
        // k1 to k19 plus the Tokyo station spot fill the history to exactly twenty rows.
        for (int i = 1; i <= 19; i++) {
            KeywordSearchHistoryManager.addKeyword("k" + i);
            nextMillisecond();
        }
        KeywordSearchHistoryManager.addSpot(tokyo);
        nextMillisecond();
        // Adding k1 again moves it to the top instead of adding a second row, so there are still
        // twenty rows.
        KeywordSearchHistoryManager.addKeyword("k1");
        nextMillisecond();
        // The same spot again, as rebuilt from its stored document.
        KeywordSearchHistoryManager.addSpot(SpotUtil.getSimpleSpotFromJsonResult(new JSONObject(tokyo.getRawJson())));
        nextMillisecond();
        assertEquals(20, history().size());
        // After the moves the order is Tokyo, k1, then k19 down to k2.
        assertEquals(List.of("spot:東京駅", "k1", "k19"), history().subList(0, 3));

        // A 21st row: the oldest one goes.
        KeywordSearchHistoryManager.addSpot(stations.get(1));
        // The Kanda spot makes a twenty-first row, so the oldest row, k2, is dropped, which leaves
        // Kanda, Tokyo, k1 and k19 down to k3, twenty rows in all.
        List<String> expected = new ArrayList<>(List.of("spot:神田駅", "spot:東京駅", "k1"));
        for (int i = 19; i >= 3; i--) {
            expected.add("k" + i);
        }
        assertEquals(expected, history());
    }

    @Test
    public void everyCharacterTheAlertNamesRefusesTheInput() {
        List<String> alerts = new ArrayList<>();
        String[] box = {""};
        // The stub view keeps the box text in a one-element array that the anonymous class can
        // write to, and it collects every alert message.
        KeywordSearchController controller = new KeywordSearchController();
        controller.setView(new KeywordSearchViewInterface() {
            @Override public void setCallback(Callback callback) { }
            @Override public void setFocusOnTextBox() { }
            @Override public void setLocalTabSelected(boolean isSelected) { }
            @Override public void setGlobalTabSelected(boolean isSelected) { }
            @Override public String getSearchTextInput() { return box[0]; }
            @Override public void setSearchTextInput(String text) { box[0] = text; }
            @Override public void showAlert(String message, Runnable onCancel) { alerts.add(message); }
            @Override public void showConfirm(String message, Runnable onYes) { }
            @Override public void showList(List<KeywordSearchListItemUtil.ListItem> items) { }
        });
        // Idling lets any setup that setView posted finish before the first input.
        idle(100);

        controller.onChangeInputText("東京+");
        assertEquals(1, alerts.size());
        String message = alerts.get(0);
        // The alert names the forbidden characters between 「 and 」, and this test checks all 21 of
        // them.
        String named = message.substring(message.indexOf('「') + 1, message.indexOf('」'));
        assertEquals("+()?*{}[]/`;~|=\"$:<>^", named);
        for (char c : named.toCharArray()) {
            alerts.clear();
            // Each character is put between two others, so it is refused even in the middle of a
            // keyword. The alert must match the first one, and the box must be emptied.
            box[0] = "東" + c + "京";
            controller.onChangeInputText(box[0]);
            assertEquals("refused: " + c, List.of(message), alerts);
            assertEquals("", box[0]);
        }
        // Other characters, also full-width brackets, are searched (one character shows the history).
        alerts.clear();
        // The full-width bracket and the other characters here raise no alert.
        for (String text : new String[]{"［", "-", "&", "駅"}) {
            controller.onChangeInputText(text);
        }
        assertEquals(List.of(), alerts);
    }

    @Test
    public void moreFetchesTheNextPageFromTheNumberLoadedAndAppendsIt() throws Exception {
        KeywordSearch search = KeywordSearch.getInstance();
        search.startGlobalSearch("区");
        runUntil(() -> search.getCurrentResult() != null);
        KeywordSearchCrossTask.Result result = search.getCurrentResult();
        // The nationwide search finds 30 landmarks but loads only the first 20.
        assertEquals(30, result.getLandmarkNumFound());
        assertEquals(20, result.getLandmarks().size());

        // The "more" flag is set as soon as the call returns and stays set until the next page has
        // been added.
        search.searchMore(KeywordSearchTask.Category.SPOT);
        assertTrue(search.isSearchingMoreLandmark());
        runUntil(() -> !search.isSearchingMoreLandmark());
        // The server's first 100 rows hold all 30 landmarks, so after "more" the loaded codes must
        // match that list in order, with the second page added after the first.
        assertEquals(codes(spots("/search/map_smp/select?q=区&rows=100&dtm=tky")), codes(result.getLandmarks()));
    }
}
