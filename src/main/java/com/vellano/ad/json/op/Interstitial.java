/*
 * Describes an interstitial campaign as a start and end string plus a list of app entries, each of
 * which can derive its own image URLs when none were supplied.
 */
package com.vellano.ad.json.op;

import com.vellano.ad.json.BaseAds;

public class Interstitial  {
	public static class Content  extends BaseAds {
		public String url_prefix;
		public String[] includes;
		public String[] excludes;
		public String[] tags;

		public int locale;

		public Creative creative;

		public static class Creative {
			public String landscape;
			public String portrait;
		}
		
		public Creative getCreative(){
			String prefix  = url_prefix;
			if(prefix==null){
				prefix = "http://cdn.example/d2/";
			}
			
			// Built only on the first call, so later changes to url_prefix or id do not alter the
			// cached URLs.
			if(creative==null){
				creative = new Creative();
				// Takes the text after the last dot, so id "a.b.game" gives "img_game.png" and
				// "img_game_l.png"; an id without a dot is used whole, because lastIndexOf returns
				// -1 and substring(0) keeps everything.
				String pkg  = id.substring(id.lastIndexOf(".")+1);
				creative.portrait = prefix+"img_"+pkg +".png";
				creative.landscape = prefix+"img_" + pkg +"_l.png";
			}
			return creative;
		}
	}

	public String start;
	public String end;

	public Content[] apps;
	
}
