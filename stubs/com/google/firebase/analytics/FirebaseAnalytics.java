/*
 * Stand-in for Firebase Analytics, which no registry here serves: a plain object that records
 * nothing and sends nothing, so that the app's code runs. Only the member the app calls.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    /**
     * Ignores context, which the real getInstance uses to initialize analytics.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }
}
