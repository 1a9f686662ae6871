package com.vellano.ad.adapter.op;

import com.vellano.ad.AdPlugin;

/**
 * The listener waiting for the own-ad screen (PluginActivity) that AdManager started last.
 */
public abstract class OpAdapterHolder {
    public static AdPlugin.adShowListener showListener;
}
