// Stand-in for Firebase Remote Config
// (com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings): the values are read from a
// local file, so nothing throttles fetches and the minimum fetch interval is not kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
