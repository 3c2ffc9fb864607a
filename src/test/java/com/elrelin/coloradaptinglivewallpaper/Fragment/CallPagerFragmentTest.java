/*
 * Runs the call tab of MainActivity end to end against a CallPartner, which searches through the
 * app's own signaling and WebRTC classes while the test swipes the pager to page 1. Every step is
 * checked by polling with await until the match, the remote video, the partner's card or the chat
 * shows up. Each test starts from a freshly signed-up user. Each ends in CallPartner.end, which
 * pauses the activity and waits until every signaling client has stopped. Without that wait, a
 * searcher left over from one test could be matched in the next.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import static com.elrelin.coloradaptinglivewallpaper.Fragment.CallPartner.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallPagerFragmentTest {
    private ActivityController<MainActivity> main;
    /**
     * The user name read right after sign-up; once matched, the partner's peer id must equal it.
     */
    private String me;
    private CallPagerFragment pager;
    /**
     * Stays null in tests that never create a partner; end skips a null partner.
     */
    private CallPartner partner;

    @Before
    public void signUp() {
        main = CallPartner.signUpMe();
        me = AppConfig.userName;
        // Found among the activity's support fragments; if none is there, the test fails with "no
        // call tab".
        pager = CallPartner.pager(main.get());
    }

    @After
    public void end() {
        CallPartner.end(main, partner);
    }

    /** Swipes to the call page, is matched with the searching partner, talks, and hangs up. */
    @Test
    public void swipeMatchesPartnerShowsVideoAndHangsUp() throws Exception {
        // These exact bytes must come back from the history's stored profile image below.
        byte[] photo = "the partner's photo".getBytes();
        partner = new CallPartner("F", photo);
        // The partner searches first, so it is already waiting when the swipe starts the app's own
        // search.
        partner.search();
        pager.viewPager.setCurrentItem(1);
        // Page 1 of the call pager holds the CallFragment, and page 0 is the preview the app
        // returns to after a hangup.
        CallFragment call = (CallFragment) pager.pagerAdapter.getItem(1);
        View root = call.rootView;
        // Both sides must see the match: the partner through onSearchMatched, the pager through
        // its matched number.
        await("the match", () -> partner.peer != null && pager.matchedUserNumber != null);
        assertEquals(me, partner.peer);
        assertEquals(partner.user.callNumber, pager.matchedUserNumber);
        await("the video", () -> root.findViewById(R.id.remote_video_view).getVisibility() == View.VISIBLE);
        await("the partner's card", () -> partner.user.callNumber.contentEquals(((TextView) root.findViewById(R.id.preview_profile_name)).getText()));
        // The data channel must be open before the partner sends the chat below.
        assertTrue(partner.opened);
        partner.session.sendMessage("hello", "");
        await("the partner's chat", () -> "hello".contentEquals(((TextView) root.findViewById(R.id.call_recv_chat_up)).getText()));

        // The match is kept: a history row with the partner's photo, and a next page to swipe to.
        await("the kept match", () -> pager.pagerAdapter.getCount() == 3);
        assertNotEquals(-25535, AppDatabase.getInstance().checkUserInTable("HistoryTable", partner.user.callNumber));
        assertArrayEquals(photo, AppDatabase.getInstance().getProfileImg(partner.user.callNumber));

        // The interstitial must be loaded before the hangup; once the click shows it, isLoaded
        // turns false.
        assertTrue(call.interstitialAd.isLoaded());
        root.findViewById(R.id.btn_disconnect).performClick();
        assertFalse("the interstitial is shown", call.interstitialAd.isLoaded());
        // A hangup must bring back page 0, close the partner's data channel and clear the active
        // match, and only then is the pager's signaling client null.
        await("the preview", () -> pager.viewPager.getCurrentItem() == 0 && partner.closed && !pager.isMatchActive);
        assertNull(pager.signalingClient);
        await("the next interstitial", call.interstitialAd::isLoaded);
    }

    /** The search waits for the camera and microphone permissions. */
    @Test
    public void searchWaitsForCameraAndMicrophone() {
        // Takes back the grants made by signUpMe, so the swipe has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
        pager.viewPager.setCurrentItem(1);
        // Runs the posted work that makes the permission request.
        CallPartner.idle();
        assertNull(pager.signalingClient);
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant result is handed to the activity directly; the search may start only after
        // this call.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        await("the search", () -> pager.signalingClient != null);
    }

    /** Pass, the partner leaving, a timeout and a swipe each lead to a new search. */
    @Test
    public void passLeaveTimeoutAndSwipeSearchAgain() throws Exception {
        // A timeout while the preview page is shown must change nothing: the pager stays on page 0
        // with no signaling client.
        pager.onMatchingTimeout();
        assertEquals("a timeout on the preview is ignored", 0, pager.viewPager.getCurrentItem());
        assertNull(pager.signalingClient);

        partner = new CallPartner("M", null);
        partner.search();
        pager.viewPager.setCurrentItem(1);
        CallFragment call = (CallFragment) pager.pagerAdapter.getItem(1);
        View root = call.rootView;
        await("the video", () -> root.findViewById(R.id.remote_video_view).getVisibility() == View.VISIBLE);

        // Pass ends the match: the partner sees its data channel close, and then both sides can be
        // matched again.
        root.findViewById(R.id.btn_pass).performClick();
        await("the partner told", () -> partner.closed);
        rematch(partner);

        // When the partner leaves mid-call, the remote video must be hidden.
        partner.leave();
        await("the call page cleared", () -> root.findViewById(R.id.remote_video_view).getVisibility() != View.VISIBLE);
        rematch(partner);

        // Kept so the next assertion can prove that the new search uses another client.
        SignalingClient searching = pager.signalingClient;
        partner.leave();
        await("a search after the partner left", () -> pager.signalingClient != null && pager.signalingClient != searching);
        // A timeout during a search on page 1 must show the LN_CALL_FIND toast.
        pager.onMatchingTimeout();
        await("the timeout told", () -> getString(R.string.LN_CALL_FIND).equals(ShadowToast.getTextOfLatestToast()));
        // Page count before the rematch, so the kept match shows up as growth.
        int pages = pager.pagerAdapter.getCount();
        rematch(partner);

        await("the kept match", () -> pager.pagerAdapter.getCount() > pages);
        SignalingClient held = pager.signalingClient;
        // Swiping to the newly added page must end the held call, which closes the partner's
        // channel and replaces the signaling client. After the rematch the pager must stay on that
        // page.
        pager.viewPager.setCurrentItem(pages);
        await("the partner told", () -> partner.closed);
        assertNotSame(held, pager.signalingClient);
        rematch(partner);
        assertEquals(pages, pager.viewPager.getCurrentItem());
    }

    /**
     * Restarts the partner's search and waits until it is matched with the user under test and its
     * data channel is open.
     */
    private void rematch(CallPartner partner) throws Exception {
        partner.search();
        await("a new match", () -> me.equals(partner.peer) && partner.opened);
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
