/*
 * A SlideLayout that slides a panel horizontally in and out, reports scroll completion to an
 * optional listener, and swaps an optional arrow image between open and close drawables. The arrow
 * and listener may be unset; each use checks for null.
 */
package jp.co.belralor.android.app.maps.mywidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.belralor.android.app.maps.R;

public class NavigatorLayout extends SlideLayout {

	public interface ScrollFinishedListener {
		void scrollFinished();
	};

	// アロー
	private ImageView arrow;
    private ScrollFinishedListener scrollFinishedListener;
	
	public NavigatorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NavigatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public void setScrollFinishedListener(ScrollFinishedListener scrollFinishedListener) {
        this.scrollFinishedListener = scrollFinishedListener;
    }
	
	public void setArrowImageView(ImageView arrow) {
		this.arrow = arrow;
	}
	
	/**
	 * 左端にスライドイン
	 */
	public void slideIn(int millis) {
		// Targets scroll x = -startX; invalidate triggers the computeScroll loop that actually
		// moves the content.
		moveLeftTo(startX, millis);
		invalidate();
	}
	
	/**
	 * 右端にスライドアウト
	 */
	public void slideOut(int millis) {
		// Calls moveRightTo with the stored width. From a scroll x of 0 and a width of 300, it
		// ends at -300, which shifts the content 300 px to the right.
		moveRightTo(width, millis);
		invalidate();
	}

	@Override
	public void scrollFinshed() {
		// The base class calls this on any computeScroll pass while no scroll is running, so the
		// listener can fire on ordinary redraws, not only once per slide.
		if (scrollFinishedListener == null) return;
		scrollFinishedListener.scrollFinished();
	}

	public void setupOpenArrow() {
		if (arrow == null) return;
		arrow.setImageResource(R.drawable.header_open_conf);
	}
	
	public void setupCloseArrow() {
		if (arrow == null) return;
		arrow.setImageResource(R.drawable.header_close_conf);
	}
}
