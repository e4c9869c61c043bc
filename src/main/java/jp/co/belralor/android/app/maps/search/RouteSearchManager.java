/*
 * Holds one route request (start, goal, ordered via slots, travel type, walk condition and highway
 * flag) and turns it into a route search. Callers build it with createInstance, edit the spots
 * through the setters or exchange, then call startSearch. When any spot is the current-place
 * marker, startSearch first checks device location settings and permissions and takes one location
 * fix; only then does doSearch run. doSearch resolves each spot to a LatLng, converts it with
 * MapUtil.wgsToTky and hands the points to a NavigatingManager, whose Drawer callback opens the
 * result screen. The doReRoute variants reuse the same request and the currentPoint from the last
 * search, and RerouteDrawer switches the existing result screen into drive or walking mode.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.route.NavigatingManager;
import jp.co.belralor.android.app.maps.route.RouteType;
import jp.co.belralor.android.app.maps.route.WalkingRouteResult;
import jp.co.belralor.android.app.maps.route.activity.PinMarksOverlay;
import jp.co.belralor.android.app.maps.route.activity.RouteActivityManager;
import jp.co.belralor.android.app.maps.route.activity.RouteResultActivity;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.maps.util.MapUtil;

/**
 * ルート検索全体を制御するクラス
 *
 */
public class RouteSearchManager {
    /**
     * リクエストを保持
     */
    private RouteRequestObject request;
    /**
     * リクエスト時の現在地
     */
    private LatLng currentPoint = null;
    /**
     * Unconverted coordinates that doSearch resolved for start and goal, read through
     * getStartPoint and getGoalPoint; null before the first doSearch and after clearPoints.
     */
    private LatLng startPoint = null;
    private LatLng goalPoint = null;
    /**
     * 検索を開始済みか示すフラグ。
     */
    private boolean searchStarted = false;

    /**
     * Instances come only from createInstance, so a request is set before any accessor runs; every
     * accessor dereferences getRequest() without a null check.
     */
    private RouteSearchManager() {}

    /**
     * Resets only the resolved coordinates; the spots held by the request are left unchanged.
     */
    public void clearPoints() {
        startPoint = null;
        goalPoint = null;
    }

    /**
     * リクエストを指定してインスタンスを生成する。
     */
    public static RouteSearchManager createInstance(RouteRequestObject object) {
        RouteSearchManager instance = new RouteSearchManager();
        instance.setRequest(object);
        return instance;
    }

    /**
     * TODO:プログレスダイアログはOverlayManagerに持たせて他クラスから利用する形にする。
     *
     * @param geopoint
     * @param dialog
     */
    public void setByGeoPoint(int groupId, LatLng geopoint, final ProgressDialog dialog, final AddressGetTask.Listener callback) {
        // The spot is stored in the request at once with its coordinates, before its name is
        // known; the name arrives later through startGetAddress. When groupId is neither stub ID
        // nor a valid via index (e.g. 2 with two via slots), nothing is stored, but the address
        // lookup and callback still run.
        final PressedSpot pressedSpot = new PressedSpot(geopoint, "");
        if (groupId == RouteSearchFrame.POSITIONID_STUB_START) {
            getRequest().setStart(pressedSpot);
        } else if (groupId == RouteSearchFrame.POSITIONID_STUB_GOAL) {
            getRequest().setGoal(pressedSpot);
        } else if (groupId >= 0 && groupId < getRequest().getViaSpots().size()) {
            getRequest().getViaSpots().set(groupId, pressedSpot);
        }
        // The dialog is shown before the lookup and dismissed in the listener; a null dialog or
        // callback is skipped.
        if (dialog != null) dialog.show();
        pressedSpot.startGetAddress(new PressedSpot.OnGetAddressListener() {
            public void onGetAddress(PressedSpot spot) {
                // アドレスを取得完了
                if (dialog != null) dialog.dismiss();
                if (callback != null) callback.onAddressGet(spot.getName());
            }
        });
    }

    public BaseSpot getStart() {
        return getRequest().getStart();
    }

    public void setStart(BaseSpot start) {
        getRequest().setStart(start);
    }

    /**
     * ゴールを取得する。
     */
    public BaseSpot getGoal() {
        return getRequest().getGoal();
    }

    /**
     * ゴールを設定する
     * @param goal
     */
    public void setGoal(BaseSpot goal) {
        getRequest().setGoal(goal);
    }

    /**
     * 指定インデックスに経由地を登録する。
     *
     * @param index
     */
    public void setViaSpot(BaseSpot spot, int index) {
        // Uses List.set, so the index must already exist (create it with insertNewVia first); an
        // index outside the list throws IndexOutOfBoundsException.
        getRequest().getViaSpots().set(index, spot);
    }

    /**
     * 指定インデックスに空の経由地を挿入する。
     *
     * @param index
     */
    public void insertNewVia(int index) {
        // A null slot marks an empty via: doSearch skips it, while the pin overlay methods keep a
        // null entry so pin positions match slot positions.
        getRequest().getViaSpots().add(index, null);
    }

    /**
     * 指定インデックスの経由地を削除する。
     *
     * @param index
     */
    public void deleteVia(int index) {
        // Later via slots shift down by one, so any stored via index beyond this one now points
        // one slot further on.
        getRequest().getViaSpots().remove(index);
    }

    public void deleteAllVia() {
        getRequest().getViaSpots().clear();
    }

    public List<BaseSpot> getViaSpots() {
        return getRequest().getViaSpots();
    }

    /**
     * indexに応じたViaSpot取得
     * @param index
     * @return
     */
    public BaseSpot getViaSpot(int index) {
        // Stub IDs map to start and goal; any other value is used as a via index and must lie
        // within the list.
        if(index==RouteSearchFrame.POSITIONID_STUB_START){
            return getStart();
        }else if(index==RouteSearchFrame.POSITIONID_STUB_GOAL){
            return getGoal();
        }else{
            return getViaSpots().get(index);
        }
    }

    /**
     * 指定位置の出発地/目的地/経由地を入れ替える。
     *
     * @param srcId
     * @param dstId
     */
    public void exchange(int srcId, int dstId) {
        // Both spots are read before either is written, so the swap does not lose a value.
        // Example: exchange(START, 0) reads start=S and via[0]=V, then sets start=V and via[0]=S.
        // A negative ID other than START is read as the goal but written nowhere, and equal IDs
        // leave everything unchanged.
        BaseSpot spot1, spot2;
        if (srcId >= 0) {
            spot1 = getViaSpots().get(srcId);
        } else {
            if (srcId == RouteSearchFrame.POSITIONID_STUB_START) spot1 = getStart();
            else spot1 = getGoal();
        }
        if (dstId >= 0) {
            spot2 = getViaSpots().get(dstId);
        } else {
            if (dstId == RouteSearchFrame.POSITIONID_STUB_START) spot2 = getStart();
            else spot2 = getGoal();
        }
        if (srcId >= 0) {
            getViaSpots().set(srcId, spot2);
        } else {
            if (srcId == RouteSearchFrame.POSITIONID_STUB_START) setStart(spot2);
            else if (srcId == RouteSearchFrame.POSITIONID_STUB_GOAL) setGoal(spot2);
        }
        if (dstId >= 0) {
            getViaSpots().set(dstId, spot1);
        } else {
            if (dstId == RouteSearchFrame.POSITIONID_STUB_START) setStart(spot1);
            else if (dstId == RouteSearchFrame.POSITIONID_STUB_GOAL) setGoal(spot1);
        }
    }

    public RouteType getType() {
        return getRequest().getType();
    }

    public void setType(RouteType type) {
        getRequest().setType(type);
    }

    /**
     * 出発地/目的地/経由地に現在地が設定があるか取得する
     *
     * @return
     */
    public boolean shouldGetCurrentPlace() {
        // Start and goal are compared without null checks, so both must be set; null via slots are
        // skipped. The checks stop at the first match.
        boolean find_geo = false;
        if (getStart().equals(RouteRequestObject.CURRENT_PLACE)) find_geo = true;
        else if (getGoal().equals(RouteRequestObject.CURRENT_PLACE)) find_geo = true;
        else {
            for (BaseSpot spot : getViaSpots()) {
                if (spot != null && spot.equals(RouteRequestObject.CURRENT_PLACE)) {
                    find_geo = true;
                    break;
                }
            }
        }
        return find_geo;
    }

    /**
     * ルート検索を実行
     */
    public void startSearch(final MainActivityBase activity) {
        // Missing start or goal ends the call silently; this also keeps shouldGetCurrentPlace and
        // doSearch from dereferencing null.
        if (getStart() == null || getGoal() == null) return;
        // Cleared so a fix from an earlier search is not reused; on the branch that needs no
        // location it stays null and reaches Drawer as null.
        currentPoint = null;
        // 複数結果をクリアする
        activity.getMapViewManager().getGenreSearchResultPointOverlay().clear();
        SpotOverlayStateManager.getInstance().getMultiSpots().clear();

        if (shouldGetCurrentPlace()) {
            // 現在地を取得する必要がある場合。
            if (!MyLocationManager.checkDeviceLocation(activity)) {
                // With device location off, only the settings dialog opens and no search runs; the
                // caller has to call startSearch again.
                MyUtils.openDeviceLocationSettingDialog(activity, "端末の位置情報設定が無効になっています。");
                return;
            }
            activity.checkLocationPermissions(new MyActivity.RequestPermissionsListener() {
                @Override
                public void onResult(boolean granted, boolean permanentlyDenied) {
                    // A denial ends the search; the toast appears only when the denial is
                    // permanent.
                    if (!granted) {
                        if (permanentlyDenied) {
                            App.toast("位置情報の取得が許可されていません。");
                        }
                        return;
                    }
                    // One-element array because the anonymous listeners can only capture
                    // effectively final locals; cancelling the dialog sets it so a later location
                    // result is dropped.
                    final boolean[] cancelled = {false};
                    final ProgressDialog dialog = new ProgressDialog(activity);
                    dialog.setMessage("現在地を取得中です。");
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface i) {
                            Toast.makeText(activity, "現在地取得をキャンセルしました", Toast.LENGTH_LONG).show();
                            cancelled[0] = true;
                        }
                    });
                    dialog.show();
                    // Reset before the request and set after the first doSearch, so if the
                    // listener fires more than once only one search starts.
                    searchStarted = false;
                    MyLocationManager.getLocationHandler(activity).requestOne(new OnLocationGetListener() {
                        @Override
                        public void onLocationChanged(Location l) {
                            dialog.dismiss();
                            if (cancelled[0]) return;
                            // A null fix ends the attempt with a toast and no search.
                            if (l == null) {
                                App.toast("現在地の取得に失敗しました。");
                                return;
                            }
                            currentPoint = MyUtils.locationToGeoPoint(l);
                            if (!searchStarted) {
                                doSearch(activity);
                                searchStarted = true;
                            }
                        }
                    }, 10);
                }
            });
        } else {
            // 必要ないので即、ルート検索する
            doSearch(activity);
        }
    }

    /**
     * 検索処理本体。
     *
     * @param activity
     */
    private void doSearch(MainActivityBase activity) {
        // 出発地をセット
        if (getStart().equals(RouteRequestObject.CURRENT_PLACE)) {
            // 出発地が現在地の場合。
            startPoint = currentPoint;
        } else {
            // Start and goal resolve the current-place marker to currentPoint, which only
            // startSearch's location path sets.
            startPoint = getStart().getGeoPoint();
        }
        // 目的地をセット
        if (getGoal().equals(RouteRequestObject.CURRENT_PLACE)) {
            goalPoint = currentPoint;
        } else {
            goalPoint = getGoal().getGeoPoint();
        }

        // 経由地をセット
        List<LatLng> vias = new ArrayList<LatLng>();
        // Via points are sent only for DRIVE; walking routes ignore them. Null slots are skipped,
        // so [A, null, CURRENT] becomes [tky(A), tky(currentPoint)].
        if (getType() == RouteType.DRIVE) { // 自動車の場合のみセット
            for (BaseSpot spot : getViaSpots()) {
                if (spot == null) continue;
                if (spot.equals(RouteRequestObject.CURRENT_PLACE)) {
                    vias.add(MapUtil.wgsToTky(currentPoint));
                } else if (spot != null) {
                    vias.add(MapUtil.wgsToTky(spot.getGeoPoint()));
                }
            }
        }
        // Drawer keeps currentPoint as it is now, and the result screen receives that value.
        NavigatingManager navi_manager = new NavigatingManager(new Drawer(activity, currentPoint), activity);
        // Besides the converted coordinates, the navigator also receives the raw spots, including
        // current-place markers and null via slots.
        navi_manager.setWalkSearchCondition(getRequest().getWalkCondition())
                .setUsingHiway(getRequest().isUsingHiway())
                .setStartSpot(getRequest().getStart())
                .setGoalSpot(getRequest().getGoal())
                .setVias(getRequest().getViaSpots());
        // 検索開始
        navi_manager.startSearch(getType(), MapUtil.wgsToTky(startPoint), MapUtil.wgsToTky(goalPoint), vias);
    }

    /**
     * 検索結果のルートを結果画面で表示する{@link NavigatingManager.RouteDrawer}。
     *
     */
    private class Drawer implements NavigatingManager.RouteDrawer {
        /**
         * Holds the launching activity and the location used for this search, both forwarded to
         * the result screen.
         */
        private Activity activity;
        private LatLng currentPoint;

        Drawer(Activity activity, LatLng currentPoint) {
            this.activity = activity;
            this.currentPoint = currentPoint;
        }

        @Override
        public void drawDriveRoute(DriveRouteResult result) {
            // 車移動時の描画
            result.setRequest(getRequest());
            // Only drive results get createNaviPointList before display; walking results are shown
            // as delivered.
            result.createNaviPointList();
            // Passes this manager so the result screen can reroute with the same request and
            // currentPoint.
            RouteActivityManager.INSTANCE.startShowingRoute(activity, RouteSearchManager.this, result, currentPoint);
        }

        @Override
        public void drawWalkRoute(WalkingRouteResult result) {
            // 徒歩移動のルート描画
            result.setRequest(getRequest());
            RouteActivityManager.INSTANCE.startShowingRoute(activity, RouteSearchManager.this, result, currentPoint);
        }
    }

    /**
     * スポットピンオーバレイにアイコン表示
     *
     * @param pinsOverlayNew
     */
    public void showIconOnPinsOverlayNew(LatLng currentLoc, PinMarksOverlay pinsOverlayNew) {
        // A null start or goal clears that pin, and the current-place marker uses the caller's
        // currentLoc rather than the stored currentPoint. Null via slots are kept as null entries
        // so pin indices match slot indices; for non-drive types the via list is empty.
        if (getStart() == null) pinsOverlayNew.setStart(null);
        else if (getStart().equals(RouteRequestObject.CURRENT_PLACE)) pinsOverlayNew.setStart(currentLoc);
        else pinsOverlayNew.setStart(getStart().getGeoPoint());
        if (getGoal() == null) pinsOverlayNew.setGoal(null);
        else if (getGoal().equals(RouteRequestObject.CURRENT_PLACE)) pinsOverlayNew.setGoal(currentLoc);
        else pinsOverlayNew.setGoal(getGoal().getGeoPoint());

        List<LatLng> vias = new ArrayList<LatLng>();
        if (getType() == RouteType.DRIVE) { // 自動車の場合のみセット
            for (BaseSpot spot : getViaSpots()) {
                if (spot == null) {
                    vias.add(null);
                } else if (spot.equals(RouteRequestObject.CURRENT_PLACE)) {
                    vias.add(currentLoc);
                } else {
                    vias.add(spot.getGeoPoint());
                }
            }
        }
        pinsOverlayNew.setVia(vias);
    }

    /**
     * Same resolution as showIconOnPinsOverlayNew: null spots give null pins, the current-place
     * marker uses currentLoc, and vias are filled for DRIVE only.
     */
    public void showIconOnPinsOverlay(LatLng currentLoc, PinMarksOverlay pinsOverlay) {
        if (getStart() == null) pinsOverlay.setStart(null);
        else if (getStart().equals(RouteRequestObject.CURRENT_PLACE)) pinsOverlay.setStart(currentLoc);
        else pinsOverlay.setStart(getStart().getGeoPoint());
        if (getGoal() == null) pinsOverlay.setGoal(null);
        else if (getGoal().equals(RouteRequestObject.CURRENT_PLACE)) pinsOverlay.setGoal(currentLoc);
        else pinsOverlay.setGoal(getGoal().getGeoPoint());

        List<LatLng> vias = new ArrayList<LatLng>();
        if (getType() == RouteType.DRIVE) { // 自動車の場合のみセット
            for (BaseSpot spot : getViaSpots()) {
                if (spot == null) {
                    vias.add(null);
                } else if (spot.equals(RouteRequestObject.CURRENT_PLACE)) {
                    vias.add(currentLoc);
                } else {
                    vias.add(spot.getGeoPoint());
                }
            }
        }
        pinsOverlay.setVia(vias);
    }

    /**
     * 徒歩ルート検索条件を取得する。
     *
     * @return
     */
    public NavigatingManager.WalkSearchCondition getCondition() {
        return getRequest().getWalkCondition();
    }

    /**
     * 高速を使った自動車ルートを使用するかどうか。
     *
     * @return 高速を使う場合にはtrue。
     */
    public boolean isUsingHiway() {
        return getRequest().isUsingHiway();
    }

    /**
     * 検索、再検索時の徒歩ルート検索条件を設定する。
     *
     * @param condition
     */
    public void setCondition(NavigatingManager.WalkSearchCondition condition) {
        getRequest().setWalkCondition(condition);
    }

    public void setUseHiway(boolean useHiway) {
        getRequest().setUsingHiway(useHiway);
    }

    /**
     * 再検索を行う。
     *
     * @param currentPoint
     * @param activity
     * @param pinsOverlayNew
     */
    public void doReRoute(LatLng currentPoint, RouteResultActivity activity, PinMarksOverlay pinsOverlayNew) {
        // 目的地をセット
        LatLng goalPoint;
        // A current-place goal resolves to the field from the last startSearch, not to the
        // currentPoint argument; the goal is read before the start is changed.
        if (getGoal().equals(RouteRequestObject.CURRENT_PLACE)) {
            goalPoint = this.currentPoint;
        } else {
            goalPoint = getGoal().getGeoPoint();
        }
        //出発地を強制的に現在地に変更
        getRequest().setStart(RouteRequestObject.CURRENT_PLACE);
        // Only start and goal pins are redrawn; via pins are not set here.
        pinsOverlayNew.clear();
        pinsOverlayNew.setStart(currentPoint);
        pinsOverlayNew.setGoal(goalPoint);
        NavigatingManager navi_manager = new NavigatingManager(new RerouteDrawer(activity), activity);
        navi_manager.setWalkSearchCondition(getRequest().getWalkCondition())
                .setUsingHiway(getRequest().isUsingHiway())
                .setStartSpot(getRequest().getStart())
                .setGoalSpot(getRequest().getGoal())
                .setVias(getRequest().getViaSpots());
        // This overload gets no via coordinate list, although setVias still receives the via
        // spots.
        navi_manager.startSearch(getType(), MapUtil.wgsToTky(currentPoint), MapUtil.wgsToTky(goalPoint));
    }

    /**
     * Repeats doSearch's resolution with the stored currentPoint, but sends the result to the
     * existing result screen and does not update startPoint or goalPoint. Start and goal must be
     * non-null.
     */
    public void doReRoute(RouteResultActivity activity) {
        // 出発地をセット
        LatLng startPoint;
        if (getStart().equals(RouteRequestObject.CURRENT_PLACE)) {
            startPoint = currentPoint;
        } else {
            startPoint = getStart().getGeoPoint();
        }
        // 目的地をセット
        LatLng goalPoint;
        if (getGoal().equals(RouteRequestObject.CURRENT_PLACE)) {
            goalPoint = currentPoint;
        } else {
            goalPoint = getGoal().getGeoPoint();
        }

        // 経由地をセット
        List<LatLng> vias = new ArrayList<LatLng>();
        // As in doSearch, vias are sent for DRIVE only and null slots are skipped.
        if (getType() == RouteType.DRIVE) { // 自動車の場合のみセット
            for (BaseSpot spot : getViaSpots()) {
                if (spot == null) continue;
                if (spot.equals(RouteRequestObject.CURRENT_PLACE)) {
                    vias.add(MapUtil.wgsToTky(currentPoint));
                } else if (spot != null) {
                    vias.add(MapUtil.wgsToTky(spot.getGeoPoint()));
                }
            }
        }
        NavigatingManager navi_manager = new NavigatingManager(new RerouteDrawer(activity), activity);
        navi_manager.setWalkSearchCondition(getRequest().getWalkCondition())
                .setUsingHiway(getRequest().isUsingHiway())
                .setStartSpot(getRequest().getStart())
                .setGoalSpot(getRequest().getGoal())
                .setVias(getRequest().getViaSpots());
        // 検索開始
        navi_manager.startSearch(getType(), MapUtil.wgsToTky(startPoint), MapUtil.wgsToTky(goalPoint), vias);
    }

    /**
     * 再検索結果のルートを結果画面に描画する{@link NavigatingManager.RouteDrawer}。
     *
     */
    private class RerouteDrawer implements NavigatingManager.RouteDrawer {
        /**
         * Updates the result screen that is already open instead of starting a new one.
         */
        RouteResultActivity routeResultActivity;

        RerouteDrawer(RouteResultActivity activity) {
            this.routeResultActivity = activity;
        }

        @Override
        public void drawDriveRoute(DriveRouteResult result) {
            // 車の再検索時の描画
            result.setRequest(getRequest());
            // As in Drawer, only the drive result gets createNaviPointList before it is shown.
            result.createNaviPointList();
            routeResultActivity.startDriveMode(result);
        }

        @Override
        public void drawWalkRoute(WalkingRouteResult result) {
            // 歩行ルートの再検索時の描画
            result.setRequest(getRequest());
            routeResultActivity.startWalkingMode(result);
        }
    }

    /**
     * @param request セットする request
     */
    public void setRequest(RouteRequestObject request) {
        // All getters and setters of this class read and write the request set here.
        this.request = request;
    }

    /**
     * @return request
     */
    public RouteRequestObject getRequest() {
        return request;
    }

    /**
     * Holds the last start point doSearch resolved; null before any search and after clearPoints.
     */
    public LatLng getStartPoint() {
        return startPoint;
    }

    /**
     * Holds the last goal point doSearch resolved; null before any search and after clearPoints.
     */
    public LatLng getGoalPoint() {
        return goalPoint;
    }
}
