// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMBPush): push tracking.
// There is no server, so opening the app from a push notification is only logged.
package com.nifcloud.mbaas.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class NCMBPush {
    private static final String TAG = "NCMBPush";
    private static final String PUSH_ID_KEY = "com.nifcloud.mbaas.PushId";

    private NCMBPush() {
    }

    public static void trackAppOpened(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey(PUSH_ID_KEY)) {
            Log.i(TAG, "app opened from push " + extras.getString(PUSH_ID_KEY));
        }
    }
}
