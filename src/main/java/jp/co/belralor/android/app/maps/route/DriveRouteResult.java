/*
 * Parses a drive-route JSON response into a list of road links, and builds from them the navi
 * points used for turn-by-turn guidance. The constructor reads route.status and route.links, and
 * each JSON link becomes a Link whose integer link_type is resolved through the static
 * linkTypeMap. createNaviPointList, reached lazily from getNaviPoints, walks the links in order
 * and keeps those that isNaviPoint selects as NaviPoint objects, each carrying the distance
 * accumulated since the previous point, then appends a goal point with null info. It needs the
 * RouteRequestObject from setRequest for start, goal and via names, and isNaviPoint shares the
 * beforeIsViaPoint flag across calls, so the walk must go in index order. getRemainLength and
 * getRemainMinute read the finished point list.
 */
package jp.co.belralor.android.app.maps.route;

import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belralor.android.app.maps.search.RouteRequestObject;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ドライブルート情報を保持するクラス
 *
 *
 */
public class DriveRouteResult {

    /**
     * リンクタイプ
     *
     */
    public static enum LinkType {
        /**
         * 高速道路
         */
        KOSOKU(0, "高速道路"),
        /**
         * 都市高速道路
         */
        TOSHI(1, "都市高速道路"),
        /**
         * 国道
         */
        KOKUDO(2, "国道"),
        /**
         * 主要地方道
         */
        CHIHO(3, "主要地方道"),
        /**
         * 都道府県道
         */
        KENDO(4, "都道府県道"),
        /**
         * 一般道路(幹線)
         */
        KANSEN(5, "一般道路(幹線)"),
        /**
         * 一般道路(その他)
         */
        IPPAN(6, "一般道路(その他)"),
        /**
         * 導入路
         */
        DONYU(7, "導入路"),
        /**
         * 細街路(主要)
         */
        GAIRO_MAIN(8, "細街路(主要)"),
        /**
         * 細街路(詳細)
         */
        GAIRO_THIN(9, "細街路(詳細)"),
        /**
         * フェリー航路
         */
        FERRY(10, "フェリー航路"),
        /**
         * スマートIC
         */
        SMART_IC(13, "スマートIC"),
        /**
         * 道路外
         */
        OUTER(15, "道路外"),
        /**
         * エラー
         */
        ERROR(-1, "エラー");

        /**
         * Code used in the link_type field of a route link; linkTypeMap is keyed by it, so the
         * codes 11, 12 and 14, which no constant carries, resolve to null.
         */
        int id;
        /**
         * Japanese label printed by Link.toString and spoken by Link.makeNaviText.
         */
        String text;

        /**
         * コンストラクタ
         *
         * @param id ID
         * @param text 名称
         */
        private LinkType(int id, String text) {
            this.id = id;
            this.text = text;
        }
    };

    /**
     * リンクタイプ設定
     */
    static Map<Integer, LinkType> linkTypeMap;

    /**
     * static block
     */
    static {
        // Built once at class load, before any Link is constructed; a missing link_type defaults
        // to -1 in Link and so maps to ERROR, while an unknown code maps to null.
        linkTypeMap = new HashMap<Integer, LinkType>();
        for (LinkType type : LinkType.values()) {
            linkTypeMap.put(type.id, type);
        }
    }

    /**
     * ドライブの方向タイプ
     *
     */
    public static enum DirectionCD {

        /**
         * 道なり
         */
        ALONG,
        /**
         * 直進
         */
        STRAIGHT,
        /**
         * Uターン
         */
        UTURN,
        /**
         * 左折
         */
        LEFT,
        /**
         * 左斜め前
         */
        LEFT_UP,
        /**
         * 左方向へ大きく進む
         */
        LEFT_UP_MORE,
        /**
         * 左斜め後ろ
         */
        LEFT_DOWN,
        /**
         * 左方向へ大きく戻る
         */
        LEFT_DOWN_MORE,
        /**
         * 右折
         */
        RIGHT,
        /**
         * 右斜め前
         */
        RIGHT_UP,
        /**
         * 右方向へ大きく進む
         */
        RIGHT_UP_MORE,
        /**
         * 右斜め後ろ
         */
        RIGHT_DOWN,
        /**
         * 右方向へ大きく戻る
         */
        RIGHT_DOWN_MORE,
        /**
         * その他
         */
        OTHERS
    };

    /**
     * Parsed links in response order; both branches of the constructor set it, so after parsing it
     * is replaced only through setLinks.
     */
    private List<Link> links;

    /**
     * Raw status error code; only "31000000" makes the constructor read the other status fields.
     */
    private String errorCode;

    private String searchId;

    /**
     * linkCount, distance and toll stay at 0 when the error code is not the success code, and are
     * -1 when the success response omits them.
     */
    private int linkCount;

    private int distance;

    private int toll;

    /**
     * True only when the success response has toll_flag equal to 1.
     */
    private boolean tollOKFlag;

    /**
     * Stays null unless status.center has both nl and el nonzero; unlike link points, these values
     * go into LatLng without scaling.
     */
    private LatLng center;

    /**
     * Must be set via setRequest before createNaviPointList, which reads start, goal and via spots
     * from it.
     */
    private RouteRequestObject request;

    /**
     * Null until createNaviPointList runs; getNaviPoints fills it lazily, while getRemainLength
     * and getRemainMinute read it directly and so need it built first.
     */
    List<NaviPoint> naviPointList;

    public enum Direction {
        /**
         * Coarse turn side returned by NaviPoint.getDirFlag, which returns null for a point
         * without a link instead of NULL.
         */
        LEFT, RIGHT, STRAIGHT, NULL
    }

    /**
     * 高速道路を走行すると判定する車速
     */
    private final int VEL_HIWAY = 80;

    /**
     * 通常の道路を走行すると判定する車速
     */
    private final int VEL_NORMAL = 30;

    /**
     * 直前のリンクが誘導地点であったかどうか
     */
    boolean beforeIsViaPoint;

    /**
     * リンク情報表現クラス
     *
     */
    public class Link {

        /**
         * Decoded from the comma-separated path string, one LatLng per pair of values; getPoints
         * hands out this list itself.
         */
        private List<LatLng> points;
        private int linkId;
        private String linkName;
        private LinkType linkType;
        /**
         * direction holds a turn angle tested against ranges up to 360 in makeNaviText and
         * isNaviPoint; directionCd holds the coded turn decoded by NaviPoint.getDirCdFlag; both
         * are -1 when absent.
         */
        private int direction;
        private int directionCd;
        private int distance;
        private String crossName;
        /**
         * guideTypeId 7 marks a via point in isNaviPoint and createNaviPointList; guideIllustType
         * above 0 means a guide image exists, and guideIllust is the value sent as sid in its URL.
         */
        private int guideTypeId;
        private int guideIllustType;
        private String guideIllust;
        /**
         * Toll for this link, -1 when absent; isNaviPoint treats any nonzero value on an
         * expressway link as a toll point, -1 included.
         */
        private int linkToll;
        private String guideTypeAll;

        /**
         * コンストラクタ
         *
         * @param obj オブジェクト
         * @throws JSONException JSONExceptionが発生した場合
         */
        private Link(JSONObject obj) throws JSONException {

            // pathからpointを生成
            String pointsSrc = obj.getString("path");
            // Values alternate longitude then latitude (el, nl) as integers; Integer.parseInt
            // throws NumberFormatException on any piece that is not a plain integer, including one
            // with spaces.
            String[] pointArr = pointsSrc.split(",");
            // 要素数が奇数の場合、末尾の値は無視する
            int pointArrSize = 0;
            // For 5 values pointArrSize is 2, so the fifth value is dropped; an empty path splits
            // into one empty piece, giving pointArrSize 0 and no points, and createNaviPointList
            // then throws if it reads a point from such a link.
            if (pointArr.length % 2 == 0) {
                pointArrSize = pointArr.length / 2;
            } else {
                pointArrSize = (pointArr.length - 1) / 2;
            }
            this.points = new ArrayList<LatLng>();
            for (int i = 0; i < pointArrSize; i++) {
                // Each raw value is divided by 3.6, truncated to int, then divided by 1e6; for
                // example 486000000 becomes 135000000 and then 135.0.
                int el = (int) (Integer.parseInt(pointArr[i * 2]) / 3.6);
                int nl = (int) (Integer.parseInt(pointArr[i * 2 + 1]) / 3.6);
                // LatLng takes latitude first, so the odd-index value (nl) goes before the
                // even-index one (el).
                LatLng point = new LatLng(nl/1e6, el/1e6);
                points.add(point);
            }

            // infoから各パラメタを生成
            JSONObject info = obj.getJSONObject("info");
            // Optional fields fall back to -1, or null for strings, so a missing value can be told
            // apart from zero; guideIllustType falls back to 0 instead, which hasImage reads as no
            // image.
            this.linkId = info.has("link_id") ? info.getInt("link_id") : -1;
            this.linkName = info.has("link_name") ? info.getString("link_name") : null;
            // A string that is literally {} is treated as absent, the same as a missing key;
            // crossName and guideTypeAll follow the same rule below.
            if ("{}".equals(linkName)) {
                linkName = null;
            }
            int ltype = info.has("link_type") ? info.getInt("link_type") : -1;
            // A missing link_type becomes -1 and so ERROR; a code not in linkTypeMap gives null,
            // which the code here prints as null, speaks as an empty label or counts as an
            // ordinary road.
            this.linkType = DriveRouteResult.linkTypeMap.get(ltype);
            this.direction = info.has("direction") ? info.getInt("direction") : -1;
            this.directionCd = info.has("direction_cd") ? info.getInt("direction_cd") : -1;
            this.distance = info.has("distance") ? info.getInt("distance") : -1;
            this.crossName = info.has("cross_name") ? info.getString("cross_name") : null;
            if ("{}".equals(crossName)) {
                crossName = null;
            }
            this.guideTypeId = info.has("guide_type") ? info.getInt("guide_type") : -1;
            this.guideIllustType = info.has("guide_illust_type") ? info.getInt("guide_illust_type") : 0;
            this.guideIllust = info.has("guide_illust") ? info.getString("guide_illust") : null;
            this.linkToll = info.has("toll") ? info.getInt("toll") : -1;
            this.guideTypeAll = info.has("guide_type_all") ? info.getString("guide_type_all") : null;
            if ("{}".equals(guideTypeAll)) {
                guideTypeAll = null;
            }
        }

        @Override
        public String toString() {
            // Debug dump of the parsed fields, one per line with a two-space indent so it nests
            // under the route's toString.
            StringBuilder sb = new StringBuilder();
            if (points != null) {
                sb.append("  point:");
                for (LatLng p : points) {
                    sb.append("(" + p.getLatitude() + "," + p.getLongitude() + ")-");
                }
                sb.append("\n");
            }
            sb.append("  linkId:" + linkId + "\n");
            sb.append("  linkName:" + linkName + "\n");
            sb.append("  linkType:" + (linkType != null ? linkType.id + " " + linkType.text : null) + "\n");
            sb.append("  direction:" + direction + "\n");
            sb.append("  distance:" + distance + "\n");
            sb.append("  crossName:" + crossName + "\n");
            sb.append("  guideTypeId:" + guideTypeId + "\n");
            sb.append("  linkToll:" + linkToll + "\n");
            sb.append("  guideTypeAll:" + guideTypeAll + "\n");
            return sb.toString();
        }

        /**
         * @return 音声用テキスト
         */
        public String makeNaviText() {
            // Builds the spoken text for one link: the crossing name, a turn phrase chosen by
            // angle, then road type, road name and distance.
            StringBuilder naviText = new StringBuilder();
            if (crossName != null) {
                naviText.append("「" + crossName + "」を");
            }
            // Ranges are tested in order, so each branch needs only one bound: 10 gives slightly
            // right, 350 slightly left, 90 a right turn, 270 a left turn, and 200 falls to rear
            // left; a missing direction of -1 reads as straight.
            if ((direction < 5 || direction > 355)) {
                naviText.append("直進します。");
            } else if (direction < 15) {
                naviText.append("直進(やや右)します。");
            } else if (direction > 345) {
                naviText.append("直進(やや左)します。");
            } else if (direction < 60) {
                naviText.append("右前方に進みます。");
            } else if (direction > 300) {
                naviText.append("左前方に進みます。");
            } else if (direction < 120) {
                naviText.append("右折します。");
            } else if (direction > 240) {
                naviText.append("左折します。");
            } else if (direction < 180) {
                naviText.append("右手後方に曲がります。");
            } else {
                naviText.append("左手後方に曲がります。");
            }
            naviText.append("\n");
            // A null link type adds no label, and a missing distance is spoken as -1m.
            naviText.append(linkType != null ? linkType.text : "");
            if (linkName != null) {
                naviText.append("(" + linkName + ")");
            }
            naviText.append("を、" + distance + "m 進みます。" + "\n");
            return naviText.toString();
        }

        /**
         * getter
         *
         * @return getter
         */
        public List<LatLng> getPoints() {
            return points;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getLinkId() {
            return linkId;
        }

        /**
         * getter
         *
         * @return getter
         */
        public String getLinkName() {
            return linkName;
        }

        /**
         * getter
         *
         * @return getter
         */
        public LinkType getLinkType() {
            return linkType;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getDirection() {
            return direction;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getDirectionCd() {
            return directionCd;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getDistance() {
            return distance;
        }

        /**
         * getter
         *
         * @return getter
         */
        public String getCrossName() {
            return crossName;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getGuideTypeId() {
            return guideTypeId;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getGuideIllustType() {
            return guideIllustType;
        }

        /**
         * getter
         *
         * @return getter
         */
        public String getGuideIllust() {
            return guideIllust;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getLinkToll() {
            return linkToll;
        }

        /**
         * getter
         *
         * @return getter
         */
        public String getGuideTypeAll() {
            return guideTypeAll;
        }


        // /////////////////////////////////////////////
        // Setter
        // /////////////////////////////////////////////

        /**
         * @param points setter
         */
        public void setPoints(List<LatLng> points) {
            this.points = points;
        }

        /**
         * @param linkId setter
         */
        public void setLinkId(int linkId) {
            this.linkId = linkId;
        }

        /**
         * @param linkName setter
         */
        public void setLinkName(String linkName) {
            this.linkName = linkName;
        }

        /**
         * @param linkType setter
         */
        public void setLinkType(LinkType linkType) {
            this.linkType = linkType;
        }

        /**
         * @param direction setter
         */
        public void setDirection(int direction) {
            this.direction = direction;
        }

        /**
         * @param directionCd setter
         */
        public void setDirectionCd(int directionCd) {
            this.directionCd = directionCd;
        }

        /**
         * @param distance setter
         */
        public void setDistance(int distance) {
            this.distance = distance;
        }

        /**
         * @param crossName setter
         */
        public void setCrossName(String crossName) {
            this.crossName = crossName;
        }

        /**
         * @param guideTypeId setter
         */
        public void setGuideTypeId(int guideTypeId) {
            this.guideTypeId = guideTypeId;
        }

        /**
         * @param linkToll setter
         */
        public void setLinkToll(int linkToll) {
            this.linkToll = linkToll;
        }

        /**
         * @param guideTypeAll setter
         */
        public void setGuideTypeAll(String guideTypeAll) {
            this.guideTypeAll = guideTypeAll;
        }

        /**
         * 案内画像のURLを生成する。画像はPNG
         */
        public String getImageUrl() {
            // The URL is built only when guideIllustType is above 0; otherwise null is returned,
            // so callers must check for it.
            if (this.hasImage()) {
                return AppConfig.BLOCKAPI_BASE_URL + "/map/uc/RouteImage"
                        + "?grp=" + "all"
                        + "&sid="
                        + this.getGuideIllust()
                        + "&img=PNG";
            } else {
                return null;
            }
        }

        private boolean hasImage() {
            // guideIllustType defaults to 0 when the key is missing, so a link without it has no
            // image.
            return (this.getGuideIllustType() > 0);
        }

    } // inner class Link

    /**
     * ナビポイント
     *
     */
    public class NaviPoint {

        /**
         * First coordinate of the point's link, or for the goal the last coordinate of the last
         * link.
         */
        private LatLng geo;
        /**
         * Meters accumulated from earlier links since the previous navi point, not counting this
         * point's own link.
         */
        private int distance;
        /**
         * Null only for the goal point appended by createNaviPointList.
         */
        private Link info;
        private String pointName;
        /**
         * Position of this via point among the request's via spots, or -1 for any other point.
         */
        private int viaNo = -1;

        /**
         * getter
         *
         * @return getter
         */
        public int getDistance() {
            return distance;
        }

        /**
         * getter
         *
         * @return getter
         */
        public Link getInfo() {
            return info;
        }

        /**
         * @return Direction
         */
        public Direction getDirFlag() {
            // The goal has no link and gets null here rather than Direction.NULL.
            if (info == null) {
                return null;
            }
            int cd = info.getDirection();
            // Bounds are exclusive, so 30, 180 and 330 all fall to STRAIGHT, as do a missing angle
            // of -1, anything from 0 to 30, and anything from 330 up.
            if (30 < cd && cd < 180) {
                return Direction.RIGHT;
            } else if (180 < cd && cd < 330) {
                return Direction.LEFT;
            } else {
                return Direction.STRAIGHT;
            }
        }

        /**
         * @return DirectionCD
         */
        public DirectionCD getDirCdFlag() {
            // The goal maps to OTHERS, as do code 0 and any code outside 1 to 13.
            if (info == null) {
                return DirectionCD.OTHERS;
            }
            int cd = info.getDirectionCd();
            // Codes 3 to 7 run through the right-hand turns, 8 is the U-turn and 9 to 13 are the
            // left-hand ones; this order differs from the enum declaration, so the enum ordinal
            // cannot stand in for the code.
            if (cd == 0) {
                return DirectionCD.OTHERS;
            } else if (cd == 1) {
                return DirectionCD.ALONG;
            } else if (cd == 2) {
                return DirectionCD.STRAIGHT;
            } else if (cd == 3) {
                return DirectionCD.RIGHT_UP;
            } else if (cd == 4) {
                return DirectionCD.RIGHT_UP_MORE;
            } else if (cd == 5) {
                return DirectionCD.RIGHT;
            } else if (cd == 6) {
                return DirectionCD.RIGHT_DOWN;
            } else if (cd == 7) {
                return DirectionCD.RIGHT_DOWN_MORE;
            } else if (cd == 8) {
                return DirectionCD.UTURN;
            } else if (cd == 9) {
                return DirectionCD.LEFT_DOWN;
            } else if (cd == 10) {
                return DirectionCD.LEFT_DOWN_MORE;
            } else if (cd == 11) {
                return DirectionCD.LEFT;
            } else if (cd == 12) {
                return DirectionCD.LEFT_UP;
            } else if (cd == 13) {
                return DirectionCD.LEFT_UP_MORE;
            } else {
                return DirectionCD.OTHERS;
            }
        }

        /**
         * @return directionText
         */
        public String directionText() {
            // Each MORE variant shares the text of its base turn; OTHERS, which includes the goal,
            // gives null.
            switch (getDirCdFlag()) {
                case ALONG:
                    return "道なり";
                case STRAIGHT:
                    return "直進";
                case RIGHT_UP:
                case RIGHT_UP_MORE:
                    return "右斜め";
                case RIGHT:
                    return "右折";
                case RIGHT_DOWN:
                case RIGHT_DOWN_MORE:
                    return "右斜め後ろ";
                case UTURN:
                    return "Uターン";
                case LEFT_DOWN:
                case LEFT_DOWN_MORE:
                    return "左斜め後ろ";
                case LEFT:
                    return "左折";
                case LEFT_UP:
                case LEFT_UP_MORE:
                    return "左斜め";
                default:
                    return null;
            }
        }

        /**
         * @return pointName
         */
        public String getPointName() {
            // An empty name counts as missing; the fallback below reads the link, so it must only
            // be reached for points that have info.
            if (pointName != null && pointName.length() >= 1) {
                return pointName;
            }
            // A null link type goes to the default branch through ERROR; only KOSOKU checks
            // guideIllustType 1, so TOSHI links get the generic crossing label.
            switch (getInfo().linkType != null ? getInfo().linkType : LinkType.ERROR) {
                case KOSOKU:
                    if (getInfo().guideIllustType == 1) {
                        return "ETCレーン案内";
                    } else {
                        return "分岐";
                    }
                case FERRY:
                    return "フェリー";
                default:
                    return "交差点";
            }
        }

        /**
         * @return TKY測地系のgeo
         */
        public LatLng getTkyGeo() {
            // Returns geo as stored; it holds the scaled link path values with no further
            // conversion here.
            return geo;
        }

        /**
         * getter
         *
         * @return getter
         */
        public int getViaNo() {
            return viaNo;
        }
    }

    /**
     * DRIVEルート情報生成用のコンストラクタ
     *
     * @param jobj JSONObject
     * @throws JSONException JSONExceptionが発生する場合
     */
    public DriveRouteResult(JSONObject jobj) throws JSONException {

        // Parsing needs route.status.error_code and route.links.link in every case; if either is
        // missing, JSONException propagates out of the constructor.
        JSONObject route = jobj.getJSONObject("route");
        JSONObject status = route.getJSONObject("status");
        this.errorCode = status.getString("error_code");
        if ("31000000".equals(this.getErrorCode())) {
            // 正常取得の場合のみstatus配下をパース
            JSONObject linksJobj = route.getJSONObject("links");
            // Optional status fields default to -1 and toll_flag to false; links come from
            // route.links, not from status.
            this.searchId = status.has("search_id") ? status.getString("search_id") : null;
            this.linkCount = status.has("link_count") ? status.getInt("link_count") : -1;
            this.distance = status.has("distance") ? status.getInt("distance") : -1;
            this.toll = status.has("toll") ? status.getInt("toll") : -1;
            this.tollOKFlag = status.has("toll_flag") ? status.getInt("toll_flag") == 1 : false;
            if (status.has("center")) {
                JSONObject sampleObj = status.getJSONObject("center");
                // Missing nl or el defaults to 0, and a zero in either one, whether missing or
                // given, leaves center null.
                double nl = sampleObj.has("nl") ? sampleObj.getDouble("nl") : 0;
                double el = sampleObj.has("el") ? sampleObj.getDouble("el") : 0;
                if (nl != 0 && el != 0) {
                    this.center = new LatLng(nl, el);
                }
            }
            JSONArray linkArr = linksJobj.getJSONArray("link");
            this.links = new ArrayList<Link>();
            // Links keep response order, which isNaviPoint and createNaviPointList rely on for
            // position checks and distance accumulation.
            for (int i = 0; i < linkArr.length(); i++) {
                JSONObject linkobj = linkArr.getJSONObject(i);
                Link link = new Link(linkobj);
                this.links.add(link);
            }
        } else {
            // 正常取得以外の場合、最低限必要なlinksだけ取得
            JSONObject linksJobj = route.getJSONObject("links");
            // Same link parsing as the success branch; the status fields keep their Java defaults
            // of null, 0 and false.
            JSONArray linkArr = linksJobj.getJSONArray("link");
            this.links = new ArrayList<Link>();
            for (int i = 0; i < linkArr.length(); i++) {
                JSONObject linkobj = linkArr.getJSONObject(i);
                Link link = new Link(linkobj);
                this.links.add(link);
            }
        }
    } // constructor

    @Override
    public String toString() {
        // Route-level debug dump; each link's own dump follows a <link> marker.
        StringBuilder sb = new StringBuilder();
        sb.append("errorCode:" + errorCode + "\n");
        sb.append("searchId:" + searchId + "\n");
        sb.append("linkCount:" + linkCount + "\n");
        sb.append("distance:" + distance + "\n");
        sb.append("toll:" + toll + "\n");
        sb.append("tollOKFlag:" + tollOKFlag + "\n");
        sb.append("center: " + (center != null ? center.getLatitude() + "," + center.getLongitude() : null) + "\n");
        if (links != null) {
            sb.append("links: \n");
            for (Link l : links) {
                sb.append(" <link>\n");
                sb.append(l.toString());
            }
        }
        return sb.toString();
    }

    /**
     * @return 音声用テキスト
     */
    public String makeNaviText() {
        StringBuilder naviText = new StringBuilder();
        // Integer division drops the fraction: 2999 m reads as 2 km.
        naviText.append("距離は約" + (this.distance / 1000) + "kmです。");
        naviText.append("情報は" + linkCount + "あります\n");
        // Starts at 1 and adds each link's point count minus one, so links of 3 and 4 points give
        // 1 + 2 + 3 = 6.
        int pointCount = 1;
        if (links != null) {
            for (Link l : links) {
                naviText.append(l.makeNaviText());
                pointCount += l.points.size() - 1;
            }
            naviText.append("点の数は" + pointCount + "\n");
        }
        return naviText.toString();
    }

    /**
     * ドライブリクエストをセットする。
     *
     * @param request セットするドライブリクエスト
     */
    public void setRequest(RouteRequestObject request) {
        // Needed before createNaviPointList or getNaviPoints, which read start, goal and via spots
        // from it.
        this.request = request;
    }

    /**
     * ドライブリクエストを取得する。
     *
     * @return ドライブリクエスト
     */
    public RouteRequestObject getRequest() {
        return request;
    }

    /**
     * ドライブルートの残りの距離を取得する
     *
     * @param nowPoint 現在の地点
     * @return 残りの距離
     */
    public synchronized double getRemainLength(int nowPoint) {
        // Sums the distances of the navi points after nowPoint. Each point's distance covers the
        // stretch leading up to it, so the total runs from the point at nowPoint to the goal; with
        // points at 0, 500 and 1200, nowPoint 0 gives 1700. Synchronized with getRemainMinute on
        // this object.
        double result = 0;
        try {
            for (int i = nowPoint + 1; i < naviPointList.size(); i++) {
                NaviPoint point = naviPointList.get(i);
                result += point.getDistance();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("DriveRouteResult", e.getMessage(), e);
            // -1 signals the failure instead of a distance.
            return -1;
        }
        return result;
    }

    /**
     * ドライブルートの指定地点の残り時間を取得する
     *
     * @param nowPoint 現在の地点
     * @return 残りの時間(分)
     */
    public synchronized int getRemainMinute(int nowPoint) {
        // Unlike getRemainLength, this sums link distances from the link of the point at nowPoint
        // through the last link, split by road type.
        double remainMinute = 0.0f;
        // 残りの距離と想定車速から所要時間を推定する
        Link l = naviPointList.get(nowPoint).getInfo();
        // indexOf compares Link references; the goal point has null info, which matches no link
        // built by the constructor, so it yields -1.
        int startPoint = links.indexOf(l);

        int normalLen = 0;
        int hiwayLen = 0;
        try {
            for (int i = startPoint; i < links.size(); i++) {
                Link l2 = links.get(i);
                // KOSOKU and TOSHI count at the highway speed; every other type, null included,
                // counts at the normal speed.
                if (l2.getLinkType() == LinkType.KOSOKU || l2.getLinkType() == LinkType.TOSHI) {
                    hiwayLen += l2.getDistance();
                } else {
                    normalLen += l2.getDistance();
                }
            }
            // All integer math: 80*1000/60 is 1333 and 30*1000/60 is 500 meters per minute, and
            // each quotient truncates; 10000 m of highway and 2600 m of other roads give 7 + 5 =
            // 12.
            remainMinute = hiwayLen / (VEL_HIWAY * 1000 / 60) + normalLen
                    / (VEL_NORMAL * 1000 / 60);
            // floor of a value that is already whole changes nothing, so one minute is always
            // added: 12 becomes 13 and 0 becomes 1.
            remainMinute = Math.floor(remainMinute) + 1; // 切り上げます
        } catch (ArrayIndexOutOfBoundsException e) {
            // 指定地点のリンクがリンク一覧に含まれない場合
            Log.e("DriveRouteResult", e.getMessage(), e);
            // -1 signals the failure instead of minutes.
            return -1;
        }
        return (int) remainMinute;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ROUTE
    // ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * @return errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @return searchId
     */
    public String getSearchId() {
        return searchId;
    }

    /**
     * @return linkCount
     */
    public int getLinkCount() {
        return linkCount;
    }

    /**
     * @return distance
     */
    public int getDistance() {
        return distance;
    }

    /**
     * @return toll
     */
    public int getToll() {
        return toll;
    }

    /**
     * @return tollOKFlag
     */
    public boolean isTollOKFlag() {
        return tollOKFlag;
    }

    /**
     * @return links
     */
    public List<Link> getLinks() {
        // Returns the internal list itself, so changes made through it affect later navi point
        // creation.
        return links;
    }

    /**
     * @param errorCode setter
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @param searchId setter
     */
    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    /**
     * @param linkCount setter
     */
    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    /**
     * @param distance setter
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * @param toll setter
     */
    public void setToll(int toll) {
        this.toll = toll;
    }

    /**
     * @param tollOKFlag setter
     */
    public void setTollOKFlag(boolean tollOKFlag) {
        this.tollOKFlag = tollOKFlag;
    }

    /**
     * @param links setter
     */
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    // ///////////////////////////////////////////////////////////////////////////////////////
    // ナビ開始時のポイント生成ロジック
    // ///////////////////////////////////////////////////////////////////////////////////////

    private boolean isNaviPoint(int pos) {

        // 0番目
        if (pos == 0) {
            // Decides whether link pos starts a guidance point. Checks run in a fixed order and
            // the first match wins, so moving one changes which rule applies. The method reads and
            // writes beforeIsViaPoint, so it must be called once per index in ascending order
            // after the flag is reset, as createNaviPointList does. Index 0 is always a point.
            return true;
        }

        // pos番目
        Link l = links.get(pos);

        // フェリーは特殊処理にしてね
        if (l.linkType == LinkType.FERRY) {
            // A ferry link is a point only where a ferry stretch begins; pos is at least 1 here,
            // so pos - 1 is in range, and later ferry links fall through to the ordinary rules.
            if (links.get(pos - 1).linkType != LinkType.FERRY) {
                return true;
            }
        }

        // 1番目
        if (pos == 1) {
            // If link 0 is off-road, link 1 is never a point unless it starts a ferry stretch.
            if (links.get(0).getLinkType() == LinkType.OUTER) {
                return false;
            }
        }

        // 最後の点
        if (pos == links.size() - 1) {
            // The last link is a point unless it is off-road; createNaviPointList still appends
            // the goal after it.
            return (links.get(links.size() - 1).getLinkType() != LinkType.OUTER);
        }

        // 一つ前が経由地だったら、自身は出力させない
        if (this.beforeIsViaPoint) {
            // The link right after a via point is suppressed and the flag is consumed; the early
            // returns above leave the flag untouched.
            this.beforeIsViaPoint = false;
            return false;
        } else {
            this.beforeIsViaPoint = false;
        }

        // 自身が経由地だったら、自身を出力させる
        if (l.getGuideTypeId() == 7) {
            // Via points are always reported, and they mark for suppression the next link that
            // reaches the flag check.
            this.beforeIsViaPoint = true;
            return true;
        }

        // 道路外区間はユーザには不可視となる
        if (l.getLinkType() == LinkType.OUTER) {
            // Past this check, off-road links are never points, even with a turn angle.
            return false;
        }

        // 経路上の方向出力
        if (l.getDirectionCd() == -1) {
            // With no direction code, an angle from 23 up to 337 counts as a turn, while 22 and
            // 338 are treated as straight and skipped.
            if (23 <= l.direction && l.direction < 338) {
                return true;
            }
        } else if (l.getDirectionCd() > 2) {
            // The direction code decides here, not the angle: codes above 2 (道なり, 直進) are the
            // turns.
            return true;
        }

        // 有料道路の特殊処理
        if (l.linkType == LinkType.KOSOKU || l.linkType == LinkType.TOSHI) {
            // 分岐点
            if (l.crossName != null && (l.crossName.contains("ＪＣＴ") || l.crossName.contains("料金所")
                    || l.crossName.contains("ETCレーン案内"))) {
                // The markers are matched as substrings; ＪＣＴ is written in full-width letters, so
                // a half-width JCT does not match.
                return true;
            }

            // 料金所
            if (l.linkToll != 0) {
                // Any nonzero toll counts, including -1 from a missing toll key.
                return true;
            }
        }

        // A link that matches none of the rules joins the stretch of the previous point.
        return false;
    }

    /**
     * ナビポイントリストを生成する。
     */
    public void createNaviPointList() {

        // 開始
        naviPointList = new ArrayList<NaviPoint>();
        // Distance from the previous navi point's link up to, but not including, the current link.
        // For links of 100, 200 and 300 m with points at the first and third, the third point gets
        // 300 and the goal also gets 300.
        int accumulate = 0;
        // Reset here because isNaviPoint carries the flag between calls; a stale true would
        // suppress the first link that reaches the flag check.
        beforeIsViaPoint = false;
        // Via spots are matched to via links by order: the n-th link with guide type 7 takes the
        // n-th spot.
        List<BaseSpot> viaList = this.request.makeViaSpotsNotNull();
        int viaIndex = 0;

        for (int i = 0; i < links.size(); i++) {

            // 各リンクの情報を取得
            Link l = links.get(i);

            // naviPointの追加判断・生成処理
            if (isNaviPoint(i)) {

                NaviPoint np = new NaviPoint();
                np.info = l;
                np.distance = accumulate;
                // Index 0 takes the start spot's name; other points take the crossing name, which
                // may be null, and getPointName then falls back to a label based on road type.
                np.pointName = (i == 0) ? request.getStart().getName() : l.getCrossName();
                // The point sits on the first coordinate of its link, so that link must have at
                // least one point.
                np.geo = (LatLng) l.getPoints().get(0);

                // 経由地設定
                if (l.getGuideTypeId() == 7) {
                    // viaIndex advances even when the name lookup fails, keeping later via points
                    // aligned by position.
                    np.viaNo = viaIndex;
                    // If get throws ArrayIndexOutOfBoundsException, a warning is logged and the
                    // crossing name stays as pointName.
                    try {
                        np.pointName = viaList.get(viaIndex).getName();
                    } catch (ArrayIndexOutOfBoundsException e) {
                        Log.w("DriveRouteResult", e.getMessage(), e);
                    }
                    viaIndex++;
                }

                this.naviPointList.add(np);
                accumulate = 0; // 累積量は、ナビポイントに乗ると、必ず0に戻る
            }

            // 現在のリンク距離を累積に追加
            if (l.getLinkType() != LinkType.OUTER) {
                // Off-road links add nothing, so they take no part in point or remaining
                // distances.
                accumulate += l.getDistance();
            }
        }

        // 終端ポイントを生成
        NaviPoint goal = new NaviPoint();
        // links must be non-empty, or this get fails with an index exception; the goal takes the
        // last coordinate of the last link.
        Link last = links.get(links.size() - 1);
        goal.info = null; // infoがnullのポイントをゴールとして扱う
        // Distance from the last navi point's link through the final link.
        goal.distance = accumulate;
        goal.pointName = request.getGoal().getName();
        goal.geo = (LatLng) last.getPoints().get(last.getPoints().size() - 1);
        this.naviPointList.add(goal);
    }

    /**
     * ナビポイントリストを取得する。
     *
     * @return ナビポイントリストを
     */
    public List<NaviPoint> getNaviPoints() {
        // まだ初期化されていない場合に設定
        if (naviPointList == null) {
            // Built on the first call only; later calls return the same list, so setRequest or
            // setLinks made afterwards do not change it.
            createNaviPointList();
        }
        return naviPointList;
    }
}
