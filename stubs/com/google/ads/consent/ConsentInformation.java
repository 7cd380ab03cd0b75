// Stand-in for the ads consent library (not served by the package registry): there is no consent
// server, so the user's location is unknown (treated as in the EEA) and an update answers the status
// UNKNOWN; without a network connection the update fails, as a request to a server would.
package com.google.ads.consent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConsentInformation {

    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static ConsentInformation a(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void a(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            listener.a(ConsentStatus.UNKNOWN);
        } else {
            listener.a("No network connection");
        }
    }

    public boolean e() {
        return true;
    }
}
