/*
 * Stand-in for the InMobi ad SDK's interstitial ad: it shows no ad. Only destroy() is called.
 */
package com.inmobi.androidsdk;

public class IMAdInterstitial {

    public void destroy() {
    }
}
