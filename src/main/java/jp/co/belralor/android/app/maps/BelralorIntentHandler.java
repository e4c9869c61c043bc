/*
 * Turns incoming view intents into map actions: geo URIs are reduced to a coordinate, by regex or
 * by geocoding their q query, and mapionapp URIs with host map3d are dispatched by path to a map
 * move, a route search, a nearby search or campaign point handling. Every action works through the
 * activity and MapViewManager given to the constructor, and destory clears both, so the handler
 * must not be used after it. The route path runs in an AsyncTask that waits on a latch for up to
 * two address lookups, then starts the route search and moves the map.
 */
package jp.co.belralor.android.app.maps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.route.RouteType;
import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.search.GenreInfo;
import jp.co.belralor.android.app.maps.search.GenreManager;
import jp.co.belralor.android.app.maps.search.IGenre;
import jp.co.belralor.android.app.maps.search.RouteRequestObject;
import jp.co.belralor.android.app.maps.search.SmallGenreInfo;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoHitsuji;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoTaizai;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class BelralorIntentHandler {

    private MyActivity activity;
    private MapViewManager mapViewManager;

    public BelralorIntentHandler(MyActivity activity, MapViewManager mapViewManager)
    {
        this.activity = activity;
        this.mapViewManager = mapViewManager;
    }

    public void destory()
    {
        activity = null;
        mapViewManager = null;
    }

    /**
     * Both handlers are evaluated before the OR, so the outer handler runs even when the inner one
     * reports success; the result is true if either handled the intent.
     */
    public boolean handleIntent(Intent intent) {
        // Intentを捕まえる
        boolean resultFromInnerIntent = handleInnerIntent(intent);
        boolean resultFromOuterIntent = handleOuterIntent(intent);
        return resultFromOuterIntent || resultFromInnerIntent;
    }

    // 自アプリ内部Intent（現在はまだ使っていない）
    private boolean handleInnerIntent(Intent intent) {
        return false;
    }

    /**
     * 同アプリ外部Intent
     */
    private boolean handleOuterIntent(Intent intent) {
        // Intents with any other action are not handled and yield false.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri != null && uri.getScheme().equals("mapionapp")) {
                return handleBelralorIntent(uri);
            }
            else if (uri != null && uri.getScheme().equals("geo")) {
                MyGATracker.DEFAULT.trackEvent("geoインテント受信", uri.toString(), "", 1);
                String uriStr = uri.toString();
                // parts[1] is the text between the first and second '?', which is the query for a
                // normal geo URI.
                String[] parts = uriStr.split("\\?");

                double lat = 0.0;
                double lng = 0.0;
                // Both patterns take the first match anywhere in the full URI string, query
                // included; a latitude is 20–49 and a longitude 120–159, each with an optional
                // fraction, bounded by non-digits. For "geo:35.68,139.76" the latitude match is
                // "35.68" (between ':' and ','), and the longitude match is "139.76" (after ','
                // and at the end).
                Pattern latPattern = Pattern.compile("[^\\d]([2-4][0-9](\\.\\d+)?)($|[^\\d])");
                Pattern lngPattern = Pattern.compile("[^\\d](1[2-5][0-9](\\.\\d+)?)($|[^\\d])");
                Matcher matchLat = latPattern.matcher(uriStr);
                if (matchLat.find()) {
                    lat = Double.parseDouble(matchLat.group(1));
                }
                Matcher matchLng = lngPattern.matcher(uriStr);
                if (matchLng.find()) {
                    lng = Double.parseDouble(matchLng.group(1));
                }

                if (parts.length > 1) {
                    // もしも経度緯度の指定が無ければ、クエリから目的地を探す
                    String[] pairs = parts[1].split("&");
                    HashMap<String, String> map = new HashMap<String, String>();
                    for (String pair : pairs) {
                        int idx = pair.indexOf("=");
                        if (idx > 0) {
                            // Pairs with no '=' or an empty key are skipped, '+' becomes a space
                            // before percent-decoding, and a repeated key keeps its last value.
                            map.put(pair.substring(0, idx), Uri.decode(pair.substring(idx + 1).replace("+", " ")));
                        }
                    }
                    // Geocoding runs only when neither pattern matched, so a URI that already
                    // carries coordinates is never looked up by name.
                    if (map.containsKey("q") && lat == 0.0 && lng == 0.0) {
                        // ジオコードする
                        Geocoder geocoder = new Geocoder(activity, Locale.JAPAN);
                        List<Address> addresses;
                        try {
                            addresses =
                                    geocoder.getFromLocationName(map.get("q").toString(), 1);
                            if (addresses.size() > 0) {
                                Address address = addresses.get(0);
                                lat = address.getLatitude();
                                lng = address.getLongitude();
                                String addrStr = map.get("q").toString();
                            }
                        } catch (IOException e) {
                            // A geocoder I/O failure abandons the whole intent rather than falling
                            // through to the coordinate check.
                            Log.d("MainActivity", "Could not parse \"" + uri.toString() + "\"-Uri");
                            return false;
                        }
                    }
                }
                MyUtils.logW("intent", "uri:" + lat + " / " + lng);
                // Both values must be positive, so a URI where only one pattern matched, or where
                // geocoding found nothing, is not handled.
                if (lat > 0.0 && lng > 0.0) {
                    LatLng latLng = new LatLng(lat, lng);
                    PressedSpot spot = new PressedSpot(latLng);
                    // The map is centered at zoom 16 at once; the spot becomes the single marker
                    // only after its address lookup calls back.
                    mapViewManager.setCenterAndZoom(spot.getGeoPoint(), 16, false);
                    spot.startGetAddress(new PressedSpot.OnGetAddressListener() {
                        @Override
                        public void onGetAddress(PressedSpot spot) {
                            SpotOverlayStateManager.getInstance().setSingleSpot(spot);
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Analytics events are sent for every mapionapp URI, before the host check rejects hosts other
     * than map3d.
     */
    private boolean handleBelralorIntent(Uri uri) {
        // schemeがmapionapp
        MyGATracker.DEFAULT.trackEvent("mapionappインテント受信", "from=" + uri.getQueryParameter("from") + ",path=" + uri.getPath(), uri.toString(), 1);
        if ("widget".equals(uri.getQueryParameter("from"))) {
            // ウィジェットから飛んできた
            MyGATracker.DEFAULT.trackEvent("ウィジェット", "タップでアプリ起動", uri.toString(), 1);
        }

        if (!"map3d".equals(uri.getHost())) {
            return false;
        }

        // 地図移動Intent
        // /map, /navi, /search
        if ("/map".equals(uri.getPath())) {
            if (!handleMapMoveIntent(uri)) {
                // 指定座標がなかったり、日本外だったりした場合、
                //  現在地の取得を試みる。
                moveToCurrentPoint();
            }
            return true;
        }
        else if ("/navi".equals(uri.getPath())) {
            // ルート検索
            // Off the serial executor: the task waits for the address tasks it starts, which queue
            // there behind it.
            new HandleRouteIntentTask(uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        else if ("/search".equals(uri.getPath())) {
            // キーワード検索は未対応
            return false;
        }
        else if ("/search_around".equals(uri.getPath())) {
            //周辺検索
            return handleSearchAroundIntent(uri);

        }
        else if ("/campaign/point_sup".equals(uri.getPath())) {
            // The URI is handed to the campaign manager as is, and the intent always counts as
            // handled.
            CampaignManager.conpensatePointByUrl(activity, uri);
            return true;
        }
        return false;
    }


    /**
     * Returns null both for a null input and for unparsable text such as "abc", because the catch
     * covers every exception parseDouble throws.
     */
    private Double parseDoubleOrNull(String source) {
        try {
            return Double.parseDouble(source);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true at once; the permission check, location fix and search all happen later in
     * callbacks.
     */
    private boolean handleSearchAroundIntent(Uri uri) {
        activity.checkLocationPermissions(new MyActivity.RequestPermissionsListener() {
            @Override
            public void onResult(boolean allPermissionsGranted, boolean shouldShowRequestPermissionRationale) {

                // guard location permissions
                if (!allPermissionsGranted) {
                    if (shouldShowRequestPermissionRationale)
                        App.toast("位置情報の取得が許可されていません。");
                    return;
                }

                // With no genre_id, the convenience genre's name is used as the code, which
                // CustomGenre resolves directly.
                String genreCode = uri.getQueryParameter("genre_id");
                if (genreCode == null) {
                    genreCode = CustomGenre.CONVENIENCE.name();
                }
                IGenre genre = CustomGenre.valueOfOrNull(genreCode);
                IGenre genreInfo = GenreManager.getInstance().getGenreInfoFromCode(genreCode, GenreInfo.class);
                IGenre smallGenreInfo = GenreManager.getInstance().getGenreInfoFromCode(genreCode, SmallGenreInfo.class);
                // Resolution order is CustomGenre, then GenreInfo, then SmallGenreInfo, and a code
                // none of them knows falls back to the convenience genre.
                if (genre == null) {
                    if (genreInfo != null) {
                        genre = genreInfo;
                    }
                    else if (smallGenreInfo != null) {
                        genre = smallGenreInfo;
                    }
                    else {
                        genre = CustomGenre.CONVENIENCE;
                    }
                }

                // The dialog is dismissed on every path through the delayed runnable; if the fix
                // is null the map is not moved, but the search still follows.
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.show();
                final IGenre finalGenre = genre;
                MyLocationManager.getLocationHandler(activity).requestOne(new OnLocationGetListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            mapViewManager.setCenterAndZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13, false);
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The two campaign genres close the dialog without searching when
                                // their campaign is not running.
                                if (finalGenre == CustomGenre.TOHO_CAMPAIGN_SPOT2 && !CampaignInfoHitsuji.getInstance().isDuringCp()) {
                                    dialog.dismiss();
                                    return;
                                }
                                else if (finalGenre == CustomGenre.TOHAN_CAMPAIGN_SPOT && !CampaignInfoTaizai.getInstance().isDuringCp()) {
                                    dialog.dismiss();
                                    return;
                                }
                                // The search runs only when the activity is a MainActivityBase;
                                // otherwise only the dialog is closed.
                                if (activity instanceof MainActivityBase) {
                                    // ここで周辺検索に移る
                                    ((MainActivityBase) activity).getSearchResultController().searchSpots(finalGenre);
                                }
                                dialog.dismiss();
                            }
                        }, 1000);
                    }
                }, 3);
            }
        });
        return true;
    }

    // 日本範囲内座標であるかどうか
    private boolean inJapan(Double lat, Double lng) {
        // Bounds are strict and null fails: lat 35.68 with lng 139.76 passes, while lat exactly 20
        // or lng exactly 150 does not.
        if (lat != null && lng != null && 20 < lat && lat < 50 && 120 < lng && lng < 150) {
            // 20~50, 120~150度であること（日本のざっくり範囲）
            return true;
        }
        return false;
    }

    /**
     * Reads lat, then lng with lon as a fallback, then zoom with z as a fallback; returning false
     * lets callers fall back to another position.
     */
    private boolean handleMapMoveIntent(Uri uri) {
        // クエリを見る
        String lat = uri.getQueryParameter("lat");
        // lngが無ければlonを見る
        String lng = uri.getQueryParameter("lng");
        if (lng == null) {
            lng = uri.getQueryParameter("lon");
        }
        String zoom = uri.getQueryParameter("zoom");
        if (zoom == null) {
            zoom = uri.getQueryParameter("z");
        }

        final Double dLat = parseDoubleOrNull(lat);
        final Double dLng = parseDoubleOrNull(lng);

        // A missing or unparsable coordinate also yields false here, since inJapan rejects null.
        if (!inJapan(dLat, dLng)) {
            return false;
        }

        Double dZoom = parseDoubleOrNull(zoom);
        // Zoom defaults to 14 and is clamped to 5–19: "3" becomes 5, "21" becomes 19, and "16.5"
        // stays 16.5.
        if (dZoom == null) {
            dZoom = 14.0;
        }
        else if (dZoom < 5) {
            // 5未満はありえないので丸める
            dZoom = 5.0;
        }
        else if (dZoom > 19) {
            // 19より上はあり得ないので
            dZoom = 19.0;
        }

        final LatLng center = new LatLng(dLat, dLng);
        final float finalDzoom = dZoom.floatValue();
        // 400ms後に地図を指定位置へ移動させる
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    mapViewManager.setCenterAndZoom(center, finalDzoom, false);
            }
        }, 400);

        // True means only that the move was scheduled; the map is still at its old position when
        // this returns.
        return true;
    }

    /**
     * Centers on the device location at zoom 15 once permissions are granted; a null fix leaves
     * the map where it is.
     */
    private void moveToCurrentPoint() {
        activity.checkLocationPermissions(new MyActivity.RequestPermissionsListener() {
            @Override
            public void onResult(boolean allPermissionsGranted, boolean shouldShowRequestPermissionRationale) {

                // guard location permissions
                if (!allPermissionsGranted) {
                    if (shouldShowRequestPermissionRationale)
                        App.toast("位置情報の取得が許可されていません。");
                    return;
                }

                MyLocationManager.getLocationHandler(activity).requestOne(new OnLocationGetListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null) {
                            mapViewManager.setCenterAndZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15, false);
                        }
                    }
                }, 3);
            }
        });
    }

    /**
     * Created on the UI thread, because the constructor shows the progress dialog; doInBackground
     * builds the request off that thread, and onPostExecute dismisses the dialog and starts the
     * search.
     */
    private class HandleRouteIntentTask extends AsyncTask<Void, Void, RouteRequestObject> {
        private Uri data;
        private ProgressDialog progress;

        HandleRouteIntentTask(Uri data) {
            this.data = data;
            this.progress = new ProgressDialog(activity);
            this.progress.show();
        }

        @Override
        protected RouteRequestObject doInBackground(Void... ignore) {
            String stNameInput = data.getQueryParameter("stn");
            String edNameInput = data.getQueryParameter("edn");

            // x is the longitude and y the latitude, since each pair is checked and built as (y,
            // x); for example stx=139.7&sty=35.6 gives a start at latitude 35.6.
            Double stXInput = parseDoubleOrNull(data.getQueryParameter("stx"));
            Double stYInput = parseDoubleOrNull(data.getQueryParameter("sty"));
            Double edXInput = parseDoubleOrNull(data.getQueryParameter("edx"));
            Double edYInput = parseDoubleOrNull(data.getQueryParameter("edy"));
            String typeInput = data.getQueryParameter("type");

            final RouteRequestObject result = new RouteRequestObject();

            // 出発地/目的地入力
            final CountDownLatch latch = new CountDownLatch(2);

            if (inJapan(stYInput, stXInput)) {
                PressedSpot start = new PressedSpot(new LatLng(stYInput, stXInput), stNameInput);
                result.setStart(start);
                if (stNameInput == null) {
                    // 地名が無ければジオコードする
                    start.startGetAddress(new PressedSpot.OnGetAddressListener() {
                        @Override
                        public void onGetAddress(PressedSpot pressedSpot) {
                            latch.countDown();
                        }
                    });
                }
                else {
                    latch.countDown();
                }
            }
            else {
                latch.countDown();
            }

            if (inJapan(edYInput, edXInput)) {
                PressedSpot goal = new PressedSpot(new LatLng(edYInput, edXInput), edNameInput);
                result.setGoal(goal);
                if (edNameInput == null) {
                    // 地名が無ければジオコードする
                    goal.startGetAddress(new PressedSpot.OnGetAddressListener() {
                        @Override
                        public void onGetAddress(PressedSpot pressedSpot) {
                            latch.countDown();
                        }
                    });
                }
                else {
                    latch.countDown();
                }
            }
            else {
                latch.countDown();
            }

            // await has no timeout, so the task cannot finish until both endpoints have counted
            // down.
            try {
                // ジオコード等の処理完了を待つ
                latch.await();
            } catch (InterruptedException e) {
                // After an interrupt the request is returned as built so far, possibly before the
                // address lookups have completed.
                e.printStackTrace();
            }

            // A type starting with "w" selects walking and one starting with "d" selects driving;
            // any other value keeps the request's default type.
            if (typeInput != null) {
                if (typeInput.startsWith("w")) {
                    result.setType(RouteType.WALK);
                }
                else if (typeInput.startsWith("d")) {
                    result.setType(RouteType.DRIVE);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final RouteRequestObject request) {
            progress.dismiss();
            // The route search starts even when neither endpoint was inside Japan, leaving both
            // start and goal unset.
            MyUtils.searchRoute(activity, request);

            // マップ系URIも来ている場合はそれを処理する
            if (!handleMapMoveIntent(data)) {
                // 渡されてなければ目的地、出発地、現在地の順に移動させる
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            // With no map parameters in the URI, the map centers on the goal, else
                            // the start, at zoom 15 one second later, and falls back to the
                            // current location when neither was set.
                            if (request.getGoal() != null) {
                                mapViewManager.setCenterAndZoom(request.getGoal().getGeoPoint(), 15, false);
                            }
                            else if (request.getStart() != null) {
                                mapViewManager.setCenterAndZoom(request.getStart().getGeoPoint(), 15, false);
                            }
                            else {
                                moveToCurrentPoint();
                            }
                    }
                }, 1000);
            }
        }
    }


}
