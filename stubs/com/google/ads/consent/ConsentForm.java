// Stand-in for the ads consent library (not served by the package registry): the consent form is a
// plain dialog offering the options the app asked for; the choice is handed to the app's listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the Builder's options in a fixed order (personalized, non-personalized, ad-free) and maps
 * the tapped row's index back through options; a tapped ad-free row gives UNKNOWN with the
 * preference flag set.
 */
public class ConsentForm {

    private final Context context;
    private final ConsentFormListener listener;
    private final List<String> options = new ArrayList<>();

    private ConsentForm(Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        if (builder.personalized) {
            options.add("PERSONALIZED");
        }
        if (builder.nonPersonalized) {
            options.add("NON_PERSONALIZED");
        }
        if (builder.adFree) {
            options.add("AD_FREE");
        }
    }

    public static class Builder {

        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        /**
         * The privacy URL is ignored in this stub, unlike the library, whose consent form links to
         * it.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    // Nothing has to be fetched, so the form is loaded at once.
    public void load() {
        listener.onConsentFormLoaded();
    }

    public void show() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++) {
            switch (options.get(i)) {
                case "PERSONALIZED":
                    labels[i] = "Yes, show me ads that are relevant to me";
                    break;
                case "NON_PERSONALIZED":
                    labels[i] = "No, show me ads that are less relevant";
                    break;
                default:
                    labels[i] = "I prefer the ad-free version";
                    break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Can we use your data to show you relevant ads?");
        builder.setCancelable(false);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String option = options.get(which);
                if (option.equals("AD_FREE")) {
                    listener.onConsentFormClosed(ConsentStatus.UNKNOWN, true);
                } else {
                    listener.onConsentFormClosed(ConsentStatus.valueOf(option), false);
                }
            }
        });
        builder.create().show();
        listener.onConsentFormOpened();
    }
}
