/*
 * Abstract base that creates a BillingHelper for the given activity and starts its setup from the
 * constructor. Subclasses supply onReady, onBillingResult and onInventory, and the three listener
 * objects each receive this instance. Setup binds to the Play Store billing service when the
 * device can resolve it. Otherwise it reports code 3 to the setup listener right away.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingHelper;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingHelper.BillingServiceConnection;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingResult;
import com.elrelin.coloradaptinglivewallpaper.database.billing.Purchase;

public abstract class InAppBillingHelper {

    public abstract void onReady();

    public abstract void onBillingResult(final BillingResult result);

    public abstract void onInventory(final Purchase info);

    private final String tag = "InAppBillingHelper";

    public final Activity activity;

    public BillingHelper billingHelper;

    final BillingHelper.ConsumeListener consumeListener;

    public final BillingHelper.PurchaseListener purchaseListener;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,  IBinder service) {


        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {


        }
    };

    protected InAppBillingHelper(final Activity activity)
    {
        super();
        this.purchaseListener = new ConsumeFinishedListener(this);
        this.consumeListener = new InventoryFinishedListener(this);
        this.activity = activity;
        DebugLog.init();

        this.billingHelper = new BillingHelper(this.activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        this.billingHelper.checkNotDisposed();
        this.billingHelper.debugLog = true;
        this.billingHelper.debugTag = "ARGO_BILLING";

        // Billing setup: bind to the Play billing service, or report that it is unavailable
        BillingHelper helper = this.billingHelper;
        BillingHelper.OnSetupFinishedListener setupListener = new SetupFinishedListener(this);
        helper.checkNotDisposed();
        // Setup may run only once per BillingHelper, and a second attempt throws instead of
        // binding again.
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        helper.beginSetup();
        // The connection wraps setupListener and is stored on the helper, and bindService is given
        // that same object.
        helper.serviceConnection = new BillingServiceConnection(helper, setupListener);
        Intent setupIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit and limits it to the Play Store app.
        setupIntent.setPackage("com.android.vending");
        // An empty query result means no installed service answers this action, so binding is
        // skipped.
        if (!helper.context.getPackageManager().queryIntentServices(setupIntent, 0).isEmpty()) {
            helper.context.bindService(setupIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
            // Returning here means the unavailable report below is sent only when no service was
            // found.
            return;
        }
        // This call runs synchronously inside the constructor, so whatever the listener does
        // happens before any subclass constructor body has run.
        setupListener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
    }
}
