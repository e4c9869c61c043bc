/*
 * Exercises the route screen's point input dialog. Tapping the goal box opens a dialog whose
 * suggestions start with the current-location row, typing adds stations, addresses and spots, and
 * tapping a row closes the dialog and fills the box. The start box's dialog then offers that
 * chosen point among its recents. A forbidden character there raises an alert and leaves the
 * recents in place, and the keyboard's search action takes the first suggestion. The input boxes
 * are located by their hint text through box().
 */
package jp.co.belralor.android.app.maps.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.HttpsSandboxRunner;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;

@RunWith(HttpsSandboxRunner.class)
public class RoutePointInputJobsTest extends AppTestBase {

    @Test
    public void inputDialogSuggestsSpotsAndSetsThePoint() {
        MainActivity activity = startApp();
        SpotJobsTest.click(activity.findViewById(R.id.buttonNormalNavigatorNavi));
        RouteSearchInputFragment route = (RouteSearchInputFragment) activity.getFragment(RouteSearchInputFragment.class);
        EditText goal = box(route.getView(), "到着地点を設定");
        SpotJobsTest.click(goal);
        // The dialog opened by the tap is the latest one, and all of its views are reached through
        // it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView suggestions = dialog.findViewById(R.id.suggestListView);
        assertEquals("目的地を検索して指定", ((TextView) dialog.findViewById(R.id.input_title)).getText().toString());
        assertEquals(List.of("現在地"), SpotJobsTest.rows(suggestions));

        // Stations, addresses and spots whose names hold the text.
        ((EditText) dialog.findViewById(R.id.inputText)).setText("有楽");
        // Suggestions arrive asynchronously; more than one row means the server's results have
        // joined the current-location row.
        runUntil(() -> SpotJobsTest.rows(suggestions).size() > 1);
        // The name and the area/line text are joined by "|" as SpotJobsTest.rows builds them. The
        // same string is checked again in the start box's recents.
        String station = "有楽町駅|東京都千代田区 / JR山手線,JR京浜東北線,東京メトロ有楽町線";
        assertEquals(List.of(station, "東京都千代田区有楽町", "有楽町ガード下酒場|東京都千代田区 / 居酒屋・バー",
                "有楽町パーキング|東京都千代田区 / 駐車場"), SpotJobsTest.rows(suggestions));
        SpotJobsTest.tapRow(suggestions, 0);
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("有楽町駅", goal.getText().toString());

        // The chosen point is now among the recent spots offered for the start; a forbidden
        // character alerts and falls back to them.
        SpotJobsTest.click(box(route.getView(), "出発地点を設定"));
        Dialog start = ShadowDialog.getLatestDialog();
        ListView startList = start.findViewById(R.id.suggestListView);
        assertEquals("出発地を検索して指定", ((TextView) start.findViewById(R.id.input_title)).getText().toString());
        assertEquals(List.of("現在地", station), SpotJobsTest.rows(startList));
        ((EditText) start.findViewById(R.id.inputText)).setText("有楽]");
        // The alert is asserted right after setText with no idle, so it must already be showing
        // once the text has changed.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("以下の入力禁止文字が入力されました。"));
        assertEquals(List.of("現在地", station), SpotJobsTest.rows(startList));

        // The keyboard's search key picks the first suggestion.
        alert.dismiss();
        EditText startText = start.findViewById(R.id.inputText);
        startText.setText("有楽");
        // The recents already make two rows, so waiting for more than one would pass at once; more
        // than two means fresh results.
        runUntil(() -> SpotJobsTest.rows(startList).size() > 2);
        // Sends the editor action directly, as the keyboard's search key would.
        startText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(100);
        assertFalse(start.isShowing());
        assertEquals("有楽町駅", box(route.getView(), "出発地点を設定").getText().toString());
    }

    /** The route input row's box with the given hint. */
    private static EditText box(View view, String hint) {
        // The hint is compared through String.valueOf, so a box without a hint gives "null"
        // instead of throwing.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view skips the loop and the
        // method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = box(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
