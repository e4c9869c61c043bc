/*
 * A FrameLayout that animates its content's scroll position with a linear Scroller. The move
 * methods only start the Scroller; the caller must invalidate so computeScroll runs. Each
 * computeScroll pass applies the current offset and posts another invalidate until the Scroller
 * finishes, then calls the scrollFinshed hook for subclasses. width and startX hold the positions
 * that subclasses slide to; width is set through setWidth.
 */
package jp.co.belralor.android.app.maps.mywidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlideLayout extends FrameLayout {

	private Scroller scroller;

	protected int width;
	protected int startX;
	protected int startY;

	public SlideLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SlideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A linear interpolator gives constant speed for the whole duration.
		scroller = new Scroller(this.getContext(), new LinearInterpolator());		
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public void computeScroll() {
		// Returns true while animating and advances getCurrX and getCurrY to the current time.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		} else {
			scrollFinshed();
		}
	}

	public boolean isScrollFinished() {
		return scroller.isFinished();
	}

	/**
	 * 指定したxまでスクロールして止まる
	 * @param x
     */
	public void moveLeftTo(int x, int millis) {
		// Targets scroll x = -x, measured from the Scroller's last position rather than
		// getScrollX. For example, from -300 with x = 0, dx is 300 and the scroll ends at 0.
		int dx = -x - scroller.getCurrX();
		scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), dx, 0, millis);
	}

	public void moveRightTo(int x, int millis) {
		// Scrolls by getCurrX() - x. From 0 with x = 300, the scroll ends at -300.
		int dx = scroller.getCurrX() - x;
		scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), dx, 0, millis);
	}

	/**
	 * Empty hook for subclasses; computeScroll calls it whenever the Scroller is idle.
	 */
	public void scrollFinshed() {
		// override
	}
}
