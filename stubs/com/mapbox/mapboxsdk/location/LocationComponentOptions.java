// Stand-in for the Mapbox Maps SDK 9: how the location component would draw the location. The
// stand-in draws no location icon, so these are only kept.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import androidx.annotation.NonNull;

public class LocationComponentOptions {

    private final int foregroundDrawable;
    private final int bearingDrawable;
    private final boolean enableStaleState;
    private final float accuracyAlpha;

    private LocationComponentOptions(Builder builder) {
        this.foregroundDrawable = builder.foregroundDrawable;
        this.bearingDrawable = builder.bearingDrawable;
        this.enableStaleState = builder.enableStaleState;
        this.accuracyAlpha = builder.accuracyAlpha;
    }

    @NonNull
    public static Builder builder(@NonNull Context context) {
        // The context is ignored; the SDK's builder starts from defaults read from the context's
        // theme attributes, while here any field left unset keeps the Builder's own defaults.
        return new Builder();
    }

    public static final class Builder {
        private int foregroundDrawable;
        private int bearingDrawable;
        private boolean enableStaleState = true;
        private float accuracyAlpha = 0.15f;

        private Builder() {
        }

        public Builder foregroundDrawable(int foregroundDrawable) {
            this.foregroundDrawable = foregroundDrawable;
            return this;
        }

        public Builder bearingDrawable(int bearingDrawable) {
            this.bearingDrawable = bearingDrawable;
            return this;
        }

        public Builder enableStaleState(boolean enabled) {
            this.enableStaleState = enabled;
            return this;
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            this.accuracyAlpha = accuracyAlpha;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
