/*
 * Identifies the SIM's carrier by comparing TelephonyManager's MCC+MNC operator string with three
 * fixed codes. init must run first: each carrier check throws a RuntimeException until a
 * TelephonyManager is stored, and that one stored manager serves every later call.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class TelephonyUtil {

    private final static String SIM_DOCOMO = "44010";
    private final static String SIM_SOFTBANK = "44020";
    private final static String SIM_AU = "44070";

    private static TelephonyManager telephonyManager;


    private TelephonyUtil() {
    }

    /**
     * If the service lookup returns null, doneInit stays false and the checks keep throwing.
     */
    public static void init(Context c) {
        telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static boolean isDOCOMO() {
        if (!doneInit()) throw new RuntimeException("not initialezed");
        return SIM_DOCOMO.equals(telephonyManager.getSimOperator());
    }

    public static boolean isSOFTBANK() {
        if (!doneInit()) throw new RuntimeException("not initialezed");
        return SIM_SOFTBANK.equals(telephonyManager.getSimOperator());
    }

    public static boolean isAU() {
        if (!doneInit()) throw new RuntimeException("not initialezed");
        return SIM_AU.equals(telephonyManager.getSimOperator());
    }

    public static boolean doneInit() {
        return telephonyManager != null;
    }
}
