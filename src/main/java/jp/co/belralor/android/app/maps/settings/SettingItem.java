/*
 * Settings row built from XML: the constructor inflates the setting_item layout into this
 * FrameLayout, then reads the SettingItem attributes to fill the title, subtitle and current value
 * and to show or hide the arrow icon and button. A missing subtitle or value hides that view, and
 * callers later change the value or title through the setters. Only the attribute constructor
 * exists, so the row is meant to be created from layout XML.
 */
package jp.co.belralor.android.app.maps.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;

/**
 * 設定画面の基礎部分
 */
public class SettingItem extends FrameLayout {

    Context context;
    String className;

    private TextView titleView;
    private TextView subtitleView;
    private TextView nowValueView;
    private Button buttonView;
    private ImageView triangleIconView;

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Views must be inflated before the attributes are applied, because setValuesFromAttrs
        // writes into the view fields set here.
        initViewsFromLayout();
        setValuesFromAttrs(attrs);
    }

    private void initViewsFromLayout() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent the root's layout attributes are dropped, and addView below gives the
        // child FrameLayout default parameters instead.
        View view = inflater.inflate(R.layout.setting_item, null);
        titleView = view.findViewById(R.id.setting_item_title);
        subtitleView = view.findViewById(R.id.setting_item_subtitle);
        nowValueView = view.findViewById(R.id.setting_item_value);
        triangleIconView = view.findViewById(R.id.setting_item_icon_v);
        buttonView = view.findViewById(R.id.setting_change_button);

        addView(view);

        setBackgroundResource(R.drawable.menu_background_color_stateful);
        // The whole row is clickable and uses a stateful background, so it can show a pressed
        // state.
        setClickable(true);
    }
    private void setValuesFromAttrs(AttributeSet attrs) {
        // R.styleable.SettingItem 内の属性インデックス
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        String title = arr.getString(3);
        String subtitle = arr.getString(2);
        String nowvalue = arr.getString(0);
        boolean triangle = arr.getBoolean(5, false);
        boolean button = arr.getBoolean(4, false);
        // All values are read before recycle, since the TypedArray must not be used after it is
        // returned.
        arr.recycle();

        if (title != null) {
            titleView.setText(title);
        }
        if (subtitle != null) {
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(GONE);
        }
        if (nowvalue != null) {
            nowValueView.setText(nowvalue);
        } else {
            nowValueView.setVisibility(GONE);
        }
        if (triangle) {
            triangleIconView.setVisibility(VISIBLE);
        } else {
            triangleIconView.setVisibility(GONE);
        }
        if (button) {
            buttonView.setVisibility(VISIBLE);
            // The tag holds the title as shown after the attribute was applied, or the layout's
            // own text when no title attribute was set.
            buttonView.setTag(titleView.getText());
        } else {
            buttonView.setVisibility(GONE);
        }
    }

    public void setNowValue(final String value) {
        // Setting a value does not change visibility, so a row declared without a value attribute
        // stays hidden even after this call.
        nowValueView.setText(value);
    }

    public String getNowValue() {
        return nowValueView.getText().toString();
    }

    public void setTitle(final String value) {
        // Only setTitle checks for a null view; the fields are set in the constructor before any
        // caller can reach it.
        if (titleView != null) {
            titleView.setText(value);
        }
    }

}
