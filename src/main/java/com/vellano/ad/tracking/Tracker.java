/*
 * One call per plug-in event, naming channel, event, package and sub-value.
 */
package com.vellano.ad.tracking;

public interface Tracker {
    void track(String channel, String event, String pkg, String sub);
}
