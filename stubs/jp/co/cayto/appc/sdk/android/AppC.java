/*
 * Stand-in for the AppC ad SDK: its simple view is an empty view that shows no ad and takes no room.
 */
package jp.co.cayto.appc.sdk.android;

import android.app.Activity;
import android.view.View;

public class AppC {

    private final Activity activity;

    public AppC(Activity activity) {
        this.activity = activity;
    }

    public View loadSimpleView() {
        return new View(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(0, 0);
            }
        };
    }
}
