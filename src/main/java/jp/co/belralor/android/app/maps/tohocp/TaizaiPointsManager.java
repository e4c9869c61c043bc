/*
 * Handles a point-compensation URL for this campaign by looking up the record named by its "id"
 * query parameter in a mobile-backend class. It then checks, in order, that the record's device ID
 * equals this device's GUID, that it has no received date, and that its point count is not zero.
 * Each failed check logs an analytics error event and shows an alert. On user confirmation, it
 * writes a received date and saves the record. Points are credited only after that save succeeds.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import com.nifcloud.mbaas.core.DoneCallback;
import com.nifcloud.mbaas.core.FetchCallback;
import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBObject;

import java.util.Date;

import jp.co.belralor.android.app.maps.util.DeviceIDUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**　ポイント関連処理の管理。 */
public class TaizaiPointsManager extends PointsManager {

    /**
     * Private so that instances come only from getInstance.
     */
    private TaizaiPointsManager() {}

    /**
     * The instance field comes from the superclass. If it already holds any PointsManager, that
     * object is returned instead of a new TaizaiPointsManager. The check is not synchronized.
     */
    public static PointsManager getInstance() {
        if(instance == null) {
            instance = new TaizaiPointsManager();
        }
        return instance;
    }

    @Override
    CampaignInfo getCampaignInfo() {
        return CampaignInfoTaizai.getInstance();
    }

    // ポイント補填URLからのポイントの問い合わせと受け取り
    @Override
    void conpensatePoint(final Context context, final Uri uri) {
        // Only a local reference to the record; nothing is fetched until fetchInBackground.
        NCMBObject compensate = new NCMBObject("toho_points_compensate");
        final String id = uri.getQueryParameter("id");
        // An id the SDK rejects is reported to the user as not valid on this device.
        try {
            compensate.setObjectId(id);
        } catch (NCMBException e) {
            CampaignManager.showAlert(context, "この端末でこのURLは無効です。");
            e.printStackTrace();
            return;
        }
        Log.w("Obj", compensate.toString() + "//" + id);
        // The fetch runs asynchronously; every check below happens in its callback.
        compensate.fetchInBackground(new FetchCallback<NCMBObject>() {
            @Override
            public void done(final NCMBObject obj, NCMBException e) {
                Log.w("done", "" + obj);
                if(e != null) {
                    e.printStackTrace();
                    MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填：エラー", "URL無効：" + uri.toString(), 1L);
                    CampaignManager.showAlert(context, "このURLは無効です。");
                    return;
                }

                // デバイスID = 現在キャンペーン利用中デバイスIDになっているか？
                boolean bValid = DeviceIDUtil.getStandardGUID(context).equals(obj.getString("device_id").trim());


                if(!bValid) {
                    MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填：エラー", "端末無効：" + uri.toString(), 1L);
                    CampaignManager.showAlert(context, "この端末でこのURLは無効です。");
                    return;
                }

                // もう貰ってていないか
                String getDate = obj.getString("gotten_date");
                // Any non-empty received date means the points were already taken.
                if(getDate != null && getDate.length() > 0) {
                    MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填：エラー", "取得済み：" + uri.toString(), 1L);
                    CampaignManager.showAlert(context, "このURLのポイントは取得済みです。");
                    return;
                }

                // Points are stored as a string in the record and parsed here.
                final int points = Integer.valueOf(obj.getString("points"));

                try {
                    Log.w("points", "" + points);
                    // Only zero is rejected here; other values go on to the confirmation dialog.
                    if(points == 0) {
                        MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填：エラー", "ポイント無効：" + uri.toString(), 1L);
                        CampaignManager.showAlert(context, "ポイントを取得できませんでした。");
                        return;
                    }


                    StringBuilder builder = new StringBuilder();

                    builder.append(points).append("ポイントを受け取ります。");

                    new AlertDialog.Builder(context)
                            .setTitle("ポイント受け取り")
                            .setMessage(builder.toString())
                            .setPositiveButton("受け取る", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The received date is set locally before saving, so the
                                        // save marks the record as used.
                                        obj.put("gotten_date", new Date());
                                    } catch (NCMBException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                    // 取得日書き込み
                                    obj.saveInBackground(new DoneCallback() {
                                        @Override
                                        public void done(NCMBException e) {
                                            if(e != null) {
                                                e.printStackTrace();
                                                MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填：エラー", "失敗：" + uri.toString(), 1L);
                                                CampaignManager.showAlert(context, "ポイントの取得に失敗しました。");
                                                return ;
                                            }
                                            // Points are credited only after the save succeeds, so
                                            // a failed save grants nothing and the record stays
                                            // unmarked on the server.
                                            obtainCompensatePoints(points);
                                            CampaignManager.showAlert(context, "ポイントを取得しました。");
                                            MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填", uri.getQuery(), 1L);
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("キャンセル", null)
                            .show();

                } catch (Exception ee) {


                    ee.printStackTrace();
                    // Covers failures while building or showing the confirmation dialog; the
                    // exception message is added to the event label.
                    MyGATracker.DEFAULT.trackEvent(getCampaignInfo().getGAGategory(), "ポイント補填：エラー", "エラー：" + uri.toString() + "/" + ee.getLocalizedMessage(), 1L);
                    CampaignManager.showAlert(context, "ポイントを取得できませんでした。");
                    return;
                }
            }
        });

    }

}
