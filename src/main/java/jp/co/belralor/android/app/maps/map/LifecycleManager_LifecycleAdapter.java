/*
 * Dispatches lifecycle events to LifecycleManager, calling onPause for ON_PAUSE and onResume for
 * ON_RESUME; any other event, and any call with onAny set, does nothing.
 */
package jp.co.belralor.android.app.maps.map;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * This class is generated and should not be modified.
 */
public class LifecycleManager_LifecycleAdapter implements GeneratedAdapter {
    final LifecycleManager mReceiver;

    LifecycleManager_LifecycleAdapter(LifecycleManager receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                    MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                // With a logger, the method runs only when the logger approves this name and call
                // type, which keeps it from running twice for one event; without a logger it
                // always runs.
                if (!hasLogger || logger.approveCall("onPause", 1)) {
                    mReceiver.onPause();
                }
            } else if (event == Lifecycle.Event.ON_RESUME) {
                if (!hasLogger || logger.approveCall("onResume", 1)) {
                    mReceiver.onResume();
                }
            }
        }
    }
}
