/*
 * Stand-in for Google Analytics for Android's tracker: it writes each hit to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String name;

    Tracker(String name) {
        this.name = name;
    }

    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, name + ": " + hit);
    }
}
