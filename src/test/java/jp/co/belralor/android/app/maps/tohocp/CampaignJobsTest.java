/*
 * Runs two flows through the started main screen. The first writes the notice file that
 * ReplacementServer serves, starts the app, and follows the new-event icon and the maintenance
 * dialog as the notice's serviceStop flag changes between starts. The second stores a campaign
 * period and writes a compensation record for this device to the file named by ncmb.data.file. It
 * then opens a compensation link, walks through both alert dialogs, and checks the points and the
 * stored record. CampaignRulesTest uses DAY, writeNotice's sibling helpers and latestAlertMessage
 * from here.
 */
package jp.co.belralor.android.app.maps.tohocp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.belralor.android.app.maps.AppTestBase;
import jp.co.belralor.android.app.maps.MainActivity;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.views.MaintenanceDialog;

/** The campaign period check at the main screen's start, and point compensation through NCMB. */
public class CampaignJobsTest extends AppTestBase {

    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    @After
    public void clearProperties() {
        System.clearProperty("stubserver.content");
        System.clearProperty("ncmb.data.file");
        // the campaign singletons outlive the test's preferences: let the next start read them again
        CampaignInfoTaizai.getInstance().startDate = null;
        // Runs the period check again now that the content property is cleared, so the map-replace
        // singleton is refreshed before the next test.
        CampaignInfoMapReplace.getInstance().checkCpPeriod();
        // Takes the started activity through pause, stop and destroy, the order Android uses.
        controller.pause().stop().destroy();
    }

    /** Writes the notice file {folder}/s3/common/transfer_to_aws.json with one entry around now. */
    static void writeNotice(File folder, String serviceStop, int version) throws Exception {
        // The times are written as plain digits from year to second, with no separators.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        long now = System.currentTimeMillis();
        // The entry runs from one day before now to one day after, so it is current when the app
        // checks it. android "1" marks it for this platform.
        JSONObject entry = new JSONObject().put("startDateTime", f.format(new Date(now - DAY)))
                .put("endDateTime", f.format(new Date(now + DAY))).put("android", "1")
                .put("title", "お知らせ").put("url", "http://localhost:18080/s3/common/notice.html")
                .put("serviceStop", serviceStop).put("version", version);
        File file = new File(folder, "s3/common/transfer_to_aws.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONArray().put(entry).toString().getBytes(StandardCharsets.UTF_8));
        // ReplacementServer serves files from this folder, so s3/common/transfer_to_aws.json under
        // it is the notice the app reads.
        System.setProperty("stubserver.content", folder.getAbsolutePath());
    }

    @Test
    public void noticeFileDrivesNewIconAndMaintenanceDialog() throws Exception {
        File folder = new File("target/campaign-jobs-content");
        writeNotice(folder, "0", 3);
        MainActivity activity = startApp();
        View newIcon = activity.findViewById(R.id.new_event_menu);
        // Version 3 is new to the app and serviceStop is "0", so the icon appears.
        runUntil(() -> newIcon.getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaintenanceDialog);
        // The menu holds nothing unread, so the icon goes when the user comes back to the map.
        controller.pause().resume();
        idle(300);
        assertEquals(View.GONE, newIcon.getVisibility());

        // The service stops: the next start shows the maintenance notice and no new icon.
        writeNotice(folder, "1", 4);
        // The first activity is torn down so that the next start runs the notice check again.
        controller.pause().stop().destroy();
        MainActivity second = startApp();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaintenanceDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("終了予定時間や進捗はこちらでお知らせいたします。",
                ((TextView) dialog.findViewById(R.id.main_text_2)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.new_event_menu).getVisibility());
    }

    /** Stores a campaign period around now, as the period check leaves it on the device. */
    static void storePeriodAroundNow(CampaignInfo cp) {
        // The period starts a day back, ends a day ahead, and closes two days ahead, so now falls
        // inside it. commit writes at once, so the next read sees the values.
        long now = System.currentTimeMillis();
        cp.getPrefForCp().edit().putLong("KEY_CP_START_DATE", now - DAY).putLong("KEY_CP_END_DATE", now + DAY)
                .putLong("KEY_CP_CLOSED_DATE", now + 2 * DAY).commit();
        // a fresh process reads the stored period on first use
        cp.startDate = null;
    }

    @Test
    public void compensationLinkAddsPointsOnce() throws Exception {
        // The Taizai period is stored before the start, so the campaign counts as running when the
        // link is handled.
        storePeriodAroundNow(CampaignInfoTaizai.getInstance());
        MainActivity activity = startApp();
        Context app = RuntimeEnvironment.getApplication();
        File ncmb = new File("target/campaign-jobs-ncmb.json");
        // The record's device_id has a trailing space, yet the flow still takes it as this
        // device's record.
        Files.write(ncmb.toPath(), new JSONObject().put("toho_points_compensate", new JSONArray()
                .put(new JSONObject().put("objectId", "cmpA")
                        .put("device_id", jp.co.belralor.android.app.maps.util.DeviceIDUtil.getStandardGUID(app) + " ")
                        .put("points", "5")))
                .toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("ncmb.data.file", ncmb.getAbsolutePath());
        PointsManager points = TaizaiPointsManager.getInstance();
        // The balance is read first so the check works by difference, whatever earlier tests left
        // behind.
        int before = points.getAvailablePt();

        CampaignManager.conpensatePointByUrl(activity,
                android.net.Uri.parse("/campaign/point_sup?event=taizai&id=cmpA"));
        runUntil(() -> "5ポイントを受け取ります。".equals(latestAlertMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> "ポイントを取得しました。".equals(latestAlertMessage()));

        assertEquals(before + 5, points.getAvailablePt());
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(ncmb.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("toho_points_compensate").getJSONObject(0);
        // After the grant, the record carries gotten_date as a typed Date object.
        // CampaignRulesTest shows that a record with gotten_date is refused as already taken.
        assertEquals("Date", stored.getJSONObject("gotten_date").getString("__type"));
    }

    static String latestAlertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when the dialog is of another type, or when it is
        // already closed, so runUntil keeps waiting instead of matching an old message.
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            return null;
        }
        // android.R.id.message is the framework's message view in an AlertDialog. If the dialog
        // has no such view, the result is null.
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
