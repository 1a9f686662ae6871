/*
 * Plain settings holder for app sharing and ad options, kept as public fields with preset defaults
 * and no logic, so callers read and set the fields directly.
 */
package com.vellano.ad.json;

public class AppInfo {

	public String share_text;
	public String share_title;

	public int banner_ds = 0;

	public int splash_on;
	public int splash = 5;

	public int interstitial_span;
	public int interstitial_count = 2;
	public int interstitial_on;
	public int interstitial_ds;
	public static final int INTERSTITIAL_CHARTBOOST = 0x2;
	public static final int INTERSTITIAL_ADMOB = 0x4;
	public static final int INTERSTITIAL_FULLSCREEN = 0x1;
	/**
	 * Bit mask of interstitial sources; the default ORs 0x2, 0x4 and 0x1 into 7, so all three
	 * flags start set, and a single source is tested with a mask such as (interstitial_type &
	 * INTERSTITIAL_ADMOB) != 0.
	 */
	public int interstitial_type = INTERSTITIAL_CHARTBOOST | INTERSTITIAL_ADMOB |INTERSTITIAL_FULLSCREEN;
	
	public int vedio_span;
	public int vedio_on;

	public int push_on;
	
	public int banner_on;
	public static final int WEIGHT_STRATEGY_RANDOM = 0x0;
	public static final int WEIGHT_STRATEGY_SORT = 0x1;
	public static final int WEIGHT_STRATEGY_RANDOM_NODOWN = 0x2;
	public static final int INTERSTITIAL_DISPLAY_COUNT = 0x2;
	/**
	 * The default value 2 equals WEIGHT_STRATEGY_RANDOM_NODOWN as well as
	 * INTERSTITIAL_DISPLAY_COUNT.
	 */
	public int interstitial_ws = INTERSTITIAL_DISPLAY_COUNT;

	public String[] tags;

	public AdInfo[] ads;

	public int op_show = 3;

	public int back_key = 1;

	public int fversion = 0;

	public int tjStatus;
	public String tjUrl;
	public String tjAppid;

	public String fipUrl;

	public int fbActivate = 0;
	public int xmediaActiveate = 0;
	public int admobNativeInstallFirst = 0;

}
