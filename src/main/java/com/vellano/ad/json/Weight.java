package com.vellano.ad.json;

public class Weight {
	/**
	 * An ad entry, named by the package it promotes.
	 */
	public static class AdsWeight {
		public String id;
	}
}
