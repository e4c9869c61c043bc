/*
 * Checks the rules behind the campaign features without the main screen. Period status comes from
 * the stored dates and from the time set on the campaign's server-time manager. The notice file is
 * written under target and read back by CampaignInfoMapReplace.checkCpPeriod, and the test then
 * checks its status, title and new-icon flag. Compensation links are run against records in a JSON
 * file to reach each refusal message. The @After method clears what these tests leave in the
 * shared singletons.
 */
package jp.co.belralor.android.app.maps.tohocp;

import static jp.co.belralor.android.app.maps.tohocp.CampaignJobsTest.DAY;
import static jp.co.belralor.android.app.maps.tohocp.CampaignJobsTest.latestAlertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.belralor.android.app.maps.AppTestBase;

/** Period status from dates, the notice file's matching and new icon, compensation records. */
public class CampaignRulesTest extends AppTestBase {

    @After
    public void reset() {
        System.clearProperty("stubserver.content");
        System.clearProperty("ncmb.data.file");
        // Clears the time that periodStatusFromDates forced on the Hitsuji campaign.
        CampaignInfoHitsuji.getInstance().getTimeManager().setLatest(null);
        CampaignInfoHitsuji.getInstance().startDate = null;
        CampaignInfoTaizai.getInstance().startDate = null;
        CampaignInfoMapReplace.getInstance().checkCpPeriod();
    }

    @Test
    public void periodStatusFromDates() {
        CampaignInfo cp = CampaignInfoHitsuji.getInstance();
        // The stored period runs from now minus one day to now plus one day, and closes at now
        // plus two days.
        CampaignJobsTest.storePeriodAroundNow(cp);
        long now = System.currentTimeMillis();
        assertEquals(CampaignInfo.CpStatus.DURING, cp.getCpPeriodStatus());
        TohoCpServerTimeManager time = cp.getTimeManager();
        // 1.5 days ahead is past the end but before the closed date, which gives FINISHED.
        time.setLatest(new Date(now + DAY + DAY / 2));
        assertEquals(CampaignInfo.CpStatus.FINISHED, cp.getCpPeriodStatus());
        // both ends are exclusive
        time.setLatest(new Date(cp.endDate.getTime()));
        assertEquals(CampaignInfo.CpStatus.NONE, cp.getCpPeriodStatus());
        time.setLatest(new Date(cp.startDate.getTime()));
        assertEquals(CampaignInfo.CpStatus.NONE, cp.getCpPeriodStatus());
        // Three days ahead is past the closed date, so the status is NONE.
        time.setLatest(new Date(now + 3 * DAY));
        assertEquals(CampaignInfo.CpStatus.NONE, cp.getCpPeriodStatus());
        // Two days back is before the start, so the status is NONE.
        time.setLatest(new Date(now - 2 * DAY));
        assertEquals(CampaignInfo.CpStatus.NONE, cp.getCpPeriodStatus());
    }

    /**
     * Builds one notice entry. pattern lets a test write the times in another format, and the
     * title "T" plus the version shows which entry was chosen.
     */
    private static JSONObject notice(long start, long end, String android, String serviceStop, int version,
                                     String pattern) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        return new JSONObject().put("startDateTime", f.format(new Date(start))).put("endDateTime", f.format(new Date(end)))
                .put("android", android).put("title", "T" + version).put("url", "http://localhost:18080/s3/n.html")
                .put("serviceStop", serviceStop).put("version", version);
    }

    /**
     * Writes the entries as the notice file, points the server at its folder, and returns the
     * status from a fresh period check.
     */
    private static CampaignInfo.CpStatus check(JSONArray entries) throws Exception {
        File file = new File("target/campaign-rules-content/s3/common/transfer_to_aws.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), entries.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.content", new File("target/campaign-rules-content").getAbsolutePath());
        return CampaignInfoMapReplace.getInstance().checkCpPeriod();
    }

    @Test
    public void noticeFileMatchingAndNewIcon() throws Exception {
        long now = System.currentTimeMillis();
        String plain = "yyyyMMddHHmmss";
        CampaignInfoMapReplace mr = CampaignInfoMapReplace.getInstance();
        // an entry not for android is skipped; hyphens in the times are dropped
        assertEquals(CampaignInfo.CpStatus.DURING, check(new JSONArray()
                .put(notice(now - DAY, now + DAY, "0", "0", 1, plain))
                .put(notice(now - DAY, now + DAY, "1", "0", 2, "yyyy-MM-dd-HHmmss"))));
        // The title T2 shows that the android "1" entry was chosen and version 1 was not.
        assertEquals("T2", mr.getTitle());
        assertTrue(CampaignManager.shouldShowNewIconOnMenu());
        // Once the page is marked as shown, the icon goes away for the same version.
        mr.setPageShownFlag(true);
        assertFalse(CampaignManager.shouldShowNewIconOnMenu());
        // a new notice version shows the icon again
        check(new JSONArray().put(notice(now - DAY, now + DAY, "1", "0", 3, plain)));
        assertTrue(CampaignManager.shouldShowNewIconOnMenu());
        // serviceStop "1" hides the icon even though version 4 is new.
        check(new JSONArray().put(notice(now - DAY, now + DAY, "1", "1", 4, plain)));
        assertFalse(CampaignManager.shouldShowNewIconOnMenu());

        // An entry that ended a day ago gives NONE.
        assertEquals(CampaignInfo.CpStatus.NONE,
                check(new JSONArray().put(notice(now - 2 * DAY, now - DAY, "1", "0", 5, plain))));
        JSONObject noVersion = notice(now - DAY, now + DAY, "1", "0", 6, plain);
        // Without version, the entry gives NONE and no icon, even though its times cover now.
        noVersion.remove("version");
        assertEquals(CampaignInfo.CpStatus.NONE, check(new JSONArray().put(noVersion)));
        assertFalse(CampaignManager.shouldShowNewIconOnMenu());
    }

    @Test
    public void compensationRecords() throws Exception {
        CampaignJobsTest.storePeriodAroundNow(CampaignInfoTaizai.getInstance());
        // A plain Activity is enough to host the alert dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The records for this device use its standard GUID. The record "other" has a different
        // id.
        String device = jp.co.belralor.android.app.maps.util.DeviceIDUtil.getStandardGUID(activity);
        File ncmb = new File("target/campaign-rules-ncmb.json");
        Files.write(ncmb.toPath(), new JSONObject().put("toho_points_compensate", new JSONArray()
                .put(new JSONObject().put("objectId", "other").put("device_id", "0123abc").put("points", "5"))
                .put(new JSONObject().put("objectId", "gotten").put("device_id", device).put("points", "5")
                        .put("gotten_date", "2020-01-01"))
                .put(new JSONObject().put("objectId", "zero").put("device_id", device).put("points", 0)))
                .toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("ncmb.data.file", ncmb.getAbsolutePath());

        // An event other than taizai and a missing id give the same invalid-URL text. Another
        // device's record and a record already taken each give their own message. TAIZAI in
        // capitals reaches the zero-point record, where points is the number 0 rather than a
        // string, and gets a different message from yokai's, so the event is matched without
        // regard to case.
        String[][] cases = {
                {"event=yokai&id=zero", "このURLは無効です。"},
                {"event=taizai&id=missing", "このURLは無効です。"},
                {"event=taizai&id=other", "この端末でこのURLは無効です。"},
                {"event=taizai&id=gotten", "このURLのポイントは取得済みです。"},
                {"event=TAIZAI&id=zero", "ポイントを取得できませんでした。"},
        };
        for (String[] c : cases) {
            CampaignManager.conpensatePointByUrl(activity, Uri.parse("/campaign/point_sup?" + c[0]));
            runUntil(() -> c[1].equals(latestAlertMessage()));
            // Each dialog is dismissed so that the next case's wait cannot see its message.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
