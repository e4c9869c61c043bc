/*
 * Shows a two-level genre picker and starts nearby spot searches from it. onShow resets to the
 * big-genre list and builds its rows through initGenreSearchLayout; tapping a big-genre row reads
 * that genre's small genres from GenreManager and switches to small-genre mode, where the first
 * row searches the whole big genre and each later row searches one small genre through
 * SearchResultController. Fixed icon boxes go through layoutGenreMap straight to a CustomGenre
 * search, and the daily-spa box runs a SeasonSpotSearch whose results arrive in onFinishSpotsData.
 * genreMode, genreListViews and the two info lists are shared state, and row i of genreListViews
 * lines up with genreInfos[i] in big mode or smallGenreInfos[i-1] in small mode.
 */
package jp.co.belralor.android.app.maps.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.mywidgets.GenreIconBox;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.seasonal.SeasonFromGenreBoxFragment;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpecialItem;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpotSearch;
import jp.co.belralor.android.app.maps.seasonal.SeasonalSpecialUtil;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.util.MyGATracker;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the click listener for list rows and the back arrow, the key listener for the hardware
 * back key on its root view, and the listener for the seasonal spot search.
 */
public class GenreSearchFragment extends MyFragment implements View.OnClickListener, View.OnKeyListener, SeasonSpotSearch.Listener {
    private MainActivityBase mainActivity;
    private SearchResultController resultController;
    /**
     * Rebuilt on every initGenreSearchLayout call; onClick finds the tapped row by reference in
     * this list and uses its index to pick the matching data entry.
     */
    private ArrayList<View> genreListViews;

    /**
     * Only the two constants below are used; the mode decides both which rows are built and what a
     * tap on a row means.
     */
    private int genreMode = GENRE_MODE_BIG_GENRE_LIST;
    public static final int GENRE_MODE_BIG_GENRE_LIST = 0;
    public static final int GENRE_MODE_SMALL_GENRE_LIST = 1;

    private List<GenreInfo> genreInfos;
    private List<SmallGenreInfo> smallGenreInfos;

    private GenreInfo selectedBigGenre;
    /**
     * Set once loadBigGenreList finds a non-empty list, so later onShow calls skip reloading;
     * while the list is empty it stays false and every show reads it again.
     */
    private boolean genreListSearched;
    private ArrayList<String> searchedSmallGenreCodes;
    
    /**
     * Scroll offset of the big-genre list, saved before switching to small mode and restored when
     * going back.
     */
    private int scrollPosition = 0;
    
    /**
     * Filled by onClickDailySpa and passed along with the found spots in onFinishSpotsData.
     */
    SeasonSpecialItem myEvent = null;

    @Override
    public String getScreenNameForGA() {
        return "周辺ジャンル検索";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(App.getInstance());
        root.setClickable(true); // keep clicks from passing through to views below

        // Inflated with no parent, so the layout's own root layout attributes are not applied
        // before it is added to the FrameLayout.
        View view = inflater.inflate(R.layout.fragment_genre_search, null);
        root.addView(view);

        // Binding must come before anything below or in onShow reads the bound fields.
        ButterKnife.bind(this, view);

        // set click listener
        for (int genreBoxId: layoutGenreMap.keySet()) {
            GenreIconBox box = (GenreIconBox) view.findViewById(genreBoxId);
            box.setOnClickListener(genreBoxClickListener(genreBoxId));
        }
        // When the check passes, the flower box is swapped for the hanabi box; both already got
        // listeners in the loop above.
        if (SeasonalSpecialUtil.shouldShowHanabi2016()) {
            view.findViewById(R.id.genreBoxFlower).setVisibility(View.GONE);
            view.findViewById(R.id.genreBoxHanabi).setVisibility(View.VISIBLE);
        }
        // mainActivity was set in onAttach, which runs before onCreateView.
        CampaignManager.updateGenreSearchView(mainActivity, view);

        // The root must be focusable in touch mode to receive key events, otherwise onKey never
        // sees the back key.
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(this); // to listen keycode_back key event
        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity has to be a MainActivityBase or this cast fails; the result
        // controller is cached for later searches.
        this.mainActivity = (MainActivityBase)activity;
        this.resultController = mainActivity.getSearchResultController();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onShow(Object arg) {
        // Each show starts at the big-genre list, even if the user left while a small-genre list
        // was open.
        changeGenreMode(GENRE_MODE_BIG_GENRE_LIST);
        clearSearchedSmallGenreCodes();
        if (!genreListSearched) {
            loadBigGenreList();
        }

        // Builds rows from whatever genreInfos holds now, so an empty list shows placeholder rows.
        initGenreSearchLayout();
        resultController.getResultHeaderView().getReloadButton().setVisibility(View.VISIBLE);
    }

    // rebuild the genre list for the current mode
    private void initGenreSearchLayout() {
        // Rows are about to be replaced, so the list starts from the top; the onClick and onKey
        // paths restore the saved offset afterwards.
        scrollView.scrollTo(0,0);
        genreListViews = new ArrayList<>();
        // Example: with three big genres this adds three rows with arrows at indexes 0 to 2, each
        // with this fragment as listener, so a tap on index 1 later maps to genreInfos.get(1).
        if (genreMode == GENRE_MODE_BIG_GENRE_LIST) {
            hideBigGenreSearchBackButton();
            showGenreSearchIcons();
            showGenreListTitle();
            genreSearchTitleTextView.setText("周辺ジャンル検索");
            // build a column which has info of each big genre
            if (genreInfos == null || genreInfos.size() == 0) {
                // Five blank rows keep the area filled while genres are missing; they get no
                // listener, so tapping them does nothing.
                addEmptyColumns(5);
            } else {
                for (int i = 0; i < genreInfos.size(); i++) {
                    GenreInfo genreInfo = genreInfos.get(i);
                    genreListViews.add(makeColumn(genreInfo.getName()));
                    genreListViews.get(i).setOnClickListener(this);
                }
            }
        } else if (genreMode == GENRE_MODE_SMALL_GENRE_LIST) {
            // Set on each small-mode build; onClick recognises the back arrow by reference.
            bigGenreSearchBackButton.setOnClickListener(this);
            showBigGenreSearchBackButton();
            hideGenreSearchIcons();
            hideGenreListTitle();
            if (selectedBigGenre != null) {
                genreSearchTitleTextView.setText(selectedBigGenre.getName());
            } else {
                genreSearchTitleTextView.setText("");
            }
            if (smallGenreInfos == null || smallGenreInfos.size() == 0) {
                // Ten blank rows with no listener when the selected genre has no small genres.
                addEmptyColumns(10);
            } else {
                // Row 0 is the all-genres row for the selected big genre, blank when none is
                // selected. Example: with four small genres the list holds five rows, and row k
                // from 1 to 4 stands for smallGenreInfos.get(k-1).
                String titleText = "";
                if (selectedBigGenre != null) {
                    titleText = selectedBigGenre.getName();
                    titleText = titleText + "の全ジャンル";
                }
                genreListViews.add(makeColumn(titleText, false));
                genreListViews.get(0).setOnClickListener(this);
                for (int i = 0; i < smallGenreInfos.size(); i++) {
                    SmallGenreInfo smallGenreInfo = smallGenreInfos.get(i);
                    genreListViews.add(makeColumn(smallGenreInfo.getName(), false));
                    genreListViews.get(i + 1).setOnClickListener(this);
                }
            }
        }

        // Old rows are removed first; without this the new list would be appended below the
        // previous one.
        genreListLayout.removeAllViews();

        for (int i = 0; i < genreListViews.size(); ++i) {
            genreListLayout.addView(genreListViews.get(i));
        }
    }

    /**
     * Placeholder rows have no arrow, no text and no listener.
     */
    private void addEmptyColumns(int num) {
        for (int i = 0; i < num; i++) {
            genreListViews.add(makeColumn("", false));
        }
    }

    /**
     * The null checks cover calls made after unbind has cleared the bound fields.
     */
    private void setGenreSearchIconsVisibility(int visibility) {
        if (genreSearchIcons != null) genreSearchIcons.setVisibility(visibility);
    }

    private void setGenreListTitleVisibility(int visibility) {
        if (genreListTitleTextView != null) genreListTitleTextView.setVisibility(visibility);
    }

    private void setBigGenreSearchBackButtonVisibility(int visibility) {
        if (bigGenreSearchBackButton != null) bigGenreSearchBackButton.setVisibility(visibility);
    }

    private void showGenreSearchIcons() {
        setGenreSearchIconsVisibility(View.VISIBLE);
    }

    private void hideGenreSearchIcons() {
        setGenreSearchIconsVisibility(View.GONE);
    }

    private void showGenreListTitle() {
        setGenreListTitleVisibility(View.VISIBLE);
    }

    private void hideGenreListTitle() {
        setGenreListTitleVisibility(View.GONE);
    }

    private void showBigGenreSearchBackButton() { setBigGenreSearchBackButtonVisibility(View.VISIBLE); }

    private void hideBigGenreSearchBackButton() { setBigGenreSearchBackButtonVisibility(View.GONE); }

    /**
     * Only stores the mode; callers follow with initGenreSearchLayout to rebuild the rows.
     */
    private void changeGenreMode(int genreMode) {
        this.genreMode = genreMode;
    }

    public void clearSearchedSmallGenreCodes () {
        searchedSmallGenreCodes = null;
    }

    public ArrayList<String> getSearchedSmallGenreCodes() {
        return searchedSmallGenreCodes;
    }

    /**
     * Leaves an empty list rather than null until loadSmallGenreList replaces it.
     */
    private void clearSmallGenreInfos() {
        smallGenreInfos = new ArrayList<>();
    }

    @Override
    public void onClick(View view) {
        if (genreMode == GENRE_MODE_BIG_GENRE_LIST) {
            // Taps are ignored while offline or before any big genres are loaded, since the row
            // index could not be mapped to a genre.
            if (!NWStatus.isConnected(mainActivity)
                    || genreListViews == null
                    || genreInfos == null
                    || genreInfos.size() == 0)
                return;

            // if a view has been tapped, change layout
            for (int i = 0; i < genreListViews.size(); ++i) {
                if (genreListViews.get(i) == view) {
                    // Saved before the rebuild, because initGenreSearchLayout scrolls back to the
                    // top.
                    saveScrollPosition();
                    selectedBigGenre = genreInfos.get(i);
                    clearSmallGenreInfos();
                    // The small genres are read before the mode changes so the rebuilt layout
                    // already sees them; an empty result shows ten placeholder rows.
                    loadSmallGenreList(selectedBigGenre.getCode());

                    changeGenreMode(GENRE_MODE_SMALL_GENRE_LIST);
                    initGenreSearchLayout();
                    break;
                }
            }
        } else if (genreMode == GENRE_MODE_SMALL_GENRE_LIST) {
            // While offline, even the back arrow is ignored; the hardware back key in onKey is
            // not.
            if (!NWStatus.isConnected(mainActivity)) return;

            // back button returns to the big genre list
            if (view == bigGenreSearchBackButton) {
                changeGenreMode(GENRE_MODE_BIG_GENRE_LIST);
                initGenreSearchLayout();
                // The restore runs after the big-genre rows are rebuilt.
                loadScrollPosition();
            } else {
                // check if it has been each small genre user tapped
                for (int i = 0; i < genreListViews.size(); ++i) {
                    // Index 0 is the all-genres row and searches by selectedBigGenre; any later
                    // index i searches smallGenreInfos.get(i - 1), so tapping row 3 searches the
                    // third small genre.
                    if (i == 0) {
                        if (genreListViews.get(i) == view) {
                            MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：リスト（" + selectedBigGenre.getName()+"の全ジャンル）", "", 1L);
                            // search spot by big genre
                            mainActivity.hideFragment(this.getClass());
                            resultController.searchSpots(selectedBigGenre);
                            break;
                        }
                    } else {
                        if (genreListViews.get(i) == view) {
                            SmallGenreInfo smallGenreInfo = smallGenreInfos.get(i-1);
                            MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：リスト（" + smallGenreInfo.getName()+"）", "", 1L);
                            mainActivity.hideFragment(this.getClass());
                            resultController.searchSpots(smallGenreInfo);
                            break;
                        }
                    }
                }
            }

        }
    }

    private View makeColumn(String title) {
        return makeColumn(title, true);
    }

    /**
     * needArrow false hides the right arrow; big-genre rows use the one-argument form and so show
     * it.
     */
    private View makeColumn(String title, boolean needArrow) {
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(mainActivity);
        View view = inflater.inflate(R.layout.list_item_genre, null);
        ((TextView)view.findViewById(R.id.listTextView)).setText(title);
        view.findViewById(R.id.listRightArrow).setVisibility(needArrow ? View.VISIBLE : View.GONE);
        return view;
    }

    private void loadBigGenreList() {
        // When the cached list is empty, GenreManager is asked to load genre names and
        // genreListSearched stays false, so the next onShow reads the list again.
        genreInfos = GenreManager.getInstance().getBitGenreList();
        if (genreInfos.isEmpty()) {
            GenreManager.getInstance().loadAllGenreName();
        } else {
            genreListSearched = true;
        }
    }

    private void loadSmallGenreList(String parentGenreCode) {
        // Replaces smallGenreInfos with whatever GenreManager holds for that parent code.
        smallGenreInfos = GenreManager.getInstance().getSmallGenreList(parentGenreCode);
    }

    public void onClickBackButton() {
        MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：閉じる", "", 1L);
        mainActivity.hideFragment(this.getClass());
    }

    public void onClickOtherGourmet() {
        MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：その他のグルメをリストから", "--", 1L);
        // Acts like a tap on the first list row; in big mode that selects genreInfos.get(0) and
        // opens its small-genre list, provided the checks in onClick pass.
        this.onClick(genreListViews.get(0));
    }

    public void onClickOtherSeason() {
        MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：季節のおすすめ特集一覧", "--", 1L);
        // Opens the seasonal feature list and leaves this fragment as it is.
        mainActivity.showFragment(SeasonFromGenreBoxFragment.class, null);
    }
    
    public void onClickDailySpa() {
        MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：日帰り温泉特集", "--", 1L);
        // Builds a fixed feature item for the daily-spa search; it is kept in myEvent so the
        // callback can pass it on with the results.
        SeasonSpotSearch seasonSpotSearch = new SeasonSpotSearch();
        myEvent = new SeasonSpecialItem();
        myEvent.setKeyData("higaeri_spa");
        myEvent.setImgEventKey("higaeri_spa_img");
        myEvent.setTitleData("日帰り温泉特集");
        myEvent.setMiniTitleData("日帰り温泉");
        JSONArray extraInfo = new JSONArray();
        // Three extra-info entries, each written as text=name, stored on the item.
        extraInfo.put("営業期間=info_date").put("定休日=info_close").put("料金=charge");
        myEvent.setExtraInfo(extraInfo);
        // The dialog is not cancelable and is only dismissed in onFinishSpotsData, so it stays up
        // until the search reports back.
        showProgress();
        // This fragment is the listener and results arrive in onFinishSpotsData; the fragment is
        // hidden right after the search starts.
        seasonSpotSearch.getSeasonSearchCenter(myEvent, this, getActivity());
        mainActivity.hideFragment(GenreSearchFragment.class);
    }

    @Override
    public void onFinishSpotsData(List<BaseSpot> result, int count){
        // The controller is read from the current activity rather than from the cached field.
        SearchResultController resultController = ((MainActivityBase)getActivity()).getSearchResultController();
        // The spots are shown together with the feature item built in onClickDailySpa.
        resultController.setResultSpots(result, myEvent, null, false);
        dialog.dismiss();
        // Each result is cast to SeasonSpot and its JSON parsed; a JSONException for one spot is
        // printed and the loop continues with the next.
        for(int i = 0; i<result.size(); i++){
            try {
                SpotUtil.getSimpleSpotFromJsonResult(((SeasonSpot)result.get(i)).getJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Created by showProgress and dismissed in onFinishSpotsData.
     */
    ProgressDialog dialog;
    public void showProgress(){
        dialog= new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("検索中...");
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();
    }
    
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key is consumed only in small mode: ACTION_UP returns to the big-genre list and
        // ACTION_DOWN is swallowed too, so the activity never handles that press; in big mode
        // returning false lets back reach the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (genreMode == GENRE_MODE_SMALL_GENRE_LIST) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    changeGenreMode(GENRE_MODE_BIG_GENRE_LIST);
                    initGenreSearchLayout();
                    loadScrollPosition();
                }
                return true;
            }
        }

        return false;
    }
    
    private void saveScrollPosition() {
        scrollPosition = scrollView.getScrollY();
    }
    
    private void loadScrollPosition() {
        // Posts the scroll 10 ms later instead of scrolling at once, giving the rebuilt rows time
        // to be laid out before the saved offset is applied.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, scrollPosition);
            }
        }, 10);
    }
    
    /**
     * The resource id is captured and looked up in layoutGenreMap only when the box is clicked.
     */
    private View.OnClickListener genreBoxClickListener(final int resId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomGenre genre = layoutGenreMap.get(resId);
                // An id without a mapped genre makes the click do nothing.
                if (genre == null) return;
                // Starts the search, hides the fragment, then records two analytics events with
                // the genre name.
                resultController.searchSpots(genre);
                mainActivity.hideFragment(GenreSearchFragment.class);
                MyGATracker.DEFAULT.trackEvent("周辺ジャンル検索", "周辺ジャンル検索：アイコン（" + genre.genreName + "）", "", 1L);
                App.GATrackEvent(mainActivity, "無料検索", "ジャンル検索", genre.genreName, 1);
            }
        };
    }

    // support hard-coded genres (layout item -> custom genre)
    private static HashMap<Integer, CustomGenre> layoutGenreMap = new HashMap<Integer, CustomGenre>() {{
        // Static and shared by all instances, filled once by an initializer block; both the flower
        // and hanabi boxes are mapped, and onCreateView shows only one of them.
        put(R.id.genreBoxRamen, CustomGenre.RAMEN);
        put(R.id.genreBoxCafe, CustomGenre.CAFE);
        put(R.id.genreBoxBar, CustomGenre.BAR);

        put(R.id.genreBoxFastFood, CustomGenre.FASTFOOD);
        put(R.id.genreBoxFamires, CustomGenre.FAMIRES);
        put(R.id.genreBoxCoupon, CustomGenre.COUPON);

        put(R.id.genreBoxBus, CustomGenre.BUS_STOP);
        put(R.id.genreBoxStation, CustomGenre.STATION);
        put(R.id.genreBoxGS, CustomGenre.GS);

        put(R.id.genreBoxParking, CustomGenre.PARKING);
        put(R.id.genreBoxBikeParking, CustomGenre.BIKE_PARKING);
        put(R.id.genreBoxHotel, CustomGenre.HOTEL);

        put(R.id.genreBoxConvini, CustomGenre.CONVENIENCE);
        put(R.id.genreBoxSuperMarket, CustomGenre.SUPER);
        put(R.id.genreBoxDrug, CustomGenre.DRUG);

        put(R.id.genreBoxOneCoin, CustomGenre.HYAKKIN);
        put(R.id.genreBoxBooks, CustomGenre.BOOKSTORE);
        put(R.id.genreBoxHomeCenter, CustomGenre.HOMECENTER);

        put(R.id.genreBoxHospital, CustomGenre.HOSPITAL);
        put(R.id.genreBoxHairSalon, CustomGenre.HAIR);
        put(R.id.genreBoxBank, CustomGenre.BANK);

        put(R.id.genreBoxToilet, CustomGenre.TOILET);
        put(R.id.genreBoxFlower, CustomGenre.FLOWER);
        put(R.id.genreBoxPark, CustomGenre.PARK);

        put(R.id.genreBoxSpa, CustomGenre.SPA);
        put(R.id.genreBoxHanabi, CustomGenre.SPECIAL_HANABI);
    }};

    // views bound by GenreSearchFragment$$ViewBinder
    View bigGenreSearchBackButton;
    LinearLayout genreSearchIcons;
    TextView genreSearchTitleTextView;
    LinearLayout genreListLayout;
    TextView genreListTitleTextView;
    /**
     * Scrolled to the top on each rebuild and read when saving and restoring the big-genre list
     * offset.
     */
    ScrollView scrollView;

}
