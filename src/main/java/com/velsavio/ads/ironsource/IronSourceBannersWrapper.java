/*
 * Manages a single ironSource banner for native code: it creates, loads, sizes, attaches, hides
 * and destroys one IronSourceBannerLayout and forwards load, failure, click, show and dismiss
 * events to native methods. init must have run its queued task before load, because load attaches
 * whatever listener s_ironSourceListener holds when its own task runs. View work is queued to the
 * Android UI thread, while hideBanner, removeBanner and the shown report in show read and change
 * bannerAd and isHidden on the caller's thread. The placement name set in load doubles as the ad
 * unit ID that hideBanner and removeBanner match against.
 */
package com.velsavio.ads.ironsource;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.velsavio.ads.BannerUtils;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;

public class IronSourceBannersWrapper
{
/* Constants */
	private static final String TAG = "IronSourceBannersWrapper";
	/**
	 * Sent to native code as the network name, since none of the shown callbacks identifies the
	 * serving network.
	 */
	private static final String UNKNOWN_NETWORK = "UNKNOWN";
	private static final String LOAD_ERROR = "Failed to load banner because it was not created.";
	private static final String LOAD_FAIL_ERROR =
		"Failed to load banner. Error report not available because there was no banner created.";
	private static final String CLICK_ERROR =
		"Failed to report click because there was no banner created.";
	private static final String SHOW_ERROR = "Failed to show banner because it was not created.";
	private static final String REMOVE_ERROR = "No banner to remove for the given ad unit ID.";

/* Variables */
	private IronSourceBannerLayout bannerAd;
	/**
	 * Scale of the newly created banner, restored at the start of show so a new fit scale replaces
	 * the previous one instead of multiplying it.
	 */
	private float originalScaleX;
	private	float originalScaleY;
	/**
	 * Container returned by BannerUtils.prepLayout and added to the activity's content; it is
	 * reused across shows.
	 */
	private RelativeLayout s_Layout;
	
	/**
	 * True while hideBanner has detached the banner but left s_Layout attached, telling show not
	 * to add the container to the activity again.
	 */
	private boolean isHidden = false;

	/**
	 * Stays null until init's UI task runs; a banner created before then gets a null listener.
	 */
	private IronSourceBannersWrapperListener s_ironSourceListener = null;

/* Methods */
	public boolean init()
	{
        // The null check runs on the caller's thread, so two init calls before the first task runs
        // each queue a creation and the later one wins.
        if(s_ironSourceListener == null) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    s_ironSourceListener = new IronSourceBannersWrapperListener();
                }
            });
        }
		return true;
	}

	/**
	 * Does nothing when no container exists or it is already detached.
	 */
	private void safeRemoveLayoutFromActivity()
	{
		if (s_Layout != null) {
			ViewGroup parentView = (ViewGroup) s_Layout.getParent();
			if(parentView != null) {
				parentView.removeView(s_Layout);
			}
		}

	}

	/**
	 * Replaces any existing banner: it detaches the old view and the container, destroys the old
	 * banner, then creates a BANNER-sized one whose placement name is adUnitID.
	 */
	public void load(final String adUnitID)
	{
		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				if (bannerAd != null)
				{
					ViewGroup parent = (ViewGroup)bannerAd.getParent();
					if(parent != null) {
						parent.removeView(bannerAd);
					}
					safeRemoveLayoutFromActivity();
					IronSource.destroyBanner(bannerAd);
				}
				bannerAd = IronSource.createBanner(Velsavio.getActivity(), ISBannerSize.BANNER);
				bannerAd.setBannerListener(s_ironSourceListener);
				bannerAd.setPlacementName(adUnitID);
				originalScaleX = bannerAd.getScaleX();
				originalScaleY = bannerAd.getScaleY();
				// A newly created banner is not hidden, so a leftover hidden state is cleared.
				if (isHidden)
				{
					isHidden = false;
				}
				IronSource.loadBanner(bannerAd, adUnitID);
			}
		});
		return;
	}

	/**
	 * Returns false unless the current banner matches adUnitID and is attached; isHidden is set on
	 * the caller's thread before the detach runs on the UI thread, and the container stays in the
	 * activity.
	 */
	public boolean hideBanner(final String adUnitID)
	{
		if (bannerAd == null || bannerAd.getPlacementName().equals(adUnitID) == false)
		{
			return false;
		}
		final ViewGroup parent = (ViewGroup)bannerAd.getParent();
		if(parent == null) return false;
		isHidden = true;

		Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
			@Override
			public void run() {
				parent.removeView(bannerAd);
			}
		});
		return true;
	}

	/**
	 * Reports the dismissal to native code first, then queues the detach and destroys the banner
	 * right away on the caller's thread, leaving the wrapper ready for a fresh load.
	 */
	public boolean removeBanner(final String adUnitID)
	{
		if (bannerAd == null || bannerAd.getPlacementName().equals(adUnitID) == false)
		{
			Log.d(TAG, REMOVE_ERROR);
			return false;
		}
		
		onBannerDismissed(bannerAd.getPlacementName(), UNKNOWN_NETWORK);
		final ViewGroup parent = (ViewGroup)bannerAd.getParent();
		final IronSourceBannerLayout banner = bannerAd;
		if(parent != null) {
			Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
				@Override
				public void run() {
					parent.removeView(banner);
				}
			});
		}

		IronSource.destroyBanner(bannerAd);
		bannerAd = null;
		
		isHidden = false;
		
		return true;
	}

	/**
	 * A maxWidth or maxHeight of zero skips fit scaling and leaves the banner at its
	 * density-scaled size.
	 */
	public void show(final int adPosition, final float maxWidth, final float maxHeight)
	{
        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
            @Override
            public void run() {
                int bannerHeight = 0;
                int bannerWidth = 0;
                float screenScale = 1f;

                if (bannerAd == null) {
                    Log.d(TAG, SHOW_ERROR);
                    return;
                }

                bannerAd.setScaleX(originalScaleX);
                bannerAd.setScaleY(originalScaleY);
                bannerHeight = bannerAd.getSize().getHeight();
                bannerWidth = bannerAd.getSize().getWidth();

                // For example, a 320x50 banner at density 3 is laid out at 960x150.
                screenScale = BannerUtils.getScreenDensity();
                // Compensate for the screen density
                float scaledWidth = bannerWidth * screenScale;
                float scaledHeight = bannerHeight * screenScale;
                bannerAd.setLayoutParams(new RelativeLayout.LayoutParams((int) scaledWidth, (int) scaledHeight));
                // Scale the banner accordingly
                if (maxWidth != 0 && maxHeight != 0) {
                    // Continuing the example, a 720x150 limit gives 0.75 horizontally and 1
                    // vertically, and the smaller factor 0.75 is applied to both axes so the
                    // banner fits and keeps its aspect ratio.
                    float horScale = maxWidth / scaledWidth;
                    float vertScale = maxHeight / scaledHeight;

                    horScale = horScale > vertScale ? vertScale : horScale;

                    bannerAd.setScaleX(horScale);
                    bannerAd.setScaleY(horScale);
                }

                // The container is prepared for adPosition and, once created, passed back to be
                // reused.
                s_Layout = BannerUtils.prepLayout(adPosition, s_Layout);

                // If the banner is already shown in the layout
                if (s_Layout.indexOfChild(bannerAd) != -1 &&
                        s_Layout.getVisibility() == View.VISIBLE) {
                    // Queued from a task already on the UI thread, this removal runs at once,
                    // before the add below.
                    final ViewGroup parent = (ViewGroup) bannerAd.getParent();
                    if (parent != null) {
                        Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                            @Override
                            public void run() {
                                parent.removeView(bannerAd);
                            }
                        });
                    }
                }

                s_Layout.addView(bannerAd);

                // A hidden banner's layout is still attached to the activity
                if (isHidden) {
                    isHidden = false;
                } else {
                    // The container is detached from any old parent before being added to the
                    // activity content with MATCH_PARENT in both directions; an
                    // IllegalStateException from that add is only logged.
                    try {
                        if (s_Layout.getParent() != null) {
                            safeRemoveLayoutFromActivity();
                        }
                        Velsavio.getActivity().addContentView(s_Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Tried to add a banner to view, but s_Layout already has a parent");
                    }
                }

                s_Layout.setVisibility(View.VISIBLE);
            }
        });

		// Runs on the caller's thread right after queuing, so native code is told the banner is
		// shown before the UI task has placed it.
		if (bannerAd != null) {
			onBannerShown(bannerAd.getPlacementName(), UNKNOWN_NETWORK);
		}
	}

/* Native methods */
	private native void onBannerLoaded(String placementName, String network);
	/**
	 * Implemented in native code; each call passes the current banner's placement name and the
	 * network text.
	 */
	private native void onBannerLoadFailed(String placementName, String network, String errorMessage);
	private native void onBannerClicked(String placementName, String network);
	private native void onBannerShown(String placementName, String network);
	private native void onBannerDismissed(String placementName, String network);

/* Inner types */
	private class IronSourceBannersWrapperListener implements BannerListener
	{
		@Override
		public void onBannerAdLoaded()
		{
			if (bannerAd == null)
			{
				Log.d(TAG, LOAD_ERROR);
				return;
			}
			
			onBannerLoaded(bannerAd.getPlacementName(), UNKNOWN_NETWORK);
		}

		@Override
		public void onBannerAdLoadFailed(IronSourceError error)
		{
			if (bannerAd == null)
			{
				Log.d(TAG, LOAD_FAIL_ERROR);
				return;
			}
			
			// The native side receives the error object's toString text as the message.
			onBannerLoadFailed(bannerAd.getPlacementName(), UNKNOWN_NETWORK, error.toString());
		}

		@Override
		public void onBannerAdClicked()
		{
			if (bannerAd == null)
			{
				Log.d(TAG, CLICK_ERROR);
				return;
			}
			
			onBannerClicked(bannerAd.getPlacementName(), UNKNOWN_NETWORK);
		}

		/**
		 * The left-application and screen presented or dismissed events are not forwarded to
		 * native code.
		 */
		@Override
		public void onBannerAdLeftApplication()
		{

		}

		@Override
		public void onBannerAdScreenPresented()
		{

		}

		@Override
		public void onBannerAdScreenDismissed()
		{

		}
	}
}
