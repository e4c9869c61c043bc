/*
 * Defines the two point sides, each carrying its unit label, display text, color and drawable
 * resource ids, plus a pin icon loaded on first use. getYokaiSideIcon asks YokaiWatchData which
 * side a spot has at the latest server time, falling back to the device clock. It returns that
 * side's cached, centered pin, or a new neutral pin when no side is known.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Date;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.CanvasUtil;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;

public enum YokaiSide {
    /**
     * Each constant is an anonymous subclass whose instance initializer runs after the field
     * initializers below, so these assignments replace the empty-string defaults.
     */
    SHADOW {
        {
            unitStr = "SP";
            text = "シャドウサイド";
            colorResId = R.color.tohocp_yokai_shadow_purple;
            bannerResId =  R.drawable.detail_s;
            photoBtnResId = R.drawable.btn_photo_s;
            checkBtnResId = R.drawable.btn_check_s;
            getBtnResId = R.drawable.btn_get_s;
            presentBtnResId = R.drawable.btn_present_s;
            frameIdentifier = "shadow";
            watchSelectTitleResId = R.drawable.select_s;
            gottenViewBalloon1ResId = R.drawable.fukidashi_sp_n;
            gottenViewBalloon2ResId = R.drawable.fukidashi_sp_2;
            gottenViewBalloon3ResId = R.drawable.fukidashi_sp_3;
            gottenViewImgResId = R.drawable.stamp_sp;
            gottenViewBgResId = R.drawable.bg_sp;
            gottenViewStarResId = R.drawable.star_sp;
            kuraFrameTitleResId = R.drawable.kura_title_s;
            kuraFrameDefaultResId = R.drawable.kura_select_s;
            pinResId = R.drawable.pin_s;
        }
    },

    LIGHT {
        {
            unitStr = "LP";
            text = "ライトサイド";
            colorResId = R.color.tohocp_yokai_light_yellow;
            bannerResId =  R.drawable.detail_l;
            photoBtnResId = R.drawable.btn_photo_l;
            checkBtnResId = R.drawable.btn_check_l;
            getBtnResId = R.drawable.btn_get_l;
            presentBtnResId = R.drawable.btn_present_l;
            frameIdentifier = "light";
            watchSelectTitleResId = R.drawable.select_l;
            gottenViewBalloon1ResId = R.drawable.fukidashi_lp_n;
            gottenViewBalloon2ResId = R.drawable.fukidashi_lp_2;
            gottenViewBalloon3ResId = R.drawable.fukidashi_lp_3;
            gottenViewImgResId = R.drawable.stamp_lp;
            gottenViewBgResId = R.drawable.bg_lp;
            gottenViewStarResId = R.drawable.star_lp;
            kuraFrameTitleResId = R.drawable.kura_title_l;
            kuraFrameDefaultResId = R.drawable.kura_select_l;
            pinResId = R.drawable.pin_l;
        }
    };

    public String unitStr = "";
    public String text = "";
    public int colorResId;
    public int bannerResId;
    public int photoBtnResId;
    public int checkBtnResId;
    public int getBtnResId;
    public int presentBtnResId;
    public int watchSelectTitleResId;
    public int gottenViewBalloon1ResId;
    public int gottenViewBalloon2ResId;
    public int gottenViewBalloon3ResId;
    public int gottenViewImgResId;
    public int gottenViewBgResId;
    public int gottenViewStarResId;
    public int kuraFrameTitleResId;
    public int kuraFrameDefaultResId;
    public int pinResId;

    public String frameIdentifier = "";

    /**
     * Set once per constant by getYokaiSideIcon and then shared by every caller; it keeps the
     * drawable loaded through the first Context passed in.
     */
    public Drawable icon = null;

    public static Drawable getYokaiSideIcon(TohoCpSpot spot, Context context) {
        Date serverTime = TohoCpServerTimeManager.getInstance().getLatest();
        // With no server time received yet, the device clock decides which day's side data is
        // used.
        if (serverTime == null) {
            serverTime = new Date();
        }
        YokaiSide side = YokaiWatchData.getYokaiSide(spot, serverTime);
        // getYokaiSide returns null when the day or group has no data; this neutral pin is loaded
        // afresh on each call rather than cached.
        if (side == null) {
            Drawable plain = context.getResources().getDrawable(R.drawable.pin_nomal);
            CanvasUtil.boundCenter(plain);
            return plain;
        }

        // After the first load every marker of a side gets the same Drawable object, with bounds
        // centered only once.
        if (side.icon == null) {
            side.icon = context.getResources().getDrawable(side.pinResId);
            CanvasUtil.boundCenter(side.icon);
        }

        return side.icon;
    }
}
