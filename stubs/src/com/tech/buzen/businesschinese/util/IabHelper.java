// Stand-in for the in-app billing helper that MainActivity and Subscriptions call. There is no
// billing service here: setup succeeds, the inventory owns nothing (only test code can give it a
// product, see Inventory), and every purchase or subscription flow ends unpaid with a failure.
package com.tech.buzen.businesschinese.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Callbacks run later on the main looper through mHandler; flagStartAsync and flagEndAsync allow
 * one query or purchase to be pending at a time, and after disposeWhenFinished a pending callback
 * is dropped without calling its listener.
 */
public class IabHelper {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Both arguments are ignored here, while the real helper keeps the context and uses the key to
     * verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) return;
                mSetupDone = true;
                logDebug("Setup finished.");
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isSetUpDone() {
        return mSetupDone;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Unlike the real helper, no setup or disposal check is made first, so no
        // IllegalStateException is thrown.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (mDisposed) return;
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        endUnpaid(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        endUnpaid(sku, listener);
    }

    // No purchase screen is started, so no activity result belongs to the helper.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        mDisposed = true;
        mSetupDone = false;
    }

    public void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }

    private void endUnpaid(final String sku, final OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        mHandler.post(new Runnable() {
            public void run() {
                flagEndAsync();
                if (mDisposed) return;
                logDebug("Purchase of " + sku + " not made: no billing service.");
                listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE,
                        "Billing is not available, " + sku + " was not bought."), null);
            }
        });
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
