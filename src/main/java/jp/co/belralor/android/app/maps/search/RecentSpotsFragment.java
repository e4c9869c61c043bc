/*
 * Shows the recently viewed spots as a list and lets a tap move the map to one of them. Views are
 * bound in onCreateView and unbound in onDestroyView. Each onShow reloads the spots from
 * RecentSpotsUtil into a fresh adapter. Tapping a row hides this fragment, makes that spot the
 * single selected overlay and centres the map on it. The close button only hides the fragment.
 * Both handlers cast the activity to MainActivityBase.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.RecentSpotsUtil;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class RecentSpotsFragment extends MyFragment {

    private SpotListAdapter adapter;

    /**
     * Package-private so the generated view binder can assign it; it is null after onDestroyView.
     */
    ListView listView;

    @Override public String getScreenNameForGA() {
        return "最近見たスポット";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recent_spots, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override public void onShow(Object obj) {
        // update uses listView, so onShow must run while the view exists, between onCreateView and
        // onDestroyView.
        update();
    }

    private void update() {
        final List<BaseSpot> list = RecentSpotsUtil.get(getActivity());

        // A new adapter is built on every show, so the list matches what RecentSpotsUtil holds at
        // that moment.
        adapter = new SpotListAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }

    public void onClickMapButton() {
        ((MainActivityBase) getActivity()).hideFragment(this.getClass());
    }

    void onListItemClick(int position) {
        // リストアイテムをクリックすると、
        // オーバーレイを選択状態にする。
        ((MainActivityBase) getActivity()).hideFragment(this.getClass());

        // position indexes the adapter built in the latest update, so the row and the spot match.
        BaseSpot spot = adapter.getItem(position);
        SpotOverlayStateManager.getInstance().setSingleSpot(spot);
        ((MainActivityBase) getActivity()).getMapViewManager().setCenter(spot.getGeoPoint(), true);
    }
}
