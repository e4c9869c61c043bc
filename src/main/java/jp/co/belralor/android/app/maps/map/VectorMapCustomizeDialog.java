package jp.co.belralor.android.app.maps.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.belralor.android.app.maps.MainActivityBase;
import jp.co.belralor.android.app.maps.R;
import jp.co.belralor.android.app.maps.mywidgets.CustomDialog;

/**
 * 地図選択ダイアログ。MapboxNoticeDialogの後に表示され、ベクター地図かラスター地図を選ばせる。
 * It uses the custom_dialog layout of CustomDialog: its button picks the vector map, and a second
 * button added right after it picks the raster map. The caller makes it not cancelable, so one of the
 * two must be chosen.
 */
public class VectorMapCustomizeDialog extends CustomDialog {

    private static String title = "地図の選択";
    private static String text = "表示する地図の種類を選択してください。\n\nベクター地図では地図の回転・傾きの操作ができます。";

    public VectorMapCustomizeDialog(Context context) {
        super(context, title, text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ベクター地図
        Button vectorButton = (Button) findViewById(R.id.custom_dialog_button);
        vectorButton.setText("ベクター地図");
        vectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMapType(MapPreferences.MAP_TYPE.VECTOR);
            }
        });

        // ラスター地図
        Button rasterButton = new Button(getContext());
        rasterButton.setText("ラスター地図");
        rasterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMapType(MapPreferences.MAP_TYPE.RASTER);
            }
        });
        // Placed right after the vector button, in the same container and at the same size.
        ViewGroup buttonParent = (ViewGroup) vectorButton.getParent();
        buttonParent.addView(rasterButton, buttonParent.indexOfChild(vectorButton) + 1,
                new ViewGroup.LayoutParams(
                        vectorButton.getLayoutParams().width, vectorButton.getLayoutParams().height));
    }

    /**
     * 選択した地図の種類を表示中の地図に反映し、保存する。
     */
    private void selectMapType(MapPreferences.MAP_TYPE mapType) {
        MainActivityBase activity = MainActivityBase.instance;
        if (activity != null && activity.getMapViewManager() != null
                && activity.getMapViewManager().getMapboxMap() != null) {
            // changeMapType also saves the choice.
            activity.getMapViewManager().changeMapType(mapType);
        } else {
            // The map is not ready: only the choice is saved.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefs.edit().putString(MapPreferences.KEY_MAPTYPE_PREFERENCE,
                    mapType == MapPreferences.MAP_TYPE.RASTER
                            ? MapPreferences.MAPTYPE_RASTER_STRING
                            : MapPreferences.MAPTYPE_VECTOR_STRING).apply();
        }
        dismiss();
    }
}
