/*
 * Base for screens shown by MyFragmentManager that pick their transition from two optional
 * animation resource ids. A null id selects no transition, and a set id selects the open or close
 * transit; onCreateAnimation then loads that resource when the fragment manager asks for an
 * animation. Subclasses also supply onShow, which the manager calls with the extra data after a
 * show, and a screen name string.
 */
package jp.co.belralor.android.app.maps;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragmentの画面表示アニメーションを司る。
 */
public abstract class MyFragment extends Fragment {

    /**
     * 画面表示用アニメ。noneならnull
     */
    private Integer openAnimRes;
    /**
     * 画面非表示用アニメ。noneならnull
     */
    private Integer closeAnimRes;

    /**
     * アニメではなく単純表示したい場合はこちらを使う。
     */
    protected MyFragment() {
        // With both ids null, transitTypeOpen and transitTypeClose return TRANSIT_NONE and no
        // animation resource is ever loaded.
        this(null, null);
    }

    /**
     * Either argument may be null to turn off the animation for just that direction.
     */
    protected MyFragment(Integer openAnimRes, Integer closeAnimRes) {
        this.openAnimRes = openAnimRes;
        this.closeAnimRes = closeAnimRes;
    }



    /**
     * このフラグメントの表示に呼ばれる。
     *
     * 画面表示をするためには呼出側で
     * transaction.setTransition(transitTypeOpen());をする必要あり。
     */
    public int transitTypeOpen() {
        if (openAnimRes == null) {
            return FragmentTransaction.TRANSIT_NONE;
        } else {
            return FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
        }
    }

    /**
     * このフラグメントの非表示に呼ばれる。
     *
     * 画面表示をするためには呼出側で
     * transaction.setTransition(transitTypeClose());をする必要あり。
     */
    public int transitTypeClose() {
        if (closeAnimRes == null) {
            return FragmentTransaction.TRANSIT_NONE;
        } else {
            return FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
        }

    }

    /**
     * FragmentにAnimationを適用。
     *
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation result;
        // loadAnimation takes an int, so the matching id is unboxed here; transitTypeOpen and
        // transitTypeClose produce these transits only when that id is set.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            // Fragmentがポップアップされる時にかかるAnimation。
           result = AnimationUtils.loadAnimation(getActivity(), openAnimRes);
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            // Fragmentが削除される時にかかるAnimation。
        result = AnimationUtils.loadAnimation(getActivity(), closeAnimRes);
        } else {
            // Any other transit, such as TRANSIT_NONE, falls back to the default Fragment
            // behaviour.
            result = super.onCreateAnimation(transit, enter, nextAnim);
        }

        return result;
    }

    public abstract void onShow(Object extraInfo);

    public abstract String getScreenNameForGA();
}
