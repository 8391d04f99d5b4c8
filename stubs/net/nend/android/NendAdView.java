/*
 * Stand-in for the nend ad SDK's banner view: it shows no ad and fetches nothing. Only the members
 * that DispActivity calls are here.
 */
package net.nend.android;

import android.content.Context;
import android.view.View;

public class NendAdView extends View {

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
    }

    public void loadAd() {
    }

    /** Shows no ad, so it takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
