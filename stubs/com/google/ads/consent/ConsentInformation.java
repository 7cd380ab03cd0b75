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

    public static ConsentInformation getInstance(Context context) {
        // A new object each call, unlike the library's single instance.
        return new ConsentInformation(context.getApplicationContext());
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
        } else {
            listener.onFailedToUpdateConsentInfo("No network connection");
        }
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
