/*
 * Stand-in for the InMobi ad SDK's banner view: it shows no ad and fetches nothing. Only the
 * members that DispActivity calls are here.
 */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.view.View;

public class IMAdView extends View {

    private IMAdRequest request;

    public IMAdView(Activity activity, int adSize, String propertyId) {
        super(activity);
    }

    public void setIMAdRequest(IMAdRequest request) {
        this.request = request;
    }

    public void loadNewAd(IMAdRequest request) {
        this.request = request;
    }

    public void destroy() {
        request = null;
    }

    /** Shows no ad, so it takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
