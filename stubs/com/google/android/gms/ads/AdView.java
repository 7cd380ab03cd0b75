// Stand-in for the Google Mobile Ads banner (not served by the package registry): there is no ad
// server, so a loaded request shows a plain placeholder banner naming the kind of ad asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Needs no ad size or ad unit ID, unlike the real banner, which requires both.
     */
    public void loadAd(AdRequest adRequest) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(224, 224, 224));
        if ("1".equals(adRequest.networkExtras.getString("npa"))) {
            setText("Advertisement (non-personalised)");
        } else {
            setText("Advertisement");
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        setText("");
    }
}
