package jp.co.belralor.android.app.maps.tohocp;

import android.view.MotionEvent;
import android.view.View;

/**
 * 画像ボタンの押下時の見た目
 */
public class ImageButtonUtil {

    /** 押下中の不透明度(元の値に掛ける) */
    private static final float PRESSED_ALPHA_RATE = 0.5f;

    private ImageButtonUtil() {
    }

    /**
     * 押している間だけビューを半透明にするリスナを作る。離す・キャンセルで元に戻す。
     * Alpha is used rather than a colour filter, so it works on any View and leaves the filters
     * the camera screens set on their buttons alone. It returns false, so clicks still fire.
     * Each call returns a new listener, which keeps the alpha of its own view.
     */
    public static View.OnTouchListener createOnTouchListner() {
        return new View.OnTouchListener() {
            private boolean pressed;
            private float originalAlpha;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!pressed) {
                            pressed = true;
                            originalAlpha = view.getAlpha();
                            view.setAlpha(originalAlpha * PRESSED_ALPHA_RATE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        if (pressed) {
                            pressed = false;
                            view.setAlpha(originalAlpha);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }
}
