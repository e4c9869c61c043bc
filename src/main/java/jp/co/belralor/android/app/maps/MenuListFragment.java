/*
 * Shows the side menu as an overlay fragment on top of a MainActivityBase host and forwards each
 * menu tap to that host. onCreateView binds the views, reveals flavor-dependent rows and the
 * present campaign row, and closes the menu on any touch that reaches the root view. update, run
 * from onShow and after some taps, shows the new-event mark and lets the host's MenuNoticeManager
 * refresh the notice row. Every handler casts getActivity() to MainActivityBase, so the fragment
 * must be hosted by that type.
 */
package jp.co.belralor.android.app.maps;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.seasonal.SeasonNiftyDataManager;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;

public class MenuListFragment extends MyFragment {

    private static final int COLOR_ORANGE = Color.parseColor("#ff9000");

    LinearLayout externalAppLayout;
    LinearLayout menuListWeatherLayout;
    LinearLayout menuListKyorisokuLayout;

    View menuSeparatorInfromation;

    LinearLayout menuPresentcp;
    ImageView badgeNewPresentcp;

    ImageView newEventList;

    LinearLayout menuListDebug;

    @Override
    public String getScreenNameForGA() {
        return "メニュー";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_list_container, container, false);
        // Binding must come before the flavor checks below, which dereference the bound fields.
        ButterKnife.bind(this, view);

        // For the ORG flavor these rows keep whatever visibility the layout gives them.
        if (FlavorConfig.flavor != Flavor.ORG) {
            externalAppLayout.setVisibility(View.VISIBLE);
            menuListWeatherLayout.setVisibility(View.VISIBLE);
            menuListKyorisokuLayout.setVisibility(View.VISIBLE);

            // プレゼントキャンペーンボタン
            if(((MainActivityBase)getActivity()).isPresentCampaign(getContext())){
                // This separator is also shown or set to GONE by MenuNoticeManager.updateMenuView,
                // which runs later from update().
                menuSeparatorInfromation.setVisibility(View.VISIBLE);
                menuPresentcp.setVisibility(View.VISIBLE);

                // The New badge stays up until the host reports the campaign menu as shown;
                // onClickPresentcp hides it on tap.
                if(!((MainActivityBase)getActivity()).isPresentcpMenuShown(getContext())){
                    // 未表示の場合、Newバッジアイコンを表示する
                    badgeNewPresentcp.setVisibility(View.VISIBLE);
                }
            }
        }

        // Returning true consumes every touch event that reaches the root, i.e. taps outside the
        // child rows, and each such event calls close().
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                close();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the view fields after the view hierarchy is gone.
        ButterKnife.unbind(this);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening fades in and closing fades out; any other transit falls back to the default
        // animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_fade_in);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.fragment_fade_out);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onShow(Object args) {
        // Each time the menu is shown, update() recomputes the badges and notice row.
        update();
    }

    public void update() {
        // update() only turns the mark on; hideNewCheck() is the only path here that turns it off.
        if (SeasonNiftyDataManager.getInstance().getNewEventFlag()) {
            newEventList.setVisibility(View.VISIBLE);
        }

        // メニューのお知らせを更新
        if (getActivity() instanceof MainActivityBase && getView() != null) {
            // The getView() check above skips this when the fragment has no view yet or any more.
            MenuNoticeManager menuNoticeManager = ((MainActivityBase) getActivity()).getMenuNoticeManager();
            menuNoticeManager.updateMenuView(getView());
        }
    }

    /**
     * Asks the host to hide this fragment by its runtime class.
     */
    public void close() {
        ((MainActivityBase) getActivity()).hideFragment(getClass());
    }

    /**
     * Static form for callers that hold only an Activity, such as MenuNoticeManager;
     * non-MainActivityBase activities are ignored.
     */
    public static void closeMenu(Activity activity) {
        if (activity instanceof MainActivityBase) {
            ((MainActivityBase) activity).hideFragment(MenuListFragment.class);
        }
    }

    // Newマーク非表示
    public void hideNewCheck() {
        newEventList.setVisibility(View.GONE);
    }

    public void onClickBookmark(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListBookmark(view);
        // Bookmark and recent spots close the menu after the host handles the tap.
        close();
    }

    public void onClickRecentSpots(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListRecentSpotList(view);
        close();
    }

    public void onClickMenuListSeasonSpecial(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListSeasonSpecial(view);
        // Season special, weather and Kyorisoku keep the menu open and refresh it with update()
        // instead.
        update();
    }

    public void onClickMenuListWeather(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListWeather(view);
        update();
    }

    public void onClickMenuListKyorisoku(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListKyorisoku(view);
        update();
    }

    /**
     * Share, settings and debug neither close nor refresh the menu.
     */
    public void onClickChare(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListShare(view);
    }

    public void onClickSettings(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListSettings(view);
    }

    public void onClickPresentcp(View view) {
        // The badge is hidden before the host handles the tap, so it disappears even if the menu
        // stays open.
        badgeNewPresentcp.setVisibility(View.GONE);
        ((MainActivityBase) getActivity()).onClickMenuPresentcp(view);
    }

    public void onClickMenuListDebug(View view) {
        ((MainActivityBase) getActivity()).onClickMenuListDebug(view);
    }
}
