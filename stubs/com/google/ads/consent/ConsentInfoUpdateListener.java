// Stand-in for the ads consent library (not served by the package registry): answer to a consent
// information update: the status when updated, or the reason when it failed.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
