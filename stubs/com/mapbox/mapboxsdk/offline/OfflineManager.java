// Stand-in for the Mapbox Maps SDK 9: the offline and ambient tile cache manager. The stand-in keeps
// no tiles, so invalidating the ambient cache has nothing to drop and reports success from the main
// looper, as the SDK reports when its database work is done.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OfflineManager {

    private static OfflineManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OfflineManager(Context context) {
        this.context = context;
    }

    public static synchronized OfflineManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new OfflineManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The callback may be null. */
    public void invalidateAmbientCache(@Nullable final FileSourceCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(@NonNull String message);
    }
}
