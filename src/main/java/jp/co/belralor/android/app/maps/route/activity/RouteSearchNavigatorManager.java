/*
 * Tracks whether the navigator bar is slid in and whether the dimmed background view is shown, and
 * opens or closes the route info screen together with that background. routeSearchNavigatorArrow
 * toggles the slide only after the previous scroll has finished; scrollFinished, the
 * NavigatorLayout callback, then sets the arrow to match the new state. The background flag is
 * kept apart from the view, so update can apply it again.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.view.View;

import jp.co.belralor.android.app.maps.mywidgets.NavigatorLayout;

/**
 * ナビゲーターバーの開閉と、ルート情報画面・背景ビューの表示を管理する。<br>
 */
public class RouteSearchNavigatorManager implements NavigatorLayout.ScrollFinishedListener {

	public static final int ROUTE_NAVIGATOR_MENU_NONE = 0;	// ナビゲーターバー未展開
	public static final int ROUTE_NAVIGATOR_MENU_ROUTE_INFO = ROUTE_NAVIGATOR_MENU_NONE + 1;	// ルート情報画面を表示中
	public static final int ROUTE_NAVIGATOR_MENU_MAX = ROUTE_NAVIGATOR_MENU_ROUTE_INFO;	// とりあえずこれが最大
	
	private NavigatorLayout navigatorLayout;
	private BasicScreen routeInfoManager;

	private View dialogBackgroundView;
	private boolean showDialogBackgroundView;
	
	private static final int SLIDE_TIME = 200;
	/**
	 * This starts as true, so the bar counts as slid in until the first toggle.
	 */
	private boolean navigatorSideIn = true;
	
	public void setNavigator(NavigatorLayout naviLayout) {
		this.navigatorLayout = naviLayout;
	}

	public NavigatorLayout getNaviagtorLayout() {
		return this.navigatorLayout;
	}
	
	public void setRouteInfoManager(BasicScreen routeInfoManager) {
		this.routeInfoManager = routeInfoManager;
	}
	
	public void setDialogBackgroundView(View dialogBackgroundView) {
		this.dialogBackgroundView = dialogBackgroundView;
	}
	
	/**
	 * This changes only the view, not the flag; showDialogBackground and hideDialogBackground
	 * change both.
	 */
	public void setDialogBackgroundViewVisibility(boolean isShow) {
		if (dialogBackgroundView==null) {
			return;
		}
		if (isShow) {
			dialogBackgroundView.setVisibility(View.VISIBLE);
		} else {
			dialogBackgroundView.setVisibility(View.GONE);
		}
	}

	public void showDialogBackground() {
		showDialogBackgroundView = true;
		setDialogBackgroundViewVisibility(true);
	}
	
	public void hideDialogBackground() {
		showDialogBackgroundView = false;
		setDialogBackgroundViewVisibility(false);
	}

	public boolean isShowDialogBackground() {
		return showDialogBackgroundView;
	}
	
	/**
	 * This only shows the background again; a false flag does not hide the view.
	 */
	public void update() {
		if (isShowDialogBackground()) {
			showDialogBackground();
		}
	}
	
	public void showRouteInfo() {
		if (routeInfoManager == null) {
			return;
		}
		routeInfoManager.showView();
		showDialogBackground();
	}
	
	public void closeRouteInfo(View view) {
		if (routeInfoManager == null) {
			return;
		}
		routeInfoManager.hideView();
		hideDialogBackground();
	}
	
	public boolean isNavigatorSlideIn() {
		return navigatorSideIn;
	}
	public void setNavigatorSlideIn(boolean slideIn) {
		navigatorSideIn = slideIn;
	}
	
    public void routeSearchNavigatorArrow() {
    	// Taps are ignored while a slide is still running, so the flag cannot fall out of step
    	// with the layout.
    	if (!navigatorLayout.isScrollFinished()) {
    		return;
    	}
    	boolean isSlideIn = isNavigatorSlideIn();
    	if (isSlideIn) {
            navigatorLayout.slideOut(SLIDE_TIME);
    	} else {
            navigatorLayout.slideIn(SLIDE_TIME);
    	}
    	// The flag flips as soon as the slide starts, so by the time scrollFinished runs it reads
    	// the new state.
    	setNavigatorSlideIn(!isSlideIn);
    }
    
    @Override
	public void scrollFinished() {
		if (navigatorLayout == null) {
			return;
		}
    	// A bar that is slid in gets the close arrow, and one that is slid out gets the open
    	// arrow.
    	if (navigatorSideIn) {
    		navigatorLayout.setupCloseArrow();
    	} else {
    		navigatorLayout.setupOpenArrow();
    	}
	}

}
