/*
 * Runs the token shop: onCreate shows a loading dialog and builds a billing helper whose onReady
 * callback sets the layout, wires the six purchase buttons, loads coin animations, fills cached
 * prices and shows the stored balance. A button click maps to a product id and starts the store
 * purchase flow, whose result comes back through onActivityResult into the helper. The helper then
 * reports the purchase through onInventory, which maps the sku to a use code and sends it to the
 * server in verifyPurchase. A server success stores the new balance and refreshes the counter,
 * while billing or server failures show a non-cancelable issue dialog. Network callbacks reach the
 * UI through runOnUiThread or the main-looper handler, which shows and hides the progress dialog.
 */
package com.elrelin.coloradaptinglivewallpaper.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.TokenContent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.InAppBillingHelper;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.dialog.LoadingDialog;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingHelper;
import com.elrelin.coloradaptinglivewallpaper.database.billing.BillingResult;
import com.elrelin.coloradaptinglivewallpaper.database.billing.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {
    /**
     * Message codes for the handler below; showProgressWhat is sent by onInventory, and
     * hideProgressWhat by verifyPurchase's success path and by showIssueDialog.
     */
    private final int showProgressWhat = 101;
    private final int hideProgressWhat = 102;
    private final String tag = "PurchaseActivity";
    /**
     * Created and shown in onCreate, then closed by onReady, by a hideProgressWhat message or by
     * onDestroy.
     */
    private LoadingDialog progressDialog;
    /**
     * Assigned only at the end of onCreate; clickListener and onActivityResult read its
     * billingHelper and purchaseListener fields.
     */
    private InAppBillingHelper billingManager;

    /**
     * Bound to the main looper, so messages sent from network callbacks act on the dialog on the
     * UI thread. Each case checks isShowing first, so repeated show or hide messages do not stack
     * dialogs or dismiss one twice.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case showProgressWhat: {
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                    break;
                }
                case hideProgressWhat: {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    break;
                }
            }
        }
    };

    /**
     * Maps each of the six purchase buttons to a store product id, for example token_purchase_btn3
     * to "gem1200". The back button finishes the activity, and any other view id returns without
     * starting a purchase.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        public final void onClick(View v) {
            String productId;
            int id = v.getId();
            if (id == R.id.purchase_title_back) {
                finish();
                return;
            } else {

                switch (id) {
                    case R.id.token_purchase_btn1: {
                        productId = "gem200";
                        break;
                    }
                    case R.id.token_purchase_btn2: {
                        productId = "gem500";
                        break;
                    }
                    case R.id.token_purchase_btn3: {
                        productId = "gem1200";
                        break;
                    }
                    case R.id.token_purchase_btn4: {
                        productId = "gem2500";
                        break;
                    }
                    case R.id.token_purchase_btn5: {
                        productId = "gem6500";
                        break;
                    }
                    case R.id.token_purchase_btn6: {
                        productId = "gem15000";
                        break;
                    }
                    default:
                        return;
                }

                // inApp Billing 결제
                InAppBillingHelper manager = billingManager;
                try {
                    BillingHelper helper = manager.billingHelper;
                    BillingHelper.PurchaseListener listener = manager.purchaseListener;
                    String extraData = AppConfig.accountName;
                    helper.checkSetup();
                    helper.startOperation("launchPurchaseFlow");
                    helper.endOperation("launchPurchaseFlow");
                    if (("inapp").equals("subs") && !helper.subscriptionsSupported) {
                        BillingResult billingResult = new BillingResult(-1009, "Subscriptions are not available.");
                        helper.clearOperationFlag();
                        if (listener != null) {
                            listener.onPurchaseFinished(billingResult, null);
                        }
                        return;
                    }
                    new StringBuilder().append("Constructing buy intent for ").append(productId).append(", item type: ").append("inapp");
                    // Request code 10001 and this activity are passed to the store; the result
                    // returns through onActivityResult, which hands it back to the helper.
                    helper.launchPurchaseFlow(PurchaseActivity.this, productId, "inapp", 10001, listener, extraData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends the hide message before building the dialog, so the spinner does not stay above it.
     * The dialog cannot be cancelled, so it closes only through its confirm button, which is
     * handled by IssueDialogListener. Callers in this file reach it on the UI thread through
     * runOnUiThread or ShowIssueRunnable.
     */
    public final void showIssueDialog() {
        handler.sendEmptyMessage(hideProgressWhat);

        String issueMessage = getString(R.string.LN_CASH_ISSUE) + "\n(support@mail.example)";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), IssueDialogListener.INSTANCE);
        builder.setMessage(issueMessage);
        builder.create().show();
    }

    /**
     * Reads the balance stored under pref_remain_token, where -1 means no value and is shown as 0.
     * A stored 1200, for example, is passed as 1200 to AppUtils.formatCount. menu_token_count must
     * already be in the layout, which is set only in onReady.
     */
    public static void updateTokenCount(PurchaseActivity activity) {
        int result = AppUtils.getSharedInt(activity.getString(R.string.pref_remain_token));
        int tokenCount = 0;
        if (result != -1) {
            tokenCount = result;
        }

        TextView tokenCountView = (TextView) activity.findViewById(R.id.menu_token_count);
        tokenCountView.setText(AppUtils.formatCount(tokenCount));
        return;
    }

    /**
     * Posts the use code, store order id, sku, purchase token and "ANDROID" to the server. The
     * progress dialog was shown by onInventory before this call and is hidden only on a
     * successful, parsed response.
     */
    private void verifyPurchase(String whereUseCode, Purchase purchaseInfo) {
        RequestParams params = new RequestParams();
        params.add("whereUseCode", whereUseCode);
        params.add("storeOrderId", purchaseInfo.orderId);
        params.add("productId", purchaseInfo.sku);
        params.add("purchaseToken", purchaseInfo.purchaseToken);
        params.add("osType", "ANDROID");

        ApiClient.getInstance();
        ApiClient.refreshToken(params, new ResponseHandler(this) {
            @Override
            public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response_string = new String(responseBody);
                try {
                    "purchaseToken response : ".concat(response_string);
                    DebugLog.logDebug();
                    JSONObject jsonPurchase = new JSONObject(response_string);
                    // The response is parsed into TokenContent, and its balance is written to the
                    // same preference that updateTokenCount reads.
                    TokenContent paySuccessResult = AppUtils.fromJson(jsonPurchase, TokenContent.class);

                    AppUtils.putSharedInt(getString(R.string.pref_remain_token), paySuccessResult.getTokenBalances());

                    // 갱신
                    refreshTokenShop();
                    // The result code 2031 is set for the activity that started this one before
                    // the progress dialog is hidden.
                    setResult(2031);
                    handler.sendEmptyMessage(hideProgressWhat);

                } catch (Exception e) {
                    "Exception : ".concat(e.toString());
                    DebugLog.logDebug();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // After the base handler runs, any failure status except 409 shows the issue
                // dialog on the UI thread; a 409 shows nothing here.
                if (statusCode != 409) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIssueDialog();
                        }
                    });
                }
            }
        });
    }

    static void loadInterstitialAd() {
    }

    /**
     * Posts updateTokenCount to the UI thread, because callers include the network success
     * callback in verifyPurchase.
     */
    private void refreshTokenShop() {
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              updateTokenCount(PurchaseActivity.this);
                          }
                      }
        );
    }

    /**
     * Hands every result to the billing helper before the superclass, so purchase results reach
     * the purchase listener; a null helper skips only that step.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingHelper helper = billingManager.billingHelper;
        if (helper != null) {
            helper.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back is handled like the title's back button and just finishes the activity.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * No layout is set here; the screen stays behind the loading dialog until the billing helper
     * calls onReady.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(this.getResources().getColor(R.color.colorPrimary));
        this.progressDialog = new LoadingDialog(PurchaseActivity.this);
        this.progressDialog.show();

        InAppBillingHelper billingHelp = new InAppBillingHelper(this) {
            @Override
            public final void onReady() {
                // The layout is set inside onReady, so the buttons, images and counter exist only
                // from this point on.
                setContentView(R.layout.activity_purchase);
                "update Ui , is Destroyed : ".concat(String.valueOf(isDestroyed()));
                DebugLog.logDebug();
                // If the activity was destroyed before billing became ready, all view setup is
                // skipped.
                if (!isDestroyed()) {
                    findViewById(R.id.token_purchase_btn1).setOnClickListener(clickListener);
                    findViewById(R.id.token_purchase_btn2).setOnClickListener(clickListener);
                    findViewById(R.id.token_purchase_btn3).setOnClickListener(clickListener);
                    findViewById(R.id.token_purchase_btn4).setOnClickListener(clickListener);
                    findViewById(R.id.token_purchase_btn5).setOnClickListener(clickListener);
                    findViewById(R.id.token_purchase_btn6).setOnClickListener(clickListener);
                    findViewById(R.id.purchase_title_back).setOnClickListener(clickListener);

                    // 토큰 이미지 설정
                    ImageView image1 = (ImageView) findViewById(R.id.token_image1);
                    ImageView image2 = (ImageView) findViewById(R.id.token_image2);
                    ImageView image3 = (ImageView) findViewById(R.id.token_image3);
                    ImageView image4 = (ImageView) findViewById(R.id.token_image4);
                    ImageView image5 = (ImageView) findViewById(R.id.token_image5);
                    ImageView image6 = (ImageView) findViewById(R.id.token_image6);

                    // Each of the six images loads an animated GIF drawable through Glide, with
                    // DiskCacheStrategy.SOURCE caching the source data on disk.
                    Glide.with(PurchaseActivity.this)
                            .load(Integer.valueOf(R.drawable.coin_01_006))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(image1);

                    Glide.with(PurchaseActivity.this)
                            .load(Integer.valueOf(R.drawable.coin_02_006))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(image2);

                    Glide.with(PurchaseActivity.this)
                            .load(Integer.valueOf(R.drawable.coin_03_006))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(image3);

                    Glide.with(PurchaseActivity.this)
                            .load(Integer.valueOf(R.drawable.coin_04_006))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(image4);

                    Glide.with(PurchaseActivity.this)
                            .load(Integer.valueOf(R.drawable.coin_05_006))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(image5);

                    Glide.with(PurchaseActivity.this)
                            .load(Integer.valueOf(R.drawable.coin_06_006))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .into(image6);

                    // 토큰 구매 팝업 토큰의 가격 세팅
                    if (CacheManager.getInstance().containsKey(CashKey.CASH_KEY_TOKEN_PRICE)) {
                        HashMap<String, String> priceMap = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_TOKEN_PRICE);
                        TextView price1 = (TextView) findViewById(R.id.token_count1);
                        TextView price2 = (TextView) findViewById(R.id.token_count2);
                        TextView price3 = (TextView) findViewById(R.id.token_count3);
                        TextView price4 = (TextView) findViewById(R.id.token_count4);
                        TextView price5 = (TextView) findViewById(R.id.token_count5);
                        TextView price6 = (TextView) findViewById(R.id.token_count6);

                        price1.setText(priceMap.get("gem200"));
                        price2.setText(priceMap.get("gem500"));
                        price3.setText(priceMap.get("gem1200"));
                        price4.setText(priceMap.get("gem2500"));
                        price5.setText(priceMap.get("gem6500"));
                        price6.setText(priceMap.get("gem15000"));
                    }

                    // 대표 토큰 수량 표시, 보유 토큰 수량 업데이트
                    refreshTokenShop();

                    // Closes the loading dialog shown in onCreate once the screen is fully set up.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onBillingResult(BillingResult result) {
                // Any billing result code other than -1005 shows the issue dialog on the UI
                // thread; -1005 shows nothing.
                if (result.responseCode != -1005) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIssueDialog();
                        }
                    });
                }
            }

            @Override
            public final void onInventory(Purchase purchase) {
                // The progress dialog is shown before verification and is hidden by
                // verifyPurchase's success path.
                handler.sendEmptyMessage(showProgressWhat);
                DebugLog.logDebug();
                // Each known sku maps to its own use code for the server, an unknown sku returns
                // without a server call, and a null sku shows the issue dialog.
                String productId = purchase.sku;
                if (productId != null) {
                    switch (productId) {
                        case "gem200": {
                            verifyPurchase("C0000200", purchase);
                            break;
                        }
                        case "gem1200": {
                            verifyPurchase("C0001200", purchase);
                            break;
                        }
                        case "gem15000": {
                            verifyPurchase("C0015000", purchase);
                            break;
                        }
                        case "gem2500": {
                            verifyPurchase("C0002500", purchase);
                            break;
                        }
                        case "gem500": {
                            verifyPurchase("C0000500", purchase);
                            break;
                        }
                        case "gem6500": {
                            verifyPurchase("C0006500", purchase);
                            break;
                        }
                        default:
                            return;
                    }
                } else {
                    runOnUiThread(new ShowIssueRunnable(PurchaseActivity.this));
                    return;
                }
            }
        };
        this.billingManager = billingHelp;
    }

    /**
     * Closes the progress dialog if it is still open, so it is not left attached to a destroyed
     * activity.
     */
    public void onDestroy() {
        super.onDestroy();
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }
}
