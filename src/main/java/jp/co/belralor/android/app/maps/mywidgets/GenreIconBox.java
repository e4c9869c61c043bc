/*
 * A compound view that inflates the genre_icon_box layout as its single child and fills its text
 * and icon from custom XML attributes. Click listeners are forwarded to that child, so taps on the
 * inflated content fire them.
 */
package jp.co.belralor.android.app.maps.mywidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.belralor.android.app.maps.R;

public class GenreIconBox extends FrameLayout {
    public GenreIconBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // レイアウトファイルを元にViewを作成する
        addView(LayoutInflater.from(context).inflate(R.layout.genre_icon_box, null));

        // オリジナルの属性を取得
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GenreIconBox);
        // 属性値を取得（1: テキスト、0: アイコン）
        final String string = attributes.getString(1);
        // The indices are positions in the R.styleable.GenreIconBox array; a missing icon
        // attribute yields 0. The array is recycled right after, once both values are copied into
        // locals.
        final int drawableResourceId = attributes.getResourceId(0, 0);
        attributes.recycle();

        // テキスト・画像の設定
        TextView textView = (TextView) findViewById(R.id.genreBoxTextView);
        ImageView imageView = (ImageView) findViewById(R.id.genreBoxIconView);
        // The text is only set when the attribute is present, so the layout's own default text
        // stays otherwise.
        if (null != textView && null != string) {
            textView.setText(string);
        }
        if (null != imageView) {
            imageView.setImageResource(drawableResourceId);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Child 0 is the view added in the constructor; the FrameLayout itself gets no listener.
        getChildAt(0).setOnClickListener(listener);
    }
}
