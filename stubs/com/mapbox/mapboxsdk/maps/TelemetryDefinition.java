// Stand-in for the Mapbox Maps SDK 9: the telemetry switch handed out by Mapbox.getTelemetry().
package com.mapbox.mapboxsdk.maps;

public interface TelemetryDefinition {

    void setUserTelemetryRequestState(boolean enabled);
}
