/*
 * Starts the app and checks that the map screen's address and elevation lines show exactly what
 * the reverse geocoder and elevation services answer for the current map centre. After the screen
 * has filled in, the test queries both services itself for the same centre and compares their
 * answers with the views.
 */
package jp.co.belralor.android.app.maps;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Locale;

public class MapScreenStartTest extends AppTestBase {

    @Test
    public void startShowsCentreAddressAndElevationFromServer() throws Exception {
        MainActivity activity = startApp();
        TextView address = activity.findViewById(R.id.normalNavigatorAddressText);
        TextView elevation = activity.findViewById(R.id.normalNavigatorElevationText);
        // Waiting for a non-empty elevation text keeps the comparison from running before the
        // server's answer has reached the view.
        runUntil(() -> elevation.getText().length() > 0);

        LatLng tky = activity.getMapViewManager().getMapCenterTky();
        // Both queries take the centre in Tokyo datum, longitude first. Locale.US keeps the
        // decimal point a dot whatever the default locale is.
        JSONObject geo = new JSONObject(get(String.format(Locale.US,
                "/m/maps/%f/%f/ReverseGeocoder.json?island=org", tky.getLongitude(), tky.getLatitude())));
        JSONObject elev = new JSONObject(get(String.format(Locale.US,
                "/geoapi/elev/json?locations=%f,%f&island=org&dtm=tky", tky.getLongitude(), tky.getLatitude())));

        assertEquals(geo.getJSONObject("value").getJSONObject("body").getJSONObject("where")
                .getJSONObject("full").getString("address"), address.getText().toString());
        assertEquals(" (中心の標高:海抜" + elev.getJSONObject("result").getInt("elevation") + "m)",
                elevation.getText().toString());
    }
}
