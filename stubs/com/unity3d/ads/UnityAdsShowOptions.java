/*
 * Stand-in for Unity Ads (see UnityAds): the stand-in's shows take no options.
 */
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
