// Stand-in for the Adjust SDK v4 (com.adjust.sdk), which Maven Central does not serve at the
// versions tried. Attribution comes from the Adjust servers, which this build never reaches, so
// no attribution ever arrives.
package com.adjust.sdk;

/** Where an install came from, as the attribution service reports it. */
public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public Double costAmount;
    public String costCurrency;
    public String fbInstallReferrer;

    @Override
    public String toString() {
        return "tt:" + trackerToken + " tn:" + trackerName + " net:" + network + " cam:" + campaign
                + " adg:" + adgroup + " cre:" + creative + " cl:" + clickLabel + " adid:" + adid;
    }
}
