/*
 * Credits campaign points for a spot and shows a popup reporting them. executeGetPoint reads the
 * point value from TaizaiCpData for the spot and date, sends two tracking events, credits the
 * points through TaizaiPointsManager, and only then builds and shows the popup, so the total shown
 * already includes this gain. The popup's content is a full-size FrameLayout; showGottenView
 * inflates the campaign layout into it, sets the label image for the gain, wires the close and
 * present buttons, and finally calls show, which sizes the window to rootView and anchors it at
 * the bottom.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Date;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfo;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoTaizai;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.tohocp.ImageButtonUtil;
import jp.co.belralor.android.app.maps.tohocp.TaizaiCpData;
import jp.co.belralor.android.app.maps.tohocp.TaizaiPointsManager;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 *
 *         ポイント獲得ポップアップ表示
 *         台座キャンペーン専用テンプレート
 */
public class PointGetPopupViewTaizai extends PopupWindow {
    /**
     * Shared campaign info that supplies the tracking category and is passed on when the present
     * page is opened.
     */
    private static final CampaignInfo CP_TAIZAI = CampaignInfoTaizai.getInstance();

    private Fragment fragment;
    private FrameLayout frame;
    private View rootView;
    private Date date;
    private TohoCpSpot spot;
    private int gainPoints;
    private boolean bonus;

    /**
     * Only executeGetPoint creates instances. The fragment must be attached, because getActivity()
     * is used as the context for both the window and the frame.
     */
    private PointGetPopupViewTaizai(Fragment fragment, TohoCpSpot spot, int gainPoints, View rootView, Date date, boolean bonus) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.gainPoints = gainPoints;
        this.rootView = rootView;
        this.date = date;
        this.spot = spot;
        this.bonus = bonus;
        frame = new FrameLayout(fragment.getActivity());
        frame.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        setContentView(frame);
    }

    public static void executeGetPoint(Fragment fragment, TohoCpSpot spot, View rootView, Date date) {

        //(台座キャンペーン専用)
        int gainPoint = TaizaiCpData.getPointOfSpot(spot, date);

        // Two events per visit: one labelled with the spot as code：prefecture：name, and one with
        // the amount, for example "2pt" for a gain of 2.
        MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(),
                "ポイント取得（スポット集計）", spot.getCode() + "：" + spot.prefName + "：" + spot.getName(), 1L);
        MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(),
                "ポイント取得（取得ポイント）", gainPoint + "pt", 1L);

        //(台座キャンペーン専用)
        TaizaiPointsManager.getInstance().obtainPointsAtSpot(gainPoint, spot, date);

        //(台座キャンペーン専用)
        PointGetPopupViewTaizai popup = new PointGetPopupViewTaizai(fragment, spot, gainPoint, rootView, date, gainPoint == 2 ? true : false);
        // The bonus flag is true only for a gain of exactly 2. Points were credited on the line
        // above, so the popup can show the updated total.
        popup.showGottenView();
    }

    public void showGottenView() {

        Context context = fragment.getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent and then added to the frame, so the layout's own root
        // parameters are not applied.
        View popupView = inflater.inflate(R.layout.tohocp_popup_pointget_taizai, null);

        frame.addView(popupView);

        //ポイントラベル変更
        ImageView pointLabelImage = popupView.findViewById(R.id.pointGetLabelImage);
        // Only gains of 1 and 2 have label images. Any other value leaves whatever image the
        // layout defines.
        switch (this.gainPoints) {
            case 1:
                pointLabelImage.setImageResource(R.drawable.taizai_1_point);
                break;
            case 2:
                pointLabelImage.setImageResource(R.drawable.taizai_2_point);
                break;
        }

        TextView pointText = popupView.findViewById(R.id.pointText);
        // The available total is read after crediting and shown as a plain number.
        pointText.setText(TaizaiPointsManager.getInstance().getAvailablePt() + "");

        popupView.findViewById(R.id.closeButton).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
        popupView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isShowing check avoids calling dismiss on a popup that is already closed.
                if (isShowing()) {
                    dismiss();
                }
            }
        });

        popupView.findViewById(R.id.presentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the present page opens. The spot goes with it, so the
                // page knows where the points came from.
                if (isShowing()) {
                    dismiss();
                }
                MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(),
                        "ポイントゲット画面：プレゼント応募ボタン", "タップ", 1L);
                CampaignManager.openPresentPageForWebView(fragment.getActivity(), CP_TAIZAI, spot);
            }
        });
        // The window is shown last, after its content and listeners are in place.
        show();
    }

    private void show() {
        setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.tohocp_popup_background));
        // With a background set, outside touches are allowed and the window is focusable, so a tap
        // outside the popup or the back key can close it.
        setOutsideTouchable(true);
        setFocusable(true);

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The height is copied from rootView at this moment, so rootView must already be laid out;
        // otherwise the height is 0.
        setHeight(rootView.getHeight());

        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }
}
