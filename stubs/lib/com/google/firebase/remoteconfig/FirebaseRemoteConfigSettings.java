// Stand-in for Firebase Remote Config (not served): the fetch settings.
package com.google.firebase.remoteconfig;

/**
 * Holds only the minimum fetch interval, which defaults to 0 here, whereas Firebase defaults it to
 * 12 hours.
 */
public final class FirebaseRemoteConfigSettings {
    private static final String TAG = FirebaseRemoteConfigSettings.class.getSimpleName();

    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
