/*
 * Packs channel, package and sub-value into one JSON object text and hands it, with the event
 * name, to DataAgent.track.
 */
package com.vellano.ad.tracking;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import analytics.DataAgent;

/**
 * Tracks the plug-in's events through the app's analytics.
 */
public class DefaultTracker implements Tracker {
    @Override
    public void track(String channel, String event, String pkg, String sub) {
        Map<String, Object> props = new HashMap<>();
        props.put("channel", channel);
        props.put("pkg", pkg);
        props.put("sub", sub);
        DataAgent.track(event, new JSONObject(props).toString());
    }
}
