// Stand-in for Firebase Cloud Messaging (not served): hands out one token per process and keeps
// the subscribed topics.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The token is random for each process and topics live only in memory; nothing reaches Firebase
 * and topic names are not validated.
 */
public final class FirebaseMessaging {
    private static final String TAG = FirebaseMessaging.class.getSimpleName();
    private static FirebaseMessaging instance;

    private final String token = new BigInteger(160, new SecureRandom()).toString(32);
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d(TAG, "subscribed " + topic + ", topics " + topics);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.d(TAG, "unsubscribed " + topic + ", topics " + topics);
        return Tasks.forResult(null);
    }
}
