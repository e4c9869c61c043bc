/*
 * Handles the selection of a navigation point. selectOne classifies the index as start, goal, via
 * or normal, fills the image card and the footer line, moves the map, and moves the pointer and
 * the orange pin to the point. Selection can arrive from the footer's prev/next buttons through
 * MyPager, from the list built by makeList, or from map taps in NaviPointsOverlay. setResult must
 * run before selectOne or makeList, since both read the route result.
 */
package jp.co.belralor.android.app.maps.route.activity;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import jp.co.belralor.android.app.maps.route.DriveRouteResult;
import jp.co.belralor.android.app.maps.route.DriveRouteResult.Link;
import jp.co.belralor.android.app.maps.route.DriveRouteResult.NaviPoint;
import jp.co.belralor.android.app.maps.route.activity.CrossPointInfoLineView.Pager;
import jp.co.belralor.android.app.maps.route.activity.CrossPointInfoLineView.SetFlag;
import jp.co.belralor.android.app.maps.route.activity.util.MapMovable;
import jp.co.belralor.android.app.maps.util.MapUtil;

/**
 * 個々のNaviPointを選択したときに何が起こるかに関する操作をまとめたクラス
 *
 */
public class CrossInfoManager {
    /** 各種View */
    private CrossPointInfoLineView footerView;
    private CrossInfoImageView infoView;
    private MapMovable movable;
    private DriveRouteResult result;

    /** 現在選択しているもの */
    private int nowIndex = 0;

    /** overlay */
    private PointerOverlay pointerOverlay;
    private NaviPointsOverlay naviPointsOverlay;

    /** adapter */
    NaviPointListAdapter adapter = null;

    CrossInfoManager(CrossPointInfoLineView footerView, CrossInfoImageView infoView, MapMovable movable, PointerOverlay pointerOverlay, NaviPointsOverlay naviPointsOverlay) {
        this.footerView = footerView;
        this.infoView = infoView;
        this.movable = movable;
        this.pointerOverlay = pointerOverlay;
        this.naviPointsOverlay = naviPointsOverlay;
    }

    public void setResult(DriveRouteResult result) {
        this.result = result;
    }

    /**
     * インデックスで指定されたポイントを1つだけ選択する。
     * @param index インデックス
     */
    public void selectOne(int index) {
        selectOne(index, false);
    }

    /**
     * インデックスで指定されたポイントを1つだけ選択する。
     * @param index インデックス
     * @param animate 地図の移動をアニメーションさせるかどうか
     */
    public void selectOne(int index, boolean animate) {
        //ここが選択されている場所のindex
        nowIndex = index;

        //アダプターに今選択されている場所のindexをセットする
        if (adapter != null) {
            adapter.setSelectedIndex(index);
        }

        LatLng p; //目的地へムーブするときに使う
        SetFlag type = SetFlag.NORMAL; // 種類を選択
        // Point count; with 5 points, index 0 is START, 4 or more is GOAL, and 1 to 3 are NORMAL.
        // Index 0 is tested first, so a one-point route gives START.
        int goalIndex = result.getNaviPoints().size();

        //今のインデックスのタイプを判定
        if (index <= 0) { // スタート地点
            type = SetFlag.START;
        } else if (goalIndex - 1 <= index) { // ゴール地点
            type = SetFlag.GOAL;
        }

        if (type != SetFlag.GOAL) { // ゴール地点以外
            NaviPoint np = result.getNaviPoints().get(type == SetFlag.START ? 0 : index);

            String name = np.getPointName();
            String roadName = type == SetFlag.START ? null : np.getInfo().getLinkName();

            // A negative distance drops the remaining text; 12345 m and 135 minutes give 12.3 km
            // and the time text 約2時間15分.
            double remainMeter = result.getRemainLength(index);
            String remain = remainMeter < 0 ? null : "目的地まで " + String.format("%.1f", remainMeter / 1000) + "km\n残り時間 " + timeText(result.getRemainMinute(index));


            // A via number turns START or NORMAL into VIA and drops the road name, so the
            // START-only hide at the end no longer runs.
            if (np.getViaNo() != -1) {
                // 経由地アイコン表示
                type = SetFlag.VIA;
                roadName = null;
            }


            // Fallback texts apply only to NORMAL points; START and VIA keep a null name or road.
            if (type == SetFlag.NORMAL && name == null) {
                name = "交差点";
            }
            if (type == SetFlag.NORMAL && roadName == null) {
                roadName = "道路情報なし";
            }

            infoView.show(name, roadName, remain, np.getInfo().getImageUrl());
            footerView.show(name, new MyPager(index), type, np);

            // 座標を測地系に戻す座標を取得
            p = MapUtil.tkyToWgs(np.getTkyGeo());

        } else { // ゴール地点
            infoView.show(null, null, null, null);
            String name = result.getRequest().getGoal().getName();
            // The pager index becomes size - 1, so prev from the goal selects size - 2 whatever
            // index was passed in.
            footerView.show(name, new MyPager(--goalIndex), SetFlag.GOAL, null);

            // The goal position is the last coordinate of the last route link, converted the same
            // way as navigation points.
            Link lastLink = result.getLinks().get(result.getLinkCount() - 1);

            // 座標を測地系に戻す座標を取得
            p = MapUtil.tkyToWgs(lastLink.getPoints().get(lastLink.getPoints().size() - 1));
        }

        // p is already converted, and updateOrangePin sets it as given.
        movable.moveMapTo(p, animate); //p=目的地(対象のところ)のlatlng値

        pointerOverlay.setGeoPoint(p);
        pointerOverlay.drawPointer();
        naviPointsOverlay.updateOrangePin(p);

        // Replaces the previous listener, so tapping the footer recenters on the last selected
        // point with the same animate choice.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                movable.moveMapTo(p, animate);
            }
        });

        // START first fills the card for show, then hides it here, leaving only the footer.
        if (type == SetFlag.START) {
            infoView.show(null, null, null, null);
        }
    }

    /**
     * シンプルな残り時間テキストを取得
     * @param remainMinute 残り分数
     * @return 時間付きテキスト
     */
    static String timeText(int remainMinute) {
        if (remainMinute < 0) {
            return "エラー";
        }
        // Integer division: 135 gives hour 2 and min 15, so 約2時間15分; 45 gives hour 0 and no hour
        // part, so 約45分.
        int hour = (int) Math.floor(remainMinute / 60);
        int min = remainMinute % 60;
        return "約" + (hour > 0 ? hour + "時間" : "") + min + "分";
    }

    /**
     * 案内ポイントのリスト（一覧）を作成
     * @param context Context
     * @return リスト
     */
    ListView makeList(Context context) {
        ListView listView = new ListView(context);
        // The adapter is kept so later selectOne calls can move the highlight.
        adapter = new NaviPointListAdapter(context, result.getNaviPoints(), nowIndex);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectOne already updates the adapter's highlight; the next line sets the same
                // index again.
                selectOne(position);
                adapter.setSelectedIndex(position);
            }
        });
        return listView;
    }

    public int getNowIndex() {
        return nowIndex;
    }


    private class MyPager implements Pager {
        int index;

        MyPager(int index) {
            this.index = index;
        }

        @Override
        public void next() {
            // No upper bound is applied here; the footer disables next at the goal, and any index
            // past the last is classified as GOAL.
            selectOne(index + 1);
        }

        @Override
        public void prev() {
            // Clamped at 0, so prev at the start reselects the start.
            selectOne(Math.max(index - 1, 0));
        }
    }
}
