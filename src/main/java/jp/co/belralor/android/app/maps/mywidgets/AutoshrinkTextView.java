/*
 * A TextView that, after each measure pass, lowers its text size one pixel at a time until its
 * widest line fits the measured width minus horizontal padding. The size never goes below a fixed
 * floor. Trial sizes are measured with a separate Paint, so the view's own paint changes only at
 * the final setTextSize.
 */
package jp.co.belralor.android.app.maps.mywidgets;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 文字サイズが自動調節されるTextView。
 */
public class AutoshrinkTextView extends TextView {

    /**
     * Treated as pixels, because it is compared with getTextSize() and applied with
     * COMPLEX_UNIT_PX.
     */
    private static final float MIN_TEXT_SIZE = 6; // 小さすぎと読めないので最小サイズを設定

    private Paint mPaint = new Paint();

    public AutoshrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = getMeasuredWidth();
        // Skipped at zero width: before layout, no size would fit and the text would drop straight
        // to the minimum.
        if (width > 0) {
            shrinkTextSize();
        }
    }

    private void shrinkTextSize() {
        float size = getTextSize();
        // Example: a measured width of 100 with 10 px padding on each side leaves 80, so the size
        // drops by 1 until the widest line measures at most 80. If it still does not fit at 6, the
        // loop stops there.
        while (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() < getTextWidth(size)) {
            if (--size <= MIN_TEXT_SIZE) {
                size = MIN_TEXT_SIZE;
                break;
            }
        }
        // The size only starts from the current value and goes down, so a later wider layout never
        // makes the text grow back.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    float getTextWidth(float size) {
        mPaint.setTextSize(size);

        // 改行対応
        final String text = getText().toString();
        // Each line is measured separately and the widest counts, so "ab\ncdef" is sized by the
        // width of "cdef".
        final String[] lines = text.split("\n");

        float result = 0;
        for (String line : lines) {
            result = Math.max(result, mPaint.measureText(line));
        }

        return result;
    }
}
