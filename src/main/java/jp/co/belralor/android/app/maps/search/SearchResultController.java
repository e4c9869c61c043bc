/*
 * Drives the map's search-result mode. It runs genre, seasonal and keyword searches, passes their
 * spots to the shared SpotOverlayStateManager, moves the camera so the results fit, and updates
 * the result header and spot footer from the manager's state. Callers use onCreate to store the
 * activity and map manager, then supply the views with setHeaderView and setFooterView, bind click
 * handlers in onStart and unbind them in onStop. Every search callback ends in setResultSpots,
 * which stores spotList for updateView and the list button to read. Bookmark, route, share and
 * footer actions work on the manager's current spot, gated by canDoAction.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;

import butterknife.ButterKnife;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.LocationStateManager;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyActivity;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.SearchUtils;
import jp.co.belralor.android.app.maps.bookmark.BookmarkFragment;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.keywordsearch.KeywordSearchCrossTask;
import jp.co.belralor.android.app.maps.location.MyLocationManager;
import jp.co.belralor.android.app.maps.location.OnLocationGetListener;
import jp.co.belralor.android.app.maps.map.MapViewManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.mywidgets.MyProgressDialog;
import jp.co.belralor.android.app.maps.poiditail.PoiDetailView;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialFragment;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialItem;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpotSearch;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.PressedSpot;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoHitsuji;
import jp.co.belralor.android.app.maps.tohocp.CampaignInfoTaizai;
import jp.co.belralor.android.app.maps.tohocp.TohoCampaignUtil;
import jp.co.belralor.android.app.maps.tohocp.TohoCpServerTimeManager;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.ShareUtil;

public class SearchResultController {

    private MainActivityBase activity;
    private MapViewManager mapViewManager;

    private SearchResultHeaderView resultHeaderView;
    private SpotInfoFooterView infoFooterView;

    /**
     * Process-wide singleton, so its state is shared with every other screen that reads or resets
     * it.
     */
    private SpotOverlayStateManager spotOverlayManager
            = SpotOverlayStateManager.getInstance();

    private boolean reSearching = false;
    /**
     * Last list given to setResultSpots, set to null when a search fails; updateView and
     * onClickListButton decide what to show from it.
     */
    private List spotList = null;

    /**
     * Must run before any search or click, since nearly every method dereferences activity and
     * mapViewManager.
     */
    public void onCreate(MainActivityBase activity, MapViewManager mapViewManager) {
        this.activity = activity;
        this.mapViewManager = mapViewManager;
    }

    /**
     * The activity is the view source, so the ids bound in the ViewBinder must exist in its
     * layout.
     */
    public void onStart() {
        ButterKnife.bind(this, activity);
    }

    public void onStop() {
        ButterKnife.unbind(this);
    }

    /**
     * searchSpots(IGenre) and setResultSpots return early on a null activity, so search callbacks
     * that finish after this are dropped.
     */
    public void onDestroy() {
        activity = null;
        mapViewManager = null;
        resultHeaderView = null;
        infoFooterView = null;
    }

    public void setHeaderView(SearchResultHeaderView resultHeaderView) {
        this.resultHeaderView = resultHeaderView;
    }

    public void setFooterView(SpotInfoFooterView spotInfoFooterView) {
        this.infoFooterView = spotInfoFooterView;
        // A tap on a footer page opens the spot detail screen, except while a pressed pin is still
        // fetching its address.
        infoFooterView.setCallback(new SpotInfoFooterView.Callback() {
            @Override
            public void onPageClick(BaseSpot spot) {
                if (!canDoAction()) return;
                activity.showFragment(PoiDetailView.class, spot);
                MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                        activity.gaScreenName() + "：スポット名タップ", "", 1);
            }
        });
    }

    /**
     * Shows a progress dialog and picks the search area. For Toho-flag genres it also starts a
     * location check, then runs GenreSearchTask. Every successful path ends in setResultSpots
     * followed by dismissing the dialog.
     */
    public void searchSpots(final IGenre genre) {
        if (activity == null || activity.isFinishing()) return;
        final MyProgressDialog progress = MyProgressDialog.show(activity,
                activity.getString(R.string.searching), false, "キャンセルされました");
        // Captured before the branch, but only the GenreSearchTask path uses it.
        LatLng searchCenter = mapViewManager.getMapCenterTky();
        SearchUtils.SearchRect searchRect;

        // Exact class comparison, so only SeasonSpecialItem itself takes the seasonal path. That
        // path returns before the Toho location block and GenreSearchTask.
        if (genre.getClass().equals(SeasonSpecialItem.class)) {
            //季節特集の場合
            new SeasonSpotSearch().getSeasonSearchCenter((SeasonSpecialItem) genre, new SeasonSpotSearch.Listener() {
                @Override
                public void onFinishSpotsData(List<BaseSpot> poiList, int status) {
                    setResultSpots(poiList, genre, null, false);
                    progress.dismiss();
                }
            }, activity);
            return;
        } else {
            //地図の表示範囲で検索する場合
            searchRect =
                    SearchUtils.makeSearchRectTky(mapViewManager.getMapboxMap(), mapViewManager.getMapView());
            // Replaces the visible-map rectangle with a fixed box of latitude 10 to 80 and
            // longitude 100 to 170, whatever the current viewport.
            if (genre == CustomGenre.SPECIAL_HANABI) {
                searchRect.maxLat = 80;
                searchRect.maxLon = 170;
                searchRect.minLat = 10;
                searchRect.minLon = 100;
            }
        }

        // 東宝キャンペーンの場合は端末位置取得
        if (genre instanceof CustomGenre) {
            CustomGenre customGenre = (CustomGenre) genre;

            // With device location off, only the settings dialog is shown. Otherwise permission is
            // requested and one location is asked for, and that location switches the activity's
            // location state between SHOW_LOCATION and NO_LOCATION.
            if (customGenre.tohoFlag) {
                if (!MyLocationManager.checkDeviceLocation(activity)) {
                    MyUtils.openDeviceLocationSettingDialog(
                            activity, "端末の位置情報設定が無効になっています。");
                } else {
                    activity.checkLocationPermissions(new MyActivity.RequestPermissionsListener() {
                        @Override
                        public void onResult(boolean granted, boolean showRationale) {
                            if (granted) {
                                MyLocationManager.getLocationHandler(activity)
                                        .requestOne(new OnLocationGetListener() {
                                            @Override
                                            public void onLocationChanged(Location location) {
                                                // A null location leaves the location state
                                                // unchanged.
                                                if (location != null) {
                                                    LatLng current = new LatLng(
                                                            location.getLatitude(),
                                                            location.getLongitude());
                                                    if (TohoCampaignUtil.isCurrentPlaceViewing
                                                            (current)) {
                                                        activity.locationStateManager.
                                                                changeToState(LocationStateManager.State.SHOW_LOCATION);
                                                    } else {
                                                        activity.locationStateManager.
                                                                changeToState(LocationStateManager.State.NO_LOCATION);
                                                    }
                                                }
                                            }
                                        }, 3);
                            } else if (showRationale) {
                                App.toast("位置情報の取得が許可されていません。");
                            }
                        }
                    });
                }
                // Set whether or not location was enabled or permission granted.
                spotOverlayManager.setTohoCpSpotViewing();
            }
        }


        // Starts without waiting for the location request, so the search result and the location
        // state change can arrive in either order.
        new GenreSearchTask().execute(searchCenter, searchRect, genre, new GenreSearchTask.Listener() {
                    @Override
                    public void onGetResult(List<BaseSpot> poiList) {
                        if (genre instanceof CustomGenre) {
                            CustomGenre customGenre = (CustomGenre) genre;

                            // The three server-time refreshes run on a background thread that is
                            // not awaited, so setResultSpots runs at once.
                            if (customGenre.tohoFlag) {
                                // 東宝キャンペーンのサーバー時間更新
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TohoCpServerTimeManager.getInstance().updateServerTime();
                                        CampaignInfoHitsuji.getInstance().getTimeManager().updateServerTime();
                                        CampaignInfoTaizai.getInstance().getTimeManager().updateServerTime();
                                    }
                                }).start();
                            }
                        }
                        // A null keyword and global=false mean the empty-result and count messages
                        // use their nearby wording.
                        setResultSpots(poiList, genre, null, false);
                        progress.dismiss();
                    }
                });
    }

    /**
     * Unlike the genre overload, this does not check activity first, so it needs a live activity.
     */
    public void searchSpots(final String keyword, boolean global) {
        final MyProgressDialog progress = MyProgressDialog.show(
                activity, activity.getString(R.string.searching), false,
                "キャンセルされました");
        KeywordSearchCrossTask task = new KeywordSearchCrossTask(
                keyword, new KeywordSearchCrossTask.Listener() {
            @Override
            public void onGetResult(KeywordSearchCrossTask.Result result) {
                // The order stations, addresses, landmarks decides which spots setResultSpots uses
                // to choose the zoom, the first and up to the tenth.
                List<BaseSpot> poiList = new ArrayList<>();
                poiList.addAll(result.getStations());
                poiList.addAll(result.getAddresses());
                poiList.addAll(result.getLandmarks());
                setResultSpots(poiList, null, keyword, global);
                progress.dismiss();
            }
        });
        // A global search passes row limits 5, 5, 40 and no area. A local search passes 10, 0, 40
        // and restricts results to the visible rectangle around the map center.
        if (global) {
            task.setRequestRows(5, 5, 40);
            task.executeGlobal();
        } else {
            task.setRequestRows(10, 0, 40);
            SearchUtils.SearchRect rect =
                    SearchUtils.makeSearchRectTky(mapViewManager.getMapboxMap(), mapViewManager.getMapView());
            task.executeLocal(mapViewManager.getMapCenterTky(), rect);
        }
    }

    /**
     * Always local, even if the search being repeated was global.
     */
    public void reSearchSpots(final String keyword) {
        searchSpots(keyword, false);
    }

    // 検索結果をセット
    public void setResultSpots(List<BaseSpot> spots, IGenre genre,
                               String keyword, boolean global) {
        // isReSearch=false means the result count toast is shown.
        setResultSpots(spots, genre, keyword, global, false);
    }

    // 検索結果をセット。件数が0の場合はその旨を表示
    public void setResultSpots(
            List<BaseSpot> spots, IGenre genre, String keyword, boolean global, boolean isReSearch) {
        // メインActivityが破棄されている場合は、何もしない
        if (activity == null || activity.isFinishing()) return;

        // Stored before the null check, so a failed search leaves spotList null and updateView
        // keeps the result header hidden.
        spotList = spots;

        // 地図上のピン等をすべてクリア
        activity.clean();
        // The map is already cleared at this point, but the state manager keeps its previous
        // result.
        if (spots == null) {
            App.toast("検索に失敗しました。");
            return;
        }
        int count = spots.size();

        // 取得したスポットをSpotOverlayStateManagerにセットした後、地図上に表示
        if (genre != null) {
            // A non-null genre wins, and keyword searches pass a null genre, so each search type
            // lands in its own manager state.
            SpotOverlayStateManager.getInstance().setGenreSearchResult(spots, genre);
        } else {
            SpotOverlayStateManager.getInstance().setKeywordSearchResult(spots, keyword);
        }

        // 0件の場合はその旨を表示。終了
        if (count == 0) {
            // Global searches say nothing was found, local ones say nothing was found nearby; the
            // map then zooms to the minimum search rectangle.
            App.toast(global ? "見つかりませんでした。" : "近くに見つかりませんでした。");
            SearchUtils.zoomToMinSearchRect(mapViewManager.getMapboxMap(), mapViewManager.getMapView());
            return;
        }

        // Stays 0 on the display-method seasonal branch, which keeps the zoom buttons below from
        // being updated.
        float toZoom = 0;
        // 1件以上ある場合は、10件目(最大)が入るズームレベルに移動
        if (spots.get(0) instanceof SeasonSpot) {
            //季節特集スポットの場合
            //表示方法が未指定なら通常のズームレベル変更処理
            if (((SeasonSpot) spots.get(0)).getDisplayMethod() == null) {
                // The tenth spot, or the last one if there are fewer. With 25 spots the index is
                // min(24, 9) = 9, and with 4 spots it is 3. The smaller of the two zoom levels is
                // taken, giving the wider view.
                LatLng endSearch = spots.get(Math.min(spots.size() - 1, 9)).getGeoPoint();
                LatLng start = spots.get(0).getGeoPoint();
                toZoom = Math.min(
                        MyUtils.getZoomToWithin(endSearch, activity.getMapboxMap(), activity.getMapView(), null),
                        MyUtils.getZoomToWithin(start, activity.getMapboxMap(), activity.getMapView(), null)
                );
                // For example, a target of 12 with the camera at 17 gives 17 > 15, so the camera
                // first jumps to 15 and then eases to 12. At 14 it only eases.
                float diffZoom = 3;
                double currentZoom = activity.getMapboxMap().getCameraPosition().zoom;
                double newZoom = toZoom + diffZoom;
                if (currentZoom > newZoom) {
                    // 現在のズームが目標より3以上大きい場合は先にそこまで引いておく
                    activity.getMapboxMap().setCameraPosition(new CameraPosition.Builder().zoom(newZoom).build());
                }
                activity.getMapboxMap().easeCamera(
                        CameraUpdateFactory.zoomTo(toZoom));
            } else {
                // Spots with a display method move no camera; the footer shows the manager's
                // multi-spot list directly.
                infoFooterView.setSpots(spotOverlayManager.getMultiSpots());
            }
        } else {
            // Same zoom rule as the seasonal branch without a display method: fit the first spot
            // and the tenth or last one.
            LatLng endSearch = spots.get(Math.min(spots.size() - 1, 9)).getGeoPoint();
            LatLng start = spots.get(0).getGeoPoint();
            toZoom = Math.min(
                    MyUtils.getZoomToWithin(endSearch, activity.getMapboxMap(), activity.getMapView(), null),
                    MyUtils.getZoomToWithin(start, activity.getMapboxMap(), activity.getMapView(), null)
            );
            float diffZoom = 3;
            double currentZoom = activity.getMapboxMap().getCameraPosition().zoom;
            double newZoom = toZoom + diffZoom;
            if (currentZoom > newZoom) {
                // 現在のズームが目標より3以上大きい場合は先にそこまで引いておく
                activity.getMapboxMap().setCameraPosition(new CameraPosition.Builder().zoom(newZoom).build());
            }
            activity.getMapboxMap().easeCamera(
                    CameraUpdateFactory.zoomTo(toZoom));
        }
        // The 0 left by the display-method branch fails this test, so the zoom buttons stay as
        // they were.
        if (toZoom >= 0.08f) {
            // ズームコントロールを更新
            activity.mapButtons.updateZoomButtons(toZoom);
        }

        if (!isReSearch) {
            // For 7 local results the message is "近い順に 7件 表示しています"; a global search drops the
            // prefix.
            String message = global ? "" : "近い順に ";
            message += count + "件 表示しています";
            App.toast(message);
        }
    }

    // 再検索
    public void reSearch() {
        // Only genre and keyword result states are repeated; any other state does nothing. The
        // keyword path always searches locally.
        if (spotOverlayManager.getCurrentState()
                == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT) {
            searchSpots(spotOverlayManager.getSearchGenre());
        } else if (
                spotOverlayManager.getCurrentState()
                        == SpotOverlayStateManager.StateType.SHOWING_KEYWORD_RESULT) {
            reSearchSpots(spotOverlayManager.getSearchedKeyword());
        }
    }

    /**
     * Makes the header, footer and the activity's normal header match the manager's current state.
     * The views must have been set, because no null check is made here.
     */
    public void updateView() {
        SpotOverlayStateManager manager = spotOverlayManager;
        switch (manager.getCurrentState()) {
            case NONE:
                resultHeaderView.setVisibility(View.GONE);
                infoFooterView.setVisibility(View.GONE);
                activity.setNormalHeaderVisibility(true);
                activity.setShowingKeyword(null);
                break;

            case SHOWING_GENRE_RESULT:
            case SHOWING_KEYWORD_RESULT:
                // The result header appears only when the last search returned spots, which also
                // hides the normal header.
                if (spotList != null && spotList.size() > 0) {
                    resultHeaderView.setVisibility(View.VISIBLE);
                    activity.setNormalHeaderVisibility(false);
                }
                infoFooterView.setVisibility(manager.getMultiSpots().size() > 0
                        ? View.VISIBLE : View.GONE);
                infoFooterView.setSpots(manager.getMultiSpots());
                // With no selected index the footer is hidden again, even if multi spots made it
                // visible above.
                if (manager.getSelectedSpotIndex() >= 0) {
                    infoFooterView.selectPage(manager.getSelectedSpotIndex());
                } else {
                    infoFooterView.setVisibility(View.GONE);
                }

                // The header shows the genre name for genre results and the keyword when there are
                // spots. With no spots the keyword goes to the activity's normal header instead.
                if (manager.getSearchGenre() != null) {
                    resultHeaderView.showGenreInfo(manager.getSearchGenre().getName());
                } else if (spotList != null && spotList.size() > 0) {
                    resultHeaderView.showKeyword(manager.getSearchedKeyword());
                } else {
                    // スポットがない場合はキーワードのみ表示
                    activity.setShowingKeyword(manager.getSearchedKeyword());
                }
                break;

            case SHOWING_SINGLE_SPOT:
            case SHOWING_PRESSED_PIN:
                // A single spot or pressed pin uses the normal header, and only a single spot puts
                // its name there as the shown keyword.
                resultHeaderView.setVisibility(View.GONE);
                activity.setNormalHeaderVisibility(true);
                infoFooterView.setVisibility(View.VISIBLE);
                infoFooterView.setSpot(manager.getSingleSpot());
                if (manager.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_SINGLE_SPOT) {
                    activity.setShowingKeyword(manager.getSingleSpot().getName());
                } else {
                    activity.setShowingKeyword(null);
                }
                break;
        }
    }

    // === UIイベント ===

    public SearchResultHeaderView getResultHeaderView() {
        return resultHeaderView;
    }

    /**
     * Clears the seasonal list, the manager's result and Toho flag, and the simple point overlay,
     * then shows the reload button again. It does not call updateView itself.
     */
    void onClickCloseButton() {
        SeasonSpecialFragment seasonSpecialFragment =
                (SeasonSpecialFragment) activity.getFragment(SeasonSpecialFragment.class);
        if (seasonSpecialFragment != null) {
            seasonSpecialFragment.resetSpotList();
        }
        SpotOverlayStateManager.getInstance().reset();
        SpotOverlayStateManager.getInstance().resetTohoCpSpotViewing();
        mapViewManager.getSimplePointOverlay().resetSpot();
        resultHeaderView.getReloadButton().setVisibility(View.VISIBLE);
        MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                activity.gaScreenName() + "：閉じる", "", 1);
    }

    void onClickReloadButton() {
        reSearch();
        MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                activity.gaScreenName() + "：再建策", "", 1);
    }

    /**
     * Non-seasonal results, or seasonal ones with no display method, open the spot list. A
     * seasonal result with a display method, or a null spotList, falls through to the seasonal
     * screen. The cast in the second test only sees seasonal spots, because the first test catches
     * every other type.
     */
    void onClickListButton() {

        // 季節特集以外のスポットなら一覧を表示
        if (spotList != null && !(spotList.get(0) instanceof SeasonSpot)) {
            activity.showFragment(SpotListFragment.class, null);
            MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                    activity.gaScreenName() + "：一覧", "", 1);
            return;
        } else if (spotList != null && ((SeasonSpot) spotList.get(0)).getDisplayMethod() == null) {
            //表示方法が未指定の場合も一覧を表示
            activity.showFragment(SpotListFragment.class, null);
            MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                    activity.gaScreenName() + "：一覧", "", 1);
            return;
        }
        //それ以外は季節特集画面を表示
        activity.showFragment(SeasonSpecialFragment.class, null);
        resultHeaderView.getReloadButton().setVisibility(View.VISIBLE);
    }

    void onClickKeywordText() {
        activity.setKeywordSearchViewShowing(true);
        MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                activity.gaScreenName() + "：上部キーワードタップ", "", 1);
    }

    void onClickGenreNameText() {
        activity.showFragment(GenreSearchFragment.class, null);
        MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                activity.gaScreenName() + "：上部ジャンル名タップ", "", 1);
    }

    /**
     * Toggles the bookmark for the current spot. Toho campaign spots are refused with an alert,
     * and a full list offers to open the bookmark screen. The star icon is refreshed at the end of
     * every path that does not return.
     */
    void onClickStarView() {
        if (!canDoAction()) {
            return;
        }
        BaseSpot spot = spotOverlayManager.getCurrentSpot();
        if (BookmarkManager.hasSpot(spot)) {
            BookmarkManager.remove(spot);
            infoFooterView.updateStarIcon();
            App.toast("お気に入りを解除しました");
            MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                    activity.gaScreenName() + "：お気に入り解除", "", 1);
        } else {
            //東宝系のスポットをお気に入りに登録させない
            if (spot instanceof TohoCpSpot) {
                showAlert("このスポットは登録できません");
                return;
            }
            List bookmarks = BookmarkManager.loadBookmarks();
            // With 20 stored bookmarks the limit dialog opens; with 19 the spot is added and
            // becomes the twentieth.
            if (bookmarks.size() >= 20) {
                new AlertDialog.Builder(activity)
                        .setMessage("お気に入り登録数上限に達しています")
                        .setPositiveButton("一覧を開く", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.showFragment(BookmarkFragment.class, null);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                        activity.gaScreenName() + "：お気に入り上限", "", 1);
            } else {
                BookmarkManager.addSpot(spot);
                App.toast("お気に入りに追加しました");
                MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                        activity.gaScreenName() + "：お気に入り追加", "", 1);
            }
        }
        infoFooterView.updateStarIcon();
    }

    void onClickRouteView() {
        if (canDoAction()) {
            MyUtils.searchRouteTo(activity, spotOverlayManager.getCurrentSpot());
            MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                    activity.gaScreenName() + "：ここへ行く", "", 1);
        }
    }

    void onClickShareView() {
        if (canDoAction()) {
            ShareUtil.shareSpotWithMap(activity, spotOverlayManager.getCurrentSpot(),
                    (int) mapViewManager.getMapboxMap().getCameraPosition().zoom);
            MyGATracker.DEFAULT.trackEvent(activity.gaScreenName(),
                    activity.gaScreenName() + "：共有", "", 1);
        }
    }

    private void showAlert(String message) {
        // Non-cancelable, so the dialog closes only through OK.
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Blocks actions only for a pressed pin whose address has not arrived yet. Every other spot
     * type, and a null spot, is allowed.
     */
    private boolean canDoAction() {
        BaseSpot spot = spotOverlayManager.getCurrentSpot();
        if (spot instanceof PressedSpot) {
            if (!((PressedSpot) spot).hasGottenAddress()) {
                App.toast("住所取得中です");
                return false;
            }
        }
        return true;
    }

}
