// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMB): initialization.
// There is no server: the data store is local (see NCMBLocalStore), so the keys are not used.
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.util.Log;

public final class NCMB {
    private static final String TAG = "NCMB";

    private NCMB() {
    }

    public static void initialize(Context context, String applicationKey, String clientKey) {
        Log.i(TAG, "initialized; local data file: " + NCMBLocalStore.dataFilePath());
    }
}
