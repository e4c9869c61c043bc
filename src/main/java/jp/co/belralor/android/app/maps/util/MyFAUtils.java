/*
 * Sends a login-migration event and two user properties to Firebase Analytics. Each call fetches
 * the FirebaseAnalytics instance for the given context, and the class keeps no state of its own.
 */
package jp.co.belralor.android.app.maps.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyFAUtils {

    private static class CustomParamsUserScope {
        private static final String USER_TYPE = "user_type";
        private static final String LOGOUT_TYPE = "logout_type";
    }

    private static final String EVENT_LOGIN_DISABLE_MIGRATION = "login_disable_migration";

    /**
     * The tracking string travels as the content-type parameter, so one event name covers every
     * tracking value.
     */
    public static void trackLoginDisableEvent(Context context, String tracking) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, tracking);
        firebaseAnalytics.logEvent(EVENT_LOGIN_DISABLE_MIGRATION, bundle);
    }

    /**
     * The two properties are set independently; a null value removes that property in Firebase.
     */
    public static void setUserTypeAndLogoutType(Context context, String userTypePara, String logoutType) {
        FirebaseAnalytics.getInstance(context)
                .setUserProperty(CustomParamsUserScope.USER_TYPE, userTypePara);
        FirebaseAnalytics.getInstance(context)
                .setUserProperty(CustomParamsUserScope.LOGOUT_TYPE, logoutType);
    }
}
