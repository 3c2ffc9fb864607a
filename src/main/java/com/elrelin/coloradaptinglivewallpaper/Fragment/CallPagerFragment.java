/*
 * Runs the match-and-call screen: a pager whose page 0 is a preview and whose later pages are call
 * pages, where moving to a call page starts a search for a partner. A main-looper handler moves
 * each match through its steps: MSG_RECONNECT opens a signaling client, onSearchMatched reports
 * the pair and queues MSG_LOOKUP_USER to load the partner's info and image, onConnectedToRoom sets
 * up audio and the shared peer session, and MSG_DISCONNECT tears both down. Every teardown is
 * started by prepareRematch or prepareDisconnect, and handleDisconnect then either schedules
 * MSG_REMATCH or calls completeDisconnect, which returns to the preview or, after a swipe, starts
 * the next match. WebRTC callbacks are moved to the UI thread and relayed between the peer session
 * and the signaling client by static helpers. The flags isMatchActive, isRematching,
 * isDisconnecting, isSwipe and isPaused, together with savedPage and matchedUserNumber, are the
 * state these paths share.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.PurchaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.Others.RightHoldViewPager;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.dialog.LoadingDialog;
import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;
import com.elrelin.coloradaptinglivewallpaper.listener.ProgressListener;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.network.NatHelper;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;
import com.elrelin.coloradaptinglivewallpaper.webrtc.CallAudioManager;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;
import com.elrelin.coloradaptinglivewallpaper.webrtc.WebSocketRTCClient;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import cz.msebera.android.httpclient.Header;

public class CallPagerFragment extends Fragment
        implements SignalingClient.SignalingEvents, TabEventListener, ChatSession.PeerEventListener, ProgressListener {

    /**
     * Handler on the main looper that drives the match state machine, so every case below runs on
     * the UI thread. Delayed messages are cancelled selectively by removeMessages in
     * prepareRematch, prepareDisconnect, onPause and cancelMatch, and all at once in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch(message.what)
            {
                // Posted by startCall after START_CALL_DELAY_TIME. It re-enables rightward swiping
                // only if the match is still active; prepareDisconnect both clears isMatchActive
                // and removes this message, so an ended call stays locked.
                case 1001:
                    if(isMatchActive)
                        setSwipeable(true);
                    break;
                // Scheduled by handleDisconnect after a rematch teardown. matchState is reset to
                // 10 even when paused, so the next handleDisconnect reports no timeout unless
                // onMatchingTimeout sets 12 again.
                case MSG_REMATCH:
                {
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    new StringBuilder().append("handler, Rematch, ").append(viewPager.getCurrentItem());
                    matchState = 10;
                    // While paused the rematch is dropped; onPause also removes any queued
                    // MSG_REMATCH, so no match starts in the background.
                    if(isPaused)
                        break;
                    synchronized (stateLock)
                    {
                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                        // keepTabs is true here, so a rematch leaves the tab layout as it was,
                        // unlike a swipe-started match.
                        startMatch(true);
                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    }
                    break;
                }
                // Sent with a delay by startMatchAfterDelay or by onRequestPermissionsResult once
                // camera and microphone are granted; this is the only place a signaling connection
                // is opened.
                case MSG_RECONNECT:
                {
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    // savedPage records the page the connection started on. completeDisconnect
                    // later uses savedPage and savedPage-1 to send onStopCall.
                    savedPage = viewPager.getCurrentItem();
                    isMatchStarted = false;
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    // Each attempt gets a new signaling client; the previous one is disconnected
                    // and nulled by MSG_DISCONNECT. The search params must be set before
                    // connectToRoom. The filters are null if SET_FILTER never arrived.
                    signalingClient = new WebSocketRTCClient(CallPagerFragment.this);
                    signalingClient.setSearchParams(filterAge, filterGender, filterRegion);
                    // Page 0 is the preview, so onStartCall is sent only when a call page is
                    // showing.
                    if(viewPager.getCurrentItem() > 0) {
                        if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                            ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onStartCall();
                    }
                    // Start time used to measure the delay reported by onIceConnected and
                    // sendSessionDescription.
                    connectStartTime = System.currentTimeMillis();
                    signalingClient.connectToRoom();
                    break;
                }
                // Sent only by prepareRematch and prepareDisconnect. The teardown holds stateLock,
                // the same lock MSG_REMATCH and onPageSelected hold around startMatch.
                case MSG_DISCONNECT:
                {
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    synchronized (stateLock)
                    {
                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());

                        // Signaling is closed first and the field nulled, so sendIceCandidate and
                        // the other outgoing relays become no-ops from here on.
                        if(signalingClient != null)
                        {
                            signalingClient.disconnectFromRoom();
                            signalingClient = null;
                        }
                        // The audio manager exists only if onConnectedToRoom ran; it is stopped
                        // and dropped so the next room creates a fresh one.
                        if(audioManager != null)
                        {
                            audioManager.stop();
                            audioManager = null;
                        }

                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());

                        new StringBuilder().append("isPeerConnectionCreated ? ").append(isPeerConnectionCreated);

                        // Without a peer connection, the disconnect is completed here. When a peer
                        // connection exists, handleDisconnect is left to onPeerConnectionClosed.
                        if(!isPeerConnectionCreated)
                        {
                            new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                            handleDisconnect();
                            new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                        }

                        // The peer session is closed under peerLock, the lock init runs under in
                        // onConnectedToRoom, and nulling it turns addRemoteIceCandidate and the
                        // other incoming relays into no-ops.
                        if(peerConnectionClient != null) {
                            new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());

                            synchronized (peerLock)
                            {
                                peerConnectionClient.close();
                                peerConnectionClient = null;
                            }
                        }

                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    }
                    break;
                }
                // Shows the loading dialog only if it exists and is not already visible; 1007 is
                // the matching hide.
                case 1006:
                {
                    if(loadingDialog!=null&&!loadingDialog.isShowing())
                    {
                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                        loadingDialog.show();
                    }
                    break;
                }
                case 1007:
                {
                    if(loadingDialog.isShowing())
                    {
                        loadingDialog.dismiss();
                    }
                    break;
                }
                case MSG_LOOKUP_USER:
                {
                    // obj is the userId posted by onSearchMatched. The image request and its checks
                    // below use it too.
                    final String userCallNumber = message.obj.toString();
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());

                    ApiClient.getInstance();
                    ApiClient.getUser(userCallNumber, new ResponseHandler(getContext()) {
                        // On success the JSON body is mapped to UserInfo, checked against the
                        // current match, and only then is the profile image requested and the info
                        // handed to the call page.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                final String resultBody = new String(responseBody);
                                new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                                new StringBuilder().append("lookupUserInfo, ").append(resultBody);
                                JSONObject jsonObject = new JSONObject(resultBody);

                                UserInfo userInfo = AppUtils.fromJson(jsonObject, UserInfo.class);
                                // A body that maps to no UserInfo means the partner cannot be
                                // found: a toast is shown and, if a call page is open, the call is
                                // torn down with the loading dialog up.
                                if(userInfo == null)
                                {
                                    AppUtils.showToast(CallPagerFragment.this.getContext(), CallPagerFragment.this.getString(R.string.LN_CALL_FIND));
                                    if(viewPager.getCurrentItem() > 0)
                                    {
                                        loadingDialog.show();
                                        prepareDisconnect();
                                    }
                                }
                                // The result is used only if it still belongs to the current
                                // match. prepareDisconnect clears matchedUserNumber and each
                                // onSearchMatched replaces it, so late responses for an earlier
                                // partner are ignored.
                                if(matchedUserNumber != null && userInfo != null && userInfo.getUserCallNumber().equals(matchedUserNumber))
                                {
                                    // Image and info are delivered only while a call page is
                                    // showing; if the user is back on the preview the result is
                                    // dropped.
                                    if(viewPager.getCurrentItem() > 0)
                                    {
                                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                                        ApiClient.getInstance();
                                        // The image request is asynchronous; onUserInfoLoaded
                                        // below is called right after it is issued, without
                                        // waiting for the image.
                                        ApiClient.getProfileImage(userCallNumber, new ResponseHandler(CallPagerFragment.this.getContext())
                                        {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                // A null body on success delivers nothing, neither
                                                // the image nor the stored fallback.
                                                if(responseBody != null)
                                                {
                                                    try
                                                    {
                                                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                                                        // Same staleness check as for the user info,
                                                        // repeated because the match may have changed while
                                                        // the image was downloading.
                                                        if(matchedUserNumber != null && matchedUserNumber.equals(userCallNumber) && viewPager.getCurrentItem() > 0)
                                                        {
                                                            if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                                                                ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onImageLoaded(responseBody);
                                                        }
                                                    }
                                                    catch(Exception e)
                                                    {
                                                        e.printStackTrace();
                                                        // If delivering the bytes throws, the stored profile
                                                        // image is used instead, but only while the pager is
                                                        // holding a started call; onImageLoaded gets the
                                                        // stored image when checkUserInTable returns
                                                        // anything but -25535, and null otherwise.
                                                        if(matchedUserNumber != null && matchedUserNumber.equals(userCallNumber) && viewPager.holding)
                                                        {
                                                            if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                                                            {
                                                                CallFragmentListener fragmentListener = (CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem());

                                                                int profileImgIndex = AppDatabase.getInstance().checkUserInTable("UserImgTable", userCallNumber);
                                                                if(profileImgIndex != -25535)
                                                                {
                                                                    fragmentListener.onImageLoaded(AppDatabase.getInstance().getProfileImg(userCallNumber));
                                                                }
                                                                else
                                                                    fragmentListener.onImageLoaded(null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // A failed image download falls back to the stored
                                            // profile image under the same staleness check; only
                                            // if that fallback throws is the call ended with a
                                            // retry toast.
                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                super.onFailure(statusCode, headers, responseBody, error);
                                                try
                                                {
                                                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                                                    if(matchedUserNumber != null && matchedUserNumber.equals(userCallNumber) && viewPager.getCurrentItem() > 0)
                                                    {
                                                        if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                                                        {
                                                            CallFragmentListener fragmentListener = (CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem());
                                                            int profileImgIndex = AppDatabase.getInstance().checkUserInTable("UserImgTable", userCallNumber);
                                                            if(profileImgIndex != -25535)
                                                            {
                                                                fragmentListener.onImageLoaded(AppDatabase.getInstance().getProfileImg(userCallNumber));
                                                            }
                                                            else
                                                                fragmentListener.onImageLoaded(null);
                                                        }
                                                    }
                                                }
                                                catch(Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                    AppUtils.showToastFromResource(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
                                                    if(viewPager.getCurrentItem() > 0)
                                                    {
                                                        loadingDialog.show();
                                                        prepareDisconnect();
                                                    }
                                                }
                                            }
                                        });
                                        if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                                            ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onUserInfoLoaded(userInfo);
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                // Any exception while parsing or delivering the user info ends an
                                // open call the same way a lookup failure does: retry toast,
                                // loading dialog, then prepareDisconnect.
                                e.printStackTrace();
                                AppUtils.showToastFromResource(CallPagerFragment.this.getContext(), R.string.LN_RETRY);
                                if(viewPager.getCurrentItem() > 0)
                                {
                                    loadingDialog.show();
                                    prepareDisconnect();
                                }
                            }
                        }

                        // Lookup request failed. prepareDisconnect is safe to reach from several
                        // of these paths because its isDisconnecting guard lets only the first
                        // call through.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            super.onFailure(statusCode, headers, responseBody, error);
                            new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                            // Only a 404 gets the network-bad toast; any failure status still ends
                            // an open call below.
                            if(statusCode == 404) {
                                AppUtils.showToast(CallPagerFragment.this.getContext(), CallPagerFragment.this.getString(R.string.LN_LOGIN_NETWORK_BAD));
                            }

                            if(viewPager.getCurrentItem() > 0) {
                                loadingDialog.show();
                                prepareDisconnect();
                            }
                        }
                    });
                    break;
                }
            }
        }
    };
    private static final String TAG = "CallPagerFragment";
    /**
     * Milliseconds between a rematch teardown and the MSG_REMATCH that starts the next match.
     */
    private static final int REMATCHING_DELAY_TIME = 1000;
    /**
     * Milliseconds after startCall before the 1001 message may re-enable swiping.
     */
    private static final int START_CALL_DELAY_TIME = 5000;
    /**
     * Minimum milliseconds from the search start to the user lookup; onSearchMatched delays
     * MSG_LOOKUP_USER by whatever is left of it.
     */
    private static final int SEARCH_DELAY_TIME = 3000;
    private View rootView;
    private Context appContext;
    /**
     * Page 0 is always the PreviewFragment; every later page is a CallFragment, one added in
     * onCreateView and one more per startCall.
     */
    CallPagerAdapter pagerAdapter;
    /**
     * Reset to 0 whenever the pager is sent back to the preview.
     */
    private int savedPage;
    // 10 after setup or a rematch, 12 after a matching timeout
    private int matchState;
    /**
     * Set in onPause and cleared in onResume; only MSG_REMATCH reads it.
     */
    private boolean isPaused;
    /**
     * Set only by onPageSelected while a match is active. It tells completeDisconnect to start the
     * next match instead of returning to page 0; startMatch and onPause clear it.
     */
    private boolean isSwipe;
    /**
     * Guard so that prepareRematch runs once per teardown; while set, handleDisconnect schedules
     * MSG_REMATCH. Cleared by handleDisconnect, completeDisconnect and onPause.
     */
    private boolean isRematching;
    /**
     * Guard so that prepareDisconnect runs once per teardown; while set, handleDisconnect finishes
     * through completeDisconnect and prepareRematch and onMatchingTimeout do nothing. startMatch
     * and onPause clear it.
     */
    private boolean isDisconnecting;
    boolean isMatchStarted;
    /**
     * True from startMatch until prepareDisconnect. onPageSelected uses it to decide whether a
     * swipe ends the running match or starts a new one, and the 1001 message uses it to decide
     * whether to unlock swiping.
     */
    public boolean isMatchActive;
    RightHoldViewPager viewPager;
    CallAudioManager audioManager = null;
    /**
     * Set by SET_FILTER and passed to the signaling search, requestMatch and
     * getRequiredTokenCodes.
     */
    private String filterGender, filterRegion, filterAge;
    /**
     * Room data from onConnectedToRoom; its initiator flag decides between offer and answer in
     * sendSessionDescription and setRemoteDescription.
     */
    private SignalingClient.CallEventInfo roomInfo;
    /**
     * Built once in onCreateView and reused for every peer session.
     */
    private ChatSession.PeerParams peerParams;
    /**
     * Set in onConnectedToRoom and cleared in onPeerConnectionClosed. MSG_DISCONNECT reads it to
     * decide who calls handleDisconnect.
     */
    private boolean isPeerConnectionCreated;
    private long connectStartTime = 0;
    /**
     * Set by the first reportError; this class never clears it, so later errors no longer trigger
     * a teardown.
     */
    private boolean isErrorReported;
    /**
     * matchedUserNumber is null between matches. onSearchMatched replaces it with the found
     * userId.
     */
    String matchedUserNumber, foundUserId;
    LoadingDialog loadingDialog;
    /**
     * Created by ReportDialogRunnable and dismissed at the end of reportUser.
     */
    ReportDialog reportDialog;
    /**
     * Obtained from ChatSession.getInstance in onConnectedToRoom; initialized and closed under
     * peerLock.
     */
    private ChatSession peerConnectionClient = null;
    SignalingClient signalingClient;
    private final Object peerLock = new Object();
    /**
     * Held around startMatch and the MSG_DISCONNECT teardown.
     */
    private final Object stateLock = new Object();
    /**
     * Completes a teardown once signaling is gone; MSG_DISCONNECT calls it when no peer connection
     * exists, onPeerConnectionClosed otherwise. A disconnect is finished by completeDisconnect on
     * the UI thread; a rematch tells the call page whether it timed out and schedules MSG_REMATCH.
     * With neither flag set nothing happens.
     */
    private void handleDisconnect() {
        try {
            new StringBuilder().append(TAG).append(this.hashCode());
            new StringBuilder().append("disconnectInternal, ").append(viewPager.getCurrentItem()).append(" , ").append(matchState);
            // A disconnect takes precedence over a rematch; without an activity it falls through
            // to the rematch check.
            if (isDisconnecting && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        completeDisconnect(CallPagerFragment.this);
                    }
                });
                return;
            }

            // isRematching is cleared here only when the current page is a CallFragmentListener.
            // Otherwise it stays set until completeDisconnect or onPause clears it. MSG_REMATCH
            // is scheduled in either case.
            if (isRematching) {
                boolean isCallFragment = pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener;
                new StringBuilder().append(TAG).append(hashCode());
                new StringBuilder().append("is CallFragmentListener : ").append(isCallFragment);
                if (isCallFragment) {

                    CallFragmentListener fragmentListener = (CallFragmentListener) pagerAdapter.getItem(viewPager.getCurrentItem());

                    // matchState 12, set by onMatchingTimeout, is reported as a timeout (true);
                    // the default 10 is reported as false.
                    if (matchState != 10) {

                        fragmentListener.onMatchStateChanged(true);
                    } else {
                        fragmentListener.onMatchStateChanged(false);
                    }

                    isRematching = false;//finish rematching
                }
                // Scheduled whether or not the page could be told, so the search always resumes
                // REMATCHING_DELAY_TIME later.
                handler.sendEmptyMessageDelayed(MSG_REMATCH, REMATCHING_DELAY_TIME);
            }
        } catch (Exception e) {
            // An exception ends the method quietly, so neither completeDisconnect nor MSG_REMATCH
            // runs for this teardown.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds the WebRTC session settings from the string-resource defaults, not from saved
     * preferences; only enableDataChannel reads shared preferences, with true as its fallback.
     */
    private ChatSession.PeerParams buildPeerParams()
    {
        // Boolean.valueOf(String) is true only for "true" in any letter case; any other text gives
        // false.
        boolean tracing = Boolean.valueOf(this.getString(R.string.pref_tracing_default));
        boolean useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Boolean.valueOf(this.getString(R.string.pref_camera2_default)).booleanValue();
        String videoCodec = this.getString(R.string.pref_videocodec_default);
        int videoStartBitrate = Integer.parseInt(this.getString(R.string.pref_startvideobitratevalue_default));

        String audioCodec = this.getString(R.string.pref_audiocodec_default);
        int audioStartBitrate = Integer.parseInt(this.appContext.getResources().getString(R.string.pref_startaudiobitratevalue_default));

        boolean videoCallEnabled = Boolean.valueOf(this.getString(R.string.pref_videocall_default));
        boolean useHwCodec = Boolean.valueOf(this.getString(R.string.pref_hwcodec_default));
        boolean captureToTexture = Boolean.valueOf(this.getString(R.string.pref_capturetotexture_default));
        boolean noAudioProcessing = Boolean.valueOf(this.getString(R.string.pref_noaudioprocessing_default));
        boolean aecDump = Boolean.valueOf(this.getString(R.string.pref_aecdump_default));
        boolean useOpenSLES = Boolean.valueOf(this.getString(R.string.pref_opensles_default));
        boolean disableBuiltInAEC = Boolean.valueOf(this.getString(R.string.pref_disable_built_in_aec_default));
        boolean disableBuiltInAGC = Boolean.valueOf(this.getString(R.string.pref_disable_built_in_agc_default));
        boolean disableBuiltInNS = Boolean.valueOf(this.getString(R.string.pref_disable_built_in_ns_default));
        boolean enableLevelControl = Boolean.valueOf(this.getString(R.string.pref_enable_level_control_default));
        Activity ctx = this.getActivity();
        Resources resources = ctx.getResources();
        String resolution = resources.getString(R.string.pref_resolution_default);
        // The value is split on runs of spaces and 'x', so "1280 x 720" gives width 1280 and
        // height 720; any other number of parts leaves both at 0.
        String[] dimensions = resolution.split("[ x]+");
        int videoWidth = 0;
        int videoHeight = 0;
        if(dimensions.length == 2)
        {
            try
            {
                // If either part is not a number both stay 0, even when the first part parsed.
                videoHeight = Integer.parseInt(dimensions[1]);
                videoWidth = Integer.parseInt(dimensions[0]);
            } catch (NumberFormatException e)
            {
                videoHeight = 0;
                videoWidth = 0;
                new StringBuilder().append(TAG).append(hashCode());
                new StringBuilder().append("Wrong video resolution setting: ").append(resolution);
            }
        }

        int cameraFps = 0;
        String fps = this.getString(R.string.pref_fps_default);
        // Same split as the resolution but only the first number counts: "30 fps" splits into "30"
        // and "fps" and gives 30, while a single token such as "30" leaves 0.
        String[] fpsValues = fps.split("[ x]+");
        if(fpsValues.length == 2)
        {
            try
            {
                cameraFps = Integer.parseInt(fpsValues[0]);
            } catch (NumberFormatException e)
            {
                cameraFps = 0;
                new StringBuilder().append(TAG).append(hashCode());
                new StringBuilder().append("Wrong camera fps setting: ").append(fps);
            }
        }

        boolean worstQualitySlider = Boolean.valueOf(this.getString(R.string.pref_capturequalityslider_default)).booleanValue();
        boolean enableDataChannel = AppUtils.getSharedPrefBooleanOr(this.getString(R.string.pref_enable_datachannel_key), true);
        // Both branches pass the same settings and differ only in the last argument: a
        // DataChannelParams object when the data channel is enabled, null when it is not.
        return enableDataChannel?
                new ChatSession.PeerParams(
                videoCallEnabled,
                tracing,
                videoWidth,
                videoHeight,
                cameraFps,
                videoStartBitrate,
                videoCodec,
                useHwCodec,
                captureToTexture,
                audioStartBitrate,
                audioCodec,
                noAudioProcessing,
                aecDump,
                useOpenSLES,
                disableBuiltInAEC,
                disableBuiltInAGC,
                disableBuiltInNS,
                enableLevelControl,
                new ChatSession.DataChannelParams("")
                ):new ChatSession.PeerParams(
                videoCallEnabled,
                tracing,
                videoWidth,
                videoHeight,
                cameraFps,
                videoStartBitrate,
                videoCodec,
                useHwCodec,
                captureToTexture,
                audioStartBitrate,
                audioCodec,
                noAudioProcessing,
                aecDump,
                useOpenSLES,
                disableBuiltInAEC,
                disableBuiltInAGC,
                disableBuiltInNS,
                enableLevelControl,
                null
        );

    }

    /**
     * Schedules MSG_RECONNECT after one second per NatHelper mapped count: a count of 3 gives 3000
     * ms, a count of 0 sends it at once. From Android M on, missing camera or microphone
     * permissions are requested first, and onRequestPermissionsResult schedules the connect
     * instead.
     */
    private void startMatchAfterDelay()
    {
        new StringBuilder().append(TAG).append(hashCode());
        int mappedCount = NatHelper.getInstance().getMappedCount();
        int delayTime = mappedCount * 1000;
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("delayTime : ").append(delayTime).append(" , portSize : ").append(mappedCount);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final String[] requiredPermissions = getMissingPermissions();

            if (requiredPermissions.length == 0)
            {
                handler.sendEmptyMessageDelayed(MSG_RECONNECT, delayTime);
            }
            else {
                requestPermissions(requiredPermissions, MY_PERMISSIONS_REQUEST_CAMERA_AUDIO);
            }
        }
        else
            {
                handler.sendEmptyMessageDelayed(MSG_RECONNECT, delayTime);
            }
    }

    /**
     * Returns CAMERA and RECORD_AUDIO, in that order, for whichever is currently denied; an empty
     * array means both are granted.
     */
    private String[] getMissingPermissions() {
        new StringBuilder().append(TAG).append(hashCode());
        int cameraPermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        int audioPermission= ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        ArrayList<String> requiredPermissions = new ArrayList<>();

        if (cameraPermission == PackageManager.PERMISSION_DENIED) {
            requiredPermissions.add(Manifest.permission.CAMERA);
        }
        if (audioPermission == PackageManager.PERMISSION_DENIED) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        String[] missingPermissions = new String[requiredPermissions.size()];
        requiredPermissions.toArray(missingPermissions);

        return missingPermissions;
    }

    /**
     * Expects at least two names, as onRequestPermissionsResult passes. For the first whose
     * rationale should not be shown it toasts which permission is missing, returns the pager and
     * savedPage to the preview, resumes the preview and stops; if both need a rationale nothing
     * changes.
     */
    private void handlePermissionDenied(String[] permissionDeniedFlags)
    {
        for (int index = 0; index < 2; ++index)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissionDeniedFlags[index]))
                continue;
            if (permissionDeniedFlags[index].equals(Manifest.permission.CAMERA))
                AppUtils.showToastFromResource(getContext(), R.string.LN_CALL_AUTH_CAM);
            else if (permissionDeniedFlags[index].equals(Manifest.permission.RECORD_AUDIO))
                AppUtils.showToastFromResource(getContext(), R.string.LN_CALL_AUTH_MIC);
            viewPager.setCurrentItem(0);
            ((TabEventListener) pagerAdapter.getItem(viewPager.getCurrentItem())).handleEvent(AppEvent.RESUME_PREVIEW, null);
            savedPage = 0;
            break;
        }
    }

    /**
     * Finishes a disconnect on the UI thread. After a swipe the next match starts at once;
     * otherwise the pager goes back to the preview with swiping and tabs restored. In both cases
     * the loading dialog is dismissed and isRematching cleared.
     */
    public static void completeDisconnect(CallPagerFragment fragment) {
        new StringBuilder().append(TAG).append(fragment.hashCode());
        new StringBuilder().append("disconnectInternal(), isSwipe : ").append(fragment.isSwipe);

        // The page before savedPage also gets onStopCall when it is a call page: savedPage 2 stops
        // page 1, while savedPage 1 gives 0 and the preview is skipped.
        int prevPage = fragment.savedPage-1;
        if(prevPage > 0)
        {
            if(fragment.pagerAdapter.getItem(prevPage) instanceof CallFragmentListener)
                ((CallFragmentListener)fragment.pagerAdapter.getItem(prevPage)).onStopCall();
        }
        if(fragment.isSwipe)
        {
            // keepTabs is false, so the tab layout is hidden again for the new match.
            fragment.startMatch(false);
        }
        else {
            ((TabEventListener)fragment.pagerAdapter.getItem(0)).handleEvent(AppEvent.RESUME_PREVIEW,null);
            fragment.viewPager.setCurrentItem(0);
            fragment.setSwipeable(true);
            if (fragment.getActivity() != null)
                ((MainActivity) fragment.getActivity()).setCustomTabLayoutVisible(true);
            // The page the call started on gets onStopCall before savedPage returns to 0.
            if(fragment.pagerAdapter.getItem(fragment.savedPage) instanceof CallFragmentListener)
                ((CallFragmentListener)fragment.pagerAdapter.getItem(fragment.savedPage)).onStopCall();
            fragment.savedPage = 0;
        }

        fragment.loadingDialog.dismiss();
        fragment.isRematching = false;
    }

    /**
     * Maps active filters to token cost codes: a gender filter other than "A" adds P001 and an age
     * filter other than "00" adds P002, so gender "F" with age "00" gives [P001]. SET_FILTER must
     * have run first, since both filters are dereferenced.
     */
    ArrayList<String> getRequiredTokenCodes() {

        ArrayList<String> requiredCodes = new ArrayList<>();
        if(!filterGender.equals("A"))
            requiredCodes.add("P001");
        if(!filterAge.equals("00"))
            requiredCodes.add("P002");
        return requiredCodes;
    }

    /**
     * Starts a match from a call page: checks tokens, marks the match active, locks swiping,
     * optionally hides the tabs, tells the page it was swiped to, and leaves the connection to
     * startMatchAfterDelay. keepTabs is true for MSG_REMATCH and false for a swipe or a
     * continuation from completeDisconnect.
     */
    private void startMatch(boolean keepTabs) {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("startMatch , ").append(keepTabs);
        // Cleared first, so a later completeDisconnect returns to the preview unless another swipe
        // sets it again.
        isSwipe = false;

        // Too few tokens: a non-cancelable dialog offers purchase or cancel, and both choices send
        // the pager back to page 0. The return comes before isMatchActive is set, so no connection
        // is scheduled.
        if(hasInsufficientTokens(getRequiredTokenCodes()))
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setCancelable(false);
            alert.setPositiveButton(getString(R.string.LN_CASH_GO_PURCHASE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openPurchase(CallPagerFragment.this);
                }
            });
            alert.setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetToPreview(CallPagerFragment.this);
                }
            });
            alert.setMessage(getString(R.string.LN_CASH_NEED));
            alert.create().show();
            return;
        }

        isMatchActive = true;
        isDisconnecting = false;

        // Swiping stays locked until the 1001 message from startCall or a return to the preview
        // unlocks it.
        setSwipeable(false);
        if(!keepTabs)
        {
            ((MainActivity) getActivity()).setCustomTabLayoutVisible(false);
        }
        {
            if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onSwiped();
        }
        startMatchAfterDelay();
    }

    /**
     * Sends one whereUseCode entry per code. On success it reads the last element of the returned
     * JSON array and, if its result is SUCCESS, stores tokenBalances as the remaining balance and
     * tells the preview page to refresh.
     */
    void useTokens(final ArrayList<String> requiredCodes) {

        RequestParams requestParams = new RequestParams();
        if(requiredCodes != null)
        {
            for(String str : requiredCodes)
            {
                new StringBuilder().append(TAG).append(hashCode());
                new StringBuilder().append("use Token : whereUseCode : ").append(str);

                requestParams.add("whereUseCode", str);
            }
        }

        ApiClient.getInstance();
        ApiClient.updateToken(requestParams, new ResponseHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = new String(responseBody);

                try
                {
                    JSONArray jsonObjects = new JSONArray(responseStr);
                    // Only the last element counts: an array of two objects uses index 1, and an
                    // empty array changes nothing.
                    int lastIndex = jsonObjects.length()-1;
                    if(lastIndex >= 0)
                    {
                        String result = jsonObjects.getJSONObject(lastIndex).getString("result");
                        if(result.equals("SUCCESS"))
                        {
                            new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                            new StringBuilder().append("UseToken SUCCESS, ").append(responseStr);
                            AppUtils.putSharedInt(CallPagerFragment.this.getString(R.string.pref_remain_token), jsonObjects.getJSONObject(lastIndex).getInt("tokenBalances"));
                            ((TabEventListener)pagerAdapter.getItem(0)).handleEvent(AppEvent.UPDATE_TOKEN, null);
                        }
                    }
                }
                catch(Exception e)
                {
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    new StringBuilder().append("Exception : ").append(e.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Subtracts each code's cost from the stored balance in order and returns true as soon as it
     * goes negative: balance 5 with costs 3 and 4 gives 2, then -2, so true. An empty list gives
     * false. The cost map must be cached and hold every code, since a missing cost cannot be
     * unboxed.
     */
    private boolean hasInsufficientTokens(ArrayList<String> requiredCode)
    {
        HashMap<String, Integer> costMap = (HashMap<String, Integer>)CacheManager.getInstance().get(CashKey.CASH_KEY_TOKEN_COST);
        int remainTokens = AppUtils.getSharedInt(getString(R.string.pref_remain_token));
        for(int index = 0; index < requiredCode.size(); index++)
        {
            int tokenCost = costMap.get(requiredCode.get(index));
            remainTokens -= tokenCost;
            if(remainTokens < 0)
                return true;
        }
        return false;
    }

    /**
     * Passes a cancelled report dialog on to the current call page, if it is one.
     */
    public static void notifyCallCancelled(CallPagerFragment fragment) {
        if(fragment.pagerAdapter.getItem(fragment.viewPager.getCurrentItem()) instanceof CallFragmentListener)
            ((CallFragmentListener)fragment.pagerAdapter.getItem(fragment.viewPager.getCurrentItem())).onCancelled();
    }

    /**
     * Only measures the time since connectStartTime; it changes no state.
     */
    public static void onIceConnected(CallPagerFragment fragment) {
        long delta = System.currentTimeMillis() - fragment.connectStartTime;
        new StringBuilder().append(TAG).append(fragment.hashCode());
        new StringBuilder().append("ICE connected, delay=").append(delta).append("ms");
    }

    /**
     * The peer session closed: finishes the teardown that MSG_DISCONNECT left to this callback,
     * then clears isPeerConnectionCreated so the next MSG_DISCONNECT without a room finishes on
     * its own.
     */
    @Override
    public void onPeerConnectionClosed() {
        new StringBuilder().append(TAG).append(hashCode());

        handleDisconnect();

        new StringBuilder().append(TAG).append(hashCode());
        isPeerConnectionCreated = false;
    }

    /**
     * Local events from the peer session are moved onto the UI thread and relayed to signaling;
     * when the fragment is detached from its activity they are dropped.
     */
    @Override
    public void onLocalIceCandidate(final IceCandidate candidate) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendIceCandidate(CallPagerFragment.this, candidate);
                }
            });
        }
    }

    /**
     * Candidate removals take the same path as single candidates, to sendIceCandidateRemovals.
     */
    @Override
    public void onLocalIceCandidates(final IceCandidate[] candidates) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendIceCandidateRemovals(CallPagerFragment.this, candidates);
                }
            });
        }
    }
    /**
     * The local SDP goes through sendSessionDescription, which picks offer or answer by roles.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendSessionDescription(CallPagerFragment.this,sdp);
                }
            });
        }
    }

    /**
     * Remote events from signaling go the other way: onto the UI thread and into the peer session.
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addRemoteIceCandidate(CallPagerFragment.this, candidate);
                }
            });
        }
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeRemoteIceCandidates(CallPagerFragment.this, candidates);
                }
            });
        }
    }

    /**
     * Applying the remote SDP can trigger the answer, so it too runs on the UI thread through
     * setRemoteDescription.
     */
    @Override
    public void onRemoteDescription(final SessionDescription sdp) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRemoteDescription(CallPagerFragment.this, sdp);
                }
            });
        }
    }

    /**
     * A no-op once MSG_DISCONNECT has nulled the signaling client.
     */
    public static void sendIceCandidate(CallPagerFragment fragment, IceCandidate candidate) {

        if (fragment.signalingClient != null) {
            fragment.signalingClient.sendLocalIceCandidate(candidate);
        }
    }

    public static void sendIceCandidateRemovals(CallPagerFragment fragment, IceCandidate[] candidates) {

        if (fragment.signalingClient != null) {
            fragment.signalingClient.sendRemoveCandidates(candidates);
        }
    }

    /**
     * The initiator sends its SDP as an offer and the other side as its local description.
     * roomInfo is set in onConnectedToRoom before the peer session is initialized, and peerParams
     * in onCreateView.
     */
    public static void sendSessionDescription(final CallPagerFragment fragment,SessionDescription sdp)
    {
        final long delta = System.currentTimeMillis() - fragment.connectStartTime;
        if (fragment.signalingClient != null) {
            new StringBuilder().append(TAG).append(fragment.hashCode());
            new StringBuilder().append("Sending ").append(sdp.type).append(", delay=").append(delta).append("ms");
            if (fragment.roomInfo.initiator) {
                fragment.signalingClient.sendOffer(sdp);
            } else {
                fragment.signalingClient.sendLocalDescription(sdp);
            }
        }
        if (fragment.peerParams.maxVideoBitrate > 0)
        {
            new StringBuilder().append("Set video maximum bitrate: ").append(fragment.peerParams.maxVideoBitrate);
        }
    }

    public static void addRemoteIceCandidate(CallPagerFragment fragment, IceCandidate candidate) {
        if (fragment.peerConnectionClient != null) {
            fragment.peerConnectionClient.addRemoteIceCandidate(candidate);
        }
    }

    /**
     * The non-initiator creates its answer only after the remote offer is applied, since an answer
     * depends on the remote description; the initiator only applies the answer it receives.
     */
    public static void setRemoteDescription(CallPagerFragment fragment, SessionDescription sdp) {
        if (fragment.peerConnectionClient != null) {
            fragment.peerConnectionClient.setRemoteDescription(sdp);
            if (!fragment.roomInfo.initiator) {
                fragment.peerConnectionClient.createAnswer();
            }
        }
    }

    public static void removeRemoteIceCandidates(CallPagerFragment fragment, IceCandidate[] candidates) {
        if (fragment.peerConnectionClient != null) {
            fragment.peerConnectionClient.removeRemoteIceCandidates(candidates);
        }
    }

    /**
     * The partner hung up, so a new search starts; prepareRematch's guards make repeated hangup or
     * close events do nothing.
     */
    @Override
    public void onRemoteHangup() {
        new StringBuilder().append(TAG).append(hashCode());
        try
        {
            prepareRematch();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * If the current page is not a call page the cast throws and is caught, so the icon is
     * dropped.
     */
    @Override
    public void onShowIcon(int index, String itemId, String url) {
        try
        {
            ((CallFragmentListener) pagerAdapter.getItem(viewPager.getCurrentItem())).onShowIcon(index, itemId, url);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handler message codes; 1001, 1006 and 1007 are used as literals instead.
     */
    private static final int MSG_LOOKUP_USER = 1008;
    private static final int MSG_RECONNECT = 1004;
    private static final int MSG_DISCONNECT = 1005;

    /**
     * Same cast-and-catch pattern as onShowIcon: chat arriving while the preview is showing is
     * dropped.
     */
    @Override
    public void onChatReceived(String text, String translated) {
        try
        {
            ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onChatReceived(text, translated);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onCallEvent(String mediaType, String eventName, String data) {

    }

    private static final int MSG_REMATCH = 1002;

    /**
     * Ignored while the fragment is not attached. Most events are forwarded to the current page;
     * SET_FILTER stores the search filters, and DIRECTCALL_DISCONNECT resets the pager to the
     * preview with swiping and tabs restored.
     */
    @Override
    public void handleEvent(AppEvent event, HashMap<String, Object> info)
    {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("cmd : ").append(event).append(" , ").append(isAdded());
        if(!isAdded())
            return;
        switch (event) {
            case UPDATE_LIKEIT:
            case CAMERA_GRANTED:
                (((TabEventListener)pagerAdapter.getItem(viewPager.getCurrentItem()))).handleEvent(event, info);
                break;
            case RECEIVE_FRIEND_REQUEST:
                (((TabEventListener)pagerAdapter.getItem(viewPager.getCurrentItem()))).handleEvent(event, info);
                break;
            // info must carry all three keys; a missing one leaves that filter null.
            case SET_FILTER:
                filterGender = (String)info.get("filterGender");
                filterRegion = (String)info.get("filterRegion");
                filterAge = (String)info.get("filterAge");
                new StringBuilder().append(TAG).append(hashCode());
                new StringBuilder().append("filter : ").append(filterRegion).append(" , ").append(filterGender).append(" , ").append(filterAge);
                break;
            // These events are forwarded and, on a call page, also end the call in progress.
            case CHANGE_MY_PROFILE:
            case UPDATE_TOKEN:
            case PAUSE_PREVIEW:
            case RESUME_PREVIEW:
            case PROFILE_CLOSED:
            case TELEPHONY_CALL:
            case CHANGE_CALL:
                (((TabEventListener)pagerAdapter.getItem(viewPager.getCurrentItem()))).handleEvent(event, info);
                if(viewPager.getCurrentItem() > 0) {
                    prepareDisconnect();
                }
                break;
            case DIRECTCALL_DISCONNECT:
                viewPager.setCurrentItem(0);
                this.setSwipeable(true);
                ((MainActivity) getActivity()).setCustomTabLayoutVisible(true);
                savedPage = 0;
                break;
            case RECEIVE_PRIVAE_CHAT_REQUEST:
                (((TabEventListener)pagerAdapter.getItem(viewPager.getCurrentItem()))).handleEvent(event, info);
                break;
        }
    }

    /**
     * Cancel path of the token dialog: back to the preview with savedPage reset.
     */
    public static void resetToPreview(CallPagerFragment fragment)
    {
        fragment.viewPager.setCurrentItem(0);
        fragment.savedPage = 0;
    }
    /**
     * Purchase path of the token dialog: leaves the call page, opens PurchaseActivity through the
     * hosting activity with request code 2030, and resets savedPage.
     */
    public static void openPurchase(CallPagerFragment fragment) {
        fragment.viewPager.setCurrentItem(0);
        Intent intent = new Intent(fragment.getContext(), PurchaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        fragment.getActivity().startActivityForResult(intent,2030);
        fragment.savedPage = 0;
    }

    /**
     * A room was joined. If the user is back on the preview nothing is set up. Otherwise roomInfo
     * is recorded, audio routing starts on the main looper, the shared ChatSession gets the
     * bitrate cap and network options, is initialized under peerLock, and is handed to the call
     * page with the room.
     */
    @Override
    public void onConnectedToRoom(final SignalingClient.CallEventInfo roomInfo)
    {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("onConnectedToRoom : ").append(viewPager.getCurrentItem());
        if(viewPager.getCurrentItem() == 0)
            return;
        this.roomInfo = roomInfo;
        if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
        {
            final CallFragmentListener fragmentListener = ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem()));

            handler.post(new Runnable() {
                @Override
                public void run() {
                    audioManager = CallAudioManager.create(getActivity());
                    audioManager.start(new CallAudioManager.AudioDeviceListener() {
                        @Override
                        public void onDevicesChanged(CallAudioManager.AudioDevice device, Set<CallAudioManager.AudioDevice> availableDevices) {
                            new StringBuilder().append("onAudioManagerDevicesChanged: ").append(availableDevices).append(", selected: ").append(device);
                        }
                    });
                }
            });

            // Set before init, so that MSG_DISCONNECT leaves handleDisconnect to
            // onPeerConnectionClosed.
            isPeerConnectionCreated = true;

            // The bitrate cap and factoryOptions are set before init, which runs with the fragment
            // as the session's event listener.
            peerConnectionClient = ChatSession.getInstance();
            peerConnectionClient.setVideoMaxBitrate(peerParams.maxVideoBitrate);

            PeerConnectionFactory.Options options = null;

            // New options are built each time; off Wi-Fi the mask is 0, so no network type is
            // excluded.
            if(AppUtils.isWifiConnected(getContext()))
            {
                options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = 1<<2; // ignore cellular networks
            }
            else
            {
                options = new PeerConnectionFactory.Options();
                options.networkIgnoreMask = 0;
            }

            peerConnectionClient.factoryOptions = options;

            synchronized (peerLock)
            {
                try {
                    new StringBuilder().append(TAG).append(hashCode());
                    new StringBuilder().append("peerConnectionClient is ").append(peerConnectionClient == null ? "null" : "not null");
                    peerConnectionClient.init(getContext(), peerParams, this);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An init failure starts a disconnect, but onRoomConnected below still runs
                    // with the same session.
                    prepareDisconnect();
                }

            }

            fragmentListener.onRoomConnected(roomInfo, peerConnectionClient);
        }
    }

    /**
     * Starts a teardown that ends in a new search. It does nothing on the preview or while a
     * rematch or disconnect is already under way; otherwise it locks swiping, queues
     * MSG_DISCONNECT, releases the hold on the pager and cancels pending connect, unlock and
     * rematch messages. handleDisconnect later schedules MSG_REMATCH.
     */
    public void prepareRematch()
    {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("prepareRematch, ").append(viewPager.getCurrentItem()).append(" , ").append(isDisconnecting).append(" , ").append(isRematching);

        if (viewPager.getCurrentItem() == 0)
            return;
        if (isRematching)
            return;
        if (isDisconnecting)
            return;

        // Set before MSG_DISCONNECT is queued, so handleDisconnect sees the rematch when it runs.
        isRematching = true;

        setSwipeable(false);

        handler.sendEmptyMessage(MSG_DISCONNECT);

        viewPager.holding = false;

        // removeMessages affects only queued messages of these codes; the MSG_DISCONNECT just sent
        // is not among them.
        handler.removeMessages(MSG_RECONNECT);
        handler.removeMessages(1001);
        handler.removeMessages(MSG_REMATCH);
    }

    /**
     * Starts a teardown that ends on the preview, or in a new match after a swipe, through
     * completeDisconnect. It ignores isRematching, so it can take over a rematch already under
     * way: handleDisconnect checks isDisconnecting first, and completeDisconnect clears
     * isRematching.
     */
    public void prepareDisconnect() {

        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("prepareDisconnect, ").append(isRematching).append(" , ").append(isDisconnecting);

        if (viewPager.getCurrentItem() == 0)
            return;
        if (isDisconnecting)
            return;

        isDisconnecting = true;

        // Cleared so that user-info and image responses still in flight for this partner fail
        // their staleness checks.
        matchedUserNumber = null;

        handler.removeMessages(MSG_RECONNECT);
        handler.removeMessages(1001);
        handler.removeMessages(MSG_REMATCH);

        new StringBuilder().append(TAG).append(hashCode());
        handler.sendEmptyMessage(MSG_DISCONNECT);

        viewPager.holding = false;
        // Cleared after the message is queued; the teardown itself runs later on the handler.
        isMatchActive = false;
    }

    @Override
    public void onMediaState(int state) {
        try
        {
            ((CallFragmentListener) pagerAdapter.getItem(viewPager.getCurrentItem())).onStatusChanged(state);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only rightward swipes are ever enabled: true allows SwipeDirection.right and false blocks
     * swiping in both directions.
     */
    protected void setSwipeable(boolean ableSwipe)
    {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("setSwipeable : ").append(ableSwipe);
        if(ableSwipe)
        {
            viewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.right);
        }
        else
        {
            viewPager.setAllowedSwipeDirection(RightHoldViewPager.SwipeDirection.none);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        new StringBuilder().append(TAG).append(hashCode());
        super.onCreate(savedInstanceState);

        // appContext is kept for the resource lookup in buildPeerParams.
        appContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        new StringBuilder().append(TAG).append(hashCode());

        // The view is built only once; later calls return the cached rootView, so the pager,
        // dialog and peerParams survive view recreation.
        if (rootView == null) {
            new StringBuilder().append(TAG).append(hashCode());
            rootView = inflater.inflate(R.layout.fragment_call_pager, container, false);
            // Starting value; onMatchingTimeout sets 12 and MSG_REMATCH sets it back.
            matchState = 10;

            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.setup(true);

            pagerAdapter = new CallPagerAdapter(getChildFragmentManager());
            viewPager = (RightHoldViewPager) rootView.findViewById(R.id.container);
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);
            // Tab clicks are blocked while a finger is down on the pager and allowed again on
            // release; returning false leaves the touch for the pager to handle.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    MainActivity mainActivity = (MainActivity) getActivity();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mainActivity.setTabsClickable(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            mainActivity.setTabsClickable(true);
                            break;
                    }
                    return false;
                }
            });

            PreviewFragment previewFragment = new PreviewFragment();
            CallFragment callFragment = new CallFragment();

            // Page order is fixed: preview at 0 and the first call page at 1, which index checks
            // throughout this class rely on.
            pagerAdapter.addPage(0, previewFragment);
            pagerAdapter.addPage(1, callFragment);

            pagerAdapter.notifyDataSetChanged();
            // The stored expiry is in GMT, so "now" is taken in GMT too.
            SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String currentDateTime = gmtFormat.format(new Date());
            String pref_country_expiry_date = AppUtils.getSharedPrefString(getString(R.string.pref_country_expiry_date));
            // No stored expiry means the country lock is on.
            if((pref_country_expiry_date == null || (pref_country_expiry_date!=null && pref_country_expiry_date.trim().equals(""))))
            {
                CacheManager.getInstance().put(CashKey.CASH_KEY_COUNTRY_LOCK, true);
            }
            else
            {
                // When secondsBetween(now, expiry) is 1 or more the lock is off; otherwise the
                // stored expiry is cleared and the lock turned on.
                if(AppUtils.secondsBetween("yyyy-MM-dd HH:mm:ss", currentDateTime, pref_country_expiry_date) >= 1)
                {
                    CacheManager.getInstance().put(CashKey.CASH_KEY_COUNTRY_LOCK, false);
                }
                else
                {
                    AppUtils.putSharedString(getString(R.string.pref_country_expiry_date), null);
                    CacheManager.getInstance().put(CashKey.CASH_KEY_COUNTRY_LOCK, true);
                }
            }

            setSwipeable(true);

            // Built last, after appContext and the activity resources are available.
            peerParams = buildPeerParams();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Drops every pending message so no delayed connect or rematch runs after the fragment is
        // gone.
        handler.removeCallbacksAndMessages(null);

        if(loadingDialog!=null&&loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Leaving the screen ends any call on a call page: pending starts are cancelled, the current
     * page pauses its chat, the peer session pauses, the flags are reset and prepareDisconnect
     * runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        new StringBuilder().append(TAG).append(hashCode());

        handler.removeMessages(MSG_REMATCH);
        handler.removeMessages(MSG_RECONNECT);

        if(pagerAdapter != null)
        {
            TabEventListener itemListener = ((TabEventListener)pagerAdapter.getItem(viewPager.getCurrentItem()));
            if(itemListener != null)
                itemListener.pauseChat();
            if (peerConnectionClient != null) {
                peerConnectionClient.pause();
            }
            // isRematching and isDisconnecting are cleared first so that prepareDisconnect goes
            // ahead even when a teardown was already under way, and isSwipe is cleared so
            // completeDisconnect returns to the preview.
            isSwipe = false;
            isPaused = true;
            isRematching = false;
            isDisconnecting = false;

            prepareDisconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA_AUDIO)
        {
            // Stays true only if results came back and none is denied. An empty result array, such
            // as a cancelled request, is handled as a denial.
            boolean missingPermissions = grantResults.length > 0;
            for (int index = 0; index < grantResults.length; ++index)
            {
                if (grantResults[index] == PackageManager.PERMISSION_DENIED)
                {
                    missingPermissions = false;
                    if (permissions[index].equals(Manifest.permission.CAMERA))
                        AppUtils.showToastFromResource(getContext(), R.string.LN_CALL_AUTH_CAM);
                    else if (permissions[index].equals(Manifest.permission.RECORD_AUDIO))
                        AppUtils.showToastFromResource(getContext(), R.string.LN_CALL_AUTH_MIC);
                }
            }

            if(missingPermissions)
            {
                int mappedCount = NatHelper.getInstance().getMappedCount();
                // Waits 1500 ms longer than startMatchAfterDelay: a mapped count of 2 gives 3500
                // ms.
                int delayTime = (mappedCount*1000)+1500;
                new StringBuilder().append(TAG).append(hashCode());
                new StringBuilder().append("delayTime : ").append(delayTime).append(" , portSize : ").append(mappedCount);
                handler.sendEmptyMessageDelayed(MSG_RECONNECT, delayTime);
            }
            else
            {
                // Gets both permission names whichever one was denied; handlePermissionDenied
                // checks each itself.
                handlePermissionDenied(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO });
            }
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        new StringBuilder().append(TAG).append(hashCode());

        // Only clears isPaused and resumes chat; no match is restarted here, so a new search needs
        // a new move to a call page.
        if(pagerAdapter != null)
        {
            isPaused = false;
            TabEventListener itemListener = ((TabEventListener)pagerAdapter.getItem(viewPager.getCurrentItem()));
            if(itemListener != null)
                itemListener.resumeChat();
        }
    }

    /**
     * Request code tying the permission request in startMatchAfterDelay to
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_AUDIO = 901;

    /**
     * The data channel closed: a leave toast is shown only when the pager is not holding a call,
     * read before prepareRematch clears the hold, and then a new search starts.
     */
    @Override
    public void onChannelClose() {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("onChannelClose : ").append(viewPager.holding);
        try
        {
            if(!viewPager.holding && getActivity()!=null)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToastFromResource(getActivity(), R.string.LN_CALL_LEAVE);
                    }
                });
            }
            prepareRematch();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same handling as onChannelClose, for an ICE disconnect.
     */
    @Override
    public void onIceDisconnected() {
        new StringBuilder().append(TAG).append(hashCode());
        try
        {
            // Checked before prepareRematch, which clears the holding flag.
            if(getActivity()!=null && !viewPager.holding)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showToastFromResource(getActivity(), R.string.LN_CALL_LEAVE);
                    }
                });
            }
            prepareRematch();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cancel from outside: drops a pending rematch and, on a call page, tears down with the
     * loading dialog up.
     */
    public void cancelMatch() {
        handler.removeMessages(MSG_REMATCH);
        if(viewPager.getCurrentItem() > 0) {
            loadingDialog.show();
            prepareDisconnect();
        }
    }

    /**
     * Called when the call page's progress completes. Swiping is locked, the pager holds the call,
     * the partner becomes matchedUserNumber, and one more CallFragment is appended at the end of
     * the pages.
     */
    public void startCall(String userCallNumber) {
        new StringBuilder().append(TAG).append(hashCode());
        setSwipeable(false);
        viewPager.holding = true;
        matchedUserNumber = userCallNumber;
        CallFragment callFragment = new CallFragment();
        // The page is added to the list directly and the adapter notified, so getCount grows by
        // one.
        this.pagerAdapter.pages.add(callFragment);
        this.pagerAdapter.notifyDataSetChanged();
        // swiping is allowed again after the delay, if the match is still active
        handler.sendEmptyMessageDelayed(1001, START_CALL_DELAY_TIME);
    }

    /**
     * Only hands off to onIceConnected on the UI thread for the delay measurement.
     */
    @Override
    public void onConnected() {
        new StringBuilder().append(TAG).append(hashCode());

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onIceConnected(CallPagerFragment.this);
                }
            });
        }
    }

    @Override
    public void onMediaReady() {
        new StringBuilder().append(TAG).append(hashCode());
    }

    /**
     * A partner was found: the pair is reported to the server, matchedUserNumber is set to userId,
     * and MSG_LOOKUP_USER is queued with that userId. foundUserId keeps validatedId instead.
     */
    @Override
    public void onSearchMatched(boolean initiator, String userId, String validatedId) {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("onUserFind, ").append(initiator).append(" , ").append(userId).append(" , ").append(validatedId);

        foundUserId = validatedId;

        // requestMatch receives this user and the found userId, the initiator first.
        String firstUserName = null;
        String secondUserName = null;

        if(initiator)
        {
            firstUserName = AppConfig.userName;
            secondUserName = userId;
        }
        else
        {
            firstUserName = userId;
            secondUserName = AppConfig.userName;
        }
        // report the matched pair to the server
        requestMatch(firstUserName, secondUserName, filterAge, filterGender, filterRegion);

        matchedUserNumber = userId;

        // CASH_KEY_SEARCH_TIME must be cached as a long, since it is unboxed here.
        long searchTime = System.currentTimeMillis() - (long)CacheManager.getInstance().get(CashKey.CASH_KEY_SEARCH_TIME);

        Message msg = new Message();
        msg.obj = userId;
        msg.what = MSG_LOOKUP_USER;

        // The lookup waits out the rest of SEARCH_DELAY_TIME: a search of 1200 ms gives an 1800 ms
        // delay, and one of 3500 ms gives a negative value, so the message is sent at once.
        long searchDelay = SEARCH_DELAY_TIME- searchTime;

        if(searchDelay > 0)
        {
            new StringBuilder().append(searchDelay).append(" sec delayed lookup user , intervalTime : ").append(searchTime);
            handler.sendMessageDelayed(msg, searchDelay);
        }
        else
        {
            handler.sendMessage(msg);
        }
    }

    /**
     * Reports the matched pair with the filters used; the response body is ignored.
     */
    private void requestMatch(String offerUserId, String answerUserId, String ageFilter, String genderFilter, String countryFilter) {
        new StringBuilder().append(TAG).append(hashCode());

        RequestParams requestParams = new RequestParams();

        requestParams.put("offerUserCallNumber", offerUserId);
        requestParams.put("answerUserCallNumber", answerUserId);
        requestParams.put("ageFilter", ageFilter);
        requestParams.put("genderFilter", genderFilter);
        requestParams.put("countryFilter", countryFilter);
        requestParams.put("appType", "ARGO");

        ApiClient.getInstance();
        ApiClient.requestRoomMatching(requestParams, new ResponseHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
        });
    }

    /**
     * Ignored during a disconnect or on the preview. Otherwise matchState is set to 12 so
     * handleDisconnect reports a timeout, the call page is told, and a new search starts.
     */
    @Override
    public void onMatchingTimeout() {
        new StringBuilder().append(TAG).append(hashCode());
        new StringBuilder().append("onMatchingTimeout, isDisconnecting : ").append(isDisconnecting);

        try
        {
            if(isDisconnecting || viewPager.getCurrentItem() == 0)
                return;
            matchState = 12;

            if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onTimeout();

            if(viewPager.getCurrentItem() != 0)
                prepareRematch();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Peer and signaling errors both arrive here and are moved onto the UI thread; without an
     * activity they are dropped.
     */
    private void postReportError(final String description)
    {
        if(getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportError(CallPagerFragment.this, description);
                }
            });
    }

    /**
     * Only the first reported error ends the call, with the loading dialog shown.
     */
    public static void reportError(CallPagerFragment fragment, String description) {
        new StringBuilder().append(TAG).append(fragment.hashCode());
        new StringBuilder().append("reportError : ").append(description);
        if (!fragment.isErrorReported) {
            fragment.isErrorReported = true;
            try {
                fragment.loadingDialog.show();
                fragment.prepareDisconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the report with its code. IMPROPER_VIDEO attaches the frame captured when the dialog
     * opened, IMPROPER_PHOTO the partner's stored profile image, VERBAL_ABUSE no image.
     * reportDialog must already exist, as set by ReportDialogRunnable.
     */
    public static void reportUser(final CallPagerFragment fragment, final String userCallNumber, String reportCode, byte[] imageBytes)
    {
        // A code other than the three listed sends nothing, but the dialog is still dismissed
        // below.
        switch(reportCode)
        {
            // IMPROPER_PHOTO replaces the passed bytes with the stored profile image and falls
            // through into the shared send code.
            case "IMPROPER_PHOTO":
                imageBytes = AppDatabase.getInstance().getProfileImg(userCallNumber);
            case "IMPROPER_VIDEO":
            case "VERBAL_ABUSE":
                RequestParams requestParams = new RequestParams();
                requestParams.add("reportCode", reportCode);

                ApiClient.getInstance();
                ApiClient.sendReport(userCallNumber, requestParams, new ResponseHandler(fragment.getContext()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (fragment.getActivity() != null) {
                            fragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showToastFromResource(fragment.getActivity(), R.string.LN_CALL_REPORT_RESULT);
                                }
                            });
                        }
                        // The report time is taken in the device's local time zone, unlike the GMT
                        // time used for the country expiry in onCreateView.
                        SimpleDateFormat sdf_expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentDateTime = sdf_expire.format(new Date());
                        // The cached report map must already exist; this entry replaces any
                        // earlier time for the same user.
                        HashMap<String, String> reportUserTimeMap = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
                        reportUserTimeMap.put(userCallNumber, currentDateTime);
                        CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, reportUserTimeMap);

                        // If the reported user is still the current partner and the call is held,
                        // a new search starts.
                        if (fragment.matchedUserNumber != null && fragment.matchedUserNumber.equals(userCallNumber)) {
                            if (fragment.viewPager.holding) {
                                fragment.prepareRematch();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_RETRY);
                    }
                }, reportCode.equals("VERBAL_ABUSE") || imageBytes == null ? null : new ByteArrayInputStream(imageBytes));

                break;
        }
        // Dismissed at once, before the report request completes.
        fragment.reportDialog.dismiss();
    }

    @Override
    public void onPeerError(String description) {
        postReportError(description);
    }

    @Override
    public void onError(String description) {
        postReportError(description);
    }

    /**
     * Registered on the pager in onCreateView; see PageChangeListener.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new PageChangeListener();

    /**
     * Callbacks from this fragment to a call page. Each call site either checks instanceof or
     * catches the failed cast, so a page that does not implement it, such as the preview, is
     * skipped.
     */
    interface CallFragmentListener
    {
        // the partner's private chat state (ChatSession.PeerEventListener.onMediaState)
        void onStatusChanged(int state);
        // an icon from the partner (onShowIcon)
        void onShowIcon(int index, String itemId, String url);
        /**
         * Sent by startMatch and by onPageSelected when a swipe ends a running match.
         */
        void onSwiped();
        // chat from the partner (onChatReceived)
        void onChatReceived(String text, String translated);
        /**
         * Sent after the peer session is initialized in onConnectedToRoom, even if init failed.
         */
        void onRoomConnected(SignalingClient.CallEventInfo roomInfo, ChatSession peerConnection);
        /**
         * Sent by handleDisconnect on a rematch; true after a matching timeout.
         */
        void onMatchStateChanged(boolean timedOut);
        /**
         * Receives the downloaded bytes, the stored profile image, or null when neither is
         * available.
         */
        void onImageLoaded(byte[] imageBytes);
        /**
         * Sent by onMatchingTimeout before the rematch starts.
         */
        void onTimeout();
        void onCancelled();
        /**
         * Sent only when the looked-up user is still the current partner.
         */
        void onUserInfoLoaded(UserInfo userInfo);
        /**
         * Sent from MSG_RECONNECT just before connecting to a room.
         */
        void onStartCall();
        /**
         * Sent by completeDisconnect to the page the call started on and the page before it.
         */
        void onStopCall();
    }

    @Override
    public void onCallStarted() {

        new StringBuilder().append(TAG).append(hashCode());
    }

    @Override
    public void onDataChannelOpened() {
    }

    /**
     * The partner found is blocked, cut out or reported, so the search starts again.
     */
    @Override
    public void onSearchSkipped() {
        prepareRematch();
    }

    /**
     * Direct calls are made by DirectCallActivity; a search never gets this.
     */
    @Override
    public void onDirectCallRoom(String roomId, String offerId, String answerId) {
    }

    /**
     * The call page's match progress ran to its end: the call is held and its filters' tokens
     * are used.
     */
    @Override
    public void onProgressDone(String userCallNumber, ArrayList<String> requiredTokenCodes) {
        // The call is started before the tokens are charged, and goes ahead whatever useTokens'
        // response is.
        startCall(userCallNumber);
        useTokens(requiredTokenCodes);
    }

    @Override
    public void pauseChat() {
    }

    @Override
    public void resumeChat() {
    }

    /**
     * Serves pages from a plain list. FragmentPagerAdapter keeps created fragments under ids from
     * getItemId, which default to the position, so a position must keep the same fragment once
     * shown.
     */
    final class CallPagerAdapter extends FragmentPagerAdapter {
        final FragmentManager fragmentManager;
        List<Fragment> pages = new ArrayList<>();

        CallPagerAdapter(FragmentManager fm) {
            super(fm);
            this.pages = new ArrayList<>();
            this.fragmentManager = fm;
        }

        /**
         * Inserts at index i and shifts later pages; callers must call notifyDataSetChanged
         * afterwards.
         */
        void addPage(int i, Fragment fragment) {
            this.pages.add(i, fragment);
        }

        /**
         * Returns the held instance, which is why this fragment can call getItem repeatedly to
         * reach the live page objects.
         */
        @Override
        public Fragment getItem(int position) {
            return this.pages.get(position);
        }

        @Override
        public int getCount() {
            return this.pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

    }
    /**
     * Selecting any call page pauses the preview and cancels a pending rematch. If a match is
     * running, the swipe ends it and, through isSwipe, the next one starts; otherwise a new match
     * starts on this page. Returning to page 0 does nothing here.
     */
    final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        // called with the newly selected page
        @Override
        public final void onPageSelected(int position) {
            new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
            new StringBuilder().append("onPageSelected, ").append(position);
            if(position != 0)
            {
                ((TabEventListener)pagerAdapter.getItem(0)).handleEvent(AppEvent.PAUSE_PREVIEW, null);
                // A pending rematch is cancelled because the swipe itself decides what happens
                // next.
                handler.removeMessages(MSG_REMATCH);

                // A swipe during an active match sets isSwipe, so completeDisconnect starts the
                // next match instead of returning to the preview.
                if(isMatchActive)
                {
                    new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    isSwipe = true;
                    prepareDisconnect();
                    {
                        if(pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof CallFragmentListener)
                            ((CallFragmentListener)pagerAdapter.getItem(viewPager.getCurrentItem())).onSwiped();
                    }
                }
                else
                {
                    synchronized (stateLock)
                    {
                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                        startMatch(false);
                        new StringBuilder().append(TAG).append(CallPagerFragment.this.hashCode());
                    }
                }

            }
        }
    }
}
