// Stand-in for the ads consent library (not served by the package registry): events of the consent
// form: loaded, opened, closed with the user's choice, or failed.
package com.google.ads.consent;

public interface ConsentFormListener {

    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String errorDescription);
}
