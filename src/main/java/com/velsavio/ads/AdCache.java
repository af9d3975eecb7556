/*
 * Holds ads queued per ad-unit key in first-in, first-out order: storeAd appends, popAd takes the
 * oldest, removeAd drops one given ad, and hasAds reports whether any remain.
 */
package com.velsavio.ads;

import java.util.ArrayList;
import java.util.HashMap;

public class AdCache<Ad>
{    
	private HashMap<String, ArrayList<Ad>> cachedAds = new HashMap<String, ArrayList<Ad>>();
	
	public boolean hasAds(String adUnit) 
	{
		ArrayList<Ad> ads = cachedAds.get(adUnit);
		
		return (ads != null && ads.size()>0);
	}
	
	public Ad popAd(String adUnit) 
	{
		Ad result = null;
		ArrayList<Ad> ads = cachedAds.get(adUnit);

		// A unit that was never stored, or whose list is now empty, yields null.
		if(ads != null && !ads.isEmpty()) 
		{
			result = ads.remove(0);
		}
		
		return result;
	}
	
	public void removeAd(String adUnit, Ad ad)
	{
		ArrayList<Ad> ads = cachedAds.get(adUnit);
		
		if(ads != null && !ads.isEmpty())
		{
			ads.remove(ad);
		}
	}
				
	public void storeAd(String adUnit, Ad ad) 
	{
		ArrayList<Ad> ads = cachedAds.get(adUnit);
		
		if(ads == null)
		{
			ads = new ArrayList<Ad>();
			
			cachedAds.put(adUnit, ads);
		}
		
		ads.add(ad);
	}
}
