/*
 * Starts the ad networks one at a time: each adapter queues its start-up block here, and the
 * blocks run in the order they came, each on the Android UI thread.
 */
package com.velsavio.ads;

import com.velsavio.framework.ThreadingContext;
import com.velsavio.framework.Velsavio;

public class NetworkInitialisationHelper
{
    private static final NetworkInitialisationHelper sharedInstance = new NetworkInitialisationHelper();

    public static NetworkInitialisationHelper getSharedInstance()
    {
        return sharedInstance;
    }

    public void queueAdapterInitialisationBlock(Runnable block)
    {
        Velsavio.queueEvent(ThreadingContext.AndroidUi, block);
    }
}
