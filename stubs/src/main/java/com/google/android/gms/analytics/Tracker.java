/*
 * Stand-in for Google Analytics' tracker (its implementation library is not served): analytics
 * is not rebuilt, so it is told the screen and the hits and sends them nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
