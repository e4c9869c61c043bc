/*
 * Drives a keyword search panel over a map. It reacts to text changes, tab switches and row taps
 * reported by the view, starts local or nationwide searches through the KeywordSearch singleton,
 * and rebuilds the view's list from history or from search results. Results arrive asynchronously
 * on the EventBus and become rows in createResultList, so onStart must register before any result
 * can be shown. onCreate must run before any search, since the stored map manager, result
 * controller and handler are used without null checks. The current tab and the expanded-category
 * flag are the state shared across calls.
 */
package jp.co.belralor.android.app.maps.keywordsearch;

import android.os.Handler;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.greenrobot.event.EventBus;

import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.CategoryItem;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.ClearHistoryView;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.HistoryKeywordItem;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.HistorySpotItem;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.ListItem;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.LoadMoreAddress;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.LoadMoreCategory;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.LoadMoreLandmark;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.LoadMoreStation;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.Loading;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.NotFoundAroundItem;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.NotFoundItem;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.SearchMapExecute;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.SectionHeader;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.SimpleText;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchListItemUtil.SpotItem;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.search.GenreManager;
import jp.co.belralor.android.app.maps.search.IGenreInfo;
import jp.co.belralor.android.app.maps.search.SearchResultController;
import jp.co.belralor.android.app.maps.spot.AddressSpot;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.StationSpot;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * Implements the view's callback, so the view reports input, tab and row events here once setView
 * has registered it.
 */
public class KeywordSearchController implements KeywordSearchViewInterface.Callback {
    /**
     * Implemented by the host screen; the controller calls it to hide the panel and to pass on the
     * keyword that a map search is showing.
     */
    public interface ViewHandler {
        void setKeywordSearchViewShowing(boolean isShowing);
        void setShowingKeyword(String keyword);
    }
    /**
     * LOCAL searches within the visible map area and GLOBAL by keyword alone; the value also picks
     * the not-found row and the analytics labels.
     */
    enum SearchType {
        LOCAL,
        GLOBAL,
    }

    private ViewHandler viewHandler;
    private MapViewManager mapViewManager;
    private SearchResultController resultController;
    private KeywordSearchViewInterface view;
    /**
     * Starts on LOCAL and returns to it whenever resetView runs.
     */
    private SearchType currentType = SearchType.LOCAL;
    /**
     * When true, createResultList lists every matching category instead of capping at five;
     * doSearch clears it on each new local search.
     */
    private boolean showingMoreCategory = false;

    public void setView(KeywordSearchViewInterface view) {
        // Setting the same view again returns early, so neither the reset nor the callback
        // registration repeats.
        if (this.view == view) {
            return;
        }
        this.view = view;
        // The reset is posted to the handler of the calling thread's looper, so it runs after the
        // current message finishes, while the callback below is registered at once.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                resetView();
            }
        });
        view.setCallback(this);
    }

    public void onCreate(ViewHandler viewHandler, MapViewManager mapViewManager, SearchResultController resultController) {
        this.viewHandler = viewHandler;
        this.mapViewManager = mapViewManager;
        this.resultController = resultController;
        // Requested here, before any keyword can reach searchGenreName in createResultList.
        GenreManager.getInstance().loadAllGenreName();
    }

    public void onStart() {
        // Registration lets onEventMainThread receive search results; results posted after onStop
        // are not delivered to this controller.
        EventBus.getDefault().register(this);
    }
    public void onStop() {
        EventBus.getDefault().unregister(this);
    }
    public void onDestroy() {
        // After this, resetView returns silently, but the other handlers dereference view and
        // viewHandler and must not be reached.
        viewHandler = null;
        view = null;
    }

    public void onShow() {
        // Restores the text box from the overlay state: cleared when nothing is shown, refilled
        // with the searched keyword when keyword results are on the map, and left untouched in any
        // other state.
        switch (SpotOverlayStateManager.getInstance().getCurrentState()) {
            case NONE:
                view.setSearchTextInput("");
                break;
            case SHOWING_KEYWORD_RESULT:
                view.setSearchTextInput(SpotOverlayStateManager.getInstance().getSearchedKeyword());
                break;
            default:
                break;
        }
    }

    /**
     * Returns the panel to its starting look: empty input, history list and the local tab
     * selected. Skipped while no view is attached.
     */
    public void resetView() {
        if (view == null) {
            return;
        }

        view.setSearchTextInput("");

        showHistory();
        currentType = SearchType.LOCAL;
        view.setGlobalTabSelected(false);
        view.setLocalTabSelected(true);
    }

    /**
     * The history list is extended in place with one trailing row: a no-history text when empty,
     * otherwise the clear-history row.
     */
    private List<ListItem> createHistoryList() {
        List<ListItem> result = KeywordSearchHistoryManager.loadHistory();
        if (result.isEmpty()) {
            result.add(new SimpleText("履歴がありません"));
        } else {
            result.add(new ClearHistoryView());
        }

        return result;
    }

    /**
     * Builds the result rows and also pushes them to the view, so calling it is enough to redraw;
     * the callers here ignore the returned list. Rows come in a fixed order: the map-search row,
     * categories on the local tab only, then stations, addresses and spots, each under a header
     * carrying the total found count.
     */
    private List<ListItem> createResultList(KeywordSearchCrossTask.Result result) {
        List<ListItem> list = new ArrayList<>();

        // A null or failed result shows only the failure text.
        if (result == null || result.hasError()) {
            list.add(new SimpleText("検索に失敗しました"));
        } else if (result.getAddressNumFound() == 0 && result.getStationNumFound() == 0 && result.getLandmarkNumFound() == 0) {
            if (currentType == SearchType.LOCAL) {
                list.add(new NotFoundAroundItem());
            } else {
                list.add(new NotFoundItem());
            }
        } else {
            list.add(new SearchMapExecute(result.getRequestKeyword()));
            if (currentType == SearchType.LOCAL) {
                List genreResults = GenreManager.getInstance().searchGenreName(result.getRequestKeyword());
                if (genreResults.size() > 0) {
                    list.add(new SectionHeader("カテゴリ（" + genreResults.size() + "件）"));

                    // Example: with 8 matching genres and the flag off, the header says 8, five
                    // category rows are added, and the sixth pass adds LoadMoreCategory and stops.
                    // Entries that are not IGenreInfo are skipped without counting.
                    int count = 0;
                    int maxItem = 5;

                    for (RealmObject genreInfo : (List<RealmObject>) genreResults) {
                        if (count == maxItem && !showingMoreCategory) {
                            list.add(new LoadMoreCategory());
                            break;
                        }

                        if (genreInfo instanceof IGenreInfo) {
                            list.add(new CategoryItem((IGenreInfo) genreInfo));
                            ++count;
                        }
                    }
                }
            }

            if (result.getStationNumFound() > 0) {
                list.add(new SectionHeader("駅（" + result.getStationNumFound() + "件）"));

                for (BaseSpot spot : result.getStations()) {
                    list.add(new SpotItem(spot));
                }

                // The tail row shows progress while a further page of this category is loading;
                // otherwise a load-more row appears only when fewer items are held than found,
                // e.g. 20 of 53 stations.
                if (KeywordSearch.getInstance().isSearchingMoreStation()) {
                    list.add(new Loading());
                } else if (result.getStations().size() < result.getStationNumFound()) {
                    list.add(new LoadMoreStation());
                }
            }

            if (result.getAddressNumFound() > 0) {
                list.add(new SectionHeader("住所（" + result.getAddressNumFound() + "件）"));

                for (BaseSpot spot : result.getAddresses()) {
                    list.add(new SpotItem(spot));
                }

                // Same tail rule as for stations, applied to addresses.
                if (KeywordSearch.getInstance().isSearchingMoreAddress()) {
                    list.add(new Loading());
                } else if (result.getAddresses().size() < result.getAddressNumFound()) {
                    list.add(new LoadMoreAddress());
                }
            }

            if (result.getLandmarkNumFound() > 0) {
                list.add(new SectionHeader("スポット（" + result.getLandmarkNumFound() + "件）"));

                for (BaseSpot spot : result.getLandmarks()) {
                    list.add(new SpotItem(spot));
                }

                // Same tail rule, applied to spots.
                if (KeywordSearch.getInstance().isSearchingMoreLandmark()) {
                    list.add(new Loading());
                } else if (result.getLandmarks().size() < result.getLandmarkNumFound()) {
                    list.add(new LoadMoreLandmark());
                }
            }
        }

        view.showList(list);
        return list;
    }

    /**
     * Routes one keyword: rejected input triggers an alert, one character or less shows history,
     * and two or more start a search for the current tab after showing a loading row.
     */
    private void doSearch(String keyword) {
        // Any single character from the bracketed set rejects the input and no search starts.
        // "[" and "]" are escaped: written bare, "[|]" was read as a nested class, so the two
        // brackets the alert names got through.
        if (keyword.matches(".*[+|(|)|?|*|{|}|\\[|\\]|/|`|;|~|||=|\"|$|:|<|>|^]+.*")) {
            view.showAlert("以下の入力禁止文字が入力されました。再度入力をお願いします。\n「+()?*{}[]/`;~|=\"$:<>^」", null);
            // The pattern spans the whole line around the rejected character, so for single-line
            // input all of it is replaced and the box ends up empty; e.g. "ab$c" becomes "".
            String tmp = keyword.replaceAll(".*[+|(|)|?|*|{|}|\\[|\\]|/|`|;|~|||=|\"|$|:|<|>|^]+.*", "");
            view.setSearchTextInput(tmp);
            return;
        }

        // Example: "a" redraws the history, while "ab" starts a search.
        if (keyword.length() >= 2) {
            showLoading();
            if (currentType == SearchType.LOCAL) {
                // A new local search collapses the category list back to five rows.
                showingMoreCategory = false;
                // The local search is bounded by the current map center and a rectangle built from
                // the visible map.
                LatLng center = mapViewManager.getMapCenterTky();
                SearchUtils.SearchRect searchRect = SearchUtils.makeSearchRectTky(mapViewManager.getMapboxMap(), mapViewManager.getMapView());
                KeywordSearch.getInstance().startLocalSearch(keyword, center, searchRect);
            } else {
                // The global search depends only on the keyword, so map position has no effect on
                // it.
                KeywordSearch.getInstance().startGlobalSearch(keyword);
            }
        } else {
            showHistory();
        }
    }

    private void showHistory() {
        List<ListItem> list = createHistoryList();
        view.showList(list);
    }

    private void showLoading() {
        List<ListItem> list = new ArrayList<>();
        list.add(new Loading());
        view.showList(list);
    }

    @Override
    public void onClickCloseButton() {
        // Clears the text before hiding, so the next opening starts empty unless onShow refills
        // it.
        view.setSearchTextInput("");
        viewHandler.setKeywordSearchViewShowing(false);
    }

    @Override
    public void onSelectListItem(ListItem item) {
        if (item instanceof ClearHistoryView) {
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：履歴をクリア", "", 1);
            // History is cleared only after the user confirms; resetView then redraws the
            // now-empty history.
            view.showConfirm("検索履歴をクリアします。\nよろしいですか？", new Runnable() {
                @Override
                public void run() {
                    KeywordSearchHistoryManager.clearHistory();
                    resetView();
                }
            });
        }
        if (item instanceof LoadMoreStation) {
            String localStr = currentType == SearchType.LOCAL ? "（周辺）" : "（全国）";
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：もっと見る" + localStr, "キーワード検索もっと見る：駅：" + view.getSearchTextInput(), 1);
            // Requests the next page for one category; the rows update when the new result arrives
            // through onEventMainThread.
            KeywordSearch.getInstance().searchMore(KeywordSearchTask.Category.STATION);
        }
        if (item instanceof LoadMoreAddress) {
            String localStr = currentType == SearchType.LOCAL ? "（周辺）" : "（全国）";
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：もっと見る" + localStr, "キーワード検索もっと見る：住所：" + view.getSearchTextInput(), 1);
            KeywordSearch.getInstance().searchMore(KeywordSearchTask.Category.ADDRESS);
        }
        if (item instanceof LoadMoreLandmark) {
            String localStr = currentType == SearchType.LOCAL ? "（周辺）" : "（全国）";
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：もっと見る" + localStr, "キーワード検索もっと見る：スポット：" + view.getSearchTextInput() , 1);
            KeywordSearch.getInstance().searchMore(KeywordSearchTask.Category.SPOT);
        }
        if (item instanceof LoadMoreCategory) {
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：もっと見る（カテゴリ）", "キーワード検索もっと見る：カテゴリ：" + view.getSearchTextInput(), 1);
            // No new request is made: the cached current result is redrawn with the category cap
            // lifted.
            showingMoreCategory = true;
            createResultList(KeywordSearch.getInstance().getCurrentResult());
        }
        if (item instanceof SpotItem) {
            BaseSpot spot = ((SpotItem)item).spot;
            // Selecting a result spot stores both the spot, inside selectSingleSpot, and the typed
            // keyword in history.
            selectSingleSpot(spot);
            KeywordSearchHistoryManager.addKeyword(view.getSearchTextInput());

            String trackingLabel = (currentType == SearchType.LOCAL ? "周辺／" : "全国／")
                    + (spot instanceof StationSpot ? "駅" : spot instanceof AddressSpot ? "住所" : "スポット");

            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：スポット選択（" + trackingLabel + "）", "キーワード検索スポット選択（ワード／スポット）：" + view.getSearchTextInput() + "／" + spot.getName(), 1);
        }
        if (item instanceof HistoryKeywordItem) {
            String keyword = ((HistoryKeywordItem)item).keyword;
            // Puts the stored keyword back in the box and records it in history again; the panel
            // stays open.
            view.setSearchTextInput(keyword);
            KeywordSearchHistoryManager.addKeyword(keyword);

            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：履歴（キーワード）", "キーワード検索履歴ワード選択：" + keyword, 1);
        }
        if (item instanceof HistorySpotItem) {
            BaseSpot spot = ((HistorySpotItem)item).spot;
            // A history spot is shown on the map, but unlike a result spot no keyword is recorded.
            selectSingleSpot(spot);

            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：履歴（スポット）", "キーワード検索履歴スポット選択：" + spot.getName(), 1);
        }
        if (item instanceof SearchMapExecute) {
            showSearchInMap();
            KeywordSearchHistoryManager.addKeyword(view.getSearchTextInput());
            String localStr = (currentType == SearchType.LOCAL) ? "周辺" : "全国";
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：地図で探す（" + localStr + "）", "キーワード検索地図で探す：" + view.getSearchTextInput(), 1);
        }
        if (item instanceof CategoryItem) {
            KeywordSearchHistoryManager.addKeyword(view.getSearchTextInput());
            IGenreInfo genreInfo = ((CategoryItem)item).genreInfo;
            searchGenreInMap(genreInfo);
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：カテゴリ選択", "キーワード検索カテゴリ選択：" + genreInfo.getName(), 1);
        }
        if (item instanceof NotFoundAroundItem) { // 周辺：見つかりませんでした
            MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：周辺結果なし→全国検索", "キーワード周辺結果なしで全国切替：" + view.getSearchTextInput(), 1);
            // The retry keeps the typed text and switches to the nationwide tab.
            reSearchInGlobal();
        }
    }

    /**
     * Shows one spot: the overlay switches to it, it is stored in history, the panel closes and
     * the map centers on it at zoom level 15.
     */
    private void selectSingleSpot(BaseSpot spot) {
        SpotOverlayStateManager.getInstance().setSingleSpot(spot);
        KeywordSearchHistoryManager.addSpot(spot);

        viewHandler.setKeywordSearchViewShowing(false);
        mapViewManager.setCenterAndZoom(spot.getGeoPoint(), 15, false);
    }

    @Override
    public void onChangeInputText(String keyword) {
        doSearch(keyword);
    }

    @Override
    public void onSelectLocalTab() {
        // Switching tabs reruns the search with the text already in the box, so the list follows
        // the chosen tab.
        currentType = SearchType.LOCAL;
        doSearch(view.getSearchTextInput());
    }

    @Override
    public void onSelectGlobalTab() {
        currentType = SearchType.GLOBAL;
        doSearch(view.getSearchTextInput());
    }

    @Override
    public void onEditorActionGo() {
        // The map search is skipped when the nationwide search already found nothing or the box is
        // empty, and focus returns to the text box instead; an empty local result still goes
        // through to the map.
        KeywordSearchCrossTask.Result result = KeywordSearch.getInstance().getCurrentResult();
        if (result != null && result.getAddressNumFound() == 0 && result.getStationNumFound() == 0 && result.getLandmarkNumFound() == 0 && currentType == SearchType.GLOBAL) {
            view.setFocusOnTextBox();
            return;
        }
        if (view.getSearchTextInput().length() == 0) {
            view.setFocusOnTextBox();
            return;
        }
        KeywordSearchHistoryManager.addKeyword(view.getSearchTextInput());
        showSearchInMap();

        String localStr = (currentType == SearchType.LOCAL) ? "周辺" : "全国";
        MyGATracker.DEFAULT.trackEvent("キーワード検索", "キーワード検索：キーボード実行（" + localStr + "）", "キーワード検索地図で探す：" + view.getSearchTextInput(), 1);
    }

    /**
     * Updates the tab highlights, which onSelectGlobalTab does not do, before switching the type
     * and searching again.
     */
    private void reSearchInGlobal() {
        view.setGlobalTabSelected(true);
        view.setLocalTabSelected(false);
        onSelectGlobalTab();
    }

    /**
     * Hides the panel first, then passes the keyword to the handler and to the result controller,
     * with the flag true only on the global tab.
     */
    private void showSearchInMap() {
        viewHandler.setKeywordSearchViewShowing(false);
        viewHandler.setShowingKeyword(view.getSearchTextInput());
        resultController.searchSpots(view.getSearchTextInput(), currentType == SearchType.GLOBAL);
    }

    /**
     * Hands a category straight to the result controller; unlike showSearchInMap, the handler's
     * shown keyword is not updated.
     */
    private void searchGenreInMap(IGenreInfo genreInfo) {
        viewHandler.setKeywordSearchViewShowing(false);
        resultController.searchSpots(genreInfo);
    }

    /**
     * EventBus calls this on the main thread for each posted result while registered, so the view
     * can be touched directly.
     */
    public void onEventMainThread(KeywordSearchCrossTask.Result result) {
        createResultList(result);
    }
}
