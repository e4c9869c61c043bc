package jp.co.belralor.android.app.maps.keywordsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.mapbox.mapboxsdk.camera.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;

@RunWith(HttpsSandboxRunner.class)
public class KeywordSearchJobsTest extends AppTestBase {

    /** Each row of the panel's list as its visible texts joined by "|". */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    static void tapRow(ListView list, String text) {
        int i = rows(list).indexOf(text);
        assertTrue(text + " in " + rows(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    static ListView openPanel(MainActivity activity) {
        activity.findViewById(R.id.normalNavigatorKeywordBox).performClick();
        idle(500);
        return activity.findViewById(R.id.keywordSearchListView);
    }

    @Test
    public void typingShowsLiveResultsTabsAndMore_forbiddenCharacterAlerts_pickShowsSpotOnMap() {
        MainActivity activity = startApp();
        ListView list = openPanel(activity);
        EditText box = activity.findViewById(R.id.keywordSearchKeywordBoxEditText);
        assertEquals(List.of("履歴がありません"), rows(list));

        // Local tab: stations and spots around the map centre, no address section.
        box.setText("東京");
        runUntil(() -> rows(list).contains("駅（1件）"));
        List<String> local = rows(list);
        assertEquals("東京|を地図で探す", local.get(0));
        assertTrue(local.get(2), local.get(2).startsWith("東京駅|東京都千代田区 / JR山手線"));
        assertFalse(local.toString(), local.stream().anyMatch(r -> r.startsWith("住所")));

        // Nationwide tab: 5 of the 7 addresses, then "more" loads the rest.
        activity.findViewById(R.id.keywordSearchGlobalButton).performClick();
        runUntil(() -> rows(list).contains("住所（7件）"));
        List<String> global = rows(list);
        int addresses = global.indexOf("住所（7件）");
        assertEquals("東京都千代田区丸の内", global.get(addresses + 1));
        assertEquals("もっと見る", global.get(addresses + 6));
        tapRow(list, "もっと見る");
        runUntil(() -> !rows(list).contains("もっと見る") && rows(list).contains("東京都墨田区向島"));
        assertEquals(rows(list).indexOf("住所（7件）") + 7, rows(list).indexOf("東京都墨田区向島"));

        // A forbidden character, also one of the brackets the alert names, clears the box.
        box.setText("東京[");
        idle(100);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("以下の入力禁止文字が入力されました。"));
        assertEquals("", box.getText().toString());
        alert.dismiss();

        // Picking a station closes the panel and shows it on the map.
        activity.findViewById(R.id.keywordSearchLocalButton).performClick();
        box.setText("東京");
        runUntil(() -> rows(list).contains("駅（1件）"));
        tapRow(list, rows(list).get(2));
        idle(500);
        assertFalse(list.isShown());
        assertTrue(texts(activity.findViewById(R.id.spotInfoViewPager)).contains("東京駅"));
        CameraPosition camera = activity.getMapViewManager().getMapboxMap().getCameraPosition();
        assertEquals(15, camera.zoom, 0.01);
        assertEquals(35.681236, camera.target.getLatitude(), 1e-4);
        assertEquals(139.767125, camera.target.getLongitude(), 1e-4);
    }
}
