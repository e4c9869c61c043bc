/*
 * Static hub for the app's campaign features: it holds three campaign-info singletons and,
 * depending on each one's period state, shows or hides menu entries, genre-search banners and
 * spot-detail blocks, wires their click handlers and opens the campaign WebView activities.
 * Spot-side calls find their campaign through getCampaignInfo, which matches a spot's eventKey
 * against the Hitsuji and Taizai ids only, so the map-replace notice is reached only through the
 * menu and the start-up checks. Actions hand off to WebView activities, the main activity's search
 * controller or alert dialogs, and are reported to the analytics tracker. The map-replace period
 * is fetched on a background thread by startCheckCampaignPeriod, which posts OnCheckedCpEvent when
 * it finishes. Taizai point claims also depend on the server date and the per-day counters kept by
 * TohoCpServerTimeManager and TaizaiPointsManager.
 */
package jp.co.belralor.android.app.maps.tohocp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nifcloud.mbaas.core.NCMBException;
import com.nifcloud.mbaas.core.NCMBObject;

import de.greenrobot.event.EventBus;

import java.util.Date;

import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MenuListFragment;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.poiditail.PoiDetailView;
import jp.co.belralor.android.app.maps.search.CustomGenre;
import jp.co.belralor.android.app.maps.search.GenreSearchFragment;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.tohocp.camera.PhotoFrameActivityV1;
import jp.co.belralor.android.app.maps.tohocp.views.ApplyFormWebview;
import jp.co.belralor.android.app.maps.tohocp.views.CampaignDetailWebview;
import jp.co.belralor.android.app.maps.tohocp.views.PointGetPopupViewTaizai;
import jp.co.belralor.android.app.maps.tohocp.views.PointWebview;
import jp.co.belralor.android.app.maps.tohocp.views.PresentListWebview;
import jp.co.belralor.android.app.maps.tohocp.views.WalkingAlertDialog;
import jp.co.belralor.android.app.maps.util.DeviceIDUtil;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.MyGATracker;

public class CampaignManager {

    /**
     * Empty marker event posted on the default EventBus once the period check in
     * startCheckCampaignPeriod has returned; subscribers use it as the signal to re-read the
     * map-replace period state.
     */
    public static class OnCheckedCpEvent {
    }

    private static boolean alreadyCheckedCampaignPeriod;
    /**
     * The three campaign singletons are fetched once, when the class initialises, and every method
     * here works through these references rather than fetching the instances again.
     */
    private final static CampaignInfo CP_HITSUJI = CampaignInfoHitsuji.getInstance();
    private final static CampaignInfo CP_TAIZAI = CampaignInfoTaizai.getInstance();
    private final static CampaignInfo CP_MAPREPLACE = CampaignInfoMapReplace.getInstance();


    /**
     * 開始日時、終了日時をネットから取得する
     */
    public static void startCheckCampaignPeriod() {
        // The period check runs on a plain background thread so the caller is not blocked while
        // the period is fetched; only the map-replace campaign is checked here, and Hitsuji and
        // Taizai periods are not refreshed by this call.
        new Thread(new Runnable() {
            // The event is posted from this worker thread after checkCpPeriod returns, so
            // greenrobot EventBus delivers it on this thread unless the subscriber asks for
            // main-thread delivery; UI updates in a subscriber depend on that mode.
            @Override
            public void run() {
                // map差し替えのお知らせの開始日時チェックのみでOKにする
                CP_MAPREPLACE.checkCpPeriod();

                // 開始日時・終了日時チェックのオワリ通知メッセージ
                EventBus.getDefault().post(new OnCheckedCpEvent());
            }
        }).start();

    }

    /**
     * Decides whether the menu shows the "new" icon for the map-replace notice, and records the
     * shown notice version as a side effect whenever it answers true.
     */
    public static boolean shouldShowNewIconOnMenu() {
        CampaignInfo campaignInfo = CP_MAPREPLACE;

        // Outside the map-replace period the icon is never shown, whatever the stored flags say.
        if (campaignInfo.isDuringCp()) {
            // The map-replace instance is fetched again with its concrete type, because
            // existsServiceStopFlag, isSameVersion and setShownNoticeVersion are not reached
            // through the CampaignInfo reference.
            CampaignInfoMapReplace mapReplaceInfo = CampaignInfoMapReplace.getInstance();
            // サービス停止引っかかれば表示ないので
            if (mapReplaceInfo.existsServiceStopFlag()) {
                // A service-stop flag suppresses the icon even during the period, matching the
                // menu code that hides the notice row in the same case.
                return false;

            } else {
                // 通知を表示したことがない場合は表示
                // バージョンが変更されていたら表示
                if (!campaignInfo.getPageShownFlag()) {
                    // First-time case: the notice page has never been opened, so the current
                    // version is stored and the icon shows. The page flag is left false, so later
                    // calls keep answering true until the page is opened from the menu.
                    mapReplaceInfo.setShownNoticeVersion();
                    return true;

                } else if (!mapReplaceInfo.isSameVersion()) {
                    // The page was read but the notice version changed. Clearing the page flag
                    // makes the menu's unread badge reappear, and storing the new version keeps
                    // this branch from firing again for the same version.
                    campaignInfo.setPageShownFlag(false);
                    mapReplaceInfo.setShownNoticeVersion();
                    return true;

                } else  {
                    // Page already opened and version unchanged, so no icon.
                    return false;
                }

            }

        } else {
            return false;
        }

    }

    /**
     * アクティビティ起動時に開始ダイアログ表示チェック
     */
    public static void showStartingDialogIfNeed(Activity activity) {
        // The period status of each campaign is logged before its dialog check, to show why a
        // dialog did or did not appear.
        MyUtils.logW("Hitsuji", CP_HITSUJI.getCpPeriodStatus() + "//");
        // Dialog checks run in a fixed order, Hitsuji then Taizai, with the map-replace
        // maintenance dialog last; each campaign object decides for itself whether its dialog is
        // due.
        CP_HITSUJI.showStartingDialogIfNeed(activity);
        MyUtils.logW("Hitsuji", CP_TAIZAI.getCpPeriodStatus() + "//");
        CP_TAIZAI.showStartingDialogIfNeed(activity);
        MyUtils.logW("MapReplace", CP_MAPREPLACE.getCpPeriodStatus() + "//");
        // Map-replace uses a separate maintenance-dialog check instead of the common
        // starting-dialog check.
        CP_MAPREPLACE.showStartingMaintenanceDialogIfNeed(activity);

    }

    /**
     * ピンのアイコンを指定する
     */
    public static Drawable getPinIcon(TohoCpSpot spot) {
        // The spot's eventKey selects the campaign; only Hitsuji and Taizai keys resolve, since
        // getCampaignInfo knows no others.
        MyUtils.logW("Hitsuji", spot.eventKey);
        final CampaignInfo campaign = getCampaignInfo(spot.eventKey);
        // The icon comes from the campaign object, so each campaign's pins share one drawable
        // source.
        return campaign.getPinIcon();

    }

    /**
     * メニュー項目を設置する
     */
    public static void updateMenuItems(final Activity activity, View settingView) {
        // バナー、検索ボタン
        final CampaignInfo cp1 = CP_HITSUJI;
        // Hitsuji menu wiring: during its period the banner block and search button are shown;
        // after it ends, but while the finished notice is still to be shown, the shared
        // information row is used instead.
        if (cp1.isDuringCp()) {
            // メニューバナーのアクションを追加
            View menuCp1 = settingView.findViewById(R.id.menu_block_hitsuji);
            // Layout blocks are only ever made visible here, never hidden, so their hidden state
            // has to come from the layout itself.
            menuCp1.setVisibility(View.VISIBLE);// 表示する
            View linkView = settingView.findViewById(R.id.menu_banner_cp_hitsuji);
            // The touch listener gives the banner image its pressed feedback, and the click
            // listener below does the navigation.
            linkView.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the detail page before closing the menu keeps the menu's activity
                    // reference valid while the Intent is started.
                    openCampaignDetailPageForWebView(activity, CP_HITSUJI);
                    MenuListFragment.closeMenu(activity);
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "メニュータップ", "バナータップ", 1);
                }
            });
            // 検索ボタンを追加
            View btnSearchSatellite = settingView.findViewById(R.id.menu_search_spot_hitsuji);
            btnSearchSatellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // スポット読み込み
                    searchCpSpots(activity, CP_HITSUJI, -1);
                    MenuListFragment.closeMenu(activity);
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "メニュータップ", "羊と鋼の森スポット検索", 1);
                }
            });
            // Recorded so the campaign knows its menu entry has been shown; debugResetDialogFlag
            // clears this flag again.
            cp1.setMenuShownFlag(true);

        } else if (cp1.isFinishedAndShowingInfoCp()){
            // menuListInfromation, its separator and menu_text_information_cp_finished are shared
            // with the Taizai finished branch, so when both campaigns are in the finished-notice
            // state the Taizai text and click listener set later replace these.
            View menuCp = settingView.findViewById(R.id.menuListInfromation);
            menuCp.setVisibility(View.VISIBLE);// 表示する
            View menuCpSeparator = settingView.findViewById(R.id.menuSeparatorInfromation);
            menuCpSeparator.setVisibility(View.VISIBLE);// 表示する
            TextView infoText = (TextView) settingView.findViewById(R.id.menu_text_information_cp_finished);
            infoText.setText("羊と鋼の森CP終了しました");
            menuCp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCampaignDetailPageForWebView(activity, CP_HITSUJI);
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "メニュータップ", "終了ページ遷移", 1);
                    MenuListFragment.closeMenu(activity);
                }
            });

        }
        // The Taizai check is independent of the Hitsuji one, but its else-chain also gates the
        // map-replace notice: that notice is considered only when Taizai is neither running nor in
        // its finished-notice state.
        final CampaignInfo cp2 = CP_TAIZAI;
        if (cp2.isDuringCp()) {
            // メニューバナーのアクションを追加
            View menuCp2 = settingView.findViewById(R.id.menu_block_taizai);
            menuCp2.setVisibility(View.VISIBLE);// 表示する
            View linkView = settingView.findViewById(R.id.menu_banner_cp_taizai);
            linkView.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCampaignDetailPageForWebView(activity, CampaignManager.CP_TAIZAI);
                    MenuListFragment.closeMenu(activity);
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "メニュータップ", "バナータップ", 1);
                }
            });
            // 検索ボタンを追加
            View btnSearchSeven = settingView.findViewById(R.id.menu_search_spot_taizai);
            btnSearchSeven.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The campaign is passed as CampaignManager.CP_TAIZAI, the same static field
                    // referenced elsewhere as CP_TAIZAI.
                    searchCpSpots(activity, CampaignManager.CP_TAIZAI, -1);
                    MenuListFragment.closeMenu(activity);
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "メニュータップ", "七つの大罪スポット検索", 1);
                }
            });
            cp2.setMenuShownFlag(true);

        } else if (cp2.isFinishedAndShowingInfoCp()){
            // お知らせブロックに終了のお知らせを表示
            View menuCp = settingView.findViewById(R.id.menuListInfromation);
            menuCp.setVisibility(View.VISIBLE);// 表示する
            View menuCpSeparator = settingView.findViewById(R.id.menuSeparatorInfromation);
            menuCpSeparator.setVisibility(View.VISIBLE);// 表示する
            TextView infoText = (TextView) settingView.findViewById(R.id.menu_text_information_cp_finished);
            infoText.setText("七つの大罪CP終了しました");
            menuCp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCampaignDetailPageForWebView(activity, CampaignManager.CP_TAIZAI);
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "メニュータップ", "終了ページ遷移", 1);
                    MenuListFragment.closeMenu(activity);
                }
            });

        } else {
            // Map-replace notice: shown only inside its period and without a service-stop flag; in
            // both other cases the row and the separator are hidden.
            CampaignInfo cp3 = CP_MAPREPLACE;
            if (cp3.isDuringCp()) {
                // 「マップ差し替えのお知らせ」はサービス停止でない時だけ表示する
                CampaignInfoMapReplace infoMapReplace = CampaignInfoMapReplace.getInstance();

                if (!infoMapReplace.existsServiceStopFlag()) {
                    // 未読マーク表示
                    View menuCpBadge = settingView.findViewById(R.id.menuListInfromationMapreplaceBadge);
                    // The unread badge is the inverse of the page-shown flag.
                    // shouldShowNewIconOnMenu clears that flag when the notice version changes,
                    // which brings the badge back.
                    menuCpBadge.setVisibility(cp3.getPageShownFlag() ? View.INVISIBLE : View.VISIBLE);
                    // 中身表示
                    View menuCp = settingView.findViewById(R.id.menuListInfromationMapreplace);
                    menuCp.setVisibility(View.VISIBLE);// 表示する
                    View menuCpSeparator = settingView.findViewById(R.id.menuSeparatorInfromation);
                    menuCpSeparator.setVisibility(View.VISIBLE);// 表示する
                    // タイトル表示
                    TextView infoText = (TextView) settingView.findViewById(R.id.menuListInfromationTitle);
                    // The row title comes from the map-replace object rather than a fixed string.
                    infoText.setText(infoMapReplace.getTitle());

                    menuCp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flavor check is passed to openUrlByBrowser so it can treat the
                            // APPPASS flavor differently when opening the notice URL.
                            Boolean isAppPass = FlavorConfig.flavor == Flavor.APPPASS;
                            MyUtils.openUrlByBrowser(activity, CP_MAPREPLACE.getCampaignUrl(), isAppPass);
                            // Marking the page as shown right after launching the browser means
                            // the badge and the "new" icon are cleared on the next menu update
                            // even if the page fails to load.
                            CP_MAPREPLACE.setPageShownFlag(true);
                            MyGATracker.DEFAULT.trackEvent(CP_MAPREPLACE.getGAGategory(), "メニュータップ", "お知らせ", 1);
                            MenuListFragment.closeMenu(activity);
                            // Only the main activity has a "new" icon to hide; in other activities
                            // this step is skipped.
                            if (activity instanceof MainActivityBase) {
                                ((MainActivityBase) activity).hideNewIcon();
                            }
                        }
                    });
                    // The shown flag is set only when the notice row is actually displayed, not in
                    // the service-stop or out-of-period branches.
                    cp3.setMenuShownFlag(true);

                } else {
                    // サービス停止
                    View menuCp = settingView.findViewById(R.id.menuListInfromationMapreplace);
                    // GONE rather than INVISIBLE, so the hidden row takes no space in the menu.
                    menuCp.setVisibility(View.GONE);// 非表示
                    View menuCpSeparator = settingView.findViewById(R.id.menuSeparatorInfromation);
                    menuCpSeparator.setVisibility(View.GONE);// 非表示
                }

            } else {
                // 日時範囲外のため非表示
                View menuCp = settingView.findViewById(R.id.menuListInfromationMapreplace);
                // Outside the period the row is hidden in the same way as for a service stop.
                menuCp.setVisibility(View.GONE);// 非表示
                View menuCpSeparator = settingView.findViewById(R.id.menuSeparatorInfromation);
                menuCpSeparator.setVisibility(View.GONE);// 非表示
            }

        }

    }

    /**
     * GenreSearchFragmentのバナーを表示
     */
    public static void updateGenreSearchView(final Activity activity, View genreSearchView) {
        // Genre-search banners: each campaign's block is shown only during its own period,
        // independently of the other; nothing is hidden here, so hidden is the layout default.
        final CampaignInfo cp1 = CP_HITSUJI;
        if (cp1.isDuringCp()) {
            // キャンペーンバナーのアクションを追加
            View cp1Banner = genreSearchView.findViewById(R.id.cp_block_hitsuji);
            // Makes the Hitsuji banner block visible; its banner and search button get their
            // handlers below.
            cp1Banner.setVisibility(View.VISIBLE);
            View linkView = genreSearchView.findViewById(R.id.banner_hitsuji);
            linkView.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCampaignDetailPageForWebView(activity, CP_HITSUJI);
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "周辺ジャンル検索", "バナータップ", 1);
                }
            });
            // 検索ボタンを追加
            View btnSearchSatellite = genreSearchView.findViewById(R.id.btn_search_hitsuji);
            btnSearchSatellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the search starts, the genre-search fragment is hidden so the map with
                    // the new campaign spots is in view. This only happens in MainActivityBase,
                    // the only activity type searchCpSpots acts on.
                    searchCpSpots(activity, CP_HITSUJI, -1);
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "周辺ジャンル検索", "羊と鋼の森スポット検索", 1);
                    if (activity instanceof MainActivityBase) {
                        MainActivityBase mainAcityivy = (MainActivityBase)activity;
                        mainAcityivy.hideFragment(GenreSearchFragment.class);
                    }
                }
            });
        }

        final CampaignInfo cp2 = CP_TAIZAI;
        // Same wiring as the Hitsuji block above, for the Taizai ids and analytics labels.
        if (cp2.isDuringCp()) {
            // キャンペーンバナーのアクションを追加
            View cp2Banner = genreSearchView.findViewById(R.id.cp_block_taizai);
            cp2Banner.setVisibility(View.VISIBLE);
            View linkView = genreSearchView.findViewById(R.id.banner_taizai);
            linkView.setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCampaignDetailPageForWebView(activity, CP_TAIZAI);
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "周辺ジャンル検索", "バナータップ", 1);
                }
            });
            // 検索ボタンを追加
            View btnSearchSeven = genreSearchView.findViewById(R.id.btn_search_taizai);
            btnSearchSeven.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same sequence as the Hitsuji button: start the spot search, log it, then
                    // hide the genre-search fragment.
                    searchCpSpots(activity, CP_TAIZAI, -1);
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "周辺ジャンル検索", "七つの大罪スポット検索", 1);
                    if (activity instanceof MainActivityBase) {
                        MainActivityBase mainAcityivy = (MainActivityBase)activity;
                        mainAcityivy.hideFragment(GenreSearchFragment.class);
                    }
                }
            });
        }

    }

    /**
     * キャンペーン詳細をWebViewで表示
     */
    public static void openCampaignDetailPageForWebView(Activity activity, CampaignInfo cpManager) {
        // WebViewで開く
        Intent i = new Intent(activity, CampaignDetailWebview.class);
        // Title, header colour and campaign id go into the Intent in every case; only the URL
        // depends on the period state.
        i.putExtra("KEY_WEB_VIEW_TITLE", cpManager.getWebViewDetailPageTitle());
        i.putExtra("KEY_WEB_VIEW_HEADER_COLOR", cpManager.getWebViewHeaderColor());
        i.putExtra("KEY_CAMPAIGN_ID", cpManager.getCampaignId());

        // During the period the detail URL is used; after it, while the finished notice is shown,
        // the terminated-page URL is used. In neither state no KEY_WEB_VIEW_URL extra is added,
        // but the activity is still started.
        if (cpManager.isDuringCp()) {
            i.putExtra("KEY_WEB_VIEW_URL", cpManager.getCampaignDetailPageUrl());
            MyGATracker.DEFAULT.trackEvent(cpManager.getGAGategory(), "キャンペーン詳細", "表示", 1);

        } else if (cpManager.isFinishedAndShowingInfoCp()) {
            i.putExtra("KEY_WEB_VIEW_URL", cpManager.getCampaignTerminatedPageUrl());
            MyGATracker.DEFAULT.trackEvent(cpManager.getGAGategory(), "キャンペーン詳細", "終了ページ表示", 1);
        }

        // Started without a request code, so no result comes back from the detail page.
        activity.startActivity(i);

    }

    /**
     * ポイント照会ページをWebViewで表示
     */
    public static void openPointPageForWebView(Activity activity, CampaignInfo cpManager) {
        // The point page is opened for a result with request code 300, which the calling activity
        // can match in onActivityResult.
        Intent i = new Intent(activity, PointWebview.class);
        i.putExtra("KEY_WEB_VIEW_TITLE", "ポイント確認");
        i.putExtra("KEY_WEB_VIEW_HEADER_COLOR", cpManager.getWebViewHeaderColor());
        i.putExtra("KEY_WEB_VIEW_URL", cpManager.getPointPageUrl());
        i.putExtra("KEY_CAMPAIGN_ID", cpManager.getCampaignId());
        activity.startActivityForResult(i, 300);
        // The points manager is looked up again by campaign id through getCampaignInfo, so this
        // step only resolves for the Hitsuji and Taizai ids.
        final PointsManager pointManager = getCampaignInfo(cpManager.getCampaignId()).getPointsManager();
        // The label records both point counters, for example 12 available and 3 applied gives
        // "所持:12_使用済み:3".
        MyGATracker.DEFAULT.trackEvent(cpManager.getGAGategory(), "ポイント確認", "所持:" + pointManager.getAvailablePt() + "_使用済み:" + pointManager.getAppliedPt(), 1);
    }

    /**
     * プレゼント応募ページをWebViewで表示
     */
    public static void openPresentPageForWebView(Activity activity, CampaignInfo cpManager, TohoCpSpot spot) {
        // Opens the present list page; the spot travels in the Intent so later steps (such as the
        // apply form) know where the user applied.
        Intent i = new Intent(activity, PresentListWebview.class);
        i.putExtra("KEY_WEB_VIEW_TITLE", "プレゼントに応募する");
        i.putExtra("KEY_WEB_VIEW_HEADER_COLOR", cpManager.getWebViewHeaderColor());
        i.putExtra("KEY_WEB_VIEW_URL", cpManager.getPresentListPageUrl());
        i.putExtra("KEY_CAMPAIGN_ID", cpManager.getCampaignId());
        // From the detail page a fresh, empty TohoCpSpot is passed here, because no map spot is
        // involved there.
        i.putExtra("KEY_PRESENT_APPLY_SPOT", spot);
        activity.startActivity(i);
        MyGATracker.DEFAULT.trackEvent(cpManager.getGAGategory(), "プレゼント一覧", "", 1);
    }

    /**
     * プレゼント応募フォームページをWebViewで表示
     */
    public static void openApplyFormPageForWebView(Activity activity, CampaignInfo cpManager,
                                                    String presentItemId, TohoCpSpot spot) {
        // Opens the apply form for one present; the present item id and spot are carried as extras
        // alongside the common WebView extras.
        Intent i = new Intent(activity, ApplyFormWebview.class);
        i.putExtra("KEY_WEB_VIEW_TITLE", "応募フォーム");
        i.putExtra("KEY_WEB_VIEW_HEADER_COLOR", cpManager.getWebViewHeaderColor());
        i.putExtra("KEY_WEB_VIEW_URL", cpManager.getApplyFormPageUrl());
        i.putExtra("KEY_CAMPAIGN_ID", cpManager.getCampaignId());
        i.putExtra("KEY_PRESENT_APPLY_SPOT", spot);
        // presentItemId identifies which present the form is for.
        i.putExtra("KEY_PRESENT_ITEM_ID", presentItemId);
        activity.startActivity(i);
        MyGATracker.DEFAULT.trackEvent(cpManager.getGAGategory(), "応募フォーム", "", 1);
    }

    /**
     * WebViewの応募ページでのアクションを処理する
     */
    public static boolean shouldOverrideUrlLoading(CampaignDetailWebview webview, String url) {
        // Routes special URLs clicked inside the campaign detail WebView. Order matters: each
        // campaign's custom prefix is checked before its mailto rule, and true is returned
        // whenever a branch takes the URL, false leaves it to normal loading.
        if (url.startsWith(CP_HITSUJI.getCustomUrlPrefixForWebView())) {
            // スポット検索のアクションを処理する
            if (url.contains("/spot_search")) {
                // The shared static MainActivityBase.instance is used instead of the WebView
                // activity, because the spot search has to run on the main map screen; the flag
                // set first asks it to close open fragments.
                MainActivityBase.instance.shouldCloseFragments = true;
                searchCpSpots(MainActivityBase.instance, CP_HITSUJI, -1);
                MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "キャンペーン詳細", "スポット検索タップ", 1);
                // Finishing the WebView returns the user to the map where the search results
                // appear.
                webview.finish();
            }
            // Any URL with the Hitsuji prefix counts as handled, even when no path matched, so it
            // is never loaded in the WebView.
            return true;

        } else if (url.startsWith("mailto") && url.contains("hitsuji")) {
            // お問い合わせメール
            startMail(webview, url, CP_HITSUJI.getInquryMailSubject(), CP_HITSUJI.getInquryMailBody());
            MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "キャンペーン詳細", "お問い合わせタップ", 1);
            return true;

        } else if (url.startsWith(CP_TAIZAI.getCustomUrlPrefixForWebView())) {
            // スポット検索、ポイント確認、プレゼント応募状況のアクションを処理する
            if (url.contains("/spot_search")) {
                MainActivityBase.instance.shouldCloseFragments = true;
                searchCpSpots(MainActivityBase.instance, CP_TAIZAI, -1);
                MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "キャンペーン詳細", "スポット検索タップ", 1);
                webview.finish();

            } else if (url.contains("/point")) {// ポイント画面
                // The WebView activity itself is the caller here, so the point page result
                // (request code 300) goes back to it.
                openPointPageForWebView(webview, CP_TAIZAI);
                MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "キャンペーン詳細", "ポイント確認タップ", 1);

            } else if (url.contains("/present_terminated")) {// プレゼントに応募する画面(終了後)
                // After the campaign has ended no map spot is involved, so an empty TohoCpSpot is
                // passed.
                openPresentPageForWebView(webview, CP_TAIZAI, new TohoCpSpot());
                MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "キャンペーン詳細", "プレゼント応募状況(終了後)タップ", 1);
            }
            // As with Hitsuji, unknown Taizai-prefixed paths are taken and dropped.
            return true;

        } else if (url.startsWith(CP_TAIZAI.getCampaignUrl())) {
            // Links under the Taizai campaign URL open in the external browser rather than inside
            // the WebView.
            Boolean isAppPass = FlavorConfig.flavor == Flavor.APPPASS;
            MyUtils.openUrlByBrowser(webview, url, isAppPass);
            return true;

        } else if (url.startsWith("mailto") && url.contains("tohan")) {
            // お問い合わせメール
            startMail(webview, url, CP_TAIZAI.getInquryMailSubject(), CP_TAIZAI.getInquryMailBody());
            MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "キャンペーン詳細", "お問い合わせタップ", 1);
            return true;

        } else {
            // Any other URL is left to the WebView to load normally.
            return false;
        }

    }

    /**
     * キャンペーンスポットを検索する
     */
    public static void searchCpSpots(Activity activity, CampaignInfo cpManager, int showIndex) {
        // Only the main map activity has a search controller and map, so for any other activity
        // the call does nothing; the showIndex argument is not read.
        if (activity instanceof MainActivityBase) {
            MainActivityBase mainActivity = (MainActivityBase) activity;
            // The controller is re-initialised with the current map manager before every search,
            // so it draws onto the live map view.
            mainActivity.searchResultController.onCreate(mainActivity, mainActivity.getMapViewManager());
            // スポットの読み込み実行;
            mainActivity.searchResultController.searchSpots(cpManager.getGenreObject());
            // The walking alert dialog is shown right after the search starts, for the same
            // campaign.
            final WalkingAlertDialog alertDialog = new WalkingAlertDialog(activity, cpManager);
            alertDialog.show();
        }
    }

    /**
     * お問い合わせのメール送信処理
     */
    private static void startMail(Activity activity, String url, String subject, String contentText) {
        // ACTION_SENDTO with the mailto URI as data asks the system for a mail app; the subject
        // and body are passed as the standard extras.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, contentText);
        activity.startActivity(intent);
    }

    /**
     * お問い合せのメールに表示する端末情報
     */
    static String createInquryInfomation(Activity activity) {
        // Builds the device-information string for inquiry mails from seven underscore-joined
        // fields: app version, purchase flag as 1 or 0, account id, brand, model, SDK level and
        // device GUID, e.g. "<version>_1_<id>_<brand>_<model>_28_<guid>" for a purchased install
        // on SDK 28.
        String info = String.format("%s_%d_%s_%s_%s_%s_%s",
                MyUtils.getVersionNameCode(activity),
                AccountUtil.isGwPurchase(activity) ? 1 : 0,
                AccountUtil.getGwBelralorId(activity),
                Build.BRAND,
                Build.MODEL,
                Integer.toString(Build.VERSION.SDK_INT),
                DeviceIDUtil.getStandardGUID(activity));
        // The joined string is passed through MyUtils.get64Str before returning, so callers
        // receive that encoded form, not the raw text.
        return MyUtils.get64Str(info);
    }

    /**
     * そのピンがキャンペーンのスポットかどうか
     */
    public static boolean checkCpSpot(BaseSpot spot) {
        // A spot counts as a campaign spot only if it is a TohoCpSpot and its eventKey resolves to
        // Hitsuji or Taizai; map-replace is never matched.
        if (spot instanceof TohoCpSpot) {
            TohoCpSpot tohoCpSpot = (TohoCpSpot) spot;
            CampaignInfo info = getCampaignInfo(tohoCpSpot.eventKey);
            return info != null;

        } else {
            return false;
        }
    }

    /**
     * PoiDetailViewに必要な情報を追加
     */
    public static void updatePoiDetailView(MainActivityBase activity, View rootView, final TohoCpSpot spot,
                                           final PoiDetailView poiDetailView, final FrameLayout fragmentRootView) {
        // 羊と鋼の森の初期化
        final CampaignInfo cp1 = CP_HITSUJI;
        // The two campaign blocks below are independent checks on the spot's eventKey; a spot
        // whose key matches neither leaves both blocks as the layout has them.
        if (cp1.getCampaignId().equals(spot.eventKey)) {
            // The analytics label combines spot code, prefecture and name, for example
            // "<code>：<pref>：<name>", and is reused by every handler in this block.
            String gaLabel = spot.getCode() + "：" + spot.prefName + "：" + spot.getName();// スポットの分かる部分
            MyGATracker.DEFAULT.trackEvent(cp1.getGAGategory(), "スポット詳細:表示", gaLabel, 1);
            // 羊と鋼の森
            View hitsujBlock = rootView.findViewById(R.id.poi_cp_block_hitsuji);
            hitsujBlock.setVisibility(View.VISIBLE);
            hitsujBlock.findViewById(R.id.hitsuji_banner).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            hitsujBlock.findViewById(R.id.hitsuji_banner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs the banner tap with the spot label, then opens the Hitsuji detail page.
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "スポット詳細:バナータップ", gaLabel, 1);
                    // キャンペーンページへ
                    openCampaignDetailPageForWebView(activity, CP_HITSUJI);
                }
            });
            // 写真を撮るボタン
            hitsujBlock.findViewById(R.id.camera_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The photo button first checks that the map centre is within the spot's
                    // radius; outside it only a dialog is shown and the camera is not started.
                    if (!withinSpotArea(activity, spot)) {// エリア外ならアラートして処理中止
                        MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "写真を撮る（もっと近づいてください）", gaLabel, 1);

                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setMessage("もっと近づいてください")
                                .setPositiveButton("OK", null)
                                .setCancelable(false)
                                .show();
                        return;// ここで処理抜ける

                    }
                    MyGATracker.DEFAULT.trackEvent(CP_HITSUJI.getGAGategory(), "写真を撮る（スポット集計）", gaLabel, 1);

                    // カメラ処理
                    String frameName = spot.frame == null ? "default" : spot.frame;
                    Intent intent = new Intent(activity, PhotoFrameActivityV1.class);
                    intent.putExtra("frame", frameName);
                    activity.startActivity(intent);
                }
            });
        }
        // 七つの大罪の初期化
        final CampaignInfo cp2 = CP_TAIZAI;
        // Taizai block: banner, point check, point claim and present apply buttons.
        if (cp2.getCampaignId().equals(spot.eventKey)) {
            String gaLabel = spot.getCode() + "：" + spot.prefName + "：" + spot.getName();// スポットの分かる部分
            MyGATracker.DEFAULT.trackEvent(cp2.getGAGategory(), "スポット詳細:表示", gaLabel, 1);
            // 七つの大罪キャンペーン
            View s7Block = rootView.findViewById(R.id.poi_cp_block_taizai);
            s7Block.setVisibility(View.VISIBLE);
            s7Block.findViewById(R.id.taizai_banner).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            s7Block.findViewById(R.id.taizai_banner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "スポット詳細:バナータップ", gaLabel, 1);
                    // 七つの大罪ページへ
                    openCampaignDetailPageForWebView(activity, CP_TAIZAI);
                }
            });
            // ポイント確認ボタン
            s7Block.findViewById(R.id.point_chk_button_taizai).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            s7Block.findViewById(R.id.point_chk_button_taizai).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyGATracker.DEFAULT.trackEvent(CP_TAIZAI.getGAGategory(), "ポイント確認", gaLabel, 1);
                    // Opens the point page from the spot detail, with the same request code 300 as
                    // other callers.
                    openPointPageForWebView(activity, CP_TAIZAI);
                }
            });
            // ポイントもらう
            s7Block.findViewById(R.id.point_get_button_taizai).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            s7Block.findViewById(R.id.point_get_button_taizai).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog covers the server-time request and is dismissed first
                    // thing in the callback, whatever the outcome.
                    final ProgressDialog dlg = new ProgressDialog(activity);
                    dlg.show();
                    CP_TAIZAI.getTimeManager();
                    // Point claims rely on the server date, not the device clock, so a changed
                    // date can be detected before points are granted.
                    TohoCpServerTimeManager.getInstance().checkDateChanged(new TohoCpServerTimeManager.DateCheckedListener() {
                        @Override
                        public void onChecked(Date date, boolean isChanged) {
                            dlg.dismiss();
                            // Daily counters are reset against the server date before any check,
                            // so the limit and already-claimed checks below use the current day.
                            TaizaiPointsManager.getInstance().resetDailyGottenDataIfNeed(date);
                            // Checks run in a fixed order and only the first failure is shown:
                            // date changed, daily spot limit reached, spot already claimed today,
                            // too far away; only when all pass is the point claimed.
                            if (isChanged) {
                                showDateChangedAlert(activity);
                                // After a date change the detail view is closed and the spot
                                // overlays reset, because the loaded spots belong to the previous
                                // day.
                                closeAndResetSearch(poiDetailView);

                            } else if (!TaizaiPointsManager.getInstance().canGetMoreSpots()) {
                                showMaxSpotsAlert(activity, CP_TAIZAI);
                            } else if (TaizaiPointsManager.getInstance().isTodayGotten(spot)) {
                                showDateAlert(activity, CP_TAIZAI);
                            } else if (!canGetPoint(activity, spot)) {
                                showDistanceAlert(activity);
                            } else {
                                // The server date is passed on so the claim is recorded against
                                // the same day that the checks used.
                                PointGetPopupViewTaizai.executeGetPoint(poiDetailView, spot, fragmentRootView, date);
                            }
                        }
                    });
                }
            });
            // プレゼントに応募する
            s7Block.findViewById(R.id.apply_button_taizai).setOnTouchListener(ImageButtonUtil.createOnTouchListner());
            s7Block.findViewById(R.id.apply_button_taizai).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applying for a present requires only the distance check; the date and
                    // daily-limit checks used for point claims are not made here.
                    if (!canGetPoint(activity, spot)) {
                        showDistanceAlert(activity);
                    } else {
                        openPresentPageForWebView(activity, CP_TAIZAI, spot);
                    }
                }
            });
        }
    }

    /**
     * キャンペーン写真機能に使う
     */
    public static boolean withinSpotArea(MainActivityBase activity, TohoCpSpot spot) {
        // The spot's distance value is read as the pickup radius, and the map centre, not the
        // device location, is what gets measured.
        final double pickUpRadius = Double.valueOf(spot.distance);
        // Without a map centre the result is false, so the photo button shows the "too far"
        // dialog.
        if (activity.getMapViewManager().getMapCenter() == null) {
            return false;
        }

        // Inclusive comparison: with a radius of 100 a distance of exactly 100 passes, 100.1 does
        // not.
        return MyUtils.getDistance(activity.getMapViewManager().getMapCenter(), spot.getGeoPoint()) <= pickUpRadius;
    }

    /**
     * 設定ページメニューリストのダイアログ表示フラグをリセットする;
     */
    public static void debugResetDialogFlag() {
        // Only Hitsuji flags are cleared, so its menu and starting dialog act as if never shown;
        // Taizai and map-replace flags stay as they are.
        CP_HITSUJI.setMenuShownFlag(false);
        CP_HITSUJI.saveStartDialogChecked(false);
    }

    /**
     * イベントキーに対応するキャンペーン情報を返す
     */
    public static CampaignInfo getCampaignInfo(String eventKey) {
        // Only Hitsuji and Taizai ids are matched; any other key, including null, gives null,
        // since String.equals(null) is false.
        if (CP_HITSUJI.getCampaignId().equals(eventKey)) {
            return CP_HITSUJI;

        } else if (CP_TAIZAI.getCampaignId().equals(eventKey)) {
            return CP_TAIZAI;

        } else {
            return  null;
        }

    }

    public static Integer debugDistance = -1;

    /**
     * Used after a server date change to drop spots loaded for the previous day.
     */
    private static void closeAndResetSearch(PoiDetailView poiDetailView) {
        // 一覧表示と両方表示してるのでしまう必要あり
        poiDetailView.hide();
        // 周辺ボタンを押しなおしてもらう
        SpotOverlayStateManager.getInstance().reset();
        // Both resets are needed: the general overlay state and the campaign-spot viewing state,
        // so the user has to press the nearby-search button again.
        SpotOverlayStateManager.getInstance().resetTohoCpSpotViewing();
    }

    /**
     * 距離的にポイントが得られるかチェック
     */
    private static boolean canGetPoint(MainActivityBase activity, TohoCpSpot spot) {
        // Same map-centre distance test as withinSpotArea, used here for point claims and present
        // applications.
        final double pickUpRadius = Double.valueOf(spot.distance);
        // Without a map centre the answer is false, so the distance alert is shown.
        if (activity.getMapViewManager().getMapCenter() == null) {
            return false;
        }

        return MyUtils.getDistance(activity.getMapViewManager().getMapCenter(), spot.getGeoPoint()) <= pickUpRadius;
    }
    /**
     * アラート:日付が変わったので
     */
    private static void showDateChangedAlert(MainActivityBase activity) {
        // Not cancelable, so the user has to press OK before searching again.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("日付が変わったのでスポット情報が変更されました。再度検索してください。")
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }
    /**
     * アラート:1日の獲得スポット数上限
     */
    private static void showMaxSpotsAlert(MainActivityBase activity, CampaignInfo cp) {
        // The reset hour shown is the first element of getDaySwitchTime, so that array must hold
        // at least one value; the prefix comes before it, for example an hour of 4 ends the
        // message with "4時に更新されます。".
        String prefix = cp.getDaySwitchPrefix();
        int daySwitchHour = cp.getDaySwitchTime()[0];
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("ポイントは1日20ヶ所のスポットで獲得できます。" + prefix + daySwitchHour + "時に更新されます。")
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }
    /**
     * アラート:本日獲得済み
     */
    private static void showDateAlert(MainActivityBase activity, CampaignInfo cpManager) {
        // Built like the daily-limit message, with the same prefix and reset hour from the
        // campaign.
        String prefix = cpManager.getDaySwitchPrefix();
        int daySwitchHour = cpManager.getDaySwitchTime()[0];
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("このスポットはポイントゲット済みです。\nポイントゲットは1スポットにつき1日1回です。" + prefix + daySwitchHour + "時に更新されます。")
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }
    /**
     * アラート:距離不足
     */
    private static void showDistanceAlert(MainActivityBase activity) {
        // The same "move closer" message as the photo button, shared by point claims and present
        // applications.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("もっと近づいてください")
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }

    /**
     * プレゼント応募完了報告
     */
    public static boolean submitPresentApplyInfo(Context context, String presentItemId, String name, String email, int count, String presentName, TohoCpSpot spot) {

        // Saves a present application as one NCMBObject in the campaign's own data class, found
        // through the spot's eventKey.
        CampaignInfo manager = getCampaignInfo(spot.eventKey);
        final NCMBObject testData = new NCMBObject(manager.getNCMBClass());

        try {
            // The device GUID is stored with each record, so every application is tied to the
            // device it came from.
            testData.put("deviceId", DeviceIDUtil.getStandardGUID(context));
            testData.put("itemId", presentItemId);
            testData.put("name", name);
            testData.put("email", email);
            testData.put("count", count);
            testData.put("presentName", presentName);
            testData.put("spotId", spot.getCode());
            testData.put("spotName", spot.getName());
            // Spot code, name and prefecture code record where the application was made.
            testData.put("prefCode", spot.prefcode);

            // save() finishes before this method returns; a failure surfaces as NCMBException and
            // is reported as false.
            testData.save();

            return true;

        } catch (NCMBException e) {
            // Only NCMBException is caught; other runtime exceptions pass to the caller.
            e.printStackTrace();

            return false;
        }

    }

    /**
     * Like searchCpSpots, but the caller passes the main activity directly and can limit the
     * search to present spots; the walking dialog always uses the campaign found from eventKey.
     */
    public static void searchCampaignSpots(MainActivityBase mainActivity, boolean isPresentSpotsOnly, String eventKey) {
        CampaignInfo manager = CampaignManager.getCampaignInfo(eventKey);

        // スポットを表示
        mainActivity.searchResultController.onCreate(mainActivity, mainActivity.getMapViewManager());
        // スポットの読み込み実行;
        mainActivity.searchResultController.searchSpots(isPresentSpotsOnly ? CustomGenre.TOHO_CAMPAIGN_SPOT_PRESENT_ONLY : manager.getGenreObject());

        // ダイヤログを表示
        final WalkingAlertDialog alertDialog = new WalkingAlertDialog(mainActivity, manager);
        // The dialog is shown right after the search starts, as in searchCpSpots.
        alertDialog.show();
    }

    /**
     * Handles a compensation link for Taizai points. It returns silently outside the campaign
     * period or for paths without "/point_sup"; only an event mismatch shows an alert.
     */
    public static void conpensatePointByUrl(Context context, Uri uri) {
        CampaignInfo cp = CP_TAIZAI;
        if (!cp.isDuringCp()) {
            return;
        }

        if (!uri.getPath().contains("/point_sup")) {
            return;
        }

        String eventKey = uri.getQueryParameter("event");
        // The event query value is upper-cased before comparing, so "event=xyz" matches a campaign
        // id "XYZ"; a missing event parameter counts as invalid.
        if (eventKey == null || !cp.getCampaignId().equals(eventKey.toUpperCase())) {
            showAlert(context, "このURLは無効です。");
            return;
        }

        // Passing all checks hands the whole URI to the points manager, which reads the rest of
        // the compensation data from it.
        cp.getPointsManager().conpensatePoint(context, uri);

    }
    /**
     * Unlike the other alerts in this class this dialog stays cancelable, and it takes a Context
     * so callers outside an activity can use it.
     */
    public static void showAlert(Context context, String text) {
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }

}
