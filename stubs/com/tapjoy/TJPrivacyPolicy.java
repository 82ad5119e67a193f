// Stand-in for the Tapjoy SDK: com.tapjoy.TJPrivacyPolicy.
package com.tapjoy;

/**
 * These statuses are only stored in this stub, while Tapjoy passes them on with its requests.
 */
public class TJPrivacyPolicy {
    private static final TJPrivacyPolicy instance = new TJPrivacyPolicy();
    private TJStatus belowConsentAge = TJStatus.UNKNOWN;
    private TJStatus subjectToGDPR = TJStatus.UNKNOWN;
    private TJStatus userConsent = TJStatus.UNKNOWN;

    public static TJPrivacyPolicy getInstance() {
        return instance;
    }

    public void setBelowConsentAge(TJStatus status) {
        belowConsentAge = status;
    }

    public void setSubjectToGDPR(TJStatus status) {
        subjectToGDPR = status;
    }

    public void setUserConsent(TJStatus status) {
        userConsent = status;
    }
}
