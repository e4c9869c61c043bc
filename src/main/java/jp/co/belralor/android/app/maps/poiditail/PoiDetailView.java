/*
 * Shows the detail page for one map spot as a fragment. onShow passes a BaseSpot to show, which
 * inflates a fresh layout into rootView and binds the view fields through the generated binder.
 * show then fills in the title, phone, address, elevation, map code, nearby stations, extra info
 * lines, coupon and footer notices, choosing each by the spot's subclass and by the build flavor.
 * Address and elevation come back from background tasks and nearby stations from
 * NearStationManager, and their callbacks write into the bound views later. showingSpot and
 * showingPoiTitle are set by show and read by the button handlers and analytics events. hide
 * removes the fragment and unbinds, after which the view fields are null.
 */
package jp.co.belralor.android.app.maps.poiditail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.HashMap;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.MyFragment;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.RecentSpotsUtil;
import jp.co.belralor.android.app.maps.bookmark.BookmarkFragment;
import jp.co.belralor.android.app.maps.bookmark.BookmarkManager;
import jp.co.belralor.android.app.maps.map.SpotOverlayStateManager;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.seasonal.SeasonImageCache;
import jp.co.belralor.android.app.maps.seasonal.SeasonSpot;
import jp.co.belralor.android.app.maps.spot.BaseSpot;
import jp.co.belralor.android.app.maps.spot.BlockSpot;
import jp.co.belralor.android.app.maps.spot.GourmetSpot;
import jp.co.belralor.android.app.maps.spot.PhoneBookSpot;
import jp.co.belralor.android.app.maps.spot.SolrSpot;
import jp.co.belralor.android.app.maps.spot.SpotUtil;
import jp.co.belralor.android.app.maps.spot.StationSpot;
import jp.co.belralor.android.app.maps.spot.TohoCpSpot;
import jp.co.belralor.android.app.maps.task.AddressGetTask;
import jp.co.belralor.android.app.maps.task.ElevationGetTask;
import jp.co.belralor.android.app.maps.task.ImageGetTask;
import jp.co.belralor.android.app.maps.tohocp.CampaignManager;
import jp.co.belralor.android.app.maps.util.DeviceCheckUtil;
import jp.co.belralor.android.app.maps.util.Flavor;
import jp.co.belralor.android.app.maps.util.FlavorConfig;
import jp.co.belralor.android.app.maps.util.FlavorUtil;
import jp.co.belralor.android.app.maps.util.MapUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;
import jp.co.belralor.android.app.maps.util.MyGATracker;
import jp.co.belralor.android.app.maps.util.ShareUtil;
import jp.co.belralor.android.app.maps.util.mapcode.MapCode;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailView extends MyFragment {
    @Override
    public String getScreenNameForGA() {
        return "スポット詳細";
    }

    /**
     * Kept from onAttach as MainActivityBase. It is used to show and hide fragments, inflate
     * layouts and host dialogs; these need the activity, not the application context that
     * getContext returns.
     */
    private MainActivityBase activity;
    /**
     * Created once in onCreateView, then emptied and refilled on every show, so only the latest
     * spot's layout is attached.
     */
    private FrameLayout rootView;
    private Handler handler;

    // ========================
    // Views to bind
    // ========================

    ImageView starImageView;

    /**
     * Container for the top image; show makes it visible only for a gourmet spot that has an image
     * URL.
     */
    View topImageLayout;

    ImageView topImageView;

    ProgressBar topImageProgress;

    TextView addressTextView;

    TextView elevationTextView;

    TextView mapcodeTextView;

    TextView footerCautionTextView;

    /**
     * Second footer line; show sets it only when the gourmet spot's hotpepperFlag() is true.
     */
    TextView footerCautionHotpepperGourmetTextView;

    LinearLayout seasonMoreInfo;

    // ========================
    // Initializing methods
    // ========================

    public PoiDetailView() {
        // Passes the enter and exit animation resources to MyFragment.
        super(R.anim.fragment_in_up, R.anim.fragment_out_down);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting activity is not a MainActivityBase.
        this.activity = (MainActivityBase) activity;
        this.handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is built on the application context and holds no layout until show inflates one
        // into it.
        this.rootView = new FrameLayout(App.getInstance());
        this.rootView.setClickable(true);    // 下の方にあるページ遷移ボタンをクリックできないようにする
        return this.rootView;
    }

    @Override
    public void onShow(Object param) {
        // Any parameter that is not a BaseSpot, including null, closes the page after a toast.
        if (param instanceof BaseSpot) {
            show((BaseSpot) param);
        } else {
            App.toast("詳細情報を表示できませんでした。");
            hide();
        }
    }

    // ========================
    //  Control buttons
    // ========================

    public void onClickHeaderClose() {
        hide();
        // The event is sent after hide. showingPoiTitle is a plain field that unbinding does not
        // clear, so the label is still the closed spot's name.
        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：閉じる", showingPoiTitle, 1L);
    }

    public void hide() {
        this.activity.hideFragment(getClass());
        // Unbinding after hideFragment nulls every bound view field. The address and elevation
        // callbacks check those fields for null before they write to them.
        ButterKnife.unbind(this);
    }

    @Override
    public Context getContext() {
        // Returns the application instance, so anything created through getContext is not tied to
        // the activity's lifetime.
        return App.getInstance();
    }

    private View findViewById(int id) {
        return this.rootView.findViewById(id);
    }

    // ========================
    // Page Content / Life cycle
    // ========================

    private BaseSpot showingSpot;
    private String showingPoiTitle;
    private NearStationManager nearStationManager;

    public void show(BaseSpot spot) {
        App.GATrackPageView(getContext(), "電話帳詳細");

        // 詳細情報を取得して、キャッシュ
        spot.prepareDetailInfo();

        // The old content is removed before inflating, so a second show replaces the previous
        // spot's layout instead of stacking on top of it.
        this.rootView.removeAllViews();
        this.rootView.addView(LayoutInflater.from(this.activity).inflate(R.layout.phonebook_layout, null));
        // Binding has to follow the inflate: the binder looks up its required ids inside rootView
        // and throws if the layout is not there yet.
        ButterKnife.bind(this, this.rootView);
        this.showingSpot = spot;

        if (spot != null) {
            // ORG版以外では乗換・時刻表ボタンを表示しない
            if (FlavorConfig.flavor != Flavor.ORG) {
                findViewById(R.id.phonebook_norikae_bottun).setVisibility(View.GONE);    // 乗り換え検索
                findViewById(R.id.phonebook_jikokuhyo_bottun).setVisibility(View.GONE);    // 時刻表検索
            }

            this.showingPoiTitle = spot.getName();

            spot.makePhonebookUrl();

            // If the raw JSON does not parse, obj stays null. The coupon_url fallback below is
            // then skipped, while the gourmet branches still run and receive the null obj.
            JSONObject obj = null;
            try {
                obj = new JSONObject(spot.getRawJson());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 最近のスポットに追加
            RecentSpotsUtil.add(getContext(), spot);

            // タイトル部分
            findViewById(R.id.phonebook_backbutton).setOnTouchListener(textPressedListener);
            setTextItem(showingPoiTitle, R.id.phonebook_title_text);
            setTextItem(spot.makeSubtitleText(), R.id.phonebook_genre_text);
            // Depends on showingSpot, assigned above, and on starImageView, bound above.
            updateBookmarkStarImage();
            // An exact class comparison, so a subclass of SeasonSpot skips this image block. The
            // footer check further down uses instanceof and does match subclasses.
            if (spot.getClass().equals(SeasonSpot.class)) {
                ImageView img = (ImageView) findViewById(R.id.season_img);
                img.setVisibility(View.VISIBLE);

                SeasonSpot seasonSpot = (SeasonSpot) spot;
                if (seasonSpot.getImgKey() != null) {
                    String imgEvenPath = seasonSpot.getImgEvenKey();
                    // Looked up under the URL that the footer and the list fetch and cache it by
                    // (SeasonImgLoader); another host here never hit the cache.
                    img.setImageBitmap(SeasonImageCache.getImage((Uri.parse("http://images.example/f/img/special/" + imgEvenPath + "/" + seasonSpot.getImgKey())).toString()));
                } else {
                    // With no image key, the placeholder drawable is shown instead of a cache
                    // lookup.
                    img.setImageResource(R.drawable.no_image);
                }

                seasonMoreInfo.setVisibility(View.VISIBLE);
                seasonMoreInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = null;
                        try {
                            // url is read before eventName. If reading url throws, url stays null.
                            // If only eventName is missing, url is already set, the analytics
                            // event is skipped, and the browser helper still gets the url.
                            url = ((SeasonSpot) spot).getJson().getString("url");
                            MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：特集もっと見る", ((SeasonSpot) spot).getJson().getString("eventName"), 1L);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        MyUtils.openUrlByBrowserWithDialog(PoiDetailView.this.activity, url);
                    }
                });
            }

            // The phone row appears only for a PhoneBookSpot with a non-null number; every other
            // spot hides both the number and its box.
            if (spot instanceof PhoneBookSpot && ((PhoneBookSpot) spot).getPhoneNumber() != null) {
                PhoneBookSpot phoneSpot = (PhoneBookSpot) spot;
                setPhoneText(this.activity,
                        (TextView) findViewById(R.id.phonebook_phone_number),
                        phoneSpot.getPhoneNumber(),
                        new Runnable() {
                            public void run() {
                                MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：電話番号", showingPoiTitle, 1L);
                            }
                        }
                );
            } else {
                findViewById(R.id.phonebook_phone_number).setVisibility(View.GONE);
                findViewById(R.id.phonebook_phone_number_box).setVisibility(View.GONE);
            }


            boolean isGourmet = spot instanceof GourmetSpot;    // グルメスポットかどうか

            // トップ画像
            if (isGourmet) {
                // A null URL leaves topImageLayout untouched, so no image load starts.
                String imageUrl = ((GourmetSpot) spot).getGnaviImageUrl();
                if (imageUrl != null) {
                    this.topImageLayout.setVisibility(View.VISIBLE);
                    // The view's tag is set to the URL being loaded before ImageGetTask starts;
                    // the task receives the image view and progress bar along with the URL.
                    topImageView.setTag(imageUrl);
                    new ImageGetTask(App.getInstance(), topImageView, topImageProgress)
                            .execute(imageUrl);
                }
            }

            // 住所・標高・マップコード
            if (spot instanceof SolrSpot) {
                // 住所表示
                addressTextView.setText(((SolrSpot) spot).getAddress());
            } else {
                // Spots that carry no stored address get one from AddressGetTask by coordinates.
                // The result is dropped if the page was hidden, and addressTextView unbound, in
                // the meantime.
                new AddressGetTask(new AddressGetTask.Listener() {
                    @Override
                    public void onAddressGet(String address) {
                        if (addressTextView != null) {
                            addressTextView.setText(address);
                        }
                    }
                }).execute(spot.getGeoPoint());
            }

            addressTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An offline tap does nothing, not even the analytics event.
                    if (!NWStatus.isConnected(activity)) return;
                    MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：住所タップ", showingPoiTitle, 1L);

                    // Reference comparison: if the overlay already holds this exact spot object it
                    // is not set again. Either way the page closes.
                    if (SpotOverlayStateManager.getInstance().getCurrentSpot() == showingSpot) {
                        hide();
                    } else {
                        SpotOverlayStateManager.getInstance().setSingleSpot(showingSpot);
                        hide();
                    }
                }
            });
            addressTextView.setOnTouchListener(textPressedListener);

            // 最寄駅・経路ボタン
            this.nearStationManager = new NearStationManager(spot, new Runnable() {
                public void run() {
                    setupNearStationText(false);
                }
            });
            // This first call comes before any result, so an empty station text shows the
            // searching message and the station buttons stay invisible.
            setupNearStationText(true);

            new ElevationGetTask(new ElevationGetTask.Listener() {
                @Override
                public void onElevationGet(int elevation) {
                    // The result is dropped if another spot has been shown since or the view was
                    // unbound. Values below -1000 count as unknown: -1500 shows 不明, while -1000
                    // shows -1000m and 35 shows 35m.
                    if (spot != showingSpot || elevationTextView == null) return;
                    elevationTextView.setText(elevation < -1000 ? "不明" : (elevation + "m"));
                }
            }).execute(spot.getGeoPoint());

            // MapCode.getMapCode receives longitude before latitude, taken from the coordinates
            // after conversion by MapUtil.wgsToTky.
            LatLng tky = MapUtil.wgsToTky(spot.getGeoPoint());
            String mapCode = MapCode.getMapCode(tky.getLongitude(), tky.getLatitude(), 0);
            mapcodeTextView.setText(mapCode);


            // 超ピンポイント天気ViewWeather.
            LinearLayout weatherLayout = (LinearLayout) findViewById(R.id.weatherLayout);
            // The weather row is touched only in the APPPASS and ORG flavors; in other flavors
            // show leaves it as the layout defines it.
            if (FlavorConfig.flavor == Flavor.APPPASS || FlavorConfig.flavor == Flavor.ORG) {
                weatherLayout.setVisibility(View.VISIBLE);

                //onClickListenerを設定する.
                final String packageName = MoveToAppUtil.getPackageOfBelralorWeather();
                // On tap, launch is tried in three steps: first the package as returned, then the
                // same name with .debug removed, and otherwise the download page for the name
                // without .debug. For example, a.b.debug is tried as a.b.debug, then as a.b, and
                // finally the store page for a.b opens. Coordinates are appended as given, and the
                // spot name is URI-encoded.
                weatherLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        //---------------------
                        // GA Tracking
                        //---------------------
                        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：超ピンポイント天気", showingPoiTitle, 1L);

                        //---------------------
                        // 天気アプリ起動
                        //---------------------
                        String url = "mapionapp://weather" +
                                "?lat=" + showingSpot.getGeoPoint().getLatitude() +
                                "&lng=" + showingSpot.getGeoPoint().getLongitude() +
                                "&name=" + Uri.encode(showingPoiTitle) + "&from=belralorMaps_route";

                        //天気アプリがインストールされている場合.
                        if (MoveToAppUtil.checkExistAppPackage(getContext(), packageName)) {
                            MoveToAppUtil.openApp(getActivity(), packageName, url);
                            return;
                        }

                        //".debug"を除いたパッケージ名の天気アプリがインストールされている場合.
                        if (MoveToAppUtil.checkExistAppPackage(getContext(), packageName.replace(".debug", ""))) {
                            MoveToAppUtil.openApp(getActivity(), packageName.replace(".debug", ""), url);
                            return;
                        }

                        //インストールしていない場合.
                        FlavorUtil.moveToAppDLPage(getActivity(), packageName.replace(".debug", ""));

                    }
                });
            }

            // フリースペース
            LinearLayout shopInfoLayout = (LinearLayout) findViewById(R.id.phonebook_shop_info_lines);
            // Each extra-info entry becomes one line, and entries with a null value add nothing.
            // HashMap iteration order is unspecified, so lines may not appear in insertion order.
            HashMap<String, String> extraInfo = spot.getExtraInfo();
            for (String key : extraInfo.keySet()) {
                addShopInfoLine(key, extraInfo.get(key), shopInfoLayout);
            }

            // グルメのクーポン表示対応
            String couponUrl = null;
            // Gourmet spots with gnaviFlag() set and hotpepperFlag() unset get a coupon only if
            // hasCoupon() is true and a link URL exists; that URL plus /coupon/ becomes the coupon
            // link. Every other spot falls back to coupon_url from the parsed JSON, which needs
            // obj to be non-null.
            if (isGourmet && ((GourmetSpot) spot).gnaviFlag() && !((GourmetSpot) spot).hotpepperFlag()) {
                // ぐるなびのクーポン対応
                if (spot.hasCoupon() && ((GourmetSpot) spot).getLinkUrl() != null) {
                    couponUrl = ((GourmetSpot) spot).getLinkUrl() + "/coupon/";
                }
            } else if (obj != null) {
                // 既存のクーポン対応
                couponUrl = SpotUtil.getItemFromJson(obj, "coupon_url");
            }

            // Looked up directly on rootView, which is the same lookup findViewById performs.
            View couponView = this.rootView.findViewById(R.id.phonebook_coupon_view);
            if (couponUrl != null) {
                couponView.setVisibility(View.VISIBLE);
                final String couponUrlF = couponUrl;
                couponView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：クーポン", showingPoiTitle, 1L);

                        MyUtils.openUrlByBrowserWithDialog(activity, couponUrlF);
                    }
                });
                // Adds the gray pressed highlight; the click itself is handled by the listener
                // above.
                couponView.setOnTouchListener(textPressedListener);
            } else {
                couponView.setVisibility(View.GONE);
            }

            // 注意
            if (isGourmet) {
                // setMovementMethod with LinkMovementMethod is what lets the ClickableSpan links
                // inside the text receive taps.
                this.footerCautionTextView.setText(makeCautionTextOfGourmet((GourmetSpot) spot, obj));
                this.footerCautionTextView.setVisibility(View.VISIBLE);
                this.footerCautionTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // The second line credits the source with a link, built by the same appendUrlSpan
                // helper.
                if (((GourmetSpot) spot).hotpepperFlag()) {
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append("Powered by ");
                    appendUrlSpan(builder,
                            "ホットペッパーグルメ Webサービス",
                            "https://webservice.recruit.co.jp/");

                    this.footerCautionHotpepperGourmetTextView.setText(builder);
                    this.footerCautionHotpepperGourmetTextView.setVisibility(View.VISIBLE);
                    this.footerCautionHotpepperGourmetTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            // The block-spot and season-spot notices overwrite any footer text set earlier. When
            // several of these conditions hold, the last assignment wins.
            if (spot instanceof BlockSpot && "hanabi".equals(((BlockSpot) spot).getBlockGrp())) {
                this.footerCautionTextView.setText(makeCautionTextOfSeasonalSpecialHanabi());
                this.footerCautionTextView.setVisibility(View.VISIBLE);
            }
            if (spot instanceof SeasonSpot) {
                this.footerCautionTextView.setText(((SeasonSpot) spot).getCation());
                this.footerCautionTextView.setVisibility(View.VISIBLE);
            }

            // The campaign update applies only when CampaignManager.checkCpSpot accepts the spot
            // and the spot is also a TohoCpSpot.
            if (CampaignManager.checkCpSpot(spot)) {
                if (spot instanceof TohoCpSpot) {
                    CampaignManager.updatePoiDetailView(activity, getView(), (TohoCpSpot) spot, this, this.rootView);
                }
            }
        }
    }

    /**
     * hotpepperFlag() takes precedence over gnaviFlag(), and a spot with neither gets an empty
     * builder. In the first case the spot name is linked only when showingPoiTitle and a
     * hotpepper_id in obj are both present. In the second case the title is always linked to
     * getLinkUrl().
     */
    private CharSequence makeCautionTextOfGourmet(GourmetSpot gourmetSpot, JSONObject obj) {
        // テキスト表示
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // もし弊社で持っているのがホットペッパーグルメの情報の場合
        if (gourmetSpot.hotpepperFlag()) {
            builder.append("※本ページのレストラン情報は、\n");
            builder.append("株式会社リクルートが運営する");
            builder.append("ホットペッパーグルメ");

            if (showingPoiTitle != null) {
                String hotpepperId = SpotUtil.getItemFromJson(obj, "hotpepper_id");
                if (hotpepperId != null) {
                    builder.append("の");
                    appendUrlSpan(builder, showingPoiTitle, hotpepperUrl(hotpepperId));
                }
            }
            builder.append("の情報");
            builder.append("から提供を受けています。");
        } else if (gourmetSpot.gnaviFlag()) {
            builder.append("※本ページのレストラン情報は、");
            builder.append("株式会社ぐるなびが運営する\n");
            appendUrlSpan(builder, "ぐるなび", "http://www.gnavi.co.jp/");
            builder.append("の");
            appendUrlSpan(builder, showingPoiTitle, gourmetSpot.getLinkUrl());
            builder.append("の情報");
            builder.append("から提供を受けています。" +
                    " 株式会社サンプルマップ（サンプル・マップ）はこの情報に基づいて生じた損害についての責任を負いません。");
        }
        return builder;
    }

    /**
     * Fixed notice used for block spots whose group is "hanabi"; the text carries no links, so no
     * movement method is needed.
     */
    private CharSequence makeCautionTextOfSeasonalSpecialHanabi() {
        return "・スポット情報やイベント情報は、施設の都合などで内容が変更されている場合がございます。料金・日程・時間など、最新の情報をお知りになりたい場合には、事前に各問合せ先にご確認されることをお薦めいたします。\n" +
                "・掲載情報については細心の注意を払っておりますが、その内容の正確性・完全性・有用性・安全性等について、株式会社サンプルマップ（サンプル・マップ）および株式会社JTB パブリッシングが保証するものではありません。\n" +
                "・掲載情報を利用して生じたいかなる損害・不都合などについて、株式会社サンプルマップ（サンプル・マップ）および株式会社JTBパブリッシングは一切責任を負いません。地図上の各スポットの位置情報は、ずれが生じる場合もございますので目安としてご利用ください。\n" +
                "・掲載情報の無断転載は禁止します。\n" +
                "\n" +
                "powered byるるぶDATA";
    }

    /**
     * The span covers exactly the appended title. For example, with a builder of length 5 and a
     * 3-character title, the span covers [5, 8). SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
     * later from extending the link.
     */
    private void appendUrlSpan(SpannableStringBuilder builder, String title, String url) {
        int start = builder.length();
        builder.append(title);
        int end = builder.length();
        builder.setSpan(new MyUrlSpan(url, title), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A null id returns a fixed link. Otherwise hotpepperId is spliced unescaped into the already
     * percent-encoded target URL, so an id containing reserved characters would change that URL.
     */
    private static final String hotpepperUrl(String hotpepperId) {
        if (hotpepperId == null)
            return "http://ck.jp.ap.valuecommerce.com/servlet/referral?sid=YOUR_VALUECOMMERCE_SID&pid=YOUR_VALUECOMMERCE_PID&vc_url=http%3A%2F%2Fwww%2ehotpepper%2ejp%2Findex%2ehtml%3Fvos%3Dnhppvccp99004";

        return "http://ck.jp.ap.valuecommerce.com/servlet/referral?sid=YOUR_VALUECOMMERCE_SID&pid=YOUR_VALUECOMMERCE_PID&vc_url=http%3A%2F%2Fwww%2Ehotpepper%2Ejp%2FA%5F20100%2Fstr"
                + hotpepperId + "%2Ehtml%3fvos%3dnhppvccp99004&vcptn=";
    }

    private static final String VALUECOMMERCE_SID = "YOUR_VALUECOMMERCE_SID";
    private static final String VALUECOMMERCE_PID = "YOUR_VALUECOMMERCE_PID";

    /**
     * ClickableSpan used for the footer links. A tap opens url through
     * MyUtils.openUrlByBrowserWithDialog and logs gaActionName as the event label.
     */
    private class MyUrlSpan extends ClickableSpan {
        String url;
        String gaActionName;

        public MyUrlSpan(String url, String gaActionName) {
            this.url = url;
            this.gaActionName = gaActionName;
        }

        @Override
        public void onClick(View widget) {
            // The casts assume the span sits in a TextView whose text is Spannable.
            TextView tv = (TextView) widget;
            Spannable s = (Spannable) tv.getText();
            s.setSpan(new BackgroundColorSpan(0xFF000000), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(s);

            MyUtils.openUrlByBrowserWithDialog(PoiDetailView.this.activity, url);
            MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：下部リンク", gaActionName, 1L);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws link text in the app's link_blue color with no underline, in place of the
            // default link look.
            ds.setColor(getContext().getResources().getColor(R.color.link_blue));
            ds.setUnderlineText(false);    //true, 下線を表示する
        }
    }

    /**
     * Appends one title and text row for a non-null text and renders the text as HTML. Null text
     * adds nothing, and null is returned in both cases.
     */
    View addShopInfoLine(String title, String text, ViewGroup shopInfoLayout) {
        if (text != null) {
            // 2行目以降は区切り線を上に挿入
            if (shopInfoLayout.getChildCount() > 0) {
                FrameLayout sep = new FrameLayout(getContext());
                activity.getLayoutInflater().inflate(R.layout.horizontal_bar_nomargin, sep);
                shopInfoLayout.addView(sep);
            }

            View v = this.activity.getLayoutInflater().inflate(R.layout.phonebook_item_line_layout, null);
            TextView titleView = (TextView) v.findViewById(R.id.phonebook_item_title);
            TextView textView = (TextView) v.findViewById(R.id.phonebook_item_text);

            titleView.setText(title);
            textView.setText(Html.fromHtml(text));

            shopInfoLayout.addView(v);
        }

        return null;
    }

    // ========================
    // Button actions
    // ========================

    public void onClickStarButton() {
        // Toggles the bookmark: an existing one is removed. Otherwise the spot is added, unless it
        // is a TohoCpSpot or the limit has been reached.
        if (BookmarkManager.hasSpot(showingSpot)) {
            BookmarkManager.remove(showingSpot);
            updateBookmarkStarImage();
            MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：お気に入り解除", showingPoiTitle, 1L);
            App.toast("お気に入りを解除しました");
            // お気に入り登録
        } else {
            // Campaign spots can never be bookmarked; the non-cancelable alert returns before the
            // limit check.
            if (showingSpot instanceof TohoCpSpot) {
                showAlert("このスポットは登録できません");
                return;
            }
            int bookmarkCount = BookmarkManager.loadBookmarks().size();
            // The limit is 20. With 20 saved, adding is refused and a dialog offers to open the
            // bookmark list; with 19 saved the spot is added, making 20.
            if (bookmarkCount >= 20) {
                new AlertDialog.Builder(this.activity)
                        .setMessage("お気に入り登録数上限に達しています")
                        .setPositiveButton("一覧を開く", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.showFragment(BookmarkFragment.class, null);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
                MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：お気に入り上限", showingPoiTitle, 1L);

            } else {
                BookmarkManager.addSpot(showingSpot);
                MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：お気に入り追加", showingPoiTitle, 1L);
                App.toast("お気に入りに追加しました");
            }
        }
        // The final refresh covers the add and limit paths; the remove path has already refreshed
        // once above.
        updateBookmarkStarImage();
    }

    public void onClickRouteToButton(View view) {
        if (!NWStatus.isConnected(activity)) return;
        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：ここへ行く", showingPoiTitle, 1L);

        // Starts route search to this spot, then closes the page.
        MyUtils.searchRouteTo(this.activity, showingSpot);
        hideAndShowMap();
    }

    public void onClickShareButton() {
        ShareUtil.shareSpotWithPhoneBook(this.activity, showingSpot);
    }

    /**
     * Fills the nearby-station row. A StationSpot hides the station text but keeps the action
     * buttons. A non-empty station text shows both. An empty text reads as still searching on the
     * first call and as no station afterwards, and in both of those cases the buttons are
     * invisible but keep their space.
     */
    private void setupNearStationText(boolean isFirstTime) {
        // 駅なら
        if (showingSpot instanceof StationSpot) {
            findViewById(R.id.nearstation).setVisibility(View.GONE);
            findViewById(R.id.station_actions_layout).setVisibility(View.VISIBLE);
            return;
        }

        if (this.nearStationManager.getNearStationsText() != "") {
            setTextItem(this.nearStationManager.getNearStationsText(), R.id.phonebook_station_text);
            findViewById(R.id.nearstation).setVisibility(View.VISIBLE);
            findViewById(R.id.station_actions_layout).setVisibility(View.VISIBLE);
        } else if (isFirstTime) {
            setTextItem("最寄り駅を検索中です...", R.id.phonebook_station_text);
            findViewById(R.id.station_actions_layout).setVisibility(View.INVISIBLE);
        } else {
            setTextItem("近くに駅はありません", R.id.phonebook_station_text);
            findViewById(R.id.station_actions_layout).setVisibility(View.INVISIBLE);
        }
    }

    public void onClickNorikaeButton(View view) {
        if (!NWStatus.isConnected(activity)) return;
        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：乗換検索", showingPoiTitle, 1L);

        // false is passed as selectOneStation's second argument here and for the timetable button;
        // only the station-route button passes true.
        this.nearStationManager.selectOneStation(this.activity, false, new NearStationManager.OnSelectStationListener() {
            @Override
            public void onSelectStation(String stationName, BaseSpot spot) {
                MyUtils.searchTransitTo(activity, stationName);
            }
        });
    }

    public void onClickJikokuhyoButton(View view) {
        if (!NWStatus.isConnected(activity)) return;
        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：時刻表", showingPoiTitle, 1L);

        nearStationManager.selectOneStation(activity, false, new NearStationManager.OnSelectStationListener() {
            @Override
            public void onSelectStation(String stationName, BaseSpot spot) {
                MyUtils.showTransitTimeTable(activity, stationName);
            }
        });
    }

    public void onClickStationRouteButton(View view) {
        if (!NWStatus.isConnected(activity)) return;
        MyGATracker.DEFAULT.trackEvent("スポット詳細", "スポット詳細：最寄り駅ルート", showingPoiTitle, 1L);

        this.nearStationManager.selectOneStation(this.activity, true, new NearStationManager.OnSelectStationListener() {
            @Override
            public void onSelectStation(String stationName, BaseSpot spot) {
                // For a station spot the route starts at the spot itself and the picked station is
                // not used. Otherwise the route runs from the picked station to the spot.
                if (showingSpot instanceof StationSpot)
                    MyUtils.searchRouteFrom(activity, showingSpot);
                else
                    MyUtils.searchRouteFromTo(activity, spot, showingSpot);

                hideAndShowMap();
            }
        });
    }

    // ========================
    // Helpers
    // ========================

    private void setTextItem(String text, int id) {
        TextView view = (TextView) findViewById(id);

        // Null or empty text hides the view, so, for example, a spot with no subtitle loses its
        // genre line.
        if (text == null || text == "") {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void updateBookmarkStarImage() {
        // Shows spot_star2 when the spot is bookmarked and spot_star when it is not.
        this.starImageView.setImageResource(BookmarkManager.hasSpot(this.showingSpot) ? R.drawable.spot_star2 : R.drawable.spot_star);
    }

    /**
     * Shared by every view it is set on; it only paints press feedback. Returning false leaves the
     * event unconsumed, so click handling and link taps still run.
     */
    public static View.OnTouchListener textPressedListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(0xffdddddd);
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // 0 is fully transparent and replaces the view's background entirely, not just the
                // gray added on press.
                v.setBackgroundColor(0);
            }
            return false;
        }
    };

    private static final int COLOR_LIGHTGRAY = Color.rgb(230, 230, 230);

    /**
     * Non-cancelable, so only OK closes the dialog.
     */
    private void showAlert(String msg) {
        new AlertDialog.Builder(this.activity)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }

    /**
     * Closes the page; the map is whatever the activity shows once this fragment is hidden.
     */
    private void hideAndShowMap() {
        hide();
    }

    /**
     * 電話番号部分を設定するstaticメソッド
     *
     * @param logger タップ時に実行する処理 (null可)
     */
    public static void setPhoneText(final Activity activity, TextView phoneView, final String phoneNumber, final Runnable logger) {
        // The number is shown on every device, but tapping is wired up only where
        // DeviceCheckUtil.canCallPhone says calls are possible.
        phoneView.setText(phoneNumber);

        // Cannot call phone on this device --- phone以外はそのまま
        if (!DeviceCheckUtil.canCallPhone(activity)) return;

        // Required view style
        phoneView.setClickable(true);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (logger != null) logger.run();

                // Dashes are stripped before dialing, e.g. 012-345-6789 becomes tel:0123456789.
                // ACTION_DIAL opens the dialer with the number rather than placing the call.
                Uri uri = Uri.parse("tel:" + phoneNumber.replaceAll("-", ""));
                Intent it = new Intent(Intent.ACTION_DIAL, uri);
                activity.startActivity(it);
            }
        });

        // Required view style
        phoneView.setOnTouchListener(textPressedListener);
    }
}
