/*
 * Holds, as one shared instance, what the map's spot overlay shows: nothing, a genre or keyword
 * result list with a selected index, one spot, or a pressed pin whose address arrives later. The
 * setters that change the shown state post an OnUpdateEvent on the default EventBus. The event
 * carries no data, so listeners read the state back through getters such as getCurrentSpot. The
 * tohoCp flag is kept apart: setting or clearing it posts nothing, and reset leaves it unchanged.
 */
package jp.co.belralor.android.app.maps.map;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.search.IGenre;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.task.AddressGetTask;

/**
 * スポット表示の状態を管理するクラス。
 */
public class SpotOverlayStateManager {

    // 選択状態が存在しないことを表すindex。
    public static final int SELECTED_NO_SPOT = -1;
    // 単一のSpot選択状態を表すindex。
    public static final int SELECTED_SINGLE_SPOT = -2;

    public enum StateType {
        /**
         * 状態なし
         */
        NONE,

        /**
         * ジャンル検索の結果を表示中
         */
        SHOWING_GENRE_RESULT,

        /**
         * キーワード検索の結果を表示中
         */
        SHOWING_KEYWORD_RESULT,

        /**
         * スポットを単独で表示中
         * （検索結果のスポットとは異なるので注意）
         */
        SHOWING_SINGLE_SPOT,

        /**
         * 地図上のピンを表示中
         */
        SHOWING_PRESSED_PIN,
    }

    /**
     * Decides which of multiSpots or singleSpot is meaningful. Entering a single-spot state leaves
     * the result list untouched, and entering a result state leaves singleSpot untouched.
     */
    private StateType stateType = StateType.NONE;

    /**
     * Created eagerly when the class loads; every caller of getInstance shares this one state.
     */
    private static SpotOverlayStateManager instance = new SpotOverlayStateManager();

    public static SpotOverlayStateManager getInstance() {
        return instance;
    }

    public StateType getCurrentState() {
        return this.stateType;
    }

    // 検索に使ったジャンル。
    private IGenre genre = null;

    // 検索に使ったキーワード。
    private String keyword = null;

    // 複数のスポットを表示する場合。
    private List<BaseSpot> multiSpots = new ArrayList<>();

    // スポット1つを表示する場合。
    private BaseSpot singleSpot = null;

    // 複数のスポットを表示する場合に、選択中のスポットのindex。
    private int selectedSpotIndex = SELECTED_NO_SPOT;

    // スポット別キャンペーンの状況
    private boolean tohoCpSpotViewing = false;

    // スポットが1つ表示されているか?
    public boolean isSingleSpotMode() {
        // Both the single-spot and pressed-pin states count here, so getCurrentSpot returns
        // singleSpot for either.
        return stateType == StateType.SHOWING_SINGLE_SPOT || stateType == StateType.SHOWING_PRESSED_PIN;
    }

    public IGenre getSearchGenre() {
        return genre;
    }

    public String getSearchedKeyword() {
        return keyword;
    }

    /**
     * Returns the live list, not a copy; reset and setMultiSpotResult clear and refill it in
     * place, so a held reference sees later results.
     */
    public List<BaseSpot> getMultiSpots() {
        return multiSpots;
    }

    public BaseSpot getSingleSpot() {
        return singleSpot;
    }

    public int getSelectedSpotIndex() {
        return selectedSpotIndex;
    }

    /**
     * Clears the shown state and notifies, but does not touch tohoCpSpotViewing.
     */
    public void reset() {
        stateType = StateType.NONE;
        genre = null;
        keyword = null;
        multiSpots.clear();
        singleSpot = null;
        selectedSpotIndex = SELECTED_NO_SPOT;
        notifyUpdate();
    }

    public void setGenreSearchResult(List<BaseSpot> spots, IGenre genre) {
        stateType = StateType.SHOWING_GENRE_RESULT;
        this.genre = genre;
        keyword = null;
        // The state and search term are set before the shared helper posts the event, so listeners
        // already see the new genre and a null keyword.
        setMultiSpotResult(spots);
    }

    public void setKeywordSearchResult(List<BaseSpot> spots, String keyword) {
        stateType = StateType.SHOWING_KEYWORD_RESULT;
        genre = null;
        this.keyword = keyword;
        setMultiSpotResult(spots);
    }

    private void setMultiSpotResult(List<BaseSpot> spots) {
        multiSpots.clear();
        multiSpots.addAll(spots);
        // The first spot is selected when there are results, otherwise none. For example, 3 spots
        // give index 0, and 0 spots give -1, which makes getCurrentSpot return null.
        selectedSpotIndex = spots.size() > 0 ? 0 : SELECTED_NO_SPOT;
        notifyUpdate();
    }

    /**
     * The index is stored unchecked; getCurrentSpot only rejects negative values, so callers must
     * pass a value below multiSpots.size().
     */
    public void setSelectedSpotIndex(int selectedSpotIndex) {
        this.selectedSpotIndex = selectedSpotIndex;
        notifyUpdate();
    }

    public void setSingleSpot(BaseSpot spot) {
        stateType = StateType.SHOWING_SINGLE_SPOT;
        singleSpot = spot;
        notifyUpdate();
    }

    public void setPressedPin(LatLng pos) {
        stateType = StateType.SHOWING_PRESSED_PIN;

        // The placeholder is kept in a final local so the async listener can check by identity
        // whether it is still the current spot.
        final BaseSpot spot = singleSpot = new PressedSpot(pos, "住所取得中...");

        new AddressGetTask(new AddressGetTask.Listener() {
            @Override
            public void onAddressGet(String address) {
                // An empty address from the task is shown as the fallback text instead of a blank
                // label.
                if (address.length() == 0) {
                    address = "住所不明";
                }
                // 古い情報を更新しないように
                if (spot == singleSpot) {
                    // Only replaces the placeholder if nothing has happened since. If another pin
                    // was pressed, or setSingleSpot or reset ran meanwhile, singleSpot is a
                    // different object or null, and this late address is dropped.
                    singleSpot = new PressedSpot(spot.getGeoPoint(), address, true);
                    notifyUpdate();
                }
            }
        }).execute(pos);

        // Posted right away so the placeholder appears before the address; the listener posts a
        // second update when the address arrives.
        notifyUpdate();
    }

    public boolean isMultiSpotMode() {
        return stateType == StateType.SHOWING_KEYWORD_RESULT || stateType == StateType.SHOWING_GENRE_RESULT;
    }

    public static class OnUpdateEvent {
    }

    public void notifyUpdate() {
        EventBus.getDefault().post(new OnUpdateEvent());
    }

    public BaseSpot getCurrentSpot() {
        // A result-list spot is returned only in a result state with a non-empty list and a
        // non-negative index. For example, a keyword result with 2 spots and index 1 returns the
        // second spot.
        boolean isMultiSpot = isMultiSpotMode() && multiSpots.size() > 0 && selectedSpotIndex >= 0;
        if (isMultiSpot) {
            return multiSpots.get(selectedSpotIndex);
        } else if (isSingleSpotMode()) {
            return singleSpot;
        }
        return null;
    }

    public boolean isTohoCpSpotViewing() {
        return tohoCpSpotViewing;
    }

    /**
     * Only sets the flag; no update event is posted.
     */
    public void setTohoCpSpotViewing() {
        this.tohoCpSpotViewing = true;
    }

    public void resetTohoCpSpotViewing() {
        this.tohoCpSpotViewing = false;
    }
}
