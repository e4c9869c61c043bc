/*
 * Offers to open a separate weather app from a plain dialog with a close button and an open
 * button. The open button asks MoveToAppUtil whether the package is installed. If it is, the app
 * launches with a deep link; otherwise the user is sent to its download page. The dialog is
 * dismissed in both cases.
 */
package jp.co.belralor.android.app.maps.tohocp.views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.util.FlavorUtil;
import jp.co.belralor.android.app.maps.util.MoveToAppUtil;

public class OpenWeatherAppDialog extends Dialog {
    private Activity mActivity;

    public static final String OPEN_WEATHER_APP_FIRST_TIME_KEY = "OPEN_WEATHER_APP_FIRST_TIME_KEY";
    public OpenWeatherAppDialog(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same window setup as the other dialogs here: no title, a transparent background and
        // half-strength dimming. The feature request has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);



        setContentView(R.layout.open_weather_dialog);


        //ダイアログクローズボタン
        {
            View dialogCloseBtn = this.findViewById(R.id.dialog_close);
            dialogCloseBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    OpenWeatherAppDialog.this.dismiss();
                }
            });
        }

        {
            View openBtn = this.findViewById(R.id.open_weather_btn);
            openBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String packageName = MoveToAppUtil.getPackageOfBelralorWeather();

                    if (MoveToAppUtil.checkExistAppPackage(mActivity, packageName)) {
                        // アプリを開く
                        MoveToAppUtil.openApp(mActivity, packageName, "mapionapp://weather_gp?from=belralorMaps_route");
                    } else {
                        // The ".debug" suffix is stripped so that a debug build still points the
                        // download page at the released package name.
                        FlavorUtil.moveToAppDLPage(mActivity, packageName.replace(".debug", ""));
                    }

                    // Dismissal comes after the launch or store call, so the dialog closes
                    // whichever branch ran.
                    OpenWeatherAppDialog.this.dismiss();
                }
            });
        }
    }
}
