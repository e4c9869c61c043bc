package jp.co.belralor.android.app.maps.tohocp.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * カメラプレビュー用の TextureView。setAspectRatio で指定した縦横比を保って表示する。
 * The view covers the size recorded by setInitSize (the first layout size), so the preview fills
 * the screen without being stretched; the overflow is cut off. The photo-frame screen then crops
 * the photo by the ratio of this view to the frame image.
 */
public class AutoFitTextureView extends TextureView {

    private int mInitWidth = 0;
    private int mInitHeight = 0;
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 初期サイズ(最初のレイアウト時のサイズ)を記録する
     */
    public void setInitSize(int width, int height) {
        mInitWidth = width;
        mInitHeight = height;
    }

    /**
     * 縦横比を設定する。width と height の値そのものではなく比だけが意味を持つ。
     */
    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mInitWidth > 0 && mInitHeight > 0) {
            width = mInitWidth;
            height = mInitHeight;
        }
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else if (width * mRatioHeight < height * mRatioWidth) {
            // The area is narrower than the ratio: full height, wider than the area.
            setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
        } else {
            // Full width, taller than the area.
            setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
        }
    }
}
