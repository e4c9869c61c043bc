/*
 * Holds one route search request: start, goal, an ordered list of via spots, route type, walking
 * condition and whether highways may be used. A new instance has no start, goal or type, an empty
 * via list, the SHORTER walking condition and highway use on. The class is Serializable, so every
 * non-transient field value must itself be serializable for writing to succeed. CURRENT_PLACE is a
 * shared placeholder spot for the current location.
 */
package jp.co.belralor.android.app.maps.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.route.NavigatingManager;
import jp.co.belralor.android.app.maps.route.RouteType;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.DummySpot;

public class RouteRequestObject implements Serializable {

    /**
     * Changing this value makes previously serialized requests fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -7519580993678824826L;

    /**
     * Static, so it is shared by all requests and is not written when a request is serialized.
     */
    public static BaseSpot CURRENT_PLACE = new DummySpot("現在地");

    private BaseSpot start = null;
    private BaseSpot goal = null;
    /**
     * Entries may be null. makeViaSpotsNotNull gives the list without them.
     */
    private List<BaseSpot> viaSpots = new ArrayList<>();

    // ルート種別
    private RouteType type = null;

    // 歩行者ルート指定
    private NavigatingManager.WalkSearchCondition walkCondition = NavigatingManager.WalkSearchCondition.SHORTER;

    // 高速の利用指定
    private boolean usingHiway = true;

    /**
     * 出発地点の取得
     *
     * @return 出発地点のスポット
     */
    public BaseSpot getStart() {
        return start;
    }

    /**
     * 到着地点の取得
     *
     * @return 到着地点のスポット
     */
    public BaseSpot getGoal() {
        return goal;
    }

    /**
     * 経由地点リストの取得
     *
     * @return 経由地点リスト
     */
    public List<BaseSpot> getViaSpots() {
        // Returns the live list, so a caller's edits change this request.
        return viaSpots;
    }

    /**
     * Copies the via spots in order and skips null entries, leaving the stored list unchanged. For
     * example, [A, null, B] gives [A, B]. The via list must not be null, because the loop iterates
     * it.
     */
    public List<BaseSpot> makeViaSpotsNotNull() {
        List<BaseSpot> list = new ArrayList<>();
        for (BaseSpot spot : viaSpots) {
            if (spot != null) {
                list.add(spot);
            }
        }
        return list;
    }

    /**
     * ルート種別の取得
     *
     * @return ルート種別
     */
    public RouteType getType() {
        return type;
    }

    /**
     * 出発地点の設定
     *
     * @param start 出発地点のスポット
     */
    public void setStart(BaseSpot start) {
        this.start = start;
    }

    /**
     * 到着地点の設定
     *
     * @param goal 到着地点のスポット
     */
    public void setGoal(BaseSpot goal) {
        this.goal = goal;
    }

    /**
     * 経由地点：リストの設定
     *
     * @param viaSpots 経由地点リスト
     */
    public void setViaSpots(List<BaseSpot> viaSpots) {
        // Stores the given reference without copying it, so later changes by the caller show up in
        // this request.
        this.viaSpots = viaSpots;
    }

    /**
     * ルート種別の設定
     *
     * @param type ルート種別
     */
    public void setType(RouteType type) {
        this.type = type;
    }

    /**
     * 歩行者の経路指定の設定
     *
     * @param walkCondition 歩行者の経路指定
     */
    public void setWalkCondition(NavigatingManager.WalkSearchCondition walkCondition) {
        this.walkCondition = walkCondition;
    }

    /**
     * 歩行者の経路指定の取得
     *
     * @return 歩行者の経路指定
     */
    public NavigatingManager.WalkSearchCondition getWalkCondition() {
        return walkCondition;
    }

    /**
     * 高速利用指定の設定
     *
     * @param usingHiway 高速の利用/しない
     */
    public void setUsingHiway(boolean usingHiway) {
        this.usingHiway = usingHiway;
    }

    /**
     * 高速の利用指定の取得
     *
     * @return true:利用する/false:しない
     */
    public boolean isUsingHiway() {
        return usingHiway;
    }
}
