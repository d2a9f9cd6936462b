// Stand-in for the billing helper's purchase record. No purchase is made here, so the purchase
// flows pass none; only the developer payload is read by the callers.
package com.tech.buzen.businesschinese.util;

public class Purchase {
    private final String mDeveloperPayload;

    public Purchase(String developerPayload) {
        mDeveloperPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
