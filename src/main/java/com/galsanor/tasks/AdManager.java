/*
 * Shows one of a fixed list of promotional images on a given view, picked by the current time, and
 * makes a click open that ad's market page. Each entry's URL is built once, when the static table
 * is created.
 */
package com.galsanor.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class AdManager {
    
    private static final String GALSANOR_MARKET_PREFIX = "market://details?id=com.galsanor";
    
    public static class AdData {
	public int imageResource;
	public String url;
	
	public AdData(int imageResource, String urlPrefix, String appName) {
	    super();
	    this.imageResource = imageResource;
	    this.url = urlPrefix+"." + appName;
	}
    }
    
    public static final AdData[] ads = new AdData[] {
	new AdData(R.drawable.ad_appdash, GALSANOR_MARKET_PREFIX,"appdash_lite"),
 	new AdData(R.drawable.ad_gto, GALSANOR_MARKET_PREFIX,"tasks"),
    };
    
    public static void generateAd(View adView, final Context context) {
	final AdData ad = randomAd();
	adView.setBackgroundResource(ad.imageResource);
	adView.setOnClickListener(new View.OnClickListener() {	
	    public void onClick(View v) {
		try {
		    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.url));
		    context.startActivity(marketIntent);
		}
		catch (Exception e) {
		    // Any exception from starting the market activity is logged here and not passed on, so
		    // a click never crashes the caller.
		    Dbg.log(getClass().getName()+".onClick", e);
		}
	    }
	});	
	adView.setVisibility(View.VISIBLE);
    }
    
    public static AdData randomAd() {
	// pick an ad based on the current time
	int idx = (int)(System.currentTimeMillis() % ads.length);
	return ads[idx];	
    }
}
