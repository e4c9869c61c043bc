// Stand-in for the Mapbox Maps SDK 9: the process-wide entry point holding the application context,
// the access token and the telemetry switch.
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.TelemetryDefinition;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private String accessToken;
    private final Telemetry telemetry = new Telemetry();

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /** The first call keeps the application context; later calls only replace the token. */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    public static Context getApplicationContext() {
        return instance == null ? null : instance.context;
    }

    /** Null before getInstance has been called. */
    public static TelemetryDefinition getTelemetry() {
        return instance == null ? null : instance.telemetry;
    }

    /** Keeps the user's choice; the stand-in sends no telemetry either way. */
    private static final class Telemetry implements TelemetryDefinition {
        private boolean enabled = true;

        @Override
        public void setUserTelemetryRequestState(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
