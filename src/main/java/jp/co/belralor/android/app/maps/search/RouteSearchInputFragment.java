/*
 * Runs the route search input screen: start and goal rows, a walk/drive tab pair with condition
 * buttons, and in drive mode a column of via rows interleaved with between rows, all feeding a
 * RouteSearchManager that starts the search. onAttach must run before onCreateView, because
 * building the views reads the manager and the first between row created there. The manager holds
 * the spots, type and conditions. inputViaViews and betweenAddingViews mirror its via list by
 * index and are renumbered after each insert or delete. Drive search is gated by
 * routeSearchEnabled, set by a premium check, and both searches share a three-second debounce; the
 * shared onClick and the row callbacks return early without network.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

import jp.co.belralor.android.app.maps.AccountUtil;
import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.route.NavigatingManager;
import jp.co.belralor.android.app.maps.route.RouteType;
import jp.co.belralor.android.app.maps.route.activity.RouteActivityManager;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.maps.util.AppConfig;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.FlavorUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.Tokyo2020;

public class RouteSearchInputFragment extends MyFragment
        implements View.OnClickListener, RouteInputLineView.OnClickButtonListener, RouteInputBetweenView.OnClickButtonListener, OnTouchScrollView.OnScrollChangedListener {

    /**
     * checkViaCount hides the add-via button once inputViaViews reaches this many rows and shows a
     * spacer in its place.
     */
    private static final int MAX_VIA = 3;

    /**
     * 有料道路利用
     */
    public static final int DRIVE_CONDTION1_USE_TOLL_ROAD = 0;

    /**
     * 有料道路を利用しない
     */
    public static final int DRIVE_CONDTION1_NOT_USE_TOLL_ROAD = 1;

    public static final int COLOR_GRAY = Color.parseColor("#cccccc");

    /**
     * Text put in the start box when the start is RouteRequestObject.CURRENT_PLACE; onResume
     * compares the box text against it.
     */
    private static String currentLocationString = "現在地";

    /**
     * Only stored and read through setShowView and isShowView; this class never changes any view
     * from it.
     */
    private boolean showView;

    private MainActivityBase mainActivity;
    /**
     * Replaced by setRequest; the handlers and listeners here read this field at call time, so
     * they see the new instance.
     */
    private RouteSearchManager manager;

    private LinearLayout mainLayout;
    private LinearLayout routeSearchDriveLayout;
    private LinearLayout routeSearchWalkLayout;
    private ImageView routeSearchDriveNotUseTollRoad;
    private ImageView routeSearchDriveUseTollRoad;
    private ImageView routeSearchWalkShort;
    private ImageView routeSearchWalkManyRoofs;
    private ImageView routeSearchWalkLittleStairs;
    private ImageView routeSearchDriveSearchButton;
    private ImageView routeSearchWalkSearchButton;
    private ImageView routeSearchDriveAddVia;
    private LinearLayout routeSearchDriveAddViaAlternativeSpace;
    private OnTouchScrollView routeSearchScrollView;

    private LinearLayout routeSearchKyorisokuLineLayout;
    private LinearLayout routeSearchKyorisokuTextLayout;
    private LinearLayout routeSearchKyorisokuLayout;

    private ImageView routeSearchDriveView;
    private ImageView routeSearchWalkView;

    private RouteInputLineView inputStart;
    private RouteInputLineView inputGoal;

    /**
     * Via rows in drive mode; row i matches the manager's via i, and each row's position equals
     * its index.
     */
    private List<RouteInputLineView> inputViaViews = new ArrayList<RouteInputLineView>();
    private RouteInputBetweenView betweenWalkView;
    private LinearLayout betweenDriveViews;
    /**
     * Kept one entry longer than inputViaViews: entry 0 sits above the first via, and entry i sits
     * below via i-1.
     */
    private List<RouteInputBetweenView> betweenAddingViews = new ArrayList<RouteInputBetweenView>();
    /**
     * Middle area of the form; onChangeType fills it with either the single walk between row or
     * the drive column.
     */
    private FrameLayout betweenFrame;

    /**
     * Premium-required dialog, built on the first failed check and shown again on later failures.
     */
    private AlertDialog dialog;


    /**
     * One of the DRIVE_CONDTION1_* values; it reaches the manager as setUseHiway only when a drive
     * search starts.
     */
    private int driveCondition1 = DRIVE_CONDTION1_USE_TOLL_ROAD;
    /**
     * Passed to the manager only in searchWalkRoute, so switching buttons alone changes nothing in
     * the manager.
     */
    private NavigatingManager.WalkSearchCondition walkCondition1 = NavigatingManager.WalkSearchCondition.SHORTER;

    /**
     * Becomes true only after a premium check passes, or at once in debug builds; searchDriveRoute
     * returns while it is false.
     */
    private boolean routeSearchEnabled;

    /**
     * Debounce flag set by either search and cleared by a Handler 3000 ms later, so repeated taps
     * within that window start one search.
     */
    private boolean searchStarted = false;

    @Override
    public String getScreenNameForGA() {
        return "ルート検索";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainActivityBase, or this cast throws ClassCastException. A fresh
        // manager defaults to WALK, and the between row added here is the top one that precedes
        // any via.
        mainActivity = (MainActivityBase) activity;
        manager = RouteSearchManager.createInstance(new RouteRequestObject());
        manager.setType(RouteType.WALK);

        betweenAddingViews.add(new RouteInputBetweenView(mainActivity, 0, this));
    }

    @Override
    public void onShow(Object data) {
        selectRouteSearch(manager.getType());
        onChangeType(manager.getType());

        // ルート検索条件の復帰
        if (manager.getType() == RouteType.DRIVE) {
            selectDriveCondition1(driveCondition1);
        } else if (manager.getType() == RouteType.WALK) {
            selectWalkCondition1(walkCondition1);
        }

        // RouteRequestObject からの復帰
        if (data != null) {
            if (data instanceof RouteRequestObject) {
                RouteRequestObject request = (RouteRequestObject) data;
                setRequest(request);
            }
        }

        // Tokyo2020
        Tokyo2020.checkIfInThePeriod(getContext(), new Tokyo2020.Callback() {
            @Override
            public void onResult(final Boolean showBanner, final Boolean showDialog) {
                // The lookup happens now, but the visibility change is posted with runOnUiThread;
                // if the fragment has no activity, the whole result is dropped.
                final TextView tokyo2020Text = (TextView)mainLayout.findViewById(R.id.tokyo2020_title);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tokyo2020Text.setVisibility(showBanner ? View.VISIBLE : View.GONE);
                            // The event is tracked only when the banner actually ended up visible.
                            if (tokyo2020Text.getVisibility() == View.VISIBLE) {
                                MyGATracker.DEFAULT.trackEvent("Tokyo2020", "注意書き", "表示", 1L);
                            }
                        }
                    });
                    // The dialog is shown directly from this callback, outside the posted
                    // Runnable, and is tracked as a separate event.
                    if (showDialog) {
                        new Tokyo2020.Tokyo2020DialogFragment().show(getFragmentManager(), "Tokyo2020");

                        MyGATracker.DEFAULT.trackEvent("Tokyo2020", "ポップアップ", "表示", 1L);
                    }
                }
            }
        });
    }

    /**
     * Re-checks premium status with an AsyncTask. onPreExecute takes a provisional result and
     * greys both search buttons, showing a progress dialog only when that result is negative.
     * onPostExecute stores the fresh result, then either restores both buttons or shows the
     * premium dialog. Called on every switch to the drive tab outside debug builds.
     */
    public void checkPremiumLogin() {
        new AsyncTask<String, Void, Boolean>() {
            ProgressDialog progressDlg;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Provisional value read on the UI thread; onPostExecute overwrites it with the
                // result from doInBackground.
                routeSearchEnabled = AccountUtil.isPremiumUserLatest1HourResult(mainActivity);

                // Both buttons show the disabled image until onPostExecute decides, even when the
                // provisional result is positive.
                Drawable d = mainActivity.getResources().getDrawable(R.drawable.route_btn_search_disabled);
                routeSearchWalkSearchButton.setImageDrawable(d);
                routeSearchDriveSearchButton.setImageDrawable(d);

                if (!routeSearchEnabled) {
                    progressDlg = new ProgressDialog(mainActivity);
                    progressDlg.setMessage("認証中...");
                    progressDlg.show();
                }
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Runs off the UI thread; its Boolean is the only input onPostExecute uses.
                return AccountUtil.isPremiumUserLatest1Hour(mainActivity);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                routeSearchEnabled = result;
                // The progress dialog exists only when the provisional result was negative, hence
                // the null check.
                if (progressDlg != null) {
                    progressDlg.dismiss();
                }

                if (routeSearchEnabled) {
                    // プレミアム会員である場合、ドライブモードを有効化
                    routeSearchEnabled = true;
                    routeSearchWalkSearchButton.setImageResource(R.drawable.route_btn_search_conf);
                    routeSearchDriveSearchButton.setImageResource(R.drawable.route_btn_search_conf);
                } else {
                    // プレミアム会員該当していないため、ドライブルートへの切り替えは不可能

                    if (dialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                                .setMessage("ドライブルート検索にはプレミアム会員の登録またはログインが必要です。")
                                .setPositiveButton("登録/ログイン", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mainActivity.showPremiumSettingsFromRouteSearch();
                                    }
                                })
                                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Walk search works, so its button gets back the enabled
                                        // image.
                                        routeSearchWalkSearchButton.setImageResource(R.drawable.route_btn_search_conf);
                                        selectRouteSearch(RouteType.WALK);    // walkに戻す
                                    }
                                })
                                .setCancelable(false);

                        // Showing a dialog on a finishing activity is skipped in both branches.
                        if (!mainActivity.isFinishing()) {
                            dialog = builder.show();
                        }
                    } else {
                        if (!mainActivity.isFinishing()) {
                            dialog.show();
                        }
                    }

                }
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        inputStart = new RouteInputLineView(App.getInstance(), RouteSearchFrame.Flag.START, RouteSearchFrame.POSITIONID_STUB_START, this);
        inputGoal = new RouteInputLineView(App.getInstance(), RouteSearchFrame.Flag.GOAL, RouteSearchFrame.POSITIONID_STUB_GOAL, this);

        mainLayout = new LinearLayout(App.getInstance());
        // Alpha 0xDD over dark grey, so the map behind shows through faintly.
        mainLayout.setBackgroundColor(0xDD444444); // A/R/G/B
        mainLayout.setClickable(true);    // タッチイベントのパスを止める

        View v = inflater.inflate(R.layout.route_search_layout, null);
        mainLayout.addView(v);

        // Binds the @OnClick back handler through the generated ViewBinder; the other views are
        // looked up by hand below.
        ButterKnife.bind(this, mainLayout);

        FrameLayout flStart = (FrameLayout) mainLayout.findViewById(R.id.route_top_inputs_start);
        flStart.addView(inputStart);

        FrameLayout flGoal = (FrameLayout) mainLayout.findViewById(R.id.route_top_inputs_goal);
        flGoal.addView(inputGoal);

        betweenFrame = (FrameLayout) mainLayout.findViewById(R.id.route_top_inputs_middle);

        //
        // reflect spots of manager
        //
        if (manager.getStart() == null || manager.getStart() == RouteRequestObject.CURRENT_PLACE) {
            inputStart.setBoxText(currentLocationString);
            manager.setStart(RouteRequestObject.CURRENT_PLACE);
        } else {
            inputStart.setBoxText(manager.getStart().getName());
        }

        if (manager.getGoal() != null) {
            // With no goal, the goal box keeps whatever the new row starts with.
            inputGoal.setBoxText(manager.getGoal().getName());
        }

        //
        // layout via views
        //
        if (betweenDriveViews != null) {
            betweenDriveViews.removeAllViews();
        }
        betweenDriveViews = new LinearLayout(App.getInstance());
        betweenDriveViews.setOrientation(LinearLayout.VERTICAL);
        layoutBetweenViews();

        // Walk mode has one between row with position 0, separate from betweenAddingViews, so
        // exchanges there always pair start with goal.
        betweenWalkView = new RouteInputBetweenView(App.getInstance(), 0, this);

        routeSearchDriveView = (ImageView) mainLayout.findViewById(R.id.routeSearchDrive);
        routeSearchWalkView = (ImageView) mainLayout.findViewById(R.id.routeSearchWalk);

        routeSearchDriveLayout = (LinearLayout) mainLayout.findViewById(R.id.routeSearchDriveLayout);
        routeSearchWalkLayout = (LinearLayout) mainLayout.findViewById(R.id.routeSearchWalkLayout);

        routeSearchDriveUseTollRoad = (ImageView) mainLayout.findViewById(R.id.routeSearchDriveUseTollRoad);
        routeSearchDriveNotUseTollRoad = (ImageView) mainLayout.findViewById(R.id.routeSearchDriveNotUseTollRoad);
        routeSearchWalkShort = (ImageView) mainLayout.findViewById(R.id.routeSearchWalkShort);
        routeSearchWalkManyRoofs = (ImageView) mainLayout.findViewById(R.id.routeSearchWalkManyRoofs);
        routeSearchWalkLittleStairs = (ImageView) mainLayout.findViewById(R.id.routeSearchWalkLittleStairs);

        routeSearchDriveSearchButton = (ImageView) mainLayout.findViewById(R.id.routeSearchDriveSearchButton);
        routeSearchWalkSearchButton = (ImageView) mainLayout.findViewById(R.id.routeSearchWalkSearchButton);

        routeSearchDriveAddVia = (ImageView) mainLayout.findViewById(R.id.routeSearchDriveAddVia);
        routeSearchDriveAddViaAlternativeSpace = (LinearLayout) mainLayout.findViewById(R.id.routeSearchDriveAddViaAlternativeSpace);

        routeSearchScrollView = (OnTouchScrollView) mainLayout.findViewById(R.id.routeSearchScrollView);

        routeSearchKyorisokuLineLayout = (LinearLayout) mainLayout.findViewById(R.id.routeKyorisokuLineLayout);
        routeSearchKyorisokuTextLayout = (LinearLayout) mainLayout.findViewById(R.id.routeKyorisokuTextLayout);
        routeSearchKyorisokuLayout = (LinearLayout) mainLayout.findViewById(R.id.routeKyorisokuLayout);

        // The kyorisoku rows are made visible only in the APPPASS flavor; in other flavors the
        // layout's own visibility applies.
        if (FlavorConfig.flavor == Flavor.APPPASS) {
            routeSearchKyorisokuLineLayout.setVisibility(View.VISIBLE);
            routeSearchKyorisokuTextLayout.setVisibility(View.VISIBLE);
            routeSearchKyorisokuLayout.setVisibility(View.VISIBLE);
        }

        // Must come after the add button and spacer lookups, which checkViaCount dereferences.
        checkViaCount();

        View[] views = {
                routeSearchDriveView,
                routeSearchWalkView,
                routeSearchDriveUseTollRoad,
                routeSearchDriveNotUseTollRoad,
                routeSearchWalkShort,
                routeSearchWalkManyRoofs,
                routeSearchWalkLittleStairs,
                routeSearchDriveSearchButton,
                routeSearchWalkSearchButton,
                routeSearchDriveAddVia,
                routeSearchKyorisokuLayout
        };
        // All of these share this fragment's onClick, which tells them apart by object identity.
        for (View view : views) {
            view.setOnClickListener(this);
        }
        routeSearchScrollView.setOnScrollChangedListener(this);

        final TextView tokyo2020Text = (TextView)mainLayout.findViewById(R.id.tokyo2020_title);
        tokyo2020Text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Tokyo2020.Tokyo2020DialogFragment().show(getFragmentManager(), "Tokyo2020");
                MyGATracker.DEFAULT.trackEvent("Tokyo2020", "注意書き", "タップ", 1L);
            }
        });
        return mainLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife binding; the generated binder's unbind has nothing to undo.
        ButterKnife.unbind(this);
    }

    /**
     * Drops the activity, manager and view references. The handlers, onShow and onResume
     * dereference these fields without null checks, so the fragment must not be shown or clicked
     * again afterwards.
     */
    public void destory() {
        mainActivity = null;
        manager = null;
        mainLayout = null;
        routeSearchDriveView = null;
        routeSearchWalkView = null;
        routeSearchDriveLayout = null;
        routeSearchWalkLayout = null;
        routeSearchDriveUseTollRoad = null;
        routeSearchDriveNotUseTollRoad = null;
        routeSearchWalkShort = null;
        routeSearchWalkManyRoofs = null;
        routeSearchWalkLittleStairs = null;
        routeSearchDriveSearchButton = null;
        routeSearchWalkSearchButton = null;
        routeSearchKyorisokuLayout = null;
        inputStart = null;
        inputGoal = null;
        inputViaViews = null;
        betweenWalkView = null;
        betweenDriveViews = null;
        betweenFrame = null;

        dialog = null;
    }

    private void setViewVisibility(int visibility) {
        if (mainLayout != null) {
            mainLayout.setVisibility(visibility);
        }
    }

    public void setShowView(boolean show) {
        showView = show;
    }

    /**
     * Skipped before the view exists, because mainLayout is the view handed to the activity to
     * hide the keyboard.
     */
    public void hideSoftInput() {
        if (mainLayout != null) {
            mainActivity.hideSoftInput(mainLayout);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        hideSoftInput();
    }

    public boolean isShowView() {
        return showView;
    }

    /**
     * Builds a new manager from the request and mirrors its start and goal into the boxes; a null
     * goal clears the goal box. deleteAllVia also clears the manager's via list, so vias in the
     * request are not kept. A null type falls back to WALK before the tab is selected. The input
     * rows must already exist.
     */
    public void setRequest(RouteRequestObject request) {
        // RouteSearchManager の値を復元
        manager = RouteSearchManager.createInstance(request);

        if (manager.getStart() == null || manager.getStart() == RouteRequestObject.CURRENT_PLACE) {
            inputStart.setBoxText("現在地");
            manager.setStart(RouteRequestObject.CURRENT_PLACE);
        } else {
            inputStart.setBoxText(manager.getStart().getName());
        }
        inputGoal.setBoxText((manager.getGoal() == null) ? "" : manager.getGoal().getName());

        // 経由地はとりあえず削除
        deleteAllVia();

        if (manager.getType() == null) {
            manager.setType(RouteType.WALK);
        }
        selectRouteSearch(manager.getType());
    }

    @Override
    public void onClick(View view) {
        if (!NWStatus.isConnected(mainActivity)) {
            return;
        }
        if (view == routeSearchDriveSearchButton) {
            searchDriveRoute();
            return;
        }

        if (view == routeSearchWalkSearchButton) {
            searchWalkRoute();
            return;
        }

        if (view == routeSearchWalkView) {    // 徒歩ルート
            selectRouteSearch(RouteType.WALK);
            return;
        }

        if (view == routeSearchDriveView) {    // ドライブルート
            selectRouteSearch(RouteType.DRIVE);
            return;
        }

        if (view == routeSearchDriveUseTollRoad) {    // 有料道路を利用する
            selectDriveCondition1(DRIVE_CONDTION1_USE_TOLL_ROAD);
            return;
        }

        if (view == routeSearchDriveNotUseTollRoad) {    // 有料道路を利用しない
            selectDriveCondition1(DRIVE_CONDTION1_NOT_USE_TOLL_ROAD);
            return;
        }

        if (view == routeSearchWalkShort) {    // 徒歩条件 短い
            selectWalkCondition1(NavigatingManager.WalkSearchCondition.SHORTER);
            return;
        }

        if (view == routeSearchWalkManyRoofs) {    // 徒歩条件 雨に濡れない
            selectWalkCondition1(NavigatingManager.WalkSearchCondition.ROOFS);
            return;
        }

        if (view == routeSearchWalkLittleStairs) {    // 徒歩条件 階段を少なく
            selectWalkCondition1(NavigatingManager.WalkSearchCondition.LESS_STEPS);
            return;
        }

        if (view == routeSearchDriveAddVia) {    // ドライブ設定 経由地を追加する
            // Passing the current via count appends the new via after the last one.
            addVia(inputViaViews.size());
            return;
        }

        if (view == routeSearchKyorisokuLayout) {
            MyGATracker.DEFAULT.trackEvent("ルート検索", "ルート検索：キョリ測", "", 1L);

            // If the kyorisoku app is installed, it is opened with a deep link. Otherwise its
            // store page is opened for the package name with any ".debug" part removed.
            String pkgName = MoveToAppUtil.getPackageOfBelralorKyorisoku();
            if (MoveToAppUtil.checkExistAppPackage(getContext(), pkgName)) {
                MoveToAppUtil.openApp(getActivity(), pkgName, "mapionapp://kyorisoku?from=belralorMaps_route");
            } else {
                FlavorUtil.moveToAppDLPage(getActivity(), pkgName.replace(".debug", ""));
            }
        }
    }

    /**
     * Returns at once when premium is not confirmed or a search started within the last three
     * seconds. Otherwise it copies each toll-road checkbox into its spot, then sets the type and
     * toll setting and starts the search.
     */
    private void searchDriveRoute() {
        if (!routeSearchEnabled || searchStarted) {
            return;
        }
        searchStarted = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchStarted = false;
            }
        }, 3000);
        CheckBox cb;

        // 検索リクエストに出発地・目的地の地点に有料道路上にいるかの設定
        if (manager.getStart() != null) {
            // Start and goal checkboxes are read only when the manager holds that spot, since the
            // flag is stored on the spot.
            cb = (CheckBox) inputStart.getOnTollRoadCheck();
            manager.getStart().setIsOnTollRoad(cb.isChecked());
        }
        if (manager.getGoal() != null) {
            cb = (CheckBox) inputGoal.getOnTollRoadCheck();
            manager.getGoal().setIsOnTollRoad(cb.isChecked());
        }
        // Via row i maps to the manager's via i; a via with no spot chosen yet gets no toll flag.
        for (int via_i = 0; via_i < inputViaViews.size(); via_i++) {
            if (manager.getViaSpots().get(via_i) != null) {
                RouteInputLineView inputViaView = inputViaViews.get(via_i);
                cb = (CheckBox) inputViaView.findViewById(R.id.route_toll_road_checkbox);
                ((BaseSpot) manager.getViaSpots().get(via_i)).setIsOnTollRoad(cb.isChecked());
            }
        }

        hideSoftInput();
        manager.setType(RouteType.DRIVE);
        // 有料道路を使うか
        manager.setUseHiway(driveCondition1 == DRIVE_CONDTION1_USE_TOLL_ROAD);
        manager.startSearch(mainActivity);
    }

    /**
     * Uses the same three-second debounce as drive but has no premium gate, and it sends the walk
     * condition instead of the toll setting.
     */
    private void searchWalkRoute() {
        if (searchStarted) {
            return;
        }
        searchStarted = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchStarted = false;
            }
        }, 3000);
        hideSoftInput();

        manager.setType(RouteType.WALK);
        manager.setCondition(walkCondition1);
        manager.startSearch(mainActivity);
    }

    /**
     * Stores the type in the manager, then swaps the tab images, condition panel, toll checkboxes
     * and between area together. Selecting DRIVE also runs the premium check, so every switch to
     * drive repeats it. A type other than DRIVE or WALK only updates the manager.
     */
    private void selectRouteSearch(RouteType routeType) {
        manager.setType(routeType);    // RouteSearchManager に反映

        if (routeType == RouteType.DRIVE) // to ドライブ
        {
            selectRouteSearchDriveTab();
            hideRouteSearchWalkLayout();
            showRouteSearchDriveLayout();
            showTollRoadCheckboxes();
            onChangeType(RouteType.DRIVE);
        } else if (routeType == RouteType.WALK) {
            // to 徒歩
            selectRouteSearchWalkTab();
            showRouteSearchWalkLayout();
            hideRouteSearchDriveLayout();
            hideTollRoadCheckboxes();
            onChangeType(RouteType.WALK);
        }
    }

    /**
     * An unknown tag is stored but repaints nothing, and a later drive search treats it as not
     * using toll roads.
     */
    private void selectDriveCondition1(int tag) {    // ドライブルート条件選択
        driveCondition1 = tag;
        switch (tag) {
            case DRIVE_CONDTION1_USE_TOLL_ROAD:
                selectDriveCondition1UseTollRoadTab();
                break;
            case DRIVE_CONDTION1_NOT_USE_TOLL_ROAD:
                selectDriveCondition1UseNoTollRoadTab();
                break;
        }
    }    // selectDriveCondition1

    private void selectDriveCondition1UseTollRoadTab() {    // 「有料道路利用」タブ
        routeSearchDriveUseTollRoad.setImageResource(R.drawable.route_car1a_active_conf);
        routeSearchDriveNotUseTollRoad.setImageResource(R.drawable.route_car1b_conf);
    }    // selectDriveCondition1UseTollRoadTab

    private void selectDriveCondition1UseNoTollRoadTab() {    // 「有料道路を利用しない」タブ
        routeSearchDriveUseTollRoad.setImageResource(R.drawable.route_car1a_conf);
        routeSearchDriveNotUseTollRoad.setImageResource(R.drawable.route_car1b_active_conf);
    }    // selectDriveCondition1UseNoTollRoadTab

    /**
     * Stores the condition and lights only its button; a value outside the three cases is stored
     * with no repaint.
     */
    private void selectWalkCondition1(NavigatingManager.WalkSearchCondition cond) {    // 徒歩ルート条件選択
        walkCondition1 = cond;
        if (cond == NavigatingManager.WalkSearchCondition.SHORTER) {    // 短い
            selectWalkCondtion1WalkShortTab();
        } else if (cond == NavigatingManager.WalkSearchCondition.ROOFS) {    // 雨に濡れない
            selectWalkCondition1WalkManyRoofsTab();
        } else if (cond == NavigatingManager.WalkSearchCondition.LESS_STEPS) {    // 階段なし
            selectWalkCondtion1WalkLittleStairsTab();
        }
    }    // selectWalkCondition1

    private void selectWalkCondtion1WalkShortTab() {    // 「短い」タブ
        routeSearchWalkShort.setImageResource(R.drawable.route_walk1a_active_conf);
        routeSearchWalkManyRoofs.setImageResource(R.drawable.route_walk1b_conf);
        routeSearchWalkLittleStairs.setImageResource(R.drawable.route_walk1c_conf);
    }    // selectWalkCondtion1WalkShortTab

    private void selectWalkCondition1WalkManyRoofsTab() {    // 「雨に濡れない」タブ
        routeSearchWalkShort.setImageResource(R.drawable.route_walk1a_conf);
        routeSearchWalkManyRoofs.setImageResource(R.drawable.route_walk1b_active_conf);
        routeSearchWalkLittleStairs.setImageResource(R.drawable.route_walk1c_conf);
    }    // selectWalkCondition1WalkManyRoofsTab

    private void selectWalkCondtion1WalkLittleStairsTab() {    // 「階段なし」タブ
        routeSearchWalkShort.setImageResource(R.drawable.route_walk1a_conf);
        routeSearchWalkManyRoofs.setImageResource(R.drawable.route_walk1b_conf);
        routeSearchWalkLittleStairs.setImageResource(R.drawable.route_walk1c_active_conf);
    }    // selectWalkCondtion1WalkLittleStairsTab

    private void selectRouteSearchDriveTab() {    // ドライブタブを選択状態に
        // Debug builds enable drive search at once and show a toast instead of running the network
        // premium check.
        if (AppConfig.IS_DEBUG) {
            MyUtils.toastDebug(mainActivity, "デバッグ版：ログインチェエクをスルー");
            routeSearchEnabled = true;
        } else {
            checkPremiumLogin();
        }

        routeSearchDriveView.setImageResource(R.drawable.route_car_active_conf);
        routeSearchWalkView.setImageResource(R.drawable.route_walk_conf);
    }    // selectRouteSearchDriveTab

    private void selectRouteSearchWalkTab() {    // 徒歩タブを選択状態に
        routeSearchDriveView.setImageResource(R.drawable.route_car_conf);
        routeSearchWalkView.setImageResource(R.drawable.route_walk_active_conf);
    }    // selectRouteSearchWalkTab

    /**
     * The null checks let these run before onCreateView has looked up the layouts.
     */
    private void setRouteSearchDriveLayoutVisibility(int visibility) {
        if (routeSearchDriveLayout != null) {
            routeSearchDriveLayout.setVisibility(visibility);
        }
    }

    private void setRouteSearchWalkLayoutVisibility(int visibility) {
        if (routeSearchWalkLayout != null) {
            routeSearchWalkLayout.setVisibility(visibility);
        }
    }

    private void showRouteSearchWalkLayout() {    // 徒歩タブを表示状態に
        setRouteSearchWalkLayoutVisibility(View.VISIBLE);
    }

    private void hideRouteSearchWalkLayout() {    // 徒歩タブを非表示状態に
        setRouteSearchWalkLayoutVisibility(View.GONE);
    }

    private void showRouteSearchDriveLayout() {    // ドライブタブを表示状態に
        setRouteSearchDriveLayoutVisibility(View.VISIBLE);
    }

    private void hideRouteSearchDriveLayout() {    // ドライブタブを非表示状態に
        setRouteSearchDriveLayoutVisibility(View.GONE);
    }

    /**
     * Toll flags are used only by drive searches, so the start and goal checkboxes appear only
     * with the drive tab.
     */
    private void showTollRoadCheckboxes() {
        View v;
        if (inputStart != null) {
            v = inputStart.findViewById(R.id.route_toll_road_checkbox);
            v.setVisibility(View.VISIBLE);
        }
        if (inputGoal != null) {
            v = inputGoal.findViewById(R.id.route_toll_road_checkbox);
            v.setVisibility(View.VISIBLE);
        }
    }

    private void hideTollRoadCheckboxes() {
        View v;
        if (inputStart != null) {
            v = inputStart.findViewById(R.id.route_toll_road_checkbox);
            v.setVisibility(View.GONE);
        }
        if (inputGoal != null) {
            v = inputGoal.findViewById(R.id.route_toll_road_checkbox);
            v.setVisibility(View.GONE);
        }
    }

    /**
     * These paint the same images as the condition tab methods above but leave driveCondition1 and
     * walkCondition1 unchanged.
     */
    private void selectDriveUseFreeWay() {
        routeSearchDriveUseTollRoad.setImageResource(R.drawable.route_car1a_active_conf);
        routeSearchDriveNotUseTollRoad.setImageResource(R.drawable.route_car1b_conf);
    }

    private void selectDriveNotUseWay() {
        routeSearchDriveUseTollRoad.setImageResource(R.drawable.route_car1a_conf);
        routeSearchDriveNotUseTollRoad.setImageResource(R.drawable.route_car1b_active_conf);
    }

    private void selectWalkShortTab() {
        routeSearchWalkShort.setImageResource(R.drawable.route_walk1a_active_conf);
        routeSearchWalkManyRoofs.setImageResource(R.drawable.route_walk1b_conf);
        routeSearchWalkLittleStairs.setImageResource(R.drawable.route_walk1c_conf);
    }

    private void selectWalkManyProofsTab() {
        routeSearchWalkShort.setImageResource(R.drawable.route_walk1a_conf);
        routeSearchWalkManyRoofs.setImageResource(R.drawable.route_walk1b_active_conf);
        routeSearchWalkLittleStairs.setImageResource(R.drawable.route_walk1c_conf);
    }

    private void selectWalkLittleStairsTab() {
        routeSearchWalkShort.setImageResource(R.drawable.route_walk1a_conf);
        routeSearchWalkManyRoofs.setImageResource(R.drawable.route_walk1b_conf);
        routeSearchWalkLittleStairs.setImageResource(R.drawable.route_walk1c_active_conf);
    }

    /**
     * A view can have only one parent, so the frame is emptied before the walk row or the drive
     * column is added. Needs betweenFrame from onCreateView.
     */
    private void onChangeType(RouteType type) {
        betweenFrame.removeAllViews();
        betweenFrame.addView(type == RouteType.WALK ? betweenWalkView : betweenDriveViews);
    }

    /**
     * flagId is the start stub, the goal stub or a via index. The map picker centres on the camera
     * target when that spot is missing or the current place, otherwise on the spot. A picked point
     * goes to the manager, which looks up its address behind a progress dialog, and the address is
     * then written into the matching row.
     */
    private void startSelectPointFromMap(final int flagId) {
        BaseSpot spot;
        if (flagId == RouteSearchFrame.POSITIONID_STUB_START) {
            spot = manager.getStart();
        } else if (flagId == RouteSearchFrame.POSITIONID_STUB_GOAL) {
            spot = manager.getGoal();
        } else {
            spot = manager.getViaSpot(flagId);
        }

        LatLng center;
        if (spot == null || spot == RouteRequestObject.CURRENT_PLACE) {
            center = mainActivity.getMapboxMap().getCameraPosition().target;
        } else {
            center = spot.getGeoPoint();
        }

        RouteActivityManager.INSTANCE.startSelectPointFromMapMode(mainActivity, flagId, manager, center, new RouteSearchFrame.FromMapListener() {
            @Override
            public void onSelectPoint(LatLng point) {
                if (point == null)
                    return;    // not selected

                // 地図上から選択された地点を反映
                ProgressDialog dlg = new ProgressDialog(mainActivity);
                dlg.setTitle("住所取得中です。");

                manager.setByGeoPoint(flagId, point, dlg, new AddressGetTask.Listener() {
                    @Override
                    public void onAddressGet(String address) {
                        // EditText を選択地点の住所に設定
                        RouteInputLineView inputView =
                                flagId == RouteSearchFrame.POSITIONID_STUB_START ? inputStart :
                                        (flagId == RouteSearchFrame.POSITIONID_STUB_GOAL ? inputGoal : inputViaViews.get(flagId));
                        // Only the row's text is set here with a label prefix; the spot itself is
                        // set by setByGeoPoint.
                        inputView.getEditText().setText("地図で指定した点：" + address);
                    }
                });    // RouteSearchManager#setByGeoPoint
            }

        });
    }

    /**
     * Stub ids pick the start or goal box, and any other value indexes inputViaViews. The dialog
     * gets the manager and flagId so it can set the chosen spot.
     */
    private void showInputDialog(int flagId, String currentText) {
        EditText editText =
                flagId == RouteSearchFrame.POSITIONID_STUB_START ? inputStart.getEditText() :
                        (flagId == RouteSearchFrame.POSITIONID_STUB_GOAL ? inputGoal.getEditText() :
                                inputViaViews.get(flagId).getEditText());
        InputDialog.makeInstance(mainActivity, manager, flagId, currentText, editText).show();
    }

    /**
     * Inserts at position in three parallel lists: manager vias, via rows and between rows.
     * Example: with vias [A, B] and position 1, the new row takes index 1 and B's row moves to 2,
     * so every row from position + 1 onward is renumbered. Both lists grow by one, keeping the
     * between list one longer.
     */
    void addVia(int position) {
        manager.insertNewVia(position);
        inputViaViews.add(position, new RouteInputLineView(mainActivity, RouteSearchFrame.Flag.VIA, position, this));
        betweenAddingViews.add(position, new RouteInputBetweenView(mainActivity, position, this));

        int i;
        for (i = position + 1; i < inputViaViews.size(); i++) {
            inputViaViews.get(i).setPosition(i);
        }

        for (i = position + 1; i < betweenAddingViews.size(); i++) {
            betweenAddingViews.get(i).setPosition(i);
        }

        checkViaCount();
        layoutBetweenViews();
    }

    /**
     * Removes index position from the manager, the via rows and the between rows, then renumbers
     * every remaining row from 0. Example: deleting 0 from [A, B, C] leaves B at 0 and C at 1, and
     * the old between row 1 becomes the top one.
     */
    void deleteVia(int position) {
        manager.deleteVia(position);
        inputViaViews.remove(position);
        betweenAddingViews.remove(position);

        int i;
        for (i = 0; i < inputViaViews.size(); i++) {
            inputViaViews.get(i).setPosition(i);
        }

        for (i = 0; i < betweenAddingViews.size(); i++) {
            betweenAddingViews.get(i).setPosition(i);
        }

        checkViaCount();
        layoutBetweenViews();
    }

    /**
     * Removes between rows from the end until only entry 0 remains, matching an empty via list.
     * Example: with 4 between rows, the loop runs 3 times.
     */
    private void deleteAllVia() {
        manager.deleteAllVia();
        inputViaViews.clear();
        final int betweenAddingViewsCount = betweenAddingViews.size();
        for (int i = 1; i < betweenAddingViewsCount; i++) {
            betweenAddingViews.remove(betweenAddingViews.size() - 1);
        }

        checkViaCount();
        layoutBetweenViews();
    }

    private void checkViaCount() {
        // At MAX_VIA vias the add button is hidden and a spacer of the same place is shown
        // instead.
        if (inputViaViews.size() < MAX_VIA) {
            routeSearchDriveAddVia.setVisibility(View.VISIBLE);
            routeSearchDriveAddViaAlternativeSpace.setVisibility(View.GONE);
        } else {
            routeSearchDriveAddVia.setVisibility(View.GONE);
            routeSearchDriveAddViaAlternativeSpace.setVisibility(View.VISIBLE);
        }
    }

    private void exchange(int flagIdX, int flagIdY) {
        // Both texts are captured before any write, so the second setText does not read an already
        // overwritten box.
        String X;
        String Y;

        // Non-negative ids index inputViaViews. For reading, a negative id means start when it
        // equals the start stub and goal otherwise.
        if (flagIdX >= 0) {
            X = inputViaViews.get(flagIdX).getEditText().getText().toString();
        } else {
            X = (flagIdX == RouteSearchFrame.POSITIONID_STUB_START ? inputStart : inputGoal).getEditText().getText().toString();
        }
        if (flagIdY >= 0) {
            Y = inputViaViews.get(flagIdY).getEditText().getText().toString();
        } else {
            Y = (flagIdY == RouteSearchFrame.POSITIONID_STUB_START ? inputStart : inputGoal).getEditText().getText().toString();
        }

        if (flagIdX >= 0) {
            inputViaViews.get(flagIdX).getEditText().setText(Y);
        } else if (flagIdX == RouteSearchFrame.POSITIONID_STUB_START) {
            inputStart.getEditText().setText(Y);
        } else if (flagIdX == RouteSearchFrame.POSITIONID_STUB_GOAL) {
            inputGoal.getEditText().setText(Y);
        }

        if (flagIdY >= 0) {
            inputViaViews.get(flagIdY).getEditText().setText(X);
        } else if (flagIdY == RouteSearchFrame.POSITIONID_STUB_START) {
            inputStart.getEditText().setText(X);
        } else if (flagIdY == RouteSearchFrame.POSITIONID_STUB_GOAL) {
            inputGoal.getEditText().setText(X);
        }

        // layout 再構築
        layoutBetweenViews();

        // RouteSearchManager の中身を入れ替え
        manager.exchange(flagIdX, flagIdY);
    }

    /**
     * Rebuilds the drive column as between 0, via 0, between 1, via 1, and so on, ending with a
     * between row. Example: 2 vias give B0, V0, B1, V1, B2. This relies on the between list being
     * one longer than the via list.
     */
    private void layoutBetweenViews() {
        betweenDriveViews.removeAllViews();

        betweenDriveViews.addView(betweenAddingViews.get(0));
        for (int i = 1; i < betweenAddingViews.size(); i++) {
            betweenDriveViews.addView(inputViaViews.get(i - 1));
            betweenDriveViews.addView(betweenAddingViews.get(i));
        }
    }

    @SuppressWarnings("unused")
    private void showSettingDialog(RouteType routeType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        switch (routeType) {
            case DRIVE: {
                builder.setTitle("ドライブルートの条件設定")
                        .setMultiChoiceItems(new String[]{"有料道路を利用する"},
                                new boolean[]{manager.isUsingHiway()},
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        manager.setUseHiway(isChecked);
                                    }
                                }
                        ).setPositiveButton("OK", null)
                        .show();
                break;
            }
            case WALK: {
                String[] ss = NavigatingManager.WalkSearchCondition.textList();
                builder.setTitle("優先するルート")
                        .setSingleChoiceItems(ss, manager.getCondition().ordinal(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                manager.setCondition(NavigatingManager.WalkSearchCondition.values()[which]);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClickExchangeButton(int listId) {
        if (!NWStatus.isConnected(mainActivity)) {
            return;
        }
        int otherId = listId - 1;
        exchange(
                otherId == -1 ? RouteSearchFrame.POSITIONID_STUB_START : otherId,
                listId == inputViaViews.size() || manager.getType() == RouteType.WALK ? RouteSearchFrame.POSITIONID_STUB_GOAL : listId
        );
    }

    @Override
    public void onClickAddButton(int listId) {
        if (!NWStatus.isConnected(mainActivity)) {
            return;
        }
        addVia(listId);
    }

    @Override
    public void onClickFromMapButtonVia(int viaIdx) {
        if (!NWStatus.isConnected(mainActivity)) {
            return;
        }
        startSelectPointFromMap(viaIdx);
    }

    @Override
    public void onClickCloseButtonVia(int viaIdx) {
        if (!NWStatus.isConnected(mainActivity)) {
            return;
        }
        deleteVia(viaIdx);
    }

    @Override
    public void onClickEditTextVia(int viaIdx) {
        if (!NWStatus.isConnected(mainActivity)) {
            return;
        }
        String currentText =
                manager.getViaSpot(viaIdx) == RouteRequestObject.CURRENT_PLACE ||
                        manager.getViaSpot(viaIdx) == null ?
                        "" : manager.getViaSpot(viaIdx).getName();
        showInputDialog(viaIdx, currentText);
    }

    @OnClick(R.id.routeSearchBackButton)
    public void onClickBackButton() {
        mainActivity.hideFragment(RouteSearchInputFragment.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!inputStart.getEditText().getText().toString().equals(currentLocationString)) {
            if (manager.getStart() != null && manager.getStart() == RouteRequestObject.CURRENT_PLACE) {
                inputStart.setBoxText(currentLocationString);
            }
        }
    }
}
