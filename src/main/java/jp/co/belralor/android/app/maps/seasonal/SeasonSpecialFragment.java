/*
 * Drives a step-by-step list screen for seasonal spot searches. The steps are the event list from
 * SeasonNiftyDataManager, then a region, then a prefecture, then paged spot results from
 * SeasonSpotSearch, all shown in one ListView whose adapter is replaced at each step. The active
 * step is not stored directly; it is inferred from which of myEvent, areaKey, prefKey and spotList
 * are null, so onListItemClick and onClickBackButton must set and clear them in step. Results
 * arrive through the listener callbacks, which fill the list or hand the spots to the activity's
 * search result controller and map. One ProgressDialog covers each load.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MenuListFragment;
import jp.co.belralor.android.app.maps.MyActivity;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.search.SearchResultController;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

import org.json.JSONException;

public class SeasonSpecialFragment extends MyFragment implements SeasonSpotSearch.Listener,
        SeasonNiftyDataManager.OnGetDataListener {

    /**
     * Set to null in onDestroyView; showProgress, updateProgress and hideProgress check for null,
     * so calls made after that leave the dialog alone.
     */
    public ProgressDialog dialog;

    ListView listView;

    TextView titleText;

    ImageView backButton;

    Button seasonHere;

    /**
     * Events from the last onFinishNiftyData; in the first step, row positions index straight into
     * this list.
     */
    List<SeasonSpecialItem> eventList = new ArrayList<>();
    /**
     * These fields record the choices made so far, and null means that step has not been passed.
     * areaKey holds the region's row position as a string, parsed back to an int to index
     * Pref.all.
     */
    SeasonSpecialItem myEvent = null;
    String areaKey = null;
    String prefKey = null;
    String prefName = null;
    SeasonEventDataAdapter areaAdapter = null;

    /**
     * Results of the current prefecture search, or null before one completes. A non-null value
     * means the spot step is active, and update then redisplays it instead of starting over.
     */
    List spotList;
    SearchResultController searchResultController;
    private SeasonSpotSearch seasonSpotSearch = null;

    /**
     * start counts the result pages requested so far, with pages treated as 20 rows. tmpNumFound
     * is the total hit count the search reported.
     */
    int start;
    int tmpNumFound;

    @Override
    public String getScreenNameForGA() {
        return "おすすめ季節特集一覧";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_season_special, container, false);
        // Must run before the field uses below, since it fills backButton, listView, titleText and
        // seasonHere.
        ButterKnife.bind(this, view);
        setupDialog();
        // The first step is the event list, which has nothing to go back to.
        backButton.setVisibility(View.GONE);
        seasonSpotSearch = new SeasonSpotSearch();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
        // Runs after super.onDestroyView and nulls the view fields, so later handler calls that
        // touch them would fail.
        ButterKnife.unbind(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onShow(Object parameters) {
        update();
    }

    /**
     * Runs on every onShow. If results are still held, the spot list is shown again. Otherwise
     * every selection is cleared and the event list is requested; onFinishNiftyData completes that
     * path.
     */
    private void update() {
        if (spotList != null) {
            // "もっと見る"でデータが増えてきたか確認する
            if (tmpNumFound > 20 && spotList.size() != 20) {
                areaAdapter.notifyDataSetChanged();
                hideProgress();
                return;
            }
            areaAdapter = new SeasonEventDataAdapter(getContext(), spotList, tmpNumFound);
            listView.setAdapter(areaAdapter);
            titleText.setText(prefName + "の" + myEvent.getName() + "（" + tmpNumFound + "件）");
            hideProgress();
        } else {
            areaKey = null;
            prefKey = null;
            prefName = null;
            spotList = null;
            myEvent = null;
            // Hidden while the event list shows, because onClickSeasonHere reads myEvent, which is
            // cleared just above.
            seasonHere.setVisibility(View.GONE);
            showProgress();
            SeasonNiftyDataManager.getInstance().getEventList(this);
        }
    }

    /**
     * Closes this screen and the menu, then decides whether the season spots stay on the map.
     */
    public void onClickMapButton() {
        ((MainActivityBase) getActivity()).hideFragment(MenuListFragment.class);
        ((MainActivityBase) getActivity()).hideFragment(getClass());
        MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "一覧：閉じる", "", 1);

        // 前回の結果が残っていた場合
        if(searchResultController!=null) {
            searchResultController.getResultHeaderView().getReloadButton().setVisibility(View.GONE);
        }

        // If there are no results, the overlay is cleared. If there are results, onListItemClick
        // marks every spot "list" before passing them to the map. A null display method on the
        // first spot therefore means none were passed, so the overlay is reset and spotList
        // dropped, and the next onShow restarts from the event list.
        if (spotList == null || spotList.isEmpty()) {
            // 残っていたものをすべて取り除く
            SpotOverlayStateManager.getInstance().reset();
        } else {
            // 表示方法が未設定ならリセットする
            SeasonSpot spot = (SeasonSpot) spotList.get(0);
            if (spot.getDisplayMethod() == null) {
                SpotOverlayStateManager.getInstance().reset();
                spotList = null;
            }
        }
    }

    /**
     * Goes back one step, chosen by the same null checks as onListItemClick. From regions it goes
     * to events and clears myEvent. From results, or from a pending prefecture search, it goes to
     * the current region's prefectures. From prefectures it goes to regions.
     */
    public void onClickBackButton() {
        if (areaKey == null) {
            SeasonListAdapter seasonList = new SeasonListAdapter(getContext(), eventList);
            listView.setAdapter(seasonList);
            titleText.setText("季節のおすすめ");
            backButton.setVisibility(View.GONE);
            seasonHere.setVisibility(View.GONE);
            myEvent = null;
        } else if (prefKey != null || spotList != null) {
            SeasonPrefAdapter seasonPref = new SeasonPrefAdapter(getContext(), Integer.parseInt(areaKey));
            listView.setAdapter(seasonPref);
            titleText.setText("都道府県を選択");
            prefKey = null;
            prefName = null;
            spotList = null;
        } else {
            SeasonAreaAdapter seasonArea = new SeasonAreaAdapter(getContext());
            listView.setAdapter(seasonArea);
            titleText.setText("地域を選択");
            seasonHere.setVisibility(View.VISIBLE);
            areaKey = null;

        }
    }


    /**
     * Moves forward one step, chosen by which selections are still null. position is an index into
     * whichever adapter is showing.
     */
    void onListItemClick(int position) {
        if (myEvent == null) {
            myEvent = eventList.get(position);
            SeasonAreaAdapter seasonArea = new SeasonAreaAdapter(getContext());
            listView.setAdapter(seasonArea);
            titleText.setText("地域を選択");
            backButton.setVisibility(View.VISIBLE);
            seasonHere.setVisibility(View.VISIBLE);

            // イベントの即時実行系のチェック
            ((MainActivityBase) getActivity()).checkEvent(myEvent);
            MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "イベント選択", myEvent.getName(), 1);
        } else if (areaKey == null) {
            // The region is kept by row position. Tapping row 2, for example, stores "2", and the
            // next tap is looked up in Pref.all[2] by position.
            areaKey = String.valueOf(position);
            SeasonPrefAdapter seasonPref = new SeasonPrefAdapter(getContext(), position);
            listView.setAdapter(seasonPref);
            titleText.setText("都道府県を選択");
            seasonHere.setVisibility(View.GONE);
            MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "地域選択:" + myEvent.getName(), Pref.regions.get(position), 1);
        } else if (prefKey == null && spotList == null) {
            prefKey = Pref.all[Integer.parseInt(areaKey)][position].code;
            prefName = Pref.all[Integer.parseInt(areaKey)][position].name;

            // Page 1 is requested while spotList is still null; the answer arrives in
            // onFinishSpotsData.
            start = 1;
            seasonSpotSearch.getSeasonSearchPref(prefKey, myEvent, this, 1, spotList);
            showProgress();
            MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "都道府県選択:" + myEvent.getName(), prefName, 1);
        } else {
            // "もっと見る"の取得が終わっているか確認する
            if (spotList != null) {
                // A tap on row start*20, while fewer than tmpNumFound spots are held, is treated
                // as the "more" row. For example, with 45 hits, row 20 at start 1 asks for page 2,
                // and row 40 at start 2 asks for page 3. The current spotList is passed along with
                // the page number.
                if (!(spotList.size() == tmpNumFound) && position == start * 20) {
                    ++start;
                    seasonSpotSearch.getSeasonSearchPref(prefKey, myEvent, this, start, spotList);
                    showProgress();
                    MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "スポット選択:" + myEvent.getName(), prefName + ":もっと見る", 1);
                    return;
                }
                ((MainActivityBase) getActivity()).hideFragment(getClass());
                ((MainActivityBase) getActivity()).hideFragment(MenuListFragment.class);
                // Any other row hands the whole result set to the activity's controller. Every
                // spot is marked "list", which onClickMapButton checks later. The tapped spot is
                // selected and the map is centred on it at zoom 15.
                searchResultController = ((MainActivityBase) getActivity()).getSearchResultController();
                // レイアウト選択
                for (int i = 0; i < spotList.size(); i++) {
                    ((SeasonSpot) spotList.get(i)).setDisplayMethod("list");
                }
                searchResultController.setResultSpots(spotList, myEvent, null, false, true);
                SpotOverlayStateManager.getInstance().setSelectedSpotIndex(position);
                ((MainActivityBase) getActivity()).getMapViewManager().setCenterAndZoom(((SeasonSpot) spotList.get(position)).getGeoPoint(), 15, false);
                searchResultController.getResultHeaderView().getReloadButton().setVisibility(View.GONE);

                // Each spot's JSON goes through SpotUtil.getSimpleSpotFromJsonResult, and the
                // return value is not kept. A JSONException for one spot is printed and the loop
                // continues.
                for (int j = 0; j < spotList.size(); j++) {
                    try {
                        SpotUtil.getSimpleSpotFromJsonResult(((SeasonSpot) spotList.get(j)).getJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "スポット選択:" + myEvent.getName(), prefName + ":" + ((SeasonSpot) spotList.get(position)).getName(), 1);
            }
        }
    }

    /**
     * Searches near the current location for the chosen event. myEvent must already be set,
     * because its name is read first.
     */
    public void onClickSeasonHere() {
        MyGATracker.DEFAULT.trackEvent("おすすめ季節特集", "現在地から検索:" + myEvent.getName(), "--", 1);
        ((MyActivity) getActivity()).checkLocationPermissions(new MyActivity.RequestPermissionsListener() {
            @Override
            public void onResult(boolean result, boolean neverAskAgain) {

                // 位置情報の権限が得られない場合は検索しない
                if (!result) {
                    // A denial shows a toast only when the user has turned off further prompts; a
                    // plain denial returns silently.
                    if (neverAskAgain)
                        App.toast("位置情報の取得が許可されていません。");
                    return;
                }

                ((MainActivityBase) getActivity()).hideFragment(SeasonSpecialFragment.this.getClass());
                ((MainActivityBase) getActivity()).hideFragment(MenuListFragment.class);
                // Uses a fresh SeasonSpotSearch, and its result goes to onFinishHereData instead
                // of this fragment's own listener, so the list, spotList and tmpNumFound are left
                // untouched.
                new SeasonSpotSearch().getSeasonSearchHere(myEvent, new SeasonSpotSearch.Listener() {
                    @Override
                    public void onFinishSpotsData(List<BaseSpot> spotList, int numFound) {
                        onFinishHereData(spotList, numFound);
                    }
                }, getContext());
                showProgress();
                // The map is moved to the location fix at zoom 13, separately from the search
                // above.
                MyLocationManager.getLocationHandler(getContext()).requestOne(new OnLocationGetListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // 現在地が取得できたらマップを移動する
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        ((MainActivityBase) getActivity()).getMapViewManager().setCenterAndZoom(latLng, 13, false);
                    }
                }, 3);
            }
        });
    }

    /**
     * Receives each page of the prefecture search. An empty result still replaces spotList and,
     * after the toast, shows an empty list with a count of 0. Page 1 builds a new adapter and sets
     * the title. Later pages, detected as in update, only refresh the adapter.
     */
    @Override
    public void onFinishSpotsData(List<BaseSpot> spotList, int numFound) {
        Log.w("onFinishHereData", "onFinishHereData");
        if (spotList.size() == 0) {
            Toast.makeText(getContext(), "該当するスポットは０件です。", Toast.LENGTH_SHORT).show();
        }
        this.spotList = spotList;
        // "もっと見る"でデータが増えてきたか確認する
        if (numFound > 20 && this.spotList.size() != 20) {
            areaAdapter.notifyDataSetChanged();
            hideProgress();
            return;
        }
        // tmpNumFound is updated only on the rebuild path.
        tmpNumFound = numFound;
        areaAdapter = new SeasonEventDataAdapter(getContext(), this.spotList, tmpNumFound);
        listView.setAdapter(areaAdapter);
        titleText.setText(prefName + "の" + myEvent.getName() + "（" + tmpNumFound + "件）");
        hideProgress();
    }

    /**
     * Passes location results to the activity's search result controller using the four-argument
     * setResultSpots, unlike the five-argument call in onListItemClick. This fragment's list is
     * not changed.
     */
    private void onFinishHereData(List<BaseSpot> spotList, int numFound) {
        Log.w("onFinishHereData", "onFinishHereData");
        ((MainActivityBase) getActivity()).getSearchResultController().setResultSpots(spotList, myEvent, null, false);
        hideProgress();

        for (int i = 0; i < spotList.size(); i++) {
            try {
                SpotUtil.getSimpleSpotFromJsonResult(((SeasonSpot) spotList.get(i)).getJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the next onShow start over from the event list, because update then takes its reset
     * branch.
     */
    public void resetSpotList() {
        spotList = null;
    }

    /**
     * Replaces eventList with the loaded events and shows them as the first step.
     */
    @Override
    public void onFinishNiftyData(List<SeasonSpecialItem> eventList) {
        this.eventList = eventList;
        SeasonListAdapter seasonList = new SeasonListAdapter(getContext(), this.eventList);
        listView.setAdapter(seasonList);
        titleText.setText("季節のおすすめ");
        backButton.setVisibility(View.GONE);
        hideProgress();
    }

    /**
     * The dialog is not cancelable, so it stays up until hideProgress; its progress range is 0 to
     * 100.
     */
    private void setupDialog() {
        dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("検索中...");
        dialog.setMax(100);
        dialog.setCancelable(false);
    }

    public void showProgress() {
        if (dialog == null) return;
        dialog.show();
    }

    private void updateProgress(int progress) {
        if (dialog == null) return;
        dialog.setProgress(progress);
    }

    private void hideProgress() {
        if (dialog == null) return;
        // hide rather than dismiss keeps the dialog usable for the next showProgress; the progress
        // is then reset to 0.
        dialog.hide();
        updateProgress(0);
    }
}
