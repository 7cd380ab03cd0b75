// Stand-in for Google Mobile Ads (not served by the package registry): an ad request that carries
// the network extras (such as "npa" = "1" for non-personalised ads) to the stand-in AdView.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    final Bundle networkExtras;

    private AdRequest(Bundle networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class Builder {

        private Bundle networkExtras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            // Keeps only the last bundle, whatever adapterClass is passed.
            this.networkExtras = networkExtras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
