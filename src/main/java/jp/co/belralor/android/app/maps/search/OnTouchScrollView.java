/*
 * ScrollView that reports raw touch events and vertical scroll changes to optional listeners set
 * through its setters. Touch events are passed on as the view inspects them before its children.
 */
package jp.co.belralor.android.app.maps.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 入力フォームが並んでいるスクロールビューに、 ソフトキーボードを抜けるためのタッチリスナをつけたもの.
 *
 */
public class OnTouchScrollView extends ScrollView {
	
	private OnScrollTouchEventListener touchListener;
	
	private OnScrollChangedListener scrollChangeListener;
	
	public OnTouchScrollView(Context context) {
		super(context);
	}
	
	public OnTouchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OnTouchScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// タッチイベント時に EditText 以外をタップした場合に、SoftKeyboard のフォーカスを移す
		if (touchListener != null) {
			touchListener.onScrollTouchEvent(ev);
		}
		// The listener only observes, and interception still follows ScrollView's own decision.
		return super.onInterceptTouchEvent(ev);
	}
	
	public void setOnScrollTouchEventListener(OnScrollTouchEventListener listener) {
		touchListener = listener;
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		scrollChangeListener = listener;
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangeListener != null) {
			// Horizontal-only changes are not forwarded.
			if (t != oldt) {
				scrollChangeListener.onScrollChanged(l, t, oldl, oldt);
			}
		}
	}

	public interface OnScrollTouchEventListener {
		public void onScrollTouchEvent(MotionEvent ev);
	}

	public interface OnScrollChangedListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}
}
