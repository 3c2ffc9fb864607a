/*
 * Drives the preview page of the call pager in a signed-up main activity, checking the camera
 * preview, the token count, the effects panel and the filter dialogs. Each test starts from
 * signUp, which builds the activity through CallPartner and keeps the pager's first page view as
 * root, and end tears that activity down. Filter rows are chosen through pick, which clicks a row
 * of the latest list dialog and confirms it. After each pick, the tests read the pager's required
 * token codes, the fragment's filterRegion and the token_count text.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.await;
import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.button;
import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.PurchaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.PurchaseActivityTest;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.MyProfileDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.SecondUser;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.SurfaceViewRenderer;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreviewFragmentTest {
    /**
     * Controller for the signed-up main activity; end hands it back to CallPartner.end to close
     * it.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private CallPagerFragment pager;
    private View root;

    @Before
    public void signUp() {
        main = CallPartner.signUpMe();
        activity = main.get();
        pager = CallPartner.pager(activity);
        // Root view of pager page 0, which preview() casts to PreviewFragment; every findViewById
        // in the tests searches this view.
        root = pager.pagerAdapter.getItem(0).getView();
    }

    @After
    public void end() {
        CallPartner.end(main);
        // The database singleton outlives this test's app: the next test starts, as a new install does, with no sync dates.
        AppDatabase.getInstance().clearAllTables();
    }

    /** The own camera, token count and profile show; the effects panel lists filters and emoticons. */
    @Test
    public void previewShowsCameraTokensProfileAndEffects() {
        SurfaceViewRenderer camera = root.findViewById(R.id.preview_video_view);
        // The camera counts as shown once the renderer has received a frame, so the test polls
        // rather than checking at once.
        await("the camera preview", () -> camera.getRecvFrame() != null);
        // A freshly signed-up user starts with a zero balance.
        assertEquals("0", text(R.id.token_count));
        assertEquals(AppConfig.currentUser.getUserName(), text(R.id.preview_my_name));

        root.findViewById(R.id.btn_wizard).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.include_wizard_view).getVisibility());
        RecyclerView list = root.findViewById(R.id.test_wizard_view);
        assertTrue("filters", list.getAdapter().getItemCount() > 1);
        root.findViewById(R.id.emotion_tab).performClick();
        assertTrue("emoticons", list.getAdapter().getItemCount() > 0);

        root.findViewById(R.id.preview_my_profile).performClick();
        // Each profile or purchase click must leave exactly this activity and request code at the
        // head of the started-for-result queue.
        assertStarted(MyProfileDialogActivity.class, 2040);
        root.findViewById(R.id.btn_buy_token).performClick();
        assertStarted(PurchaseActivity.class, 2030);
    }

    /** Gender and age filters cost tokens: a new user's empty balance leads to the purchase screen. */
    @Test
    public void paidFiltersNeedTokens() {
        root.findViewById(R.id.filter_gender).performClick();
        pick(2);
        button(DialogInterface.BUTTON_POSITIVE);
        // A confirmed gender choice at row 2 requires token code P001.
        assertEquals(Collections.singletonList("P001"), pager.getRequiredTokenCodes());
        root.findViewById(R.id.filter_age).performClick();
        pick(2);
        // The age choice is dismissed with the negative button, so its code is never added.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("a cancelled paid filter goes back to any", Collections.singletonList("P001"), pager.getRequiredTokenCodes());

        // Moving to page 1 starts a search, which is blocked here because P001 is required and the
        // balance is zero.
        pager.viewPager.setCurrentItem(1);
        await("the short balance", () -> message().equals(activity.getString(R.string.LN_CASH_NEED)));
        button(DialogInterface.BUTTON_POSITIVE);
        assertStarted(PurchaseActivity.class, 2030);
        // Accepting the short-balance prompt opens the shop and returns the pager to the preview
        // page without creating a signaling client.
        assertEquals(0, pager.viewPager.getCurrentItem());
        assertNull("no search", pager.signalingClient);

        root.findViewById(R.id.filter_age).performClick();
        pick(1);
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming age row 1 adds P002 after P001, so the required codes keep the order in which
        // the filters were set.
        assertEquals(Arrays.asList("P001", "P002"), pager.getRequiredTokenCodes());
        root.findViewById(R.id.filter_gender).performClick();
        // Row 0 is picked with no button press: resetting a filter raises no prompt, and with both
        // filters reset no token code is required.
        pick(0);
        root.findViewById(R.id.filter_age).performClick();
        pick(0);
        assertEquals(Collections.emptyList(), pager.getRequiredTokenCodes());
        pager.viewPager.setCurrentItem(1);
        // With nothing to pay for, the same page change now creates the signaling client.
        await("the free search", () -> pager.signalingClient != null);
    }

    /** Without tokens a region leads to the purchase screen; with a gem pack the country pass (P003) unlocks every region once. */
    @Test
    public void countryPassUnlocksRegionsForItsCost() throws Exception {
        root.findViewById(R.id.filter_region).performClick();
        pick(1);
        assertEquals(activity.getString(R.string.LN_CASH_NEED), message());
        button(DialogInterface.BUTTON_NEGATIVE);
        // Declining the short-balance prompt leaves the region filter at ALL.
        assertEquals("ALL", preview().filterRegion);

        StandInBillingService.answerPaidForTest("gem200");
        PurchaseActivity shop = PurchaseActivityTest.openShop(activity);
        shop.findViewById(R.id.token_purchase_btn1).performClick();
        Activity store = PurchaseActivityTest.storeScreen(shop);
        // The store's result is passed to the shop's onActivityResult by hand under request code
        // 10001, since Robolectric does not route results between activities on its own.
        shop.onActivityResult(10001, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        await("the credit", () -> shadowOf(shop).getResultCode() == 2031);
        // The shop's 2031 result is then delivered to the main activity, which refreshes the
        // balance shown.
        shadowOf(activity).receiveResult(shop.getIntent(), 2031, null);
        await("the balance", () -> "200".equals(text(R.id.token_count)));

        root.findViewById(R.id.filter_region).performClick();
        // The region dialog is captured before the pick because the token prompt that follows
        // becomes the latest dialog.
        Dialog regions = ShadowDialog.getLatestDialog();
        pick(1);
        // The prompt names the pass cost of 30 tokens, so the balance should fall from 200 to 170.
        assertEquals(String.format(activity.getString(R.string.LN_FILTER_USE_TOKEN), 30), message());
        button(DialogInterface.BUTTON_POSITIVE);
        await("the pass", () -> "170".equals(text(R.id.token_count)));
        // Reads row 1's item from the captured region dialog to get the value and description the
        // filter should now hold.
        CustomRadioItem region = (CustomRadioItem) ((ListView) regions.findViewById(R.id.item_container)).getAdapter().getItem(1);
        assertEquals(region.getValue(), preview().filterRegion);
        assertTrue(text(R.id.filter_region).endsWith(region.getDesc()));
        // The server agrees with the screen: the balance fetched through ApiClient.getToken is
        // parsed as JSON, and its tokenBalances field is 170.
        assertEquals(170, new JSONObject(new String(SecondUser.bytes("the balance", ApiClient::getToken))).getInt("tokenBalances"));

        // Unlocked: picking a region again asks for nothing more.
        root.findViewById(R.id.filter_region).performClick();
        // Going back to row 0 and then to row 1 again must neither prompt nor charge once the pass
        // is owned.
        pick(0);
        root.findViewById(R.id.filter_region).performClick();
        pick(1);
        assertEquals("", message());
        assertEquals(region.getValue(), preview().filterRegion);
        assertEquals("170", text(R.id.token_count));
    }

    /**
     * The same fragment whose view is root, cast so its filterRegion can be read.
     */
    private PreviewFragment preview() {
        return (PreviewFragment) pager.pagerAdapter.getItem(0);
    }

    /**
     * Reads the current text of a TextView under root.
     */
    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void assertStarted(Class<?> activityClass, int requestCode) {
        // Takes the next entry from the activity's started-for-result queue, so each call uses up
        // one start.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(activityClass.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    /** Picks a row of the open list dialog and confirms it. */
    private static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.item_container);
        // The clicked row view comes from the adapter, and the position doubles as the item id.
        // CallPartner.idle runs after the confirm so that any follow-up dialog exists before the
        // caller reads it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        CallPartner.idle();
    }

}
