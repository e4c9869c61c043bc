/*
 * Shows the list of seasonal special features and starts a nearby spot search for the one the user
 * taps. Each onShow clears the previous choice, shows the progress dialog and asks the
 * SeasonNiftyDataManager singleton for the feature list; onFinishNiftyData then fills the list
 * view and hides the dialog. A tap hides this fragment and GenreSearchFragment, stores the
 * feature, starts a SeasonSpotSearch and shows the dialog again. onFinishSpotsData hands the spots
 * and the stored feature to the SearchResultController.
 */
package jp.co.belralor.android.app.maps.seasonal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.search.GenreSearchFragment;
import jp.co.belralor.android.app.maps.search.SearchResultController;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;

import org.json.JSONException;

public class SeasonFromGenreBoxFragment extends MyFragment implements SeasonNiftyDataManager.OnGetDataListener,
    SeasonSpotSearch.Listener {

  /**
   * Replaced with the list delivered to onFinishNiftyData, which is also the list given to the
   * adapter, so a tapped position points to the same entry that is shown.
   */
  List<SeasonSpecialItem> eventList = new ArrayList<SeasonSpecialItem>();
  List<SeasonSpot> spotList;
  /**
   * The chosen feature: it is set on tap and passed to the result controller when spots arrive,
   * and update resets it.
   */
  SeasonSpecialItem myEvent = null;
  public ProgressDialog dialog;

  @Bind(R.id.noticeTitleText)
  TextView titleText;
  @Bind(R.id.noticeListView)
  ListView listView;
  @Bind(R.id.season_here)
  Button seasonHere;

  @Override
  public String getScreenNameForGA() {
    return "周辺検索：おすすめ季節特集一覧";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_season_special, container, false);
    ButterKnife.bind(this, view);

    setupDialog();

    seasonHere.setVisibility(View.GONE);

    return view;
  }

  @Override
  public void onDestroyView() {
    if (dialog != null) {
      dialog.dismiss();
      // Setting the dialog to null makes later showProgress and hideProgress calls do nothing once
      // the view is gone.
      dialog = null;
    }
    super.onDestroyView();
    ButterKnife.unbind(this);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onShow(final Object param) {
    update();
  }

  private void update() {
    spotList = null;
    myEvent = null;

    showProgress();

    final SeasonNiftyDataManager mng = SeasonNiftyDataManager.getInstance();
    mng.getEventList(this);
  }

  @OnClick(R.id.closeButton)
  public void onClickMapButton() {
    final MainActivityBase mainActivity = (MainActivityBase) getActivity();
    mainActivity.hideFragment(GenreSearchFragment.class);
    mainActivity.hideFragment(getClass());
    MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索",
        "季節特集一覧：閉じる", "", 1L);
  }

  @OnClick(R.id.seasonBackButton)
  public void onClickBackButton() {
    final MainActivityBase mainActivity = (MainActivityBase) getActivity();
    mainActivity.hideFragment(getClass());
  }


  @OnItemClick(R.id.noticeListView)
  public void onClickSeasonHere(final int i) {
    // 周辺検索の送信前に自分をエンドステートさせておく
    final MainActivityBase mainActivity = (MainActivityBase) getActivity();
    mainActivity.hideFragment(getClass());
    // 親をエンドステートさせる
    mainActivity.hideFragment(GenreSearchFragment.class);

    // 保持
    myEvent = eventList.get(i);
    // 通信開始
    final SeasonSpotSearch spotSearch = new SeasonSpotSearch();
    spotSearch.getSeasonSearchCenter(myEvent, this, getActivity());
    showProgress();

    mainActivity.checkEvent(myEvent);

    MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索",
        "周辺：季節特集", myEvent.getName(), 1L);
  }

  /**
   * Every element must be a SeasonSpot, or the cast below fails. A JSONException on one spot is
   * printed, and the loop moves on to the next spot.
   */
  @Override
  public void onFinishSpotsData(final List<BaseSpot> spotList, final int hitNum) {
    // 検索結果コントローラに入れる
    final SearchResultController controller = ((MainActivityBase) getActivity()).getSearchResultController();
    controller.setResultSpots(spotList, myEvent, null, false);
    hideProgress();


    for (int i = 0; i < spotList.size(); i++) {
      try {
        SpotUtil.getSimpleSpotFromJsonResult(((SeasonSpot) spotList.get(i)).getJson());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }


  @Override
  public void onFinishNiftyData(final List<SeasonSpecialItem> rssItemList) {
    eventList = rssItemList;
    final SeasonListAdapter adapter = new SeasonListAdapter(this.getContext(), eventList);

    listView.setAdapter(adapter);
    hideProgress();

  }

  /**
   * The dialog is not cancelable, so back presses or outside touches cannot close it while data is
   * loading.
   */
  private void setupDialog() {
    dialog = new ProgressDialog(this.getContext());
    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    dialog.setMessage("検索中...");
    dialog.setMax(100);
    dialog.setCancelable(false);
  }

  public void showProgress() {
    if (dialog == null) {
      return;
    }
    dialog.show();
  }

  private void updateProgress(final int progress) {
    if (dialog == null) {
      return;
    }
    dialog.setProgress(progress);
  }

  /**
   * hide keeps the dialog so it can be shown again for the next request, unlike the dismiss in
   * onDestroyView; progress is then reset to 0.
   */
  private void hideProgress() {
    if (dialog == null) {
      return;
    }
    dialog.hide();
    updateProgress(0);
  }
}
