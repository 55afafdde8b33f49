// Stand-in for Firebase Remote Config (not served): its server is the map of what the console has
// published (publish, the host's `config`); a fetch activates what is published; a key never set answers "".
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final String TAG = FirebaseRemoteConfig.class.getSimpleName();
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> published = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.d(TAG, "minimum fetch interval " + settings.getMinimumFetchIntervalInSeconds() + " s");
        return Tasks.forResult(null);
    }

    /** The console publishes a value; the apps get it at their next fetch. */
    public static synchronized void publish(String key, String value) {
        published.put(key, value);
    }

    /** Result true when the fetch activated new values. */
    public Task<Boolean> fetchAndActivate() {
        synchronized (FirebaseRemoteConfig.class) {
            boolean changed = !active.equals(published);
            active.putAll(published);
            return Tasks.forResult(changed);
        }
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : "";
    }
}
