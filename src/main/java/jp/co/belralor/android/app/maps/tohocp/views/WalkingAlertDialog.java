/*
 * Builds a title-less dialog with a transparent window over a half-dimmed screen, so only the
 * campaign's caution layout shows; the layout comes from the CampaignInfo given at construction
 * and is set in onCreate.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfo;

/**
 * 歩きスマホ注意ダイアログ
 * Shown when a campaign spot search starts. Its content is the campaign's caution layout
 * (CampaignInfo.getCautionLayoutResID); the dialog_close view, the back key or a touch outside
 * close it.
 */
public class WalkingAlertDialog extends Dialog {

    private CampaignInfo campaignInfo;

    public WalkingAlertDialog(Activity activity, CampaignInfo campaignInfo) {
        super(activity);
        this.campaignInfo = campaignInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView below, because Android rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Ranges from 0 (no dimming) to 1 (black).
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);

        setCanceledOnTouchOutside(true);

        // A null campaignInfo fails here, not in the constructor.
        setContentView(campaignInfo.getCautionLayoutResID());

        //ダイアログクローズボタン
        View dialogCloseBtn = findViewById(R.id.dialog_close);
        // A caution layout without dialog_close is closed only by the back key or an outside
        // touch.
        if (dialogCloseBtn != null) {
            dialogCloseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // cancel, not dismiss, so any cancel listener runs just as it would for the
                    // back key or an outside touch.
                    WalkingAlertDialog.this.cancel();
                }
            });
        }
    }
}
