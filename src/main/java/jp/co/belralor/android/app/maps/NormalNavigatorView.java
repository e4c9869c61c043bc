/*
 * Builds the map screen's top navigation bar as a FrameLayout that hosts an inflated
 * NavigatorLayout. The constructor calls updateLayout, which rebuilds the child through resetView
 * and, after a short delay, sizes it and runs update to apply the open or closed state and the
 * keyword text. The slide-in flag normalNavigatorSideIn is the shared state: the arrow click flips
 * it after starting the slide, and scrollFinished reads it to pick the arrow icon. Button clicks
 * log an analytics event and then ask MainActivityBase to open keyword search or a fragment.
 */
package jp.co.belralor.android.app.maps;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.mywidgets.NavigatorLayout;
import jp.co.belralor.android.app.maps.search.GenreSearchFragment;
import jp.co.belralor.android.app.maps.search.RouteSearchInputFragment;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.util.MyGATracker;

/**
 * 「地図画面」の上部ナビゲーション
 */
public class NormalNavigatorView extends FrameLayout implements NavigatorLayout.ScrollFinishedListener {

    // ビューの割り当てとクリック処理は NormalNavigatorView$$ViewBinder で行う
    TextView keywordTextView;
    View keywordClearIcon;
    ImageView arrowView;
    ImageView newEventMenu;

    /**
     * Replaced on every resetView; update and scrollFinished return early while it is null.
     */
    private NavigatorLayout normalNavigatorLayout;

    private MainActivityBase mainActivity;

    // ナビゲーションバーが表示(スライドイン)されているか.
    private boolean normalNavigatorSideIn = true;

    // レイアウト更新を遅延実行するハンドラ
    private Handler handler = new Handler();

    /**
     * Duration passed to slideIn and slideOut for a tapped toggle. update passes 0 instead, so
     * restoring the state after a rebuild does not animate.
     */
    private static final int SLIDE_TIME = 200;

    private String keyword;

    /**
     * コンストラクタ
     *
     * @param mainActivity
     */
    public NormalNavigatorView(MainActivityBase mainActivity) {
        super(mainActivity.getApplicationContext());
        this.mainActivity = mainActivity;
        updateLayout();
    }

    /**
     * 内容と見た目を更新する.
     */
    public void resetView() {
        // Unbinding and removing the old children first keeps the bound fields and click handlers
        // on the freshly inflated layout, so resetView can be called repeatedly.
        ButterKnife.unbind(this);
        this.removeAllViews();
        // Inflated without a parent, so the XML root's layout parameters are not applied and
        // addView gives it FrameLayout defaults.
        normalNavigatorLayout = (NavigatorLayout) LayoutInflater.from(getContext()).inflate(R.layout.normal_navigator_layout, null);
        this.addView(normalNavigatorLayout);
        ButterKnife.bind(this);
        // Must follow the bind call, since arrowView is only set there.
        normalNavigatorLayout.setArrowImageView(arrowView);
        normalNavigatorLayout.setScrollFinishedListener(this);
        // Each rebuild re-checks the campaign flag before showing the badge.
        if(CampaignManager.shouldShowNewIconOnMenu()){
            showNewIcon();
        }
    }

    /**
     * レイアウトを作り直して更新する.
     */
    public void updateLayout() {
        resetView();
        // ナビゲータ部分の"閉じる"アイコンサイズを取得し、"開く"アイコンのスペースとする
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int screenWidth = display.getWidth();
                int iconWidth = BitmapFactory.decodeResource(getResources(), R.drawable.header_close).getWidth();
                normalNavigatorLayout.setWidth(screenWidth - iconWidth);
                update();
            }
        }, 100);
    }

    /**
     * ナビゲーションバーが表示(スライドイン)されているか.
     *
     * @return ナビゲーションバーが表示されいるか
     */
    public boolean isNormalNavigatorSlideIn() {
        return normalNavigatorSideIn;
    }

    /**
     * ナビゲーションバーの状態を書き換える.
     *
     * @param isSlideIn ナビゲーションバーを表示する場合はtrue
     */
    public void setNormalNavigatorSlideIn(boolean isSlideIn) {
        this.normalNavigatorSideIn = isSlideIn;
    }

    /**
     * ナビゲーション部分を更新する.
     */
    public void update() {
        if (normalNavigatorLayout == null) {
            return;
        }
        if (isNormalNavigatorSlideIn()) {
            normalNavigatorLayout.slideIn(0);
        } else {
            normalNavigatorLayout.slideOut(0);
        }
        showKeyword();
    }

    /**
     * ナビゲータ部分の"開閉"ボタンをクリックしたときの表示状態を切り替える.
     */
    public void onClickNormalNavigatorArrow(View view) {
        // Taps during a running slide are ignored, so the flag and the visible position stay in
        // step.
        if (!normalNavigatorLayout.isScrollFinished()) {
            return;
        }
        boolean isSlideIn = isNormalNavigatorSlideIn();
        if (isSlideIn) {
            normalNavigatorLayout.slideOut(SLIDE_TIME);
            MyGATracker.DEFAULT.trackEvent("上部ナビゲーション", "収納", "", 1);
        } else {
            normalNavigatorLayout.slideIn(SLIDE_TIME);
            MyGATracker.DEFAULT.trackEvent("上部ナビゲーション", "展開", "", 1);

        }
        // The flag is flipped after the slide starts, so when scrollFinished fires it already
        // holds the new state and picks the matching arrow.
        setNormalNavigatorSlideIn(!isSlideIn);
    }

    // NavigatorLayout.ScrollFinishedListener
    @Override
    public void scrollFinished() {
        if (normalNavigatorLayout == null) {
            return;
        }
        // true means the bar is open, so the close arrow is shown; false shows the open arrow.
        if (normalNavigatorSideIn) {
            normalNavigatorLayout.setupCloseArrow();
        } else {
            normalNavigatorLayout.setupOpenArrow();
        }
    }

    /**
     * キーワード文字列をセットする.
     *
     */
    public void setKeyword(String keyword) {
        // null means no keyword. Nothing is redrawn here, so callers must follow with showKeyword
        // or update.
        this.keyword = keyword;
    }

    /**
     * キーワード文字列を表示する.
     */
    public void showKeyword() {
        // With no keyword the box shows a grey placeholder and hides the clear icon. Any non-null
        // string is shown in black with the clear icon.
        if (keyword == null) {
            keywordTextView.setTextColor(Color.parseColor("#BBBBBB"));
            keywordClearIcon.setVisibility(View.GONE);
            keywordTextView.setText("キーワード");
        } else {
            keywordTextView.setTextColor(Color.BLACK);
            keywordClearIcon.setVisibility(View.VISIBLE);
            keywordTextView.setText(keyword);
        }
    }

    public void showNewIcon(){
        newEventMenu.setVisibility(View.VISIBLE);
    }

    public void hideNewIcon(){
        newEventMenu.setVisibility(View.GONE);
    }

    public void onClickKeywordBox() {
        MyGATracker.DEFAULT.trackEvent("上部ナビゲーション", "検索窓タップ", "", 1);
        // キーワード検索を開く
        this.mainActivity.setKeywordSearchViewShowing(true);
    }

    public void onClikGenreButton() {
        MyGATracker.DEFAULT.trackEvent("上部ナビゲーション", "ジャンル", "", 1);
        this.mainActivity.showFragment(GenreSearchFragment.class, null);
    }

    public void onClickRouteButton() {
        MyGATracker.DEFAULT.trackEvent("上部ナビゲーション", "ルート", "", 1);
        this.mainActivity.showFragment(RouteSearchInputFragment.class, null);
    }

    public void onClickMenuButton() {
        MyGATracker.DEFAULT.trackEvent("上部ナビゲーション", "メニュー", "", 1);
        this.mainActivity.showFragment(MenuListFragment.class, null);
    }


    public void onClickKeywordClearIcon() {
        // Overlay state and spot markers are reset before the keyword is cleared, and the
        // keyword-search controller is reset last.
        SpotOverlayStateManager.getInstance().reset();
        this.mainActivity.getMapViewManager().getSimplePointOverlay().resetSpot();
        // The event category and label are both built from the activity's current screen name.
        MyGATracker.DEFAULT.trackEvent(this.mainActivity.gaScreenName(),
                this.mainActivity.gaScreenName() + "：キーワードクリア", "", 1);

        this.setKeyword(null);
        this.showKeyword();
        // キーワード検索のクリアアクションを実行
        this.mainActivity.getKeywordSearchController().resetView();
    }

    public float getNavigatorHeight() {
        // The background view's height is 0 until the layout has been measured and laid out.
        return findViewById(R.id.normalNavigatorBackbround).getHeight();
    }

}
