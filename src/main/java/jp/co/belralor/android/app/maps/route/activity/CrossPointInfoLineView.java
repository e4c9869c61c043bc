/*
 * Footer line showing the selected point's name, a type icon, and prev/next buttons. show stores
 * the Pager supplied for that point and wires both buttons to onClick, which forwards to
 * pager.next or pager.prev. The start hides the prev button and the goal hides the next button.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;

/**
 * 交差点情報と、前後の交差点を選択するボタンがあるViewです。
 *
 */

public class CrossPointInfoLineView extends FrameLayout implements View.OnClickListener {

    private Pager pager;


    private TextView crossNameText;

    private View prevButton;

    private View nextButton;
    private ImageView iconView;

    public CrossPointInfoLineView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.route_activity_footer_crossinfo, this);
        crossNameText = (TextView) this.findViewById(R.id.route_footer_cross_name_text);
        prevButton = this.findViewById(R.id.route_footer_cross_prev_img_btn);
        nextButton = this.findViewById(R.id.route_footer_cross_next_img_btn);
        iconView = (ImageView) this.findViewById(R.id.route_footer_cross_icon);

    }


    public void show(String crossName, Pager pager, SetFlag st, DriveRouteResult.NaviPoint point) {
        this.pager = pager;
        if (st == SetFlag.NORMAL) {
            // For NORMAL the icon comes from the point's direction and is written into the shared
            // enum constant, so point must be non-null here; the other types use fixed drawables.
            st.iconResId = NaviPointListAdapter.imageResourceId(point);
        }
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(st.iconResId);
        prevButton.setEnabled(st != SetFlag.START);
        nextButton.setEnabled(st != SetFlag.GOAL);

        // INVISIBLE keeps each button's layout space, so the name and icon do not shift between
        // start, goal and other points.
        prevButton.setVisibility(st == SetFlag.START ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(st == SetFlag.GOAL ? View.INVISIBLE : View.VISIBLE);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        crossNameText.setText(crossName);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        if (v == nextButton) {
            pager.next();
        } else if (v == prevButton) {
            pager.prev();
        }
    }


    public interface Pager {

        void next();

        void prev();
    }

    /**
     * Point types with their footer icons; NORMAL's value is always replaced in show before it is
     * drawn.
     */
    public enum SetFlag {
        START(R.drawable.route_icon_start),
        VIA(R.drawable.route_icon_keiyu),
        GOAL(R.drawable.route_icon_goal),
        NORMAL(-999);

        int iconResId;

        SetFlag(int resId) {
            this.iconResId = resId;
        }
    }
}
