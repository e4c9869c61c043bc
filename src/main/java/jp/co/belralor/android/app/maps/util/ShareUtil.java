/*
 * Builds share text for a spot and hands it to the system chooser as a plain-text ACTION_SEND.
 */
package jp.co.belralor.android.app.maps.util;

import android.app.Activity;
import android.content.Intent;

import jp.co.belralor.android.app.maps.spot.BaseSpot;

public class ShareUtil {

    public static void shareText(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        activity.startActivity(Intent.createChooser(intent, "アプリケーションを選択"));
    }

    /**
     * With a phonebook URL, the message links to it; otherwise it falls back to the spot's map URL
     * at a fixed zoom of 14.
     */
    private static String makeSharingPhonebookMessage(BaseSpot baseSpot) {
        return baseSpot.makePhonebookUrl() != null
                ? baseSpot.getName() + " : マピオン電話帳 " + baseSpot.makePhonebookUrl()
                : baseSpot.getName() + "付近の地図URLです。 " + baseSpot.makeMapUrl(14);
    }

    /**
     * Both branches use the map URL at the given zoom and differ only in wording, chosen by
     * whether the spot has a phonebook URL.
     */
    private static String makeSharingMapMessage(BaseSpot baseSpot, int zoom) {
        return baseSpot.makePhonebookUrl() != null
                ? baseSpot.getName() + " の地図URLです。" + baseSpot.makeMapUrl(zoom)
                : baseSpot.getName() + "付近の地図URLです。 " + baseSpot.makeMapUrl(zoom);
    }

    public static void shareSpotWithMap(Activity activity, BaseSpot baseSpot, int zoom) {
        shareText(activity, makeSharingMapMessage(baseSpot, zoom));
    }

    public static void shareSpotWithPhoneBook(Activity activity, BaseSpot baseSpot) {
        shareText(activity, makeSharingPhonebookMessage(baseSpot));
    }
}
