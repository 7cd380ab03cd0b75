// Stand-in for the ads consent library (not served by the package registry): the consent statuses.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
