/*
 * Application subclass that lazily creates and caches one analytics tracker per TrackerName and
 * offers static helpers that build and send event hits. getTracker is synchronized so concurrent
 * callers share the cached tracker, and trackEvent quietly drops events when given a null tracker.
 */
package com.quareren.mynderMail;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GlobalState extends Application {
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    private static final String TAG = "mynderMail";
    public static int GENERAL_TRACKER = 0;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }


    /**
     * Creates a tracker on the first request for a name and returns the cached one afterwards.
     * APP_TRACKER is configured from an XML resource and GLOBAL_TRACKER from PROPERTY_ID. Any
     * other name caches null, so later calls return null without trying again.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(R.xml.app_tracker);
            else if (trackerId == TrackerName.GLOBAL_TRACKER)
                t = analytics.newTracker(PROPERTY_ID);


            mTrackers.put(trackerId, t);

        }

        return mTrackers.get(trackerId);
    }

    public static void trackEvent(Tracker tracker, String category, String action) {
        trackEvent(tracker, category, action, null, -1);
    }

    /**
     * The label is set only when non-null, and the value only when zero or more, so the -1 passed
     * by the short overload sends no value.
     */
    public static void trackEvent(Tracker tracker,String category, String action, String label, long value) {
        if(tracker == null)
            return;

        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(category)
                .setAction(action);

        if(label != null)
            eventBuilder.setLabel(label);

        if(value >= 0)
            eventBuilder.setValue(value);

        tracker.send(eventBuilder.build());
    }
}
