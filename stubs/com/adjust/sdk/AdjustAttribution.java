/* Stand-in for the Adjust SDK's AdjustAttribution (see Adjust): where an install came from. */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign = "";
    public String adgroup = "";
    public String creative = "";
    public String clickLabel = "";
    public String adid;

    public AdjustAttribution(String trackerToken, String trackerName, String network, String adid) {
        this.trackerToken = trackerToken;
        this.trackerName = trackerName;
        this.network = network;
        this.adid = adid;
    }
}
