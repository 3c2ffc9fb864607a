/*
 * Tests PurchaseActivity's in-app billing with StandInBillingService bound as the billing service
 * of the com.android.vending package. It covers pack prices, an unpaid answer, a paid purchase
 * verified by the backend, the balance handed back to MainActivity, and the backend refusing
 * malformed or repeated orders. openShop presses the call tab's buy button, registers the service
 * with the package manager and application shadows, and builds PurchaseActivity from the intent
 * MainActivity asked for. storeScreen turns the last buy request's pending intent into a
 * StandInPurchaseActivity, whose result the test passes back through onActivityResult with request
 * code 10001. StandInBillingService keeps static answers, which unpaid() resets after every test.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseActivity;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Servers;
import com.elrelin.coloradaptinglivewallpaper.Users;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @After
    public void unpaid() {
        // Without this reset, a paid answer set by one test would carry into the next.
        StandInBillingService.resetForTest();
    }

    @Test
    public void callTabBuysGemPackVerifiedByBackendAndShowsNewBalance() {
        MainActivity main = Users.signUpToMain(Users.newEmail("buyer"), "secret1").get();
        PurchaseActivity shop = openShop(main);
        // The pack labels read n/a once prices are handled, and a new account's balance starts at
        // 0.
        assertEquals("n/a", text(shop, R.id.token_count1));
        assertEquals("n/a", text(shop, R.id.token_count6));
        assertEquals("0", text(shop, R.id.menu_token_count));

        // The store answers unpaid: no purchase screen, the issue dialog, the balance stays.
        shop.findViewById(R.id.token_purchase_btn1).performClick();
        // An unpaid answer starts no intent-sender request, so there is nothing to read back.
        assertNull(shadowOf(shop).getLastIntentSenderRequest());
        assertEquals(1, issueDialogs());

        // From here on the service answers paid for the gem200 product.
        StandInBillingService.answerPaidForTest("gem200");
        shop.findViewById(R.id.token_purchase_btn1).performClick();
        Activity store = storeScreen(shop);
        // The store screen's own result code and data are passed back as if Android had delivered
        // them.
        shop.onActivityResult(10001, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        Servers.await("the credited balance", () -> "200".equals(text(shop, R.id.menu_token_count)));
        // After the credit PurchaseActivity has set result 2031, which MainActivity receives
        // below.
        assertEquals(2031, shadowOf(shop).getResultCode());

        // Delivering 2031 to MainActivity for the intent that opened the shop makes the call tab
        // show the new balance.
        shadowOf(main).receiveResult(shop.getIntent(), 2031, null);
        Servers.await("the call tab's balance", () -> "200".equals(text(main, R.id.token_count)));
        shop.findViewById(R.id.purchase_title_back).performClick();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void billingUnavailableShowsIssueDialog() {
        // Built without openShop, so no billing service resolves and the activity reports billing
        // as unavailable.
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        Servers.await("the issue dialog", () -> issueDialogs() == 1);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message starts with the cash-issue string; more text may follow it.
        assertTrue(message.getText().toString().startsWith(shop.getString(R.string.LN_CASH_ISSUE)));
    }

    @Test
    public void backendRefusesMalformedOrderWithIssueDialogAndCreditsAnOrderOnce() throws Exception {
        MainActivity main = Users.signUpToMain(Users.newEmail("verify"), "secret1").get();
        PurchaseActivity shop = openShop(main);
        StandInBillingService.answerPaidForTest("gem500");
        shop.findViewById(R.id.token_purchase_btn2).performClick();
        Intent paid = shadowOf(storeScreen(shop)).getResultIntent();

        // The purchase data is JSON; dropping purchaseToken gives an order the backend must
        // refuse.
        JSONObject data = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));
        data.remove("purchaseToken");
        // A copy of the paid intent carries the altered data, so paid itself stays intact for the
        // real credit below.
        shop.onActivityResult(10001, Activity.RESULT_OK, new Intent(paid).putExtra("INAPP_PURCHASE_DATA", data.toString()));
        Servers.await("the issue dialog", () -> issueDialogs() == 1);
        assertEquals("0", text(shop, R.id.menu_token_count));

        // The unaltered order credits 500.
        shop.onActivityResult(10001, Activity.RESULT_OK, paid);
        Servers.await("the credited balance", () -> "500".equals(text(shop, R.id.menu_token_count)));
        // The same order again is answered 409: not credited twice, and no issue dialog; a new order is.
        shop.onActivityResult(10001, Activity.RESULT_OK, paid);
        // A new gem200 order then brings the balance from 500 to 700; the issue-dialog count still
        // being 1 shows the repeated order raised none.
        StandInBillingService.answerPaidForTest("gem200");
        shop.findViewById(R.id.token_purchase_btn1).performClick();
        Activity store = storeScreen(shop);
        shop.onActivityResult(10001, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        Servers.await("the next credit", () -> "700".equals(text(shop, R.id.menu_token_count)));
        assertEquals(1, issueDialogs());
    }

    /** Presses the call tab's buy button and starts the purchase screen it asks for, with the store
     * stand-in bound as the Play Store's billing service. */
    public static PurchaseActivity openShop(MainActivity main) {
        main.findViewById(R.id.btn_buy_token).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // 2030 is the request code MainActivity uses to open the shop.
        assertEquals(2030, open.requestCode);
        // The bind intent is the service's action restricted to the com.android.vending package,
        // matching the intent PurchaseActivity binds with.
        Intent bind = new Intent(StandInBillingService.ACTION_BIND).setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = StandInBillingService.class.getName();
        // The resolve info lets the package manager find a billing service, and the binder of the
        // created service is what bindService returns for that intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name),
                Robolectric.buildService(StandInBillingService.class).create().get().onBind(bind));
        PurchaseActivity shop = Robolectric.buildActivity(PurchaseActivity.class, open.intent).setup().get();
        Servers.await("the pack prices", () -> shop.findViewById(R.id.token_count1) != null
                && "n/a".equals(text(shop, R.id.token_count1)));
        return shop;
    }

    /** The store's purchase screen that the last buy intent opens, after it has answered. */
    public static Activity storeScreen(PurchaseActivity shop) {
        // Only the last request is read, so each buy must be followed by storeScreen before the
        // next one.
        ShadowActivity.IntentSenderRequest buy = shadowOf(shop).getLastIntentSenderRequest();
        assertEquals(10001, buy.requestCode);
        // The RoboIntentSender wraps the pending intent the service returned; its saved intent is
        // the one that starts the purchase screen.
        Intent screen = shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent();
        return Robolectric.buildActivity(StandInPurchaseActivity.class, screen).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long issueDialogs() {
        // Counts every AlertDialog shown so far in the test, whether or not it is still open.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }
}
