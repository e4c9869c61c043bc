/*
 * Hosts the distance detail screen. onCreateView builds a DistanceDetailView, has it inflate its
 * layout, and binds the button clicks to this fragment. onShow resets the texts and then fills
 * them from a DistancePointOverlayManager. If it receives any other object, it hides itself and
 * shows a toast.
 */
package jp.co.belralor.android.app.maps.distance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;

public class DistanceDetailFragment extends MyFragment {

	@Override
	public String getScreenNameForGA(){
		return "2点間キョリ詳細";
	}

	private DistanceDetailView view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 表示布石を打っておく
		view = new DistanceDetailView(getActivity());
		// show must run before ButterKnife.bind, because the button ids exist only after the
		// layout is inflated.
		view.show(getActivity());

		ButterKnife.bind(this, view);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ButterKnife.unbind(this);
	}

	@Override
	public void onShow(Object userObject){
		// Blanking first means the texts from a previous showing are gone even when setup is
		// skipped.
		getDistanceView().clear();

		if (userObject instanceof DistancePointOverlayManager) {
			((DistancePointOverlayManager)userObject).setUpDistanceDetailView(getDistanceView());
		} else {
			// A null or unexpected userObject closes the screen instead of showing empty fields.
			onClickDistanceBackButton();
			App.toast("表示できませんでした。");
		}
	}

	public void onClickDistanceBackButton() {
		((MainActivityBase)getActivity()).hideFragment(getClass());
	}

	public void onClickRunKyorisokuButton() {
		view.onClickRunKyorisokuButton(view, getActivity());
	}

	public DistanceDetailView getDistanceView() { return view;}
}
