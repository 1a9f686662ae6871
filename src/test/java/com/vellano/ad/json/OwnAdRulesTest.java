package com.vellano.ad.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.vellano.ad.json.op.Interstitial;

/** The creative URLs of an own ad and its store link. */
public class OwnAdRulesTest {

    @Test
    public void creativesAndStoreLinksFollowTheId() {
        Interstitial.Content content = new Interstitial.Content();
        content.id = "com.vellano.garden";
        assertEquals("http://cdn.example/d2/img_garden.png", content.getCreative().portrait);
        assertEquals("http://cdn.example/d2/img_garden_l.png", content.getCreative().landscape);
        Interstitial.Content prefixed = new Interstitial.Content();
        prefixed.id = "solo";
        prefixed.url_prefix = "http://cdn.example/x/";
        assertEquals("http://cdn.example/x/img_solo_l.png", prefixed.getCreative().landscape);

        assertEquals("market://details?id=com.vellano.garden", content.getIntent().uri);
        // getIntent returns the same object on repeated calls.
        assertSame(content.getIntent(), content.getIntent());
        BaseAds amazon = new BaseAds();
        amazon.id = "com.vellano.garden";
        amazon.market = 1;
        assertEquals("amzn://apps/android?p=com.vellano.garden", amazon.getIntent().uri);
    }
}
