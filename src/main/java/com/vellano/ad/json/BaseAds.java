/*
 * Adds to a weighted ad entry a store link that is built once from the inherited id and then
 * cached.
 */
package com.vellano.ad.json;

public class BaseAds extends Weight.AdsWeight{
	public int version;
	public int market;
	public Intent intent;
	public Intent getIntent(){
		if(intent==null){
			intent = new Intent();
			if (market != 1) {
				intent.uri = "market://details?id=" + id;
			} else {
				intent.uri = "amzn://apps/android?p=" + id;
			}
		}
		return intent;
	}
	public static class Intent {
		public   String uri;
		public   String component;
	}
}
