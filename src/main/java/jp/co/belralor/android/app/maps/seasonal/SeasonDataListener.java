package jp.co.belralor.android.app.maps.seasonal;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import jp.co.belralor.android.app.maps.spot.BaseSpot;

/**
 * Callbacks that deliver season search results or the season item list once loading finishes.
 */
public interface SeasonDataListener extends EventListener {
    /**
     * Dataの取得が完了した時に呼ばれる
     *
     * @param spotList
     * @param hitNum
     */
    void onFinishData(final List<BaseSpot> spotList, final int hitNum);

    /**
     * @param spotList
     * @param hitNum
     */
    void onFinishHereData(final List<BaseSpot> spotList, final int hitNum);

    /**
     * Nifty Dataの取得が完了した時に呼ばれる
     *
     * @param rssItemList
     */
    void onFinishNiftyData(final ArrayList<SeasonSpecialItem> rssItemList);
}
