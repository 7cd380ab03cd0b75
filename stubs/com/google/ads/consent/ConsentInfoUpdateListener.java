// Stand-in for the ads consent library (not served by the package registry): answer to a consent
// information update, a(status) when updated, a(reason) when it failed.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void a(ConsentStatus consentStatus);

    void a(String reason);
}
