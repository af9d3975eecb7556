/*
 * Lets Tapjoy content that comes through mediation show over the running activity.
 */
package com.velsavio.ads;

import com.tapjoy.Tapjoy;
import com.velsavio.framework.Velsavio;

public class TapjoyHelper
{
    public static void init()
    {
        Tapjoy.setActivity(Velsavio.getActivity());
    }
}
