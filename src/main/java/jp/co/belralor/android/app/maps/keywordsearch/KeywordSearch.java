/*
 * Runs keyword searches through one shared instance. A start call records the keyword and optional
 * center and rect, cancels running work, and launches a cross task whose result is stored and
 * posted on the default EventBus. searchMore then fetches the next batch for one category, appends
 * it to that stored result and posts the result again. Per-category flags mark a pending follow-up
 * search, and searchMore does nothing until a cross result exists.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.greenrobot.event.EventBus;

import java.util.List;

import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.search.JsonSpotsTask;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

/**
 * テキスト検索の制御クラス
 */
public class KeywordSearch {
    /**
     * Search context kept so searchMore can repeat the same query; a null center or rect means the
     * search was global.
     */
    private String currentKeyword;
    private LatLng currentCenter;
    private SearchUtils.SearchRect currentRect;
    private KeywordSearchCrossTask currentCrossTask;
    private KeywordSearchCrossTask.Result currentCrossResult;
    private KeywordSearchTask currentMoreTask;
    /**
     * Each flag is true only from searchMore until its callback runs or cancelAllTask resets it.
     */
    private boolean searchingMoreStation = false;
    private boolean searchingMoreAddress = false;
    private boolean searchingMoreLandmark = false;

    /**
     * シングルトンなインスタンスを取得
     */
    public static KeywordSearch getInstance() {
        return instance;
    }

    /**
     * シングルトンインスタンス
     */
    private static final KeywordSearch instance = new KeywordSearch();

    /**
     * グローバル検索（世界から）
     */
    public void startGlobalSearch(String keyword) {
        // Leaving center and rect null also sends every later searchMore down the global branch.
        createNewCrossTask(keyword, null, null);
        currentCrossTask.executeGlobal();
    }

    /**
     * ローカル検索（中心点付近から）
     */
    public void startLocalSearch(String keyword, LatLng center, SearchUtils.SearchRect rect) {
        createNewCrossTask(keyword, center, rect);
        currentCrossTask.executeLocal(center, rect);
    }

    private void createNewCrossTask(final String keyword, LatLng center, SearchUtils.SearchRect rect) {
        currentKeyword = keyword;
        currentCenter = center;
        currentRect = rect;
        // The old result is dropped before the new task starts, so searchMore returns early until
        // the new result arrives.
        currentCrossResult = null;
        cancelAllTask();
        // The listener stores the result for paging and getCurrentResult before posting it.
        currentCrossTask = new KeywordSearchCrossTask(currentKeyword, new KeywordSearchCrossTask.Listener() {
            @Override
            public void onGetResult(KeywordSearchCrossTask.Result result) {
                currentCrossResult = result;
                // 汎用イベントバスに投げる
                EventBus.getDefault().post(result);
            }
        });
    }

    /**
     * 次のページの結果を検索
     */
    public void searchMore(final KeywordSearchTask.Category category) {

        // Without a first result there is no list to extend and no count to page from.
        if (currentCrossResult == null) {
            return;
        }

        // Cancels any running cross or follow-up task and clears all three flags, so only one
        // follow-up search runs at a time.
        cancelAllTask();

        // The page argument is the number of items already held; for example, 20 stations gives
        // page 20.
        int page = 0;
        switch (category) {
            case STATION:
                page = currentCrossResult.getStations().size();
                searchingMoreStation = true;
                break;
            case ADDRESS:
                page = currentCrossResult.getAddresses().size();
                searchingMoreAddress = true;
                break;
            case SPOT:
                page = currentCrossResult.getLandmarks().size();
                searchingMoreLandmark = true;
                break;
        }

        // Spots are appended to the same list whose size gave the page, so the next call continues
        // after them.
        currentMoreTask = new KeywordSearchTask(new JsonSpotsTask.Callback() {
            @Override
            public void onCallback(int resultNumber, List<BaseSpot> spots, String tag) {
                switch (category) {
                    case STATION:
                        currentCrossResult.getStations().addAll(spots);
                        break;
                    case ADDRESS:
                        currentCrossResult.getAddresses().addAll(spots);
                        break;
                    case SPOT:
                        currentCrossResult.getLandmarks().addAll(spots);
                        break;
                }
                notifyUpdate();
            }

            @Override
            public void onNotFound(String tag) {
                notifyUpdate();
            }

            @Override
            public void onError(String tag) {
                notifyUpdate();
            }

            @Override
            public void onCancel(String tag) {
                notifyUpdate();
            }

            // Runs on every outcome, including not found, error and cancel, so the flag is always
            // cleared and subscribers get an update.
            private void notifyUpdate() {
                switch (category) {
                    case STATION:
                        searchingMoreStation = false;
                        break;
                    case ADDRESS:
                        searchingMoreAddress = false;
                        break;
                    case SPOT:
                        searchingMoreLandmark = false;
                        break;
                }
                // A new search nulls the result before cancelling this task, so onCancel can run
                // with no result to post.
                if (currentCrossResult != null) {
                    EventBus.getDefault().post(currentCrossResult);
                }
            }
        }, "tag");

        // Posted at once so subscribers see the flag set before any results arrive.
        EventBus.getDefault().post(currentCrossResult);

        // The local search is used only when both center and rect are set; the batch size is 20.
        if (currentRect != null && currentCenter != null) {
            currentMoreTask.executeLocal(currentKeyword, category, page, 20, currentCenter, currentRect);
        } else {
            currentMoreTask.executeGlobal(currentKeyword, category, page, 20);
        }
    }

    /**
     * Nulling the fields keeps a later call from cancelling a task twice.
     */
    private void cancelAllTask() {
        if (currentCrossTask != null) {
            currentCrossTask.cancel();
            currentCrossTask = null;
        }
        if (currentMoreTask != null) {
            currentMoreTask.cancel();
            currentMoreTask = null;
        }
        searchingMoreStation = false;
        searchingMoreAddress = false;
        searchingMoreLandmark = false;
    }

    /**
     * タスクから取得したリザルトの取得
     */
    public KeywordSearchCrossTask.Result getCurrentResult() {
        return currentCrossResult;
    }

    /**
     * 駅の続きを検索中かどうか
     */
    public boolean isSearchingMoreStation() {
        return searchingMoreStation;
    }

    /**
     * 住所の続きを検索中かどうか
     */
    public boolean isSearchingMoreAddress() {
        return searchingMoreAddress;
    }

    /**
     * ランドマークの続きを検索中かどうか
     */
    public boolean isSearchingMoreLandmark() {
        return searchingMoreLandmark;
    }
}
