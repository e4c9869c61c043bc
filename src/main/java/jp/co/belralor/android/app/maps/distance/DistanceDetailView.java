/*
 * Shows the start address, end address and straight-line distance between two points, and offers
 * to launch a separate distance app. Values are cached in fields and pushed into TextViews looked
 * up by id. show must therefore have inflated the layout before clear or any setUp method runs, or
 * findViewById returns null. The launch button first checks connectivity. It then searches the
 * activities that handle a custom view URI for the expected package, and either asks to start the
 * match or opens the download page through FlavorUtil.
 */
package jp.co.belralor.android.app.maps.distance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.belralor.android.app.maps.App;
import jp.co.belralor.android.app.maps.MyUtils;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.network.NWStatus;
import jp.co.belralor.android.app.maps.util.FlavorUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;

public class DistanceDetailView extends FrameLayout {
    /** カレントビューに戻ってくることができることを伝えておく */
    private boolean      canBackToThis  = false;
    private String       startAddress;
    private String       endAddress;
    private String       strDistance;
    /**
     * Kept from construction for PackageManager lookups and tracking calls. Dialogs use the
     * Activity passed in instead.
     */
    private Context      context;

    public DistanceDetailView(Context context) {
        super(context);
        // Stays hidden until show is called.
        this.setVisibility(View.GONE);
        this.context = context;
    }

    public boolean canBackToThis() {
        return canBackToThis;
    }

    public void hide() {
        this.setVisibility(View.GONE);
    }

    public void close() {
        hide();
        // Unlike hide, this also reports that the view can no longer be returned to.
        canBackToThis = false;
    }

    public void clear() {
        // Empty strings rather than null, so each TextView shows blank.
        startAddress = "";
        endAddress = "";
        strDistance = "";
        setUpStartAddressText();
        setUpEndAddressText();
        setUpDistanceText();
    }

    public void show(Context context) {
        canBackToThis = true;
        this.setVisibility(View.VISIBLE);
        // Removing the old children keeps repeated show calls from stacking layouts, leaving the
        // newly inflated one as the only child.
        removeAllViews();

        // Inflated with a null parent, so the FrameLayout supplies default layout params when it
        // adds the view.
        addView(LayoutInflater.from(context).inflate(R.layout.distance_view, null));
    }

    public void onStartAddressGet(String address) {
        startAddress = address;
        setUpStartAddressText();
    }

    public void onEndAddressGet(String address) {
        endAddress = address;
        setUpEndAddressText();
    }

    public void setDistance(double distance) {
        // The label is prefixed to MyUtils.distanceString's formatting of the raw distance.
        strDistance = "直線距離 " + MyUtils.distanceString(distance);
        setUpDistanceText();
    }

    public void setUpStartAddressText() {
        ((TextView) findViewById(R.id.distance_detail_start_value_text)).setText(startAddress);
    }

    public void setUpEndAddressText() {
        ((TextView) findViewById(R.id.distance_detail_end_value_text)).setText(endAddress);
    }

    public void setUpDistanceText() {
        ((TextView) findViewById(R.id.distance_detail_distance_value_text)).setText(strDistance);
    }

    /**
     * 「キョリ測を起動する」ボタンクリックイベントハンドラ
     *
     */
    public void onClickRunKyorisokuButton(View v, final Activity activity){

        // With no connection the click does nothing and shows no message.
        if(!NWStatus.isConnected(activity)) return;

        // A null result means no installed activity from the expected package handles the URI, so
        // the user is sent to the download page.
        final ResolveInfo targetApp = getKyorisokuAppInfo(MoveToAppUtil.getPackageOfBelralorKyorisoku());
        if (targetApp != null) {
            // アプリを起動
            moveToKyorisoku(activity, targetApp);
        } else {
            // GooglePlayからアプリをダウンロードさせる
            moveToMarket(activity);
        }
    }

    /**
     * 指定したパッケージ名を持つIntentアプリ情報を取得
     *
     * @param packageName
     */
    private ResolveInfo getKyorisokuAppInfo(String packageName) {
        ResolveInfo targetApp = null;
        PackageManager pm = context.getPackageManager();
        Intent searchIntent = new Intent(Intent.ACTION_VIEW);
        // Only activities declaring a view filter for this URI are listed, so the target package
        // must handle this scheme to be found.
        searchIntent.setData(Uri.parse("mapionapp://kyorisoku"));
        List<ResolveInfo> installedList = pm.queryIntentActivities(searchIntent, 0);

        if (installedList != null) {
            for (ResolveInfo resolveInfo:installedList) {
                // The first match wins. packageName must be non-null or equals throws.
                if (packageName.equals(resolveInfo.activityInfo.packageName)){
                    targetApp = resolveInfo;
                    break;
                }
            }
        }
        return targetApp;
    }

    /**
     * アプリ起動
     *
     * @param activity
     * @param targetApp
     */
    private void moveToKyorisoku(final Activity activity, final ResolveInfo targetApp) {
        if (targetApp == null) {
            moveToMarket(activity);
        }
        PackageManager pm = context.getPackageManager();
        // The label the PackageManager reports for the app is shown in the confirmation message.
        final String labelText = targetApp.loadLabel(pm).toString();
        new AlertDialog.Builder(activity).setMessage("アプリ「" + labelText + "」を起動します")
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Setting the explicit component from the resolved match sends the
                            // intent straight to that activity, with no chooser.
                            intent.setClassName(targetApp.activityInfo.packageName, targetApp.activityInfo.name);
                            activity.startActivity( intent);
                            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            // Each tracking event is followed by a dispatch call, here and in the
                            // other two handlers.
                            App.GATrackEvent(context, "２点間キョリ詳細ページ", "キョリ測を使ってみる", "アプリ起動OK", 1);
                            App.GATrackDispatch(context);
                        } catch (Exception e) {
                            // If starting fails, for example because the activity can no longer be
                            // found, the user is sent to the download page instead.
                            e.printStackTrace();
                            moveToMarket(activity);
                        }
                    }
                }).
                setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // キャンセル処理(GAに送る)
                        App.GATrackEvent(context, "２点間キョリ詳細ページ", "キョリ測を使ってみる", "アプリ起動キャンセル", 1);
                        App.GATrackDispatch(context);
                    }
                }).
                show();
    }

    /**
     * GooglePlay開き
     *
     */
    public void moveToMarket(Activity activity){
        // Every ".debug" is removed from the package name, so "a.b.debug" becomes "a.b" before the
        // download page is opened.
        FlavorUtil.moveToAppDLPage(activity, MoveToAppUtil.getPackageOfBelralorKyorisoku().replace(".debug", ""));

        App.GATrackEvent(context, "２点間キョリ詳細ページ", "キョリ測を使ってみる", "GoogPlayへ", 1);
        App.GATrackDispatch(context);
    }
}
