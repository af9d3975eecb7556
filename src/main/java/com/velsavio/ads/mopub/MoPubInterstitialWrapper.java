/*
 * Bridges a native-side interstitial object to a MoPub interstitial: native code drives it through
 * load, show, setKeywords and isReady, and ad events come back through native methods carrying
 * nativeReference and a network name found by findNetworkName. On Jelly Bean and later, creation,
 * loading, showing and destruction of the MoPub object happen inside runnables queued on the
 * Android UI thread; below Jelly Bean nothing is created and load reports failure at once.
 * Activity destruction runs the same teardown as nativeDestroyed.
 */
package com.velsavio.ads.mopub;

import android.os.Build;

import com.velsavio.ads.TapjoyHelper;
import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.reflect.Field;

public class MoPubInterstitialWrapper extends AbstractActivityListener implements MoPubInterstitial.InterstitialAdListener
{
    private static final String TAG = "MoPubInterstitialWrapper";
    private static final String UNKNOWN_NETWORK = "UNKNOWN";
    
    /**
     * Assigned and used inside the UI-thread runnables, but isReady reads it from the calling
     * thread; it is null before the constructor's runnable runs and after teardown.
     */
    private MoPubInterstitial interstitial;
    /**
     * Opaque handle passed back on every native callback declared below; nativeDestroyed sets it
     * to 0, and callbacks after that carry 0.
     */
    private long nativeReference;

    // Native callbacks
    private native void onInterstitialLoaded(long nativeReference, String networkName);
    private native void onInterstitialLoadFailed(long nativeReference, String networkName, String errorMessage);
    private native void onInterstitialShown(long nativeReference, String networkName);
    private native void onInterstitialClicked(long nativeReference, String networkName);
    private native void onInterstitialDismissed(long nativeReference, String networkName);

    /**
     * The handle, TapjoyHelper.init and listener registration happen on the calling thread, while
     * the interstitial itself is created later on the UI thread with the framework's current
     * activity.
     */
    public MoPubInterstitialWrapper(long nativeReference, final String adUnitId)
    {
        this.nativeReference = nativeReference;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            TapjoyHelper.init();

            Velsavio.addListener(this);
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    interstitial = new MoPubInterstitial(Velsavio.getActivity(), adUnitId);
                    // Registering this object routes MoPub events to the overrides below, which
                    // forward them to native code.
                    interstitial.setInterstitialAdListener(MoPubInterstitialWrapper.this);
                }
            });
        }
    }

    /**
     * Clears the handle first, unregisters from activity events, then on the UI thread detaches
     * the listener before destroying so no event reaches the wrapper afterwards; the null check
     * makes a repeated teardown do nothing.
     */
    public void nativeDestroyed()
    {
        nativeReference = 0;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Velsavio.removeListener(this);
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    if(interstitial != null)
                    {
                        interstitial.setInterstitialAdListener(null);
                        interstitial.destroy();
                        interstitial = null;
                    }
                }
            });
        }
    }

    public void load()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    // The constructor's queued runnable has already created interstitial; after
                    // the teardown it is null and nothing is loaded.
                    if (interstitial != null)
                        interstitial.load();
                }
            });    
        }
        else
        {
            // Below Jelly Bean the failure is reported synchronously on the calling thread, with
            // "MoPub" as the network name.
            onInterstitialLoadFailed(this.nativeReference, "MoPub", "SDK version cannot be bellow Jelly Bean");
        }
    }

    public void show()
    {
        // Does nothing below Jelly Bean, or when the interstitial has not been created or was
        // destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    if (interstitial != null)
                        interstitial.show();
                }
            });
        }
    }

    public void setKeywords(final String keywords)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable()
            {
                @Override
                public void run()
                {
                    if (interstitial != null)
                        interstitial.setKeywords(keywords);
                }
            });
        }
    }

    public boolean isReady()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // Checked directly rather than queued, so it returns false until the constructor's
            // runnable has created the interstitial.
            return (interstitial != null && interstitial.isReady());
        }
        else
        {
            return false;
        }
    }

    /**
     * If the native side has already torn down, the queued null check makes this second teardown
     * do nothing to the ad.
     */
    @Override
    public void onDestroy()
    {
        nativeDestroyed();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        onInterstitialLoaded(nativeReference, findNetworkName(interstitial));
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        // The error code's string form is passed as the failure message.
        onInterstitialLoadFailed(nativeReference, findNetworkName(interstitial), errorCode.toString());
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial)
    {
        onInterstitialShown(nativeReference, findNetworkName(interstitial));
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        onInterstitialClicked(nativeReference, findNetworkName(interstitial));
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        onInterstitialDismissed(nativeReference, findNetworkName(interstitial));
    }

    /**
     * Returns the name of the Mopub network being used.
     * Looks into the instance's CustomEventInterstitial fields, whose class name
     * tells the type of the network being used.
     * If no matching network is found, UNKNOWN_NETWORK value is used.
     */
    private static String findNetworkName(Object instance) {
        try {
            // Lowercasing makes matching case-insensitive, e.g. a class named
            // "GooglePlayServicesInterstitial" becomes "googleplayservicesinterstitial" and
            // matches "google".
            String className = instance.getClass().getSimpleName().toLowerCase();
            if (instance instanceof CustomEventInterstitial) {
                // Checks run in this order and the first substring hit wins; an adapter matching
                // none of them falls through to UNKNOWN_NETWORK.
                if (className.contains("adcolony"))
                    return "AdColony";
                if (className.contains("applovin"))
                    return "AppLovin";
                if (className.contains("facebook"))
                    return "Facebook";
                if (className.contains("google"))
                    return "Google";
                if (className.contains("inmobi"))
                    return "InMobi";
                if (className.contains("ironsource"))
                    return "IronSource";
                if (className.contains("millennial"))
                    return "Millennial";
                if (className.contains("tapjoy"))
                    return "Tapjoy";
                if (className.contains("unity"))
                    return "Unity";
                if (className.contains("vungle"))
                    return "Vungle";
                if (className.contains("html"))
                    return "Backfill";
                if (className.contains("mraid") || className.contains("mopub"))
                    return "MoPub";
            } else {
                // For other objects, such as the MoPubInterstitial given to callbacks, each
                // declared field of the runtime class whose type is one of the two adapter names
                // is read and searched recursively. The recursion returns UNKNOWN_NETWORK rather
                // than null, so the first matching field decides; a null field value throws inside
                // the recursion and yields UNKNOWN_NETWORK.
                for (Field field : instance.getClass().getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        String fieldTypename = field.getType().getSimpleName();
                        if (fieldTypename.equals("CustomEventInterstitial") || fieldTypename.equals("CustomEventInterstitialAdapter")) {
                            String result = findNetworkName(field.get(instance));
                            if (result != null)
                                return result;
                        }

                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}

        // Any reflection failure is swallowed and ends here with the fallback name.
        return UNKNOWN_NETWORK;
    }
}
