/*
 * Static helpers for a Mapbox-based map screen: they launch route searches, web pages, the
 * browser, mail and the store, cache a few on/off settings, scale icons, and do distance, zoom and
 * date arithmetic. Each route-search entry point ends in searchRoute. The LatLng variants first
 * resolve an address through RouteSearchManager. The BaseSpot variants fill a RouteRequestObject
 * directly. Three Boolean fields act as a lazy cache over the default SharedPreferences, where
 * null means not yet read, so changes must go through the matching setter to keep the cache and
 * storage in step.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Date;

import jp.co.belralor.android.app.maps.mywidgets.MyProgressDialog;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.search.RouteRequestObject;
import jp.co.belralor.android.app.maps.search.RouteSearchFrame;
import jp.co.belralor.android.app.maps.search.RouteSearchInputFragment;
import jp.co.belralor.android.app.maps.search.RouteSearchManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.FlavorUtil;
import jp.co.belralor.android.app.maps.util.TelephonyUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUtils {
	/** 地球の半径（メートル） */
	private static final double EARTH_RADIUS = 6370300;
	/**
	 * One day in milliseconds, 86,400,000, used as the divisor in differenceDays.
	 */
	private static long TIME_INTERVAL_FOR_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Lower latitude and longitude corner of a box, paired with MAP_CONSTRAIN_RIGTHT_TOP as the
	 * opposite corner.
	 */
	public static LatLng MAP_CONSTRAIN_LEFT_BOTTOM = new LatLng(14.77938495290448, 119.17388614313923);
	public static LatLng MAP_CONSTRAIN_RIGTHT_TOP = new LatLng(47.530945835556615, 157.32637025204133);
	public static final float ANIMATE_ZOOM_STEPS = 0.3f;

	/**
	 * Cached "useGPS" preference; stays null until getUseGPS or setUseGPS runs, then mirrors the
	 * stored value.
	 */
	public static Boolean useGPS = null;
	/**
	 * Cached "showingZoomButton" preference, with the same null-until-loaded rule as useGPS.
	 */
	public static Boolean showingZoomButton = null;
	private static final String SAVE_KEY_SHOWING_CIRCLE_BUTTON = "saveKeyShowingCircleButton";
	/**
	 * Private cache for the circle-button flag; it is read and written only through
	 * isShowingCircleButton and setShowingCircleButton.
	 */
	private static Boolean showingCircleButton = null;
	private static final String SAVE_KEY_MAPBOX_TELEMETRY_OPTOUT = "saveKeyMapboxTelemetryOptout";
	private static final String SAVE_KEY_VECTOR_MAP_TRIED = "saveKeyVectorMapTried";

	public static void toast0(Context context, String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A missing key yields "" instead of the JSONException that getString would throw, so callers
	 * can treat absent and empty alike.
	 */
	public static String getStringFromJson(JSONObject json, String key) throws JSONException {
		if (json.has(key)) {
			return json.getString(key);
		} else {
			return "";
		}
	}

	public static void searchRouteFrom(Activity activity, LatLng point) {
		searchRouteByPoint(activity, point, RouteSearchFrame.POSITIONID_STUB_START);
	}

	public static void searchRouteTo(Activity activity, LatLng point) {
		searchRouteByPoint(activity, point, RouteSearchFrame.POSITIONID_STUB_GOAL);
	}

	/**
	 * Shows a non-cancelable-looking progress dialog, then has the manager reverse-geocode the
	 * point into the slot given by positionId. The route screen opens only from the address
	 * callback, so nothing happens if the lookup never reports back.
	 */
	private static void searchRouteByPoint(final Activity activity,
			LatLng point, int positionId) {
		MyProgressDialog progressDialog = MyProgressDialog.show(activity, "住所取得中です", false, "キャンセルされました");

		// Declared final so the anonymous listener can read this manager's request once the
		// address has been filled in.
		final RouteSearchManager manager = RouteSearchManager.createInstance(new RouteRequestObject());
		manager.setByGeoPoint(positionId, point, progressDialog, new AddressGetTask.Listener() {

			@Override
			public void onAddressGet(String address) {
				MyUtils.searchRoute(activity, manager.getRequest());
			}
		});
	}

	public static void searchRouteFrom(final Activity activity,
			final BaseSpot spot) {
		RouteRequestObject request = new RouteRequestObject();
		request.setStart(spot);
		searchRoute(activity, request);
	}

	public static void searchRouteTo(final Activity activity, final BaseSpot spot) {
		RouteRequestObject request = new RouteRequestObject();
		request.setGoal(spot);
		searchRoute(activity, request);
	}

	public static void searchRouteFromTo(Activity activity, BaseSpot start,
			BaseSpot goal) {
		RouteRequestObject request = new RouteRequestObject();
		request.setStart(start);
		request.setGoal(goal);
		searchRoute(activity, request);
	}

	/**
	 * Inside MainActivityBase the input fragment is shown in place. Otherwise MainActivity is
	 * started with the request under "RouteRequest".
	 */
	public static void searchRoute(final Activity activity,	RouteRequestObject request) {
		if (activity instanceof MainActivityBase) {
			MainActivityBase ma = (MainActivityBase)activity;
			ma.showFragment(RouteSearchInputFragment.class, request);
		} else {
			// MainActivityBase is abstract, so its concrete MainActivity is started.
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("RouteRequest", request);
			activity.startActivity(intent);
		}
	}

	/**
	 * encodedPlace is appended to the query string as is, so the caller must pass it already
	 * URL-encoded.
	 */
	public static void searchTransitTo(Activity activity, String encodedPlace) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra("url", WebViewActivity.BASE_URL + "/smp/transit/?e=" + encodedPlace);
		activity.startActivity(intent);
	}

    /**
     * Opens the URL straight away with ACTION_VIEW, with no network check and no confirmation.
     */
    private static void openUrlByBrowser(Activity activity, String url) {
    	Uri uri = Uri.parse(url);
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	activity.startActivity(intent);
    }

    /**
     * True routes through the network check and the external-link alert; false opens the browser
     * directly.
     */
    public static void openUrlByBrowser(Activity activity, String url, boolean mainThreadCall) {
    	if (mainThreadCall) {
    		openUrlByBrowserWithDialog(activity, url);
    	} else {
    		openUrlByBrowser(activity, url);
    	}
    }

	public static void openUrlByBrowserWithDialog(final Activity activity, final String url) {
        // Returns silently when NWStatus reports no connection, so no alert and no browser appear.
        if(!NWStatus.isConnected(activity))return;
		// The browser is opened only from the runnable handed to the alert helper, never directly
		// here.
		FlavorUtil.showExternalLinkAlert(activity, new Runnable() {
			@Override
			public void run() {
				openUrlByBrowser(activity, url);
			}
		});
	}

	public static void showTransitTimeTable(Activity activity, String station) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		// station is concatenated unencoded into the query, like encodedPlace in searchTransitTo.
		intent.putExtra("url", WebViewActivity.BASE_URL + "/smp/transit/timetable/line/?s=" + station);
		activity.startActivity(intent);
	}

	public static LatLng locationToGeoPoint(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	public static void toastDebug(Activity activity, String str) {
		toast0(activity, str + "(デバッグ用表示)");
	}

	public static LatLng copyPoint(LatLng original) {
		return new LatLng(original.getLatitude(), original.getLongitude());
	}

	/**
	 * Reads the preference once, defaulting to true, and serves the cached value afterwards. A
	 * value written to storage by other code will not be seen until the process restarts.
	 */
	public static boolean getUseGPS(Context context) {
		if (useGPS == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			useGPS = new Boolean(pref.getBoolean("useGPS", true));
		}
		return useGPS;
	}

	/**
	 * Updates the cache first, then persists it with commit, which writes synchronously before
	 * returning.
	 */
	public static void setUseGPS(Context context, boolean newValue) {
		useGPS = newValue;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("useGPS", useGPS.booleanValue());
		edit.commit();
	}

	public static boolean isShowingZoomButton(Context context) {
		if (showingZoomButton == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			showingZoomButton = new Boolean(pref.getBoolean("showingZoomButton", true));
		}
		return showingZoomButton;
	}

	public static void setShowingZoomButton(Context context, boolean newValue) {
		showingZoomButton = newValue;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("showingZoomButton", showingZoomButton.booleanValue());
		edit.commit();
	}

	/**
	 * Same lazy load as getUseGPS, defaulting to true when nothing was saved.
	 */
	public static boolean isShowingCircleButton(Context context) {
		if (showingCircleButton == null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			showingCircleButton = pref.getBoolean(SAVE_KEY_SHOWING_CIRCLE_BUTTON, true);
		}
		return showingCircleButton.booleanValue();
	}

	public static void setShowingCircleButton(Context context, boolean newValue) {
		showingCircleButton = newValue;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(SAVE_KEY_SHOWING_CIRCLE_BUTTON, showingCircleButton.booleanValue());
		edit.commit();
	}

	/**
	 * Stores the enabled flag itself under the opt-out key: true means enabled, and that is also
	 * the default when unset. No cache is kept, so every call reads storage.
	 */
	public static boolean isMapboxTelemetryEnabled(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(SAVE_KEY_MAPBOX_TELEMETRY_OPTOUT, true);
	}

	/**
	 * Uses apply, so the write is queued asynchronously, unlike the commit used by the cached
	 * setters.
	 */
	public static void setMapboxTelemetryEnabled(Context context, boolean enabled) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(SAVE_KEY_MAPBOX_TELEMETRY_OPTOUT, enabled);
		edit.apply();
	}

	/**
	 * Defaults to false, so a fresh install counts as never having tried the vector map.
	 */
	public static boolean isVectorMapEverTried(Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean(SAVE_KEY_VECTOR_MAP_TRIED, false);
	}

	public static void setVectorMapEverTried(Context context, boolean tried) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(SAVE_KEY_VECTOR_MAP_TRIED, tried);
		edit.apply();
	}

	/**
	 * Always returns true regardless of the stored state, and the setter below stores nothing.
	 */
	public static boolean isShowingAddressBar(Context context) {
		return true;
	}

	// 何もしない
	public static void setShowingAddressBar(Context context, boolean newValue) {
	}

	/**
	 * On DOCOMO devices a mailto: URI with ACTION_SENDTO carries the address. Elsewhere
	 * ACTION_SEND with the message/rfc822 type and an EXTRA_EMAIL array is used, which lets any
	 * mail-capable app answer.
	 */
	public static void sendByEmail(Activity activity, String title, String body, String mailto) {
		if( !TelephonyUtil.isDOCOMO() ){
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, (new String[]{mailto}));
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			activity.startActivity(intent);
		}
		else {
			Intent intent2 = new Intent();
			intent2.setAction(Intent.ACTION_SENDTO);
			intent2.setData(Uri.parse("mailto:" + mailto));
			intent2.putExtra("android.intent.extra.SUBJECT", title);
			intent2.putExtra("android.intent.extra.TEXT", body);
			activity.startActivity(intent2);
		}
	}

	public static void moveToMarket(Activity activity, String url) {
		Uri uri = Uri.parse("market://details?id=" + url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(i);
	}

	public static void logW(final String group, final String data) {
	}

	public static void logW(final String group, final int[] data) {
	}

	public static void logI(final String group, final String data) {
	}

	/**
	 * Logs to the "user_status" tag only when AppConfig.IS_DEBUG is set; otherwise the call does
	 * nothing.
	 */
	public static void userStatusDebug(String data){
		if (AppConfig.IS_DEBUG) {
			Log.i("user_status", data);
		}
	}

	/**
	 * original must be a BitmapDrawable, or the cast below throws. The new size is original × rate
	 * × density, truncated to int: a 48 px bitmap with rate 0.5 at density 2.0 stays 48 px, and at
	 * density 3.0 becomes 72 px.
	 */
	public static Drawable resizeImage(Context context, Drawable original, float rate) {
		float density = context.getResources().getDisplayMetrics().density;

		BitmapDrawable bitmapDrawable = (BitmapDrawable) original;
		Bitmap originalBitmap = bitmapDrawable.getBitmap();

		int width = originalBitmap.getWidth();
		int height = originalBitmap.getHeight();

		//リサイズ
		Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap,
		(int)(width * (rate * density)), (int)(height * (rate * density)), false);

		// The scaled copy is wrapped in a new drawable; the original bitmap is left untouched.
		return new BitmapDrawable(bitmap);
	}

	/**
	 * ラウンドボタンアイコンを高さ合わせで生成する
	 */
	public static Drawable makeDrawableByHeight(Context context, int buttonResourceId, int iconResourceId) {
		Bitmap buttonImage = BitmapFactory.decodeResource(context.getResources(), buttonResourceId);
		Drawable circle = context.getResources().getDrawable(iconResourceId);

		Bitmap circleImage = ((BitmapDrawable) circle).getBitmap();

		// The ratio of button height to icon height becomes the rate. A 96 px button and a 48 px
		// icon give 2.0, and resizeImage then also multiplies by density.
		float widthScale = buttonImage.getHeight() / (float)circleImage.getHeight();
		return resizeImage(context, circle, widthScale);
	}

	/**
	 * Returns the same button-to-icon height ratio as makeDrawableByHeight without building a
	 * drawable; both resources are decoded on every call.
	 */
	public static float getHeightScale(Context context, int buttonResourceId, int iconResourceId) {
		Bitmap buttonImage = BitmapFactory.decodeResource(context.getResources(), buttonResourceId);
		Drawable circle = context.getResources().getDrawable(iconResourceId);

		Bitmap circleImage = ((BitmapDrawable) circle).getBitmap();

		float widthScale = (float) buttonImage.getHeight() / (float) circleImage.getHeight();
		return widthScale;

	}

	/**
	 * ラウンドボタンアイコンを幅合わせで生成する
	 */
	public static Drawable makeDrawableByWidth(Context context, int buttonResourceId, int iconResourceId) {
		Bitmap circleButton = BitmapFactory.decodeResource(context.getResources(), buttonResourceId);
		Drawable circle = context.getResources().getDrawable(iconResourceId);

		Bitmap circleImage = ((BitmapDrawable) circle).getBitmap();

		// Matches by width instead: a 120 px wide button and a 60 px icon give rate 2.0 before the
		// density factor.
		float widthScale = circleButton.getWidth() / (float) circleImage.getWidth();
		return resizeImage(context, circle, widthScale);
	}

	/**
	 * The result is truncated toward zero: 5 dp at density 1.5 gives 7 px, not 8.
	 */
	public static int dpToPixel(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		int px = (int) (dp * density);
		return px;
	}

	/** 距離計算（メートル） */
	public static double getDistance(double fromLat,double fromLng,double toLat,double toLng) {
		fromLat = (fromLat * Math.PI) / 180;
		fromLng = (fromLng * Math.PI) / 180;
		toLat = (toLat * Math.PI) / 180;
		toLng = (toLng * Math.PI) / 180;
		if (fromLat == -1 || fromLng == -1 || toLat == -1 || toLng == -1)
			return -1;
		// Identical points return 0 directly, which keeps acos away from a sum that rounding can
		// push just above 1 and turn into NaN.
		if (fromLat == toLat && fromLng == toLng)
			return 0;
		return Math.acos(
				Math.cos(fromLat) * Math.cos(fromLng) * Math.cos(toLat) * Math.cos(toLng)
				+ Math.cos(fromLat) * Math.sin(fromLng) * Math.cos(toLat) * Math.sin(toLng)
				+ Math.sin(fromLat) * Math.sin(toLat)
				) * EARTH_RADIUS;
	}

	public static double getDistance(LatLng a, LatLng b) {
		return getDistance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	/**
	 * From 10,000 m upward the value is shown in km with two decimals, so 12,345.6 gives "12.35
	 * km". Below that it stays in metres with one decimal, so 9,999.94 gives "9,999.9 m".
	 */
	public static String distanceString(double distance) {
		if( distance >= 10000 ){
			return new DecimalFormat("#,##0.00").format(distance / 1000) + " km";
		}
		else{
			return new DecimalFormat("#,##0.0").format(distance) + " m";
		}
	}

	/**
	 * Runs an AddressGetTask for the point. The listener is optional and receives the address with
	 * "付近" appended, except when the address is null or the "住所不明" marker, which pass through
	 * unchanged.
	 */
	public static void reverseGeoPoint(LatLng geoPoint, final AddressGetTask.Listener addressGetListener) {

		AddressGetTask task = new AddressGetTask(new AddressGetTask.Listener() {

			@Override
			public void onAddressGet(String address) {
				if (address != null && !address.equals("住所不明")) {
					address = address + "付近";
				}
				if (addressGetListener != null) {
					addressGetListener.onAddressGet(address);
				}
			}
		});
		task.execute(geoPoint);
	}

	/**
	 * A null padding falls back to makeDefaultRect. The comparisons are strict, so a point exactly
	 * on a padding edge counts as outside.
	 */
	public static boolean withinMapView(LatLng point, MapboxMap map, MapView mapView, Rect rectPadding) {
		if (rectPadding == null) {
			rectPadding = makeDefaultRect(mapView);
		}
		PointF mapPoint = map.getProjection().toScreenLocation(point);
		if (mapPoint.x > rectPadding.left && mapPoint.y > rectPadding.top
				&& mapPoint.x < rectPadding.right && mapPoint.y < rectPadding.bottom) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies the zoom from getZoomToWithin using a camera position built with the zoom only.
	 */
	public static void zoomToWithin(LatLng point, MapboxMap map, MapView mapView) {
		Rect rectPadding = makeDefaultRect(mapView);
		float level = MyUtils.getZoomToWithin(point, map, mapView, rectPadding);
		map.setCameraPosition(new CameraPosition.Builder().zoom(level).build());
	}

	/**
	 * If the point is already inside the padded area the current zoom is returned. Otherwise the
	 * camera is zoomed out just enough for the point's offset from the view centre to shrink to
	 * the nearest padded edge.
	 */
	public static float getZoomToWithin(LatLng point, MapboxMap map, MapView mapView, Rect rectPadding) {
		if (rectPadding == null) {
			rectPadding = makeDefaultRect(mapView);
		}

		if (withinMapView(point, map, mapView, rectPadding)) {
			return (float) map.getCameraPosition().zoom;
		}
		int centerX = mapView.getWidth() / 2;
		int centerY = mapView.getHeight() / 2;

		PointF mapPoint = map.getProjection().toScreenLocation(point);

		int diffX = (int)mapPoint.x - centerX;
		int diffY = (int)mapPoint.y - centerY;

		// Picks the edge on the side the point lies on: left or top for a negative offset, right
		// or bottom otherwise.
		int toX = (diffX < 0) ? (centerX - rectPadding.left) : rectPadding.right - centerX;
		int toY = (diffY < 0) ? (centerY - rectPadding.top) :  rectPadding.bottom - centerY;

		// The smaller ratio is taken so that both axes fit. A zero offset divides to infinity, so
		// that axis never wins the min.
		double diffScale = Math.min( Math.abs((double)toX / diffX), Math.abs((double)toY / diffY));

		// The zoom change is log2 of the scale, since one zoom level doubles the screen scale.
		// Example: with a 1000 px wide view, centre 500, right edge 980 and a point at x = 1460,
		// the ratio is 480/960 = 0.5, which gives −1, so the zoom drops by one level.
		double newLevel = Math.log(diffScale) / Math.log(2);

		float level = (float)map.getCameraPosition().zoom + (float) newLevel;
		return level;
	}

	/**
	 * The insets are 10 dp on the left and right, 60 dp at the top and 110 dp at the bottom, all
	 * converted to pixels. At density 2 the top is 120 px and the bottom is the height minus 220
	 * px. The result is only meaningful after the MapView has been laid out, since it uses
	 * getWidth and getHeight.
	 */
	public static Rect makeDefaultRect(MapView mapView) {
		Rect rectPadding = new Rect();
		rectPadding.left = dpToPixel(mapView.getContext(), 10);
		rectPadding.right = mapView.getWidth() - dpToPixel(mapView.getContext(), 10);
		rectPadding.top = dpToPixel(mapView.getContext(), 60);
		rectPadding.bottom = mapView.getHeight() - dpToPixel(mapView.getContext(), 110);
		return rectPadding;
	}

	public static void zoomIn(MapboxMap map) {
		if (map == null){
			return;
		}
		// Skips the animation when one more full level would reach the maximum. At zoom 21.2 with
		// a maximum of 22 nothing happens, even though a partial step would fit.
		double newZoom = map.getCameraPosition().zoom + 1.0;
		if( newZoom >= map.getMaxZoomLevel() ){
			return;
		}
		map.animateCamera(CameraUpdateFactory.zoomIn());
	}

	public static void zoomOut(MapboxMap map) {
		if (map == null)
			return;
		// Mirror of zoomIn: no animation if one level down would reach the minimum or go below it.
		double newZoom = map.getCameraPosition().zoom - 1.0;
		if( newZoom <= map.getMinZoomLevel() ){
			return;
		}
		map.animateCamera(CameraUpdateFactory.zoomOut());
	}

	/**
	 * Computes date1 minus date2 in whole days, truncated toward zero: +36 hours gives 1 and −36
	 * hours gives −1.
	 */
	public static int differenceDays(final Date date1, final Date date2) {
		long diffTime = date1.getTime() - date2.getTime();
		return (int) (diffTime / TIME_INTERVAL_FOR_DAY);
	}

	/**
	 * Past dates yield negative or zero values: three days ago gives −3.
	 */
	public static int calculateDateDiffFromNow(Date date) {
		Date now = new Date();
		return MyUtils.differenceDays(date, now);
	}

	public static void showSotfInput(final Context context, final View target){
		final InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(target, 0);
	}

	/**
	 * Returns quietly if the input service is unavailable. The keyboard is hidden for the window
	 * that target belongs to.
	 */
	public static void hideSoftInput(final Context context,final View target) {
		final InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(target.getWindowToken(), 0);
	}

	/**
	 * Falls back to "Unknown" when the package cannot be found.
	 */
	public static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "Unknown";
		}
	}

	/**
	 * Falls back to −1 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			return info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}

	}

	/**
	 * Holds the first-startup time as epoch milliseconds; is7DaysStartupSinceFirstStartup reads it
	 * as a long, with −1 meaning unset.
	 */
	public static final String SAVE_KEY_FIRST_STARTUP_DATE = "saveKeyFirstStartupDate";
	public static final String LOGIN_COMPLETED				= "loginCompleted";
	public static final String FROM_ROUTE_SEARCH			= "fromRouteSearch";

	/**
	 * The positive button opens the location settings screen. The negative button has no listener,
	 * so it only dismisses the dialog.
	 */
	public static void openDeviceLocationSettingDialog(final Activity activity, final String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setMessage(msg)
			.setPositiveButton("設定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyUtils.openDeviceLocationSetting(activity);
				}
			}).setNegativeButton("閉じる", null)
			.show();
	}

	/**
	 * Any exception from starting the settings activity is caught, and a toast is shown instead of
	 * letting it propagate.
	 */
	public static void openDeviceLocationSetting(Activity activity) {
		try{
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			activity.startActivity(intent);
		}catch(Exception e){
			e.printStackTrace();
			App.toast("設定画面を開けませんでした。");
		}
	}

	/**
	 * Returns false when no first-startup time is saved. Otherwise the saved date is compared with
	 * now through calculateDateDiffFromNow.
	 */
	public static boolean is7DaysStartupSinceFirstStartup(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		long savedValue = preferences.getLong(SAVE_KEY_FIRST_STARTUP_DATE, -1);
		if (savedValue == -1) {
			// 初
			return false;
		}

		Date date = new Date(savedValue);
		int diff = calculateDateDiffFromNow(date);
		// The day difference is zero or negative for a past date. Saved 3 days ago gives −3, which
		// returns true; 10 days ago gives −10, which returns false. Truncation makes 6.9 days ago
		// count as −6, which is still true.
		if (diff >= -6) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Formats the result as "name(code)". If the package lookup fails, the defaults give "(0)".
	 */
	public static String getVersionNameCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
		 return String.format("%s(%d)", versionName, versionCode);
	}

	/**
	 * Null input gives null. The string is encoded with the platform default charset, and
	 * Base64.DEFAULT output includes line breaks, ending with a newline. The Base64 bytes are
	 * ASCII, so decoding them as UTF-8 keeps the text exactly.
	 */
	public static String get64Str(String srcString){
		if( srcString == null ){
			return null;
		}

		byte[] request = Base64.encode(srcString.getBytes(),Base64.DEFAULT);

		if( request == null ){
			return null;
		}

		try{
			return new String(request,"UTF-8");
		}
		catch(UnsupportedEncodingException e1){
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * Mirrors the goal through the start on screen (2·start − goal) and builds bounds from the
	 * goal and that mirrored point. The start therefore ends up at their middle. Example: start
	 * (200,300) and goal (260,340) give the mirror (140,260).
	 */
	public static double getAdjustedZoomLevel(MapboxMap map, LatLng start, LatLng goal){
        PointF startPos = map.getProjection().toScreenLocation(start);
        PointF goalPos = map.getProjection().toScreenLocation(goal);
        PointF newGoalPos = new PointF(startPos.x * 2 - goalPos.x, startPos.y * 2 - goalPos.y);
        LatLng latLng = map.getProjection().fromScreenLocation(newGoalPos);
		LatLngBounds latLngBounds = new LatLngBounds.Builder()
				.include(goal)
				.include(latLng)
				.build();
		// 100 px of padding on every side. A null camera position makes the method return 0
		// instead of a zoom level.
		CameraPosition cameraPosition = map.getCameraForLatLngBounds(latLngBounds, new int[]{100,100,100,100});
		if(cameraPosition == null)return 0;
		return cameraPosition.zoom;
	}

	/**
	 * Must be attached to ImageViews only, because of the cast. On press the image and background
	 * are tinted pressed_green; on release, cancel or outside touch both are cleared. It returns
	 * false, so the view's own click handling still receives the events.
	 */
	public static View.OnTouchListener imagePressedListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    		ImageView ivView = (ImageView)view;
	    		ivView.setColorFilter(view.getContext().getResources().getColor(R.color.pressed_green), PorterDuff.Mode.SRC_ATOP);
	    		view.setBackgroundColor(view.getContext().getResources().getColor(R.color.pressed_green));
		    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
	    		ImageView ivView = (ImageView)view;
	    		ivView.setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
	    		view.setBackgroundColor(0);
		    }
			return false;
		}
	};
}
