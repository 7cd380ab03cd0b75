// Stand-in for Google Mobile Ads (not served by the package registry): there is no ad server, so
// initialising the SDK has nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
