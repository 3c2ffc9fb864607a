/*
 * Drives the store's billing service through its binder. The connection object stores the service
 * in the volatile service field and sets setupDone. launchPurchaseFlow and the inventory worker
 * read that field. asyncOperation, guarded by this object's lock, names the one operation in
 * flight. Setup must finish before a purchase, because checkSetup throws otherwise. Each started
 * operation must be ended by endOperation or clearOperationFlag before another one can start.
 */
package com.elrelin.coloradaptinglivewallpaper.database.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * Client of the Play Store's in-app billing service (binder interface version 3). Setup runs in
 * BillingServiceConnection once the service is bound, the product query in InventoryQueryWorker,
 * and a purchase in launchPurchaseFlow, whose answer comes back through the activity's
 * onActivityResult into handleActivityResult. One asynchronous operation runs at a time.
 */
public class BillingHelper {
    /**
     * Every call to the service passes this version number.
     */
    static final int API_VERSION = 3;
    /**
     * Item types passed to the service. Subscriptions can be bought only when the subs support
     * check at setup succeeded.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    // Keys of the service's bundles and of the purchase screen's result intent.
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String DETAILS_LIST = "DETAILS_LIST";
    /**
     * Holds the PendingIntent of the store's purchase screen.
     */
    static final String BUY_INTENT = "BUY_INTENT";
    /**
     * Holds the JSON text that Purchase parses.
     */
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    // Store response codes, then the helper's own.
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's codes are negative, which keeps them apart from store codes such as 0 and 3
     * above.
     */
    public static final int ERROR_REMOTE_EXCEPTION = -1001;
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_SEND_INTENT_FAILED = -1004;
    public static final int ERROR_USER_CANCELLED = -1005;
    public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int ERROR_MISSING_PURCHASE_DATA = -1008;
    public static final int ERROR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Called on the handler's thread when an inventory query ends; inventory is null on failure. */
    public interface ConsumeListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    /**
     * Holds the application context, so the helper never keeps an activity alive.
     */
    public final Context context;
    /** The key that signs the store's purchase data. Each purchase is verified by the app's server
     * (PurchaseActivity.verifyPurchase), so it is not checked here. */
    final String publicKey;
    /**
     * Set only in onServiceConnected, after the in-app support check succeeds. It stays true after
     * a disconnect, which lets checkNotDisposed tell a lost service from one not yet set up.
     */
    public boolean setupDone;
    /**
     * Stays false unless the subs check at setup returned RESPONSE_OK.
     */
    public boolean subscriptionsSupported;
    public boolean debugLog;
    public String debugTag = "BillingHelper";
    public ServiceConnection serviceConnection;
    /**
     * Written by the connection callbacks and read by InventoryQueryWorker on another thread;
     * volatile makes the latest value visible there. It is null before connection and after a
     * disconnect.
     */
    volatile IInAppBillingService service;

    /**
     * Name of the operation in progress, or null. It is read and written only inside synchronized
     * methods.
     */
    private String asyncOperation;
    /**
     * -1 matches no delivered result, because startIntentSenderForResult returns results only for
     * request codes of 0 or more.
     */
    private int purchaseRequestCode = -1;
    /**
     * Kept until the next purchase flow replaces it.
     */
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    /**
     * Binds the store's service; on connection it checks billing support and reports the setup
     * result to the listener.
     */
    public static class BillingServiceConnection implements ServiceConnection {
        private final BillingHelper helper;
        private final OnSetupFinishedListener listener;

        public BillingServiceConnection(BillingHelper helper, OnSetupFinishedListener listener) {
            this.helper = helper;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            helper.log("Billing service connected.");
            // asInterface gives null for a null binder, which is reported as billing unavailable.
            IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
            helper.service = service;
            BillingResult result;
            if (service == null) {
                result = new BillingResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
            } else {
                try {
                    String packageName = helper.context.getPackageName();
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != RESPONSE_OK) {
                        result = new BillingResult(response, "Error checking for billing v3 support.");
                    } else {
                        // Subscription support is checked only once in-app billing is supported. A
                        // non-OK answer leaves subscriptions off without failing setup.
                        helper.subscriptionsSupported =
                                service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == RESPONSE_OK;
                        helper.setupDone = true;
                        result = new BillingResult(RESPONSE_OK, "Setup successful.");
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
            }
            // The listener hears every outcome, including failure; setupDone stays false on
            // failure.
            if (listener != null) {
                listener.onSetupFinished(result);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            helper.log("Billing service disconnected.");
            // setupDone stays true, so later checkNotDisposed calls throw.
            helper.service = null;
        }
    }

    /** Throws once the store's service has gone away after setup. */
    public void checkNotDisposed() {
        // Before setup the service is also null, but that case passes here and is caught by
        // checkSetup instead.
        if (setupDone && service == null) {
            throw new IllegalStateException("The billing service is no longer connected.");
        }
    }

    public void checkAlive() {
        checkNotDisposed();
    }

    /**
     * Only writes a log line; it binds nothing.
     */
    public void beginSetup() {
        log("Starting in-app billing setup.");
    }

    public void checkSetup() {
        checkSetup("launchPurchaseFlow");
    }

    public void checkSetup(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized because InventoryQueryWorker ends operations from a background thread. Example:
     * starting "launchPurchaseFlow" while "refresh inventory" runs throws IllegalStateException
     * naming both.
     */
    public synchronized void startOperation(String operation) {
        if (asyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        log("Starting async operation: " + operation);
    }

    public void startAsync(String operation) {
        startOperation(operation);
    }

    /**
     * Clears whatever operation is running, not just the named one; the name is used only in the
     * log.
     */
    public synchronized void endOperation(String operation) {
        log("Ending async operation: " + operation);
        asyncOperation = null;
    }

    public synchronized void clearOperationFlag() {
        // Logs the current name, which may be null, and clears it.
        endOperation(asyncOperation);
    }

    /**
     * Asks the store for the buy intent of sku and starts it for a result with requestCode; the
     * activity hands that result to handleActivityResult, which reports to listener. A refusal is
     * reported to listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   PurchaseListener listener, String extraData) {
        // These checks throw before the flag is set, so a throw here leaves no operation open.
        // Every failure after startOperation clears the flag before reporting, so the listener may
        // start a new flow.
        checkNotDisposed();
        checkSetup("launchPurchaseFlow");
        startOperation("launchPurchaseFlow");
        // Example: itemType "subs" on a device where setup found no subscription support reports
        // -1009 without calling the service.
        if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
            clearOperationFlag();
            report(listener, new BillingResult(ERROR_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            log("Constructing buy intent for " + sku + ", item type: " + itemType);
            // extraData is passed to the store together with the request.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            // A null bundle, or one without RESPONSE_CODE, counts as ERROR_BAD_RESPONSE.
            int response = responseCode(buyIntentBundle);
            if (response != RESPONSE_OK) {
                clearOperationFlag();
                report(listener, new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the intent starts, so handleActivityResult can match the returning
            // requestCode and report to this listener.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // On success the operation stays open until handleActivityResult ends it.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            clearOperationFlag();
            report(listener, new BillingResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            clearOperationFlag();
            report(listener, new BillingResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false when requestCode is not the purchase flow's. Otherwise ends the purchase flow
     * and reports the purchase, or why there is none, to its listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the activity's own handling.
        if (requestCode != purchaseRequestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetup("handleActivityResult");
        // The flow ends before anything is reported, so the listener may start another purchase
        // from its callback.
        endOperation("launchPurchaseFlow");
        PurchaseListener listener = purchaseListener;
        if (data == null) {
            report(listener, new BillingResult(ERROR_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Null extras give ERROR_BAD_RESPONSE. With RESULT_OK, that is reported as a purchase
        // problem with code -1002.
        int response = responseCode(data.getExtras());
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        // Examples: RESULT_OK with code 0 parses the purchase, and RESULT_OK with code 1 reports
        // 1. RESULT_CANCELED reports -1005 whatever the code. Any other result code reports -1006.
        if (resultCode == Activity.RESULT_OK && response == RESPONSE_OK) {
            if (purchaseData == null) {
                report(listener, new BillingResult(ERROR_MISSING_PURCHASE_DATA, "IAB returned null purchaseData"), null);
                return true;
            }
            try {
                report(listener, new BillingResult(RESPONSE_OK, "Success"), new Purchase(purchaseData));
            } catch (JSONException e) {
                report(listener, new BillingResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            report(listener, new BillingResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            report(listener, new BillingResult(ERROR_USER_CANCELLED, "User canceled."), null);
        } else {
            report(listener, new BillingResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * With a null listener, the result is dropped without notice.
     */
    private static void report(PurchaseListener listener, BillingResult result, Purchase purchase) {
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
    }

    /**
     * Example: a bundle with RESPONSE_CODE 0 gives 0; a null bundle or a missing key gives -1002.
     */
    static int responseCode(Bundle bundle) {
        return bundle == null ? ERROR_BAD_RESPONSE : bundle.getInt(RESPONSE_CODE, ERROR_BAD_RESPONSE);
    }

    /**
     * Messages appear only while debugLog is true.
     */
    void log(String message) {
        if (debugLog) {
            Log.d(debugTag, message);
        }
    }
}
