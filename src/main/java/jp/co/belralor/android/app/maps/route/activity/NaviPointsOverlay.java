/*
 * Draws the route's navigation points as map symbols: a blue pin for each point and one orange pin
 * for the current selection. The constructor creates a SymbolManager and registers both pin images
 * in the map style. setNaviPoints must run before drawPins and before any symbol tap, since both
 * read the point list. A tap looks for the point at exactly the same converted coordinate and
 * passes its index to CrossInfoManager.selectOne. selectOne then moves the orange pin through
 * updateOrangePin.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.List;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.util.MapUtil;

/**
 * ナビポイントをマップ上に表示するためのOverlayクラス.
 */
public class NaviPointsOverlay {
    private static Bitmap icon, icon2;
    private MapboxMap mapboxMap;
    private MapView mapView;
    private static final int TAP_RADIUS_DP = 15;

    private PointF before;
    private List<DriveRouteResult.NaviPoint> naviPoints; //表示するナビポイント
    private SymbolManager symbolManager; //ピンを管理
    /**
     * Created once by drawPins and then moved rather than recreated.
     */
    private Symbol orangePin; //選択中の位置を示す印
    private CrossInfoManager manager;

    enum IconType {
        BLUEPIN,
        ORANGEPIN
    }

    public NaviPointsOverlay(MapboxMap mapboxmap , MapView mapView) {
        this.mapboxMap = mapboxmap;
        this.mapView = mapView;
        createSymbolManager();
        addIconImagesToStyle();
    }

    public void setNaviPoints(List<DriveRouteResult.NaviPoint> naviPoints, CrossInfoManager manager) {
        this.naviPoints = naviPoints;
        this.manager = manager;
    }

    private void createSymbolManager() {
        // The guard keeps a second manager and click listener from being attached.
        if (symbolManager == null) {
            symbolManager = new SymbolManager(mapView, mapboxMap, mapboxMap.getStyle());
            // Overlap is allowed so that pins at nearby points are all drawn instead of being
            // hidden by collision.
            symbolManager.setIconAllowOverlap(true);
            symbolManager.setTextAllowOverlap(true);
            symbolManager.addClickListener(new OnSymbolClickListener() {
                @Override
                public void onAnnotationClick(Symbol symbol) {


                    // タップされたシンボルと同じ座標のポイントを探す
                    for (int i = 0; i < naviPoints.size(); i++) {

                        LatLng nGeo = MapUtil.tkyToWgs(naviPoints.get(i).getTkyGeo());

                        // Exact double equality works because both sides come from the same
                        // tkyToWgs conversion. The first match wins, so a tap on the orange pin
                        // selects the lowest-index point at that spot.
                        if (nGeo.getLatitude() == symbol.getLatLng().getLatitude() && nGeo.getLongitude() == symbol.getLatLng().getLongitude()) {
                            manager.selectOne(i);
                            break;
                        }
                    }
                }
            });
        }
    }


    private void addIconImagesToStyle() {
        Drawable icon;
        for (IconType t : IconType.values()) {
            // Images are added only when the style lacks the id, so repeated construction on the
            // same style reuses them.
            if (mapboxMap.getStyle().getImage(getIconID(t)) == null) {
                icon = mapView.getContext().getResources().getDrawable(getDrawableID(t));
                mapboxMap.getStyle().addImage(getIconID(t), icon);
            }
        }
    }

    private Symbol dropPin(LatLng point, IconType icontype) {
        // The input is converted with MapUtil.tkyToWgs here, so callers pass the raw getTkyGeo
        // value.
        SymbolOptions symbolOptions = new SymbolOptions()
                .withLatLng(MapUtil.tkyToWgs(point))
                .withIconSize(0.5f)
                .withSymbolSortKey(getIconSortKey(icontype))
                .withIconImage(getIconID(icontype));
        return symbolManager.create(symbolOptions);
    }

    public void drawPins() {
        for (DriveRouteResult.NaviPoint np : naviPoints) {
            dropPin(np.getTkyGeo(), IconType.BLUEPIN);
        }
        // With fewer than two points no orange pin is created, and updateOrangePin then returns
        // without effect.
        if (naviPoints != null && naviPoints.size() >= 2) {
            orangePin = dropPin(naviPoints.get(0).getTkyGeo(), IconType.ORANGEPIN);
        }
    }

    public void updateOrangePin(LatLng newPoint) {
        if (orangePin == null) {
            // drawPins前やポイントが2つ未満の場合はOrangePinがない
            return;
        }
        // Expects an already converted coordinate, unlike dropPin.
        orangePin.setLatLng(newPoint);
        symbolManager.update(orangePin);
    }

    /**
     * 全てのセットしたピンを消す
     */
    public void clearAllPins() {
        // Removes the blue pins and the orange pin alike.
        symbolManager.deleteAll();
    }

    /**
     * アイコン画像IDを取得する
     *
     * @param iconType アイコンタイプ
     * @return アイコン画像ID
     */
    private String getIconID(IconType iconType) {
        // These ids link the images registered in addIconImagesToStyle to the symbols built in
        // dropPin, so both must use this method.
        switch (iconType) {
            case ORANGEPIN:
                return "Orange_Pin_Icon_ID";
            case BLUEPIN:
                return "Blue_Pin_Icon_ID";
            default:
                return "Blue_Pin_Icon_ID";
        }
    }

    /**
     * DrawableIDを取得する
     *
     * @param iconType アイコンタイプ
     * @return DrawableID
     */
    private int getDrawableID(IconType iconType) {
        switch (iconType) {
            case ORANGEPIN:
                return R.drawable.navi_point2;
            case BLUEPIN:
                return R.drawable.navi_point;
            default:
                return R.drawable.navi_point;
        }
    }

    /**
     * ピンの描写順を取得する。
     *
     * @param iconType アイコンタイプ
     * @return ピンの描写順
     */
    private Float getIconSortKey(IconType iconType) {
        switch (iconType) {
            case ORANGEPIN:
                return 2.0f;
            case BLUEPIN:
                return 1.0f;
            default:
                return 1.0f;
        }
    }

}
