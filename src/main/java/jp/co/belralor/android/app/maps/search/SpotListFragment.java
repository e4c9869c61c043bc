/*
 * Lists the spots of the current search held by the shared SpotOverlayStateManager and offers ways
 * out of the list. Each onShow rebuilds the adapter from that manager and shows a header with
 * either the searched keyword or the genre name, depending on the manager's state. Each tap logs
 * an analytics event, hides this fragment through the hosting MainActivityBase, then moves on to
 * the map, the genre search, the keyword box, or the map centred on the chosen spot. The bound
 * views exist only between onCreateView and onDestroyView, so update must run within that span.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class SpotListFragment extends MyFragment {
    @Bind(R.id.spotListView) ListView listView;
    @Bind(R.id.keywordView) View keywordView;
    @Bind(R.id.genreNameView) View genreNameView;
    @Bind(R.id.keywordText) TextView keywordText;
    @Bind(R.id.genreNameText) TextView genreNameText;

    private SpotListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spot_list, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbinding, the view fields are null, so update must not run again until the view
        // is recreated.
        ButterKnife.unbind(this);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public String getScreenNameForGA() {
        // The same string serves as the event category in every trackEvent call below.
        return "周辺検索一覧";
    }

    @Override
    public void onShow(Object params) {
        update();
    }

    private void update() {
        SpotOverlayStateManager m = SpotOverlayStateManager.getInstance();
        // The adapter and onListItemClick both index this list, so a tapped position picks the
        // right spot only while the manager's list is unchanged since this update.
        List<BaseSpot> spots = m.getMultiSpots();

        adapter = new SpotListAdapter(getActivity(), spots);
        listView.setAdapter(adapter);

        // If the state is neither a genre nor a keyword result, neither header is touched and both
        // keep their previous visibility.
        if (m.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_GENRE_RESULT) {
            showGenreInfo(m.getSearchGenre().getName());
        }

        if (m.getCurrentState() == SpotOverlayStateManager.StateType.SHOWING_KEYWORD_RESULT) {
            showKeyword(m.getSearchedKeyword());
        }
    }

    private void showKeyword(String keyword) {
        keywordView.setVisibility(View.VISIBLE);
        genreNameView.setVisibility(View.GONE);

        keywordText.setText(keyword);
    }

    private void showGenreInfo(String genreName) {
        keywordView.setVisibility(View.GONE);
        genreNameView.setVisibility(View.VISIBLE);

        genreNameText.setText(genreName);
    }


    @OnClick(R.id.mapButton)
    public void onClickMapButton() {
        MyGATracker.DEFAULT.trackEvent("周辺検索一覧", "周辺検索一覧：地図", "", 1L);
        ((MainActivityBase) getActivity()).hideFragment(getClass());
    }

    @OnClick(R.id.genreNameText)
    public void onClickGenreName() {
        MyGATracker.DEFAULT.trackEvent("周辺検索一覧", "周辺検索一覧：ジャンル", "", 1L);
        ((MainActivityBase) getActivity()).hideFragment(getClass());
        ((MainActivityBase) getActivity()).showFragment(GenreSearchFragment.class, null);
    }

    @OnClick(R.id.keywordText)
    public void onClickKeywordBox() {
        MyGATracker.DEFAULT.trackEvent("周辺検索一覧", "周辺検索一覧：検索ボックス", "", 1L);
        ((MainActivityBase) getActivity()).hideFragment(getClass());
        ((MainActivityBase) getActivity()).setKeywordSearchViewShowing(true);
    }

    @OnItemClick(R.id.spotListView)
    void onListItemClick(int position) {
        MyGATracker.DEFAULT.trackEvent("周辺検索一覧", "周辺検索一覧：リスト選択", "", 1L);
        ((MainActivityBase) getActivity()).hideFragment(getClass());
        // The row position is used unchanged as the index both for the manager's selection and
        // into its spot list.
        SpotOverlayStateManager.getInstance().setSelectedSpotIndex(position);

        BaseSpot clickedSpot = SpotOverlayStateManager.getInstance().getMultiSpots().get(position);
        LatLng geoPoint = clickedSpot.getGeoPoint();
        ((MainActivityBase) getActivity()).getMapViewManager().setCenter(geoPoint, true);
    }
}
