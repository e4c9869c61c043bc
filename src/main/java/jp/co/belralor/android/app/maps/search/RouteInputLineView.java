/*
 * One input row of the route search form, built in a start, goal or via form. The via layout has a
 * close button but no icon. The other layout has an icon but no close button. The hint text, and
 * for start and goal the icon, come from the flag. Taps on the text box, map button or close
 * button reach the listener together with the row's stored position, so one listener can serve
 * many rows. The toll-road checkbox and the text box are exposed for the owner to read.
 */
package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.belralor.android.app.maps.R;

public class RouteInputLineView extends FrameLayout implements View.OnClickListener {

    private OnClickButtonListener listener;

    private ImageView iconView;
    private EditText editText;
    private View fromMapButton;
    private View closeButton;
    private CheckBox onTollRoadCheck;

    private int position;

    public RouteInputLineView(Context context, RouteSearchFrame.Flag flag, int position, OnClickButtonListener listener) {
        super(context);

        View itemView;
        // The VIA branch leaves iconView null, and the other branch leaves closeButton null. Later
        // code relies on this split.
        if (flag == RouteSearchFrame.Flag.VIA) {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.route_input_line_via_view, null);

            this.closeButton = itemView.findViewById(R.id.route_input_line_via_close);
            this.editText = (EditText) itemView.findViewById(R.id.route_input_line_via_text);
            this.fromMapButton = itemView.findViewById(R.id.route_input_line_via_map_button_b);
            // 高速道使用のチェックボックス
            this.onTollRoadCheck = (CheckBox) itemView.findViewById(R.id.route_toll_road_checkbox);

        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            itemView = inflater.inflate(R.layout.route_input_line_view, null);
            this.editText = (EditText) itemView.findViewById(R.id.route_input_line_text);
            this.iconView = (ImageView) itemView.findViewById(R.id.route_input_line_icon);
            this.fromMapButton = itemView.findViewById(R.id.route_input_line_map_button_b);
            // 高速道使用のチェックボックス
            this.onTollRoadCheck = (CheckBox) itemView.findViewById(R.id.route_toll_road_checkbox);

        }
        addView(itemView);

        // iconView is used only for START and GOAL, which take the non-VIA branch where the icon
        // is found, so it is set here. Any other flag value gets no hint.
        if (flag == RouteSearchFrame.Flag.START) {
            this.editText.setHint("出発地点を設定");
            iconView.setImageResource(R.drawable.route_icon_start);
        } else if (flag == RouteSearchFrame.Flag.GOAL) {
            this.editText.setHint("到着地点を設定");
            iconView.setImageResource(R.drawable.route_icon_goal);
        } else if (flag == RouteSearchFrame.Flag.VIA) {
            this.editText.setHint("経由地点を設定");
        }

        setPosition(position);

        this.listener = listener;

        // The null check skips the close button that start and goal rows lack. It would also skip
        // any view missing from the layout.
        for (View v : new View[]{editText, fromMapButton, closeButton}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
    }

    /**
     * 入力ボックスに文字列を設定する
     */
    void setBoxText(String text) {
        editText.setText(text);
    }

    /**
     * クリックイベントのリスナを登録する
     *
     * @param l
     */
    void setOnClickListenerToViews(OnClickListener l) {
        fromMapButton.setOnClickListener(l);
        editText.setOnClickListener(l);
    }

    EditText getEditText() {
        return editText;
    }

    CheckBox getOnTollRoadCheck() {
        return onTollRoadCheck;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity with the fields set in the constructor.
        if (v == fromMapButton) {
            listener.onClickFromMapButtonVia(position);

        } else if (v == editText) {
            listener.onClickEditTextVia(position);

        } else if (v == closeButton) {
            listener.onClickCloseButtonVia(position);
        }
    }

    /**
     * The listener receives the row's position. Despite the Via suffix, start and goal rows also
     * call the map-button and text-box methods.
     */
    interface OnClickButtonListener {
        public void onClickFromMapButtonVia(int position);
        public void onClickEditTextVia(int position);
        public void onClickCloseButtonVia(int position);
    }
}
