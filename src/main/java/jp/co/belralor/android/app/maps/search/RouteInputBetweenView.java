/*
 * A row placed between route input lines that holds an exchange button. A tap on it reports the
 * row's stored position to the listener given at construction. setPosition can change that index
 * later, so the reported value follows whatever position was set last.
 */
package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.belralor.android.app.maps.R;

public class RouteInputBetweenView extends FrameLayout implements View.OnClickListener {

    private OnClickButtonListener listener;
    private View exchangeButton;
    private int position;

    public RouteInputBetweenView(Context context, int position, OnClickButtonListener listener) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent ignores the layout_ attributes of the XML root, and the row
        // is then added with default FrameLayout parameters.
        View itemView = inflater.inflate(R.layout.route_input_between_view, null);
        addView(itemView);

        this.exchangeButton = itemView.findViewById(R.id.route_between_exchange_img_button);
        exchangeButton.setOnClickListener(this);

        setPosition(position);

        this.listener = listener;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getPosition() {
        return position;
    }

    @Override
    public void onClick(View v) {
        // This class calls only onClickExchangeButton, so onClickAddButton is never invoked from
        // here.
        if(v == exchangeButton) {
            listener.onClickExchangeButton(position);
        }
    }

    interface OnClickButtonListener {
        public void onClickExchangeButton(int position);
        public void onClickAddButton(int position);
    }
}
