package com.vellano.ad.json;

/**
 * One third-party network entry of the ad config; the own ads read none of its members.
 */
public class AdInfo {
}
