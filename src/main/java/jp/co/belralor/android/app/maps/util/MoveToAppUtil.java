/*
 * Launches another installed app after a confirmation dialog, or sends the user to its download
 * page through FlavorUtil when it cannot be launched. The existence check and openApp both depend
 * on the package manager returning a launch intent, so an installed app with no launcher entry
 * counts as absent. The OK and Cancel choices in the dialog are logged through
 * MyGATracker.trackEvent.
 */
package jp.co.belralor.android.app.maps.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MoveToAppUtil {

    public static String getPackageOfBelralorWeather() {
        return "jp.co.belralor.android.app.mapionweather";
    }

    public static String getPackageOfBelralorKyorisoku() {
        return "jp.co.belralor.android.app.kyorisoku";
    }

    public static boolean checkExistAppPackage(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        return intent != null;
    }

    public static void openApp(final Activity activity, final String pkgName) {
        openApp(activity, pkgName, null);
    }

    public static void openApp(final Activity activity, final String pkgName, final String url) {
        PackageManager pm = activity.getPackageManager();
        final Intent intent = pm.getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            PackageManager am = activity.getPackageManager();
            String tmpAppName;
            try {
                // If the label cannot be loaded, the method returns without a dialog and without
                // falling back to the download page.
                ApplicationInfo appInfo = am.getApplicationInfo(pkgName, 0);
                tmpAppName = appInfo.loadLabel(activity.getPackageManager()).toString();
            } catch (final PackageManager.NameNotFoundException e) {
                return;
            }
            final String appName = tmpAppName;
            new AlertDialog.Builder(activity)
                    .setMessage("アプリ「" + appName + "」を起動します")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The OK handler reuses the launch intent, switching it to
                                // ACTION_VIEW and attaching url as data only when one is given;
                                // the launch is tracked only after startActivity returns.
                                intent.setAction(Intent.ACTION_VIEW);
                                if (url != null) {
                                    intent.setData(Uri.parse(url));
                                }
                                activity.startActivity(intent);

                                MyGATracker.DEFAULT.trackEvent("アプリ間連携", "アプリ間連携(起動)：" + appName, url, 1);

                            } catch (final Exception e) {
                                e.printStackTrace();
                                // Any failure to start the app falls back to the download page;
                                // replace strips every ".debug", so "x.kyorisoku.debug" becomes
                                // "x.kyorisoku".
                                FlavorUtil.moveToAppDLPage(activity, pkgName.replace(".debug", ""));

                            }
                        }
                    })
                    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MyGATracker.DEFAULT.trackEvent("アプリ間連携", "アプリ間連携(キャンセル)：" + appName, url, 1);

                        }
                    })
                    .show();

        } else {
            //アプリ間連携先アプリがインストールされていない場合の処理
            FlavorUtil.moveToAppDLPage(activity, pkgName.replace(".debug", ""));
        }
    }
}
