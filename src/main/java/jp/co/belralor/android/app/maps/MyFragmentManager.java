/*
 * Shows and hides MyFragment screens inside one parent ViewGroup of an AppCompatActivity, keeping
 * one fragment instance per class, found by a tag made from its class name. showFragment creates,
 * reattaches or unhides the fragment, then commits a transaction with the fragment's open
 * transition. It moves the fragment to the top of an internal stack and posts onShow and the
 * listener callback to the handler. hideFragment hides by class with the close transition and
 * drops the fragment from the stack, so currentFragment is the most recently shown fragment not
 * hidden since.
 */
package jp.co.belralor.android.app.maps;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * このクラスを介する事によりMyFragmentのTransitionが実行されます。
 *
 */
public class MyFragmentManager {

    private AppCompatActivity activity;

    /**
     * MyFragmentを表示するための親ViewGroupを表します。
     */
    private ViewGroup fragmentRoot;

    /**
     * showFragment()の実行中、遷移完了後処理が終わるまでtrue。
     */
    private boolean isInTheActOfShowing;

    /**
     * 現在MyFragmentManagerによって表示されているフラグメントをインデックス順に管理する。
     */
    private List<MyFragment> showingFragmentStack = new ArrayList<MyFragment>();

    /**
     * MyFragmentを新たにshow()した際に通知する。
     */
    private OnShowFragmentListener listener;

    /**
     * Bound to the looper of the thread that builds the manager, which is where the posted show
     * callbacks run.
     */
    private Handler handler = new Handler();

    public MyFragmentManager(AppCompatActivity activity, ViewGroup fragmentRoot,
            OnShowFragmentListener listener) {
        this.activity = activity;
        this.fragmentRoot = fragmentRoot;
        this.listener = listener;
    }

    /**
     * 指定したフラグメントを表示する。
     * extraInfoは遷移完了後にMyFragment#onShow()へ渡される。
     *
     * @param extraInfo
     *            補間したい任意の情報。nullを設定した場合はMyFragment#onShow()をnullで受け取る。
     */
    public void showFragment(Class<? extends MyFragment> fragmentClass, final Object extraInfo) {

        // Set before any work and cleared only in the posted callback, so isInTheActOfShowing
        // stays true from this call until onShow and the listener have run; an exception from
        // newInstance leaves it true.
        isInTheActOfShowing = true;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        MyFragment frag = (MyFragment) fragmentManager.findFragmentByTag(makeTagOf(fragmentClass));
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (frag == null) {
            // 1.まだ無いならインスタンスを生成し、画面表示
            try {
                // Needs an accessible no-argument constructor; any failure is rethrown as an
                // unchecked exception.
                frag = fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Gives the root a fixed id so the transaction can add the fragment into this
            // container.
            fragmentRoot.setId(R.id.id_fragment_parent);
            transaction.add(fragmentRoot.getId(), frag, makeTagOf(fragmentClass));
        } else if (frag.getView() == null) {
            // 2.View破棄後にshowされた場合は付け直してフラグメント自身のViewを作り直す
            transaction.detach(frag).attach(frag);
        } else if (frag.getView().getParent() == null) {
            // Viewが親から外れている場合は再度フラグメント自身のViewを追加する
            fragmentRoot.addView(frag.getView());
        }

        if (frag.isHidden()) {
            // 3.非表示にされているなら表示化
            transaction.show(frag);
        }

        // ##### 共通命令 #####
        // 表示中フラグメントをViewの先頭に配置
        fragmentRoot.bringChildToFront(frag.getView());
        // アニメーションタイプを設定
        transaction.setTransition(frag.transitTypeOpen());
        // アニメーション実行、遷移命令
        transaction.commit();

        // 現在表示されているフラグメントとして積み上げ
        showingFragmentStack.remove(frag);
        // Removing first keeps one entry per fragment: showing A, then B, then A again leaves the
        // stack as [B, A].
        showingFragmentStack.add(frag);

        final MyFragment shownFragment = frag;

        // 遷移完了後の処理
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Posted rather than called directly, so onShow and the listener run on a later
                // turn of the handler's looper, after this method has returned.
                shownFragment.onShow(extraInfo);
                listener.onShowFragment(shownFragment, extraInfo);
                isInTheActOfShowing = false;
            }
        });
    }

    public boolean isInTheActOfShowing() {
        return isInTheActOfShowing;
    }


    /**
     * 指定したフラグメントを非表示にします。
     */
    public void hideFragment(Class<? extends MyFragment> fragmentClass) {

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(makeTagOf(fragmentClass));
        // Nothing to do for a class that was never shown; the stack is left unchanged.
        if (fragment == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Viewを非表示に変更。Animationがされている場合、その終了を待って非表示になる。
        transaction.hide(fragment);
        // アニメーションタイプを設定
        transaction.setTransition(((MyFragment) fragment).transitTypeClose());
        // アニメーション実行、遷移命令
        try {
            // The stack entry is removed only when commit succeeds; if commit throws, the error is
            // printed and the fragment stays current.
            transaction.commit();

            // 現在表示されているフラグメントから削除
            showingFragmentStack.remove(fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideCurrentFragment() {
        MyFragment currentFragment = currentFragment();
        if (currentFragment == null) {
            return;
        }
        // Hiding the top entry removes it from the stack, so the next call finds the fragment that
        // was shown before it.
        hideFragment(currentFragment.getClass());
    }

    /**
     * 現在表示中のフラグメントを返します。
     */
    public MyFragment currentFragment() {
        if (isShowingSomeFragment()) {
            // The last element is the most recently shown fragment.
            return showingFragmentStack.get(showingFragmentStack.size()-1);
        } else {
            return null;
        }
    }

    /**
     * 現在表示中のフラグメントが存在するなら true
     */
    public boolean isShowingSomeFragment() {
        return showingFragmentStack.size() > 0;
    }

    /**
     * 指定されたフラグメントが表示中ならtrue
     */
    public boolean isShowing(Class<? extends Fragment> fragmentClass) {
        // Asks the FragmentManager, not the stack, so a fragment hidden or shown outside this
        // class is judged by its actual state.
        FragmentActivity fAct = activity;
        FragmentManager manager = fAct.getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag(makeTagOf(fragmentClass));
        if (frag != null && !frag.isHidden()) {
            return true;
        }
        return false;
    }

    /**
     * クラス名をフラグメントのタグとして使う。
     */
    private String makeTagOf(Class<? extends Fragment> fragmentClass) {
        // The fully qualified class name gives one tag, and so one instance, per fragment class.
        return fragmentClass.getName();
    }

    public interface OnShowFragmentListener {
        void onShowFragment(Fragment fragment, Object extraInfo);
    }

    /**
     * 指定したクラスのMyFragmentを返します。
     */
    public MyFragment getMyFragment(Class<? extends Fragment> fragmentClass) {

        FragmentManager manager = activity.getSupportFragmentManager();
        // Returns null when no fragment of that class has been added; the cast expects the tagged
        // fragment to be a MyFragment.
        MyFragment fragment = (MyFragment) manager.findFragmentByTag(makeTagOf(fragmentClass));
        return fragment;
    }

}
