/*
 * Shows saved bookmark spots in a list titled with their count, rebuilt from BookmarkManager every
 * time the fragment is shown. Tapping a spot hides the fragment, makes that spot the single spot
 * overlay and centres the map on it; the delete button asks first, then removes the spot and
 * rebuilds the list. Views are bound in onCreateView and unbound in onDestroyView, so the handlers
 * depend on a live view. Each user action is also sent as a tracking event under the screen name.
 */
package jp.co.belralor.android.app.maps.bookmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.List;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class BookmarkFragment extends MyFragment implements BookmarkListAdapter.OnClickDeleteButtonListener {

    TextView titleText;
    ListView listView;

    private BookmarkListAdapter adapter;

    @Override
    public String getScreenNameForGA() {
        return "お気に入り一覧";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onShow(Object data) {
        update();
    }

    /**
     * Builds a fresh adapter over a newly loaded list; for example, three spots give the title
     * お気に入り（3件）.
     */
    private void update() {
        List<BaseSpot> spots = BookmarkManager.loadBookmarks();
        adapter = new BookmarkListAdapter(getActivity(), spots, this);
        listView.setAdapter(adapter);
        titleText.setText("お気に入り（" + spots.size() + "件）");
    }

    public void onClickMapButton() {
        ((MainActivityBase)getActivity()).hideFragment(getClass());
        MyGATracker.DEFAULT.trackEvent(getScreenNameForGA(), "お気に入り一覧：閉じる", "", 1L);
    }

    void onListItemClick(int position) {
        ((MainActivityBase)getActivity()).hideFragment(getClass());

        // The position refers to the list from the latest update.
        BaseSpot spot = adapter.getItem(position);
        SpotOverlayStateManager.getInstance().setSingleSpot(spot);
        ((MainActivityBase)getActivity()).getMapViewManager().setCenter(spot.getGeoPoint(), true);

        MyGATracker.DEFAULT.trackEvent(getScreenNameForGA(), "お気に入り一覧：選択", "", 1L);
    }

    /**
     * The tracking event is sent as soon as the dialog opens, before the user confirms or cancels.
     */
    @Override
    public void onClickDeleteButton(final int position) {
        new AlertDialog.Builder(getActivity())
                .setMessage("このスポットをお気に入りから削除しますか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spot is looked up when OK is pressed, using the position captured
                        // when the dialog opened.
                        BaseSpot spot = adapter.getItem(position);
                        BookmarkManager.remove(spot);
                        update();
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();

        MyGATracker.DEFAULT.trackEvent(getScreenNameForGA(), "お気に入り一覧：削除", "", 1L);
    }

}
