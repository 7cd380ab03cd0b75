// Stand-in for the ads consent library (not served by the package registry): events of the consent
// form, a() loaded, b() opened, a(status, prefersAdFree) closed with the user's choice, a(reason) error.
package com.google.ads.consent;

public interface ConsentFormListener {

    void a();

    void b();

    void a(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void a(String errorDescription);
}
