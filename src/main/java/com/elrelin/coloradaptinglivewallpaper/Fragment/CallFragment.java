/*
 * Runs one call page: it ties CallPagerFragment's callbacks to the views, the WebRTC renderers and
 * the server. The callbacks mostly store state in fields and post their view work to uiHandler on
 * the main looper. The small listener and runnable classes of this package call back through
 * package fields and static helpers. The flags cancelled, disconnected and callEnded guard each
 * match: onSwiped or onStartCall clear them and onUserInfoLoaded starts the progress. The first
 * remote frame (1019) shows the call, while pass, cancel and onStopCall set the flags so late
 * events are dropped. releaseVideo clears the last call's video before a new room builds its own.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.Others.WizardIcons;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.MatchingChatListAdapter;
import com.elrelin.coloradaptinglivewallpaper.adapter.WizardTabAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.UriHelper;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.rtc.VideoFrameRelay;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;
import com.elrelin.coloradaptinglivewallpaper.webrtc.CallAudioManager;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

import cz.msebera.android.httpclient.Header;

/**
 * A call page of the call tab (pages 1 and on; page 0 is the preview). CallPagerFragment runs the
 * search and the signaling and tells this page through CallFragmentListener; this page shows the
 * match, builds the video (CallRoomConnectedTask) and holds the call's controls: like, friend
 * request, private chat, chat with translation, effects, report, pass and cancel.
 *
 * <p>uiHandler runs on the main looper: 1005 closes the private chat dialog, 1007 hides the chat
 * bubbles, 1013 ends a like request, 1014 ends a shown icon or like, 1015 shows the new like
 * count in arg1 and 1019 is the first remote frame.
 */
public class CallFragment extends Fragment implements CallPagerFragment.CallFragmentListener, TabEventListener {
    private static final String TAG = "CallFragment";
    /**
     * How long the match progress runs before the match is kept as a call.
     */
    private static final int MATCH_PROGRESS_TIME = 3000;

    /**
     * Bound to the main looper, so posted work runs on the UI thread from any caller.
     * handleUiMessage handles the numbered messages, and onDestroy drops everything still queued.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper(), this::handleUiMessage);

    /**
     * Set by onRoomConnected and cleared by onStopCall. While it is null, sending text or phrases,
     * private chat requests and emoticon picks return early.
     */
    ChatSession chatSession;
    /**
     * Inflated once and kept; handleUiMessage, hideCallViews and several helpers do nothing while
     * it is null.
     */
    View rootView;
    SimpleDraweeView contentView;
    InterstitialAd interstitialAd;
    AdView adView;
    View advertiseView;
    /**
     * Used as a ProgressBar: the match animator drives its "progress" property from 0 to 100, and
     * cancelProgress casts it to reset it.
     */
    View progressView;
    /**
     * Non-null while a match progress runs. Pass, cancel, resetCallUi and onStopCall set cancelled
     * before they cancel it, and cancelProgress sets it back to null.
     */
    Animator progressAnimator;
    /**
     * The one private chat dialog kept, either the partner's request or this user's waiting
     * dialog. Creating a new one replaces the reference, and 1005 dismisses and clears it.
     */
    AlertDialog waitingDialog;
    /**
     * True after pass, cancel or a stopped call, so a late first frame or card post shows nothing.
     * onSwiped, onStartCall and resetCallUi clear it for the next match.
     */
    boolean cancelled;
    /**
     * Set by onStopCall and cleared when a room connects or a search starts; showCall does nothing
     * while it is true.
     */
    boolean disconnected;
    /**
     * Set and cleared together with disconnected.
     */
    boolean callEnded;
    /**
     * The partner's number while a room is joined; null when none is.
     */
    String callNumber;
    /**
     * EGL context shared by both renderers; releaseVideo releases it after the renderers that draw
     * with it.
     */
    EglBase eglBase;
    SurfaceViewRenderer localRenderer;
    SurfaceViewRenderer remoteRenderer;
    VideoCapturer videoCapturer;
    /**
     * Local camera frames go to eventRelay and remote ones to chatEventRelay; each draws on the
     * renderer set as its target.
     */
    final VideoFrameRelay eventRelay = new VideoFrameRelay();
    final VideoFrameRelay chatEventRelay = new VideoFrameRelay();
    /**
     * Callbacks for the remote stream; emptied in releaseVideo so the next room starts with none.
     */
    final List<VideoRenderer.Callbacks> remoteCallbacks = new ArrayList<>();

    /**
     * The current partner, set by onUserInfoLoaded and cleared by resetCallUi. Like, friend
     * request, private chat dialogs and translation return early or skip while it is null.
     */
    UserInfo userInfo;
    /**
     * Photo bytes from onImageLoaded; saveMatchHistory stores them only when not null.
     */
    private byte[] profileImage;
    /**
     * The last remote frame as JPEG, for an improper video report.
     */
    private byte[] reportFrameBytes;
    /**
     * Runs from showCall and captures the partner's frame once a second. stopFrameTimer ends it
     * before a new one starts, on release and on destroy.
     */
    private Timer frameTimer;
    /**
     * Set by onUserInfoLoaded to true when the languages differ, then flipped by the translate
     * switch; sendChatText reads it.
     */
    private boolean translateEnabled;
    /**
     * True while a translation request is pending; sendChatText refuses new sends until
     * stopTranslating clears it.
     */
    private boolean translating;
    private MatchingChatListAdapter chatAdapter;
    private RecyclerView wizardList;
    /**
     * Height in pixels of one effects grid cell, a quarter of the screen width.
     */
    private int itemHeight;
    /**
     * The filter in use. showCall and restoreFilter reload it from the "lastFilterType"
     * preference, and FilterPickListener compares against it to skip picking the same filter
     * twice.
     */
    private FilterAssets.FilterType currentFilter = FilterAssets.FilterType.NONE;

    // The dialog buttons that only close their dialog.
    static void doNothingOnCreate() {
    }

    static void doNothingOnCreateView() {
    }

    static void doNothingOnStart() {
    }

    static void doNothingOnResume() {
    }

    static void doNothingOnPause() {
    }

    static void doNothingOnStop() {
    }

    static void doNothingOnDestroy() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is asked for again, the existing tree is returned, with its listeners and
        // the running call's state kept.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_call, container, false);
        contentView = (SimpleDraweeView) rootView.findViewById(R.id.call_content_view);
        progressView = rootView.findViewById(R.id.progress_view);
        advertiseView = rootView.findViewById(R.id.advertise_view);

        // The full-screen ad reloads itself after each close through InterstitialReloader, so a
        // later cancel can show a fresh one.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));
        interstitialAd.setAdListener(new InterstitialReloader(interstitialAd));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // The banner starts hidden; only CallBannerAdListener makes it visible, after a load,
        // while progressView is not visible.
        adView = new AdView(getContext());
        adView.setVisibility(View.GONE);
        FrameLayout adContainer = (FrameLayout) rootView.findViewById(R.id.ad_view);
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        adView.setAdListener(new CallBannerAdListener(this));
        adView.loadAd(new AdRequest.Builder().build());

        rootView.findViewById(R.id.parent_view).setOnClickListener(new CallHidePanelsClickListener(this));
        rootView.findViewById(R.id.remote_video_view).setOnClickListener(new CallUnblurClickListener(this));
        rootView.findViewById(R.id.speaker_mute_switch).setOnClickListener(new CallSpeakerMuteClickListener(this));
        rootView.findViewById(R.id.btn_chat).setOnClickListener(new CallChatClickListener(this));
        rootView.findViewById(R.id.btn_send_message).setOnClickListener(new CallSendMessageClickListener(this));
        rootView.findViewById(R.id.translate_switch).setOnClickListener(new CallTranslateClickListener(this));
        rootView.findViewById(R.id.btn_wizard).setOnClickListener(new CallWizardClickListener(this));
        rootView.findViewById(R.id.filter_tab).setOnClickListener(new CallFilterTabClickListener(this));
        rootView.findViewById(R.id.emotion_tab).setOnClickListener(new CallEmotionTabClickListener(this));
        rootView.findViewById(R.id.btn_like).setOnClickListener(v -> sendLike());
        rootView.findViewById(R.id.btn_friend).setOnClickListener(new CallFriendClickListener(this));
        rootView.findViewById(R.id.btn_private_chat).setOnClickListener(new CallPrivateChatRequestClickListener(this));
        ((CompoundButton) rootView.findViewById(R.id.blur_switch)).setOnCheckedChangeListener(new CallBlurCheckedListener(this));
        rootView.findViewById(R.id.report_btn).setOnClickListener(new CallReportClickListener(this));
        // Disconnect and cancel behave the same, each with its own listener instance.
        rootView.findViewById(R.id.btn_disconnect).setOnClickListener(new CallCancelMatchClickListener(this));
        rootView.findViewById(R.id.btn_cancel_match).setOnClickListener(new CallCancelMatchClickListener(this));
        rootView.findViewById(R.id.btn_pass).setOnClickListener(new CallPassClickListener(this));

        // Row 0 of this list opens the free-text box, and the other rows map to preset phrases
        // (see handleChatItemSelected).
        chatAdapter = new MatchingChatListAdapter(getContext(), getResources().getStringArray(R.array.matchingChatList));
        ListView chatList = (ListView) rootView.findViewById(R.id.chatting_list);
        chatList.setAdapter(chatAdapter);
        chatList.setOnItemClickListener(new CallItemClickListener(this));

        // Four effect items fit across the screen; the list is two items tall.
        itemHeight = getResources().getDisplayMetrics().widthPixels / 4;
        wizardList = (RecyclerView) rootView.findViewById(R.id.test_wizard_view);
        wizardList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        // With itemHeight at a quarter of the width, a screen 1080 pixels wide gives 270-pixel
        // cells and a list 540 pixels tall.
        wizardList.getLayoutParams().height = itemHeight * 2;

        // Every call view starts hidden; the matching view is shown later by showMatchingView.
        hideCallViews();
        return rootView;
    }

    /**
     * Removes all queued runnables and messages so none touches this fragment's views after
     * destroy, then ends the frame timer and any open private chat dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        stopFrameTimer();
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    /**
     * The uiHandler callback. It always returns true, so the handler does nothing more with the
     * message, and messages that arrive before the view exists are dropped.
     */
    private boolean handleUiMessage(Message message) {
        if (rootView == null) {
            return true;
        }
        switch (message.what) {
            case 1005:
                // Works whether or not the dialog is showing. It leaves waitingDialog null, so a
                // second 1005 does nothing.
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
                waitingDialog = null;
                break;
            case 1007:
                // Hides both bubbles, sent and received, since both share the one 1007 timer.
                rootView.findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
                break;
            case 1013:
                // A like is sent once per match.
                rootView.findViewById(R.id.btn_like).setVisibility(View.GONE);
                break;
            case 1014:
                // Posted rather than run at once, so the stop comes after work already queued on
                // the handler.
                uiHandler.post(new CallStopAnimationRunnable(this));
                break;
            // arg1 carries the new like count, which replaces the card's count before the like
            // animation plays.
            case 1015:
                ((TextView) rootView.findViewById(R.id.preview_like_count)).setText(Integer.toString(message.arg1));
                showAnimation(UriHelper.resourceUri(R.drawable.wizard_like), new CallLikeAnimationListener(this));
                break;
            case 1019:
                showCall();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The first remote frame is drawn: the matching view goes and the call shows, with the pass
     * and end buttons dimmed for the first seconds, like the pager's swipe lock.
     */
    private void showCall() {
        // A first frame that arrives after pass, cancel or a stopped call is ignored.
        if (cancelled || disconnected) {
            return;
        }
        // Posted, so the matching view hides only after this method has made the call views
        // visible.
        uiHandler.post(new CallMatchingViewRunnable(this, false));
        rootView.findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.local_video_view).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.speaker_mute_switch).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_disconnect).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.report_btn).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_pass).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_wizard).setVisibility(View.VISIBLE);
        // The chat button needs a session with a data channel; without one it stays hidden for the
        // whole call.
        if (chatSession != null && chatSession.dataChannel != null) {
            rootView.findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
        }
        uiHandler.post(new CallDimDisconnectRunnable(this));
        // Together with the dim runnable posted just before, the disconnect button is unusable for
        // the first 5000 ms of the call.
        uiHandler.postDelayed(new CallRestoreDisconnectRunnable(this), 5000);
        // With the blur option on, the partner's video starts blurred until it is tapped.
        boolean blur = AppUtils.getSharedPrefBooleanOr(getString(R.string.pref_blurry_option_enable), true);
        rootView.findViewById(R.id.blur_switch).setVisibility(blur ? View.VISIBLE : View.GONE);
        if (blur && remoteRenderer != null) {
            remoteRenderer.setFilter(VideoRenderer.FilterType.BOX_BLUR, null);
        }
        // A saved filter wins over the current one. The stored name must match a
        // FilterAssets.FilterType constant, or valueOf throws IllegalArgumentException.
        if (AppUtils.hasSharedPref("lastFilterType")) {
            currentFilter = FilterAssets.FilterType.valueOf(AppUtils.getSharedPrefStringOr("lastFilterType", FilterAssets.FilterType.NONE.name()));
        }
        applyFilter(currentFilter);
        // A timer left from an earlier showCall is stopped first, so only one timer captures
        // frames.
        stopFrameTimer();
        frameTimer = new Timer();
        // The first capture comes after 1000 ms and then one every 1000 ms, until stopFrameTimer.
        frameTimer.schedule(new CallFrameCaptureTask(this), 1000, 1000);
    }

    /**
     * Does nothing when no timer runs. A cancelled Timer cannot schedule again, so showCall always
     * makes a new one.
     */
    private void stopFrameTimer() {
        if (frameTimer != null) {
            frameTimer.cancel();
            frameTimer = null;
        }
    }

    /**
     * Hides everything of a call: the videos, its buttons, the chat panels and the partner's card.
     */
    void hideCallViews() {
        if (rootView == null) {
            return;
        }
        // Every view that a call or its panels can show is listed here; a call view left off this
        // list stays visible into the next match.
        int[] ids = {R.id.remote_video_view, R.id.local_video_view, R.id.speaker_mute_switch, R.id.btn_chat,
                R.id.btn_wizard, R.id.translate_switch, R.id.btn_like, R.id.btn_friend, R.id.btn_private_chat,
                R.id.blur_switch, R.id.report_btn, R.id.btn_disconnect, R.id.btn_pass, R.id.user_profile_container,
                R.id.call_recv_chat_container, R.id.call_send_chat_container, R.id.chatting_list_container,
                R.id.call_chat_text_container, R.id.call_content_view, R.id.include_wizard_view};
        for (int id : ids) {
            rootView.findViewById(id).setVisibility(View.GONE);
        }
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Posted by the frame timer (CallFrameCaptureTask): the newest remote frame is kept for a report.
     */
    void onFrameCaptured(Bitmap bitmap) {
        // Each call replaces the previous bytes, so only the newest frame is kept for a report;
        // reportRendererFrame also calls this with a frame taken just before reporting.
        reportFrameBytes = AppUtils.bitmapToJpegBytes(bitmap);
    }

    /**
     * The translation request is over; the text box can be used again.
     */
    void stopTranslating() {
        // Cleared first so sendChatText works again even when the view is gone; the send button
        // and text box are reset only while rootView exists.
        translating = false;
        if (rootView != null) {
            rootView.findViewById(R.id.btn_send_message).setEnabled(true);
            ((EditText) rootView.findViewById(R.id.call_chat_edit_text)).setText("");
        }
    }

    /**
     * Shows sent chat for 3 s when the partner can show chat (its CHAT feature bit).
     */
    void addChatItem(String text, String translated) {
        // featureFlags is a bit set indexed by ChatFeature ordinal: with CHAT at ordinal 2 the
        // mask is 1 << 2 = 4. The bubble is skipped when the partner lacks the bit, though the
        // caller may already have sent the text.
        if ((chatSession.featureFlags & 1 << ChatSession.DataChannelParams.ChatFeature.CHAT.ordinal()) == 0) {
            return;
        }
        // Removing the pending 1007 restarts the 3000 ms hide timer. A second message within 3 s
        // stays up its full time, and the received bubble stays up with it.
        uiHandler.removeMessages(1007);
        uiHandler.post(() -> {
            ((TextView) rootView.findViewById(R.id.call_send_chata_up)).setText(text);
            TextView down = (TextView) rootView.findViewById(R.id.call_send_chat_down);
            down.setText(translated);
            // The translation line shows only for a non-empty translation; null or "" hides it.
            down.setVisibility(translated != null && !translated.equals("") ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.call_send_chat_container).setVisibility(View.VISIBLE);
        });
        uiHandler.sendEmptyMessageDelayed(1007, 3000);
    }

    /**
     * A friend request was sent or answered: a non-empty message goes to the partner over XMPP,
     * the step is kept as an event line of the partner's chat, and the friend button goes.
     */
    void updateRelationStatus(UserInfo info, String message, AppConfig.FriendAction action) {
        // A null or empty message skips the XMPP send, but the event is still recorded and the
        // button still hides.
        if (message != null && !message.equals("")) {
            XmppManager.getInstance().sendAddFriendMessage(info.getUserCallNumber(), message, action.ordinal());
        }
        // ACCEPT and IGNORE each have their own text; any other action, such as REQ, uses the
        // sent-request text with the partner's name.
        int textId = action == AppConfig.FriendAction.ACCEPT ? R.string.LN_FRIEND_ACCEPT_FRIEND
                : action == AppConfig.FriendAction.IGNORE ? R.string.LN_FRIEND_REJECT_FRIEND : R.string.LN_FRIEND_SEND_FRIEND;
        ChatContent chat = new ChatContent(false, 10, String.format(getString(textId), info.getUserName()));
        AppDatabase.getInstance().insertChat(info.getUserCallNumber(), chat);
        // When checkUserInTable returns -25535, a new last-chat row is inserted; any other result
        // updates the existing row.
        if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", info.getUserCallNumber()) == -25535) {
            AppDatabase.getInstance().insertLastChat(info.getUserCallNumber(), chat);
        } else {
            AppDatabase.getInstance().updateLastChat(info.getUserCallNumber(), chat);
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("userCallNumber", info.getUserCallNumber());
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.dispatchToFragment(12, AppEvent.REFRESH, params);
        }
        if (rootView != null) {
            rootView.findViewById(R.id.btn_friend).setVisibility(View.GONE);
        }
    }

    /**
     * The friend request dialog was confirmed: the request goes to the server, and on success
     * the friend is stored and the partner told.
     */
    void onDialogConfirmed() {
        if (userInfo == null) {
            return;
        }
        ApiClient.getInstance();
        // REQ makes FriendResponseHandler insert a new friend row on success.
        ApiClient.sendFriendRequest(userInfo.getUserCallNumber(), new FriendResponseHandler(this, userInfo, AppConfig.FriendAction.REQ));
    }

    /**
     * The match progress was cancelled; the progress bar is cleared.
     */
    void cancelProgress() {
        // With the animator null, resetCallUi and onStopCall find no progress left to cancel.
        progressAnimator = null;
        if (progressView != null) {
            ((android.widget.ProgressBar) progressView).setProgress(0);
        }
    }

    /**
     * Accepts the partner's friend request on the server; the handler stores and tells the rest.
     */
    void acceptFriendRequest(UserInfo info) {
        RequestParams params = new RequestParams();
        // The status is sent as the enum's name, "ACCEPT".
        params.put("friendRequestStatusCode", AppConfig.FriendAction.ACCEPT.name());
        ApiClient.getInstance();
        ApiClient.respondFriendRequest(info.getUserCallNumber(), params, new FriendResponseHandler(this, info, AppConfig.FriendAction.ACCEPT));
    }

    /**
     * The match is kept: the partner goes into the user table and the history (with the image,
     * so the history strip shows it), and the history tab is told.
     */
    void saveMatchHistory() {
        if (userInfo == null) {
            return;
        }
        String number = userInfo.getUserCallNumber();
        AppDatabase database = AppDatabase.getInstance();
        // A result of -25535 inserts the partner's user row; any other result overwrites the
        // stored row with the current data.
        if (database.checkUserInTable("UserTable", number) == -25535) {
            database.insertUser(userInfo);
        } else {
            database.updateUser(number, userInfo);
        }
        // Without a loaded photo, any image row already stored for this number is kept as it is.
        if (profileImage != null) {
            if (database.checkUserInTable("UserImgTable", number) == -25535) {
                database.insertUserProfileImg(number, profileImage);
            } else {
                database.updateUserProfileImg(number, profileImage);
            }
        }
        ContentValues values = new ContentValues();
        values.put("userCallNumber", number);
        // Local time in the default locale's calendar; the zero-padded pattern sorts as text in
        // time order.
        values.put("matchingTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // Each kept match adds a new history row, even for a partner who is already in the
        // history.
        database.getWritableDatabase().insert("HistoryTable", null, values);
        HashMap<String, Object> params = new HashMap<>();
        params.put("userCallNumber", number);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.dispatchToFragment(13, AppEvent.HISTORY_INSERTED, params);
        }
    }

    private void sendLike() {
        if (userInfo == null) {
            return;
        }
        // Disabled at once so the button cannot be used again while the request is pending;
        // resetCallUi enables it for the next partner.
        rootView.findViewById(R.id.btn_like).setEnabled(false);
        ApiClient.getInstance();
        ApiClient.likeItem(userInfo.getUserCallNumber(), new CallLikeResponseHandler(this, getContext(), userInfo));
    }

    /**
     * Plays an icon or the like animation over the call with the given image listener.
     */
    private void showAnimation(Uri uri, BaseControllerListener listener) {
        // A pending 1014 from an earlier animation is dropped, so it cannot end this new one
        // early.
        uiHandler.removeMessages(1014);
        // Reusing the old controller lets Fresco recycle it, and autoplay starts an animated image
        // as soon as it loads.
        contentView.setController(((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri(uri)
                .setAutoPlayAnimations(true).setOldController(contentView.getController())).setControllerListener(listener).build());
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * The local camera and its preview get the same filter, so this user sees what the partner
     * receives.
     */
    private void applyFilter(FilterAssets.FilterType filterType) {
        // The two enums are matched by name; a FilterAssets type with no VideoRenderer constant of
        // the same name makes valueOf throw IllegalArgumentException.
        VideoRenderer.FilterType type = VideoRenderer.FilterType.valueOf(filterType.name());
        // Before the room has built its video, the capturer and renderer are null and are skipped;
        // showCall applies the filter again later.
        if (videoCapturer != null) {
            videoCapturer.setFilter(type, null);
        }
        if (localRenderer != null) {
            localRenderer.setFilter(type, null);
        }
    }

    private void disableTabs() {
        // Both tab images are disabled, and the show*Tab caller enables its own again, so only the
        // chosen tab's image is enabled.
        rootView.findViewById(R.id.filter_tab_image).setEnabled(false);
        rootView.findViewById(R.id.emotion_tab_image).setEnabled(false);
    }

    public static void toggleSpeakerMute(CallFragment fragment, View view) {
        // The button's selected state is the mute state, so selected means muted; without an audio
        // manager in the pager only the button changes.
        view.setSelected(!view.isSelected());
        CallAudioManager audioManager = ((CallPagerFragment) fragment.getParentFragment()).audioManager;
        if (audioManager != null) {
            audioManager.setMute(view.isSelected());
        }
    }

    /**
     * Asks before a friend request is sent to the partner.
     */
    public static void handleFriendButton(CallFragment fragment) {
        if (fragment.userInfo == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setMessage(fragment.getString(R.string.LN_FRIEND_ADD) + " : " + fragment.userInfo.getUserName());
        // Confirming goes through CallFriendRequestConfirmListener; cancelling only closes the
        // dialog.
        builder.setPositiveButton(fragment.getString(R.string.LN_CONFIRM), new CallFriendRequestConfirmListener(fragment));
        builder.setNegativeButton(fragment.getString(R.string.LN_CANCEL), CallNoopDialogListener.instance);
        builder.create().show();
    }

    /**
     * Leaves this partner for the next one.
     */
    public static void onPassClicked(CallFragment fragment) {
        // Same order as cancel: a queued first frame is dropped and cancelled is set before the
        // progress stops, so neither can keep or show this partner.
        fragment.uiHandler.removeMessages(1019);
        fragment.cancelled = true;
        if (fragment.progressAnimator != null) {
            fragment.progressAnimator.cancel();
        }
        // The page is cleared before the pager looks for the next partner.
        fragment.hideCallViews();
        ((CallPagerFragment) fragment.getParentFragment()).prepareRematch();
    }

    /**
     * Builds a bitmap from an RGBA frame, 4 bytes a pixel, turned by 180 degrees as the renderer
     * reads it back. Returns null when it fails.
     */
    static Bitmap frameToBitmap(SurfaceViewRenderer.FrameInfo frameInfo) {
        try {
            int width = frameInfo.width;
            int height = frameInfo.height;
            ((Buffer) frameInfo.rgbaBuffer.duplicate()).limit(width * height * 4);
            Matrix matrix = new Matrix();
            matrix.postRotate(180.0f);
            // ARGB_8888 takes 4 bytes a pixel, as the RGBA buffer does, so a 640x480 frame needs
            // 640 * 480 * 4 = 1,228,800 bytes.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // A duplicate is read, so the frame buffer's own position is not moved.
            bitmap.copyPixelsFromBuffer(frameInfo.rgbaBuffer.duplicate());
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers a front camera and falls back to any other; null when none gives a capturer.
     */
    static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // An empty device list skips both loops and returns null; null as the events handler means
        // camera events are not observed.
        String[] deviceNames = enumerator.getDeviceNames();
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String name : deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(name, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        // Only the other cameras are tried here, since the front ones already failed above.
        Logging.d(TAG, "Looking for other cameras.");
        for (String name : deviceNames) {
            if (!enumerator.isFrontFacing(name)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(name, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * A tap on the partner's video takes the blur away.
     */
    public static void clearBlur(CallFragment fragment) {
        if (fragment.remoteRenderer != null) {
            fragment.remoteRenderer.setFilter(VideoRenderer.FilterType.NONE, null);
        }
        // The blur switch hides too, since the partner's video is no longer blurred.
        fragment.rootView.findViewById(R.id.blur_switch).setVisibility(View.GONE);
    }

    public static void dimDisconnectButton(CallFragment fragment) {
        // Disabled and at 0.5 alpha until restoreDisconnectButton sets it back to enabled and 1.0.
        fragment.rootView.findViewById(R.id.btn_disconnect).setEnabled(false);
        fragment.rootView.findViewById(R.id.btn_disconnect).setAlpha(0.5f);
    }

    public static void restoreDisconnectButton(CallFragment fragment) {
        fragment.rootView.findViewById(R.id.btn_disconnect).setEnabled(true);
        fragment.rootView.findViewById(R.id.btn_disconnect).setAlpha(1.0f);
    }

    /**
     * The blur switch turns the blur option off: the setting is stored, the blur goes and the
     * setting tab's switch follows.
     */
    public static void disableBlurOption(CallFragment fragment) {
        // Stored as false, so showCall starts later calls unblurred; when never stored, showCall
        // reads the option as true.
        AppUtils.putSharedBoolean(fragment.getString(R.string.pref_blurry_option_enable), Boolean.FALSE);
        clearBlur(fragment);
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity != null) {
            activity.dispatchToFragment(15, AppEvent.UPDATE_BLUR_FLAG, null);
        }
    }

    /**
     * Row 0 opens the text box with the keyboard; the other rows send a preset phrase, with the
     * phrase in the partner's language as its translation when the languages differ.
     */
    public static void handleChatItemSelected(CallFragment fragment, int position) {
        View root = fragment.rootView;
        // The phrase list closes for any row, and the sent bubble's margin goes back to 0.
        root.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
        fragment.uiHandler.post(new CallChatMarginRunnable(fragment, 0));
        if (position == 0) {
            root.findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
            EditText editText = (EditText) root.findViewById(R.id.call_chat_edit_text);
            editText.requestFocus();
            ((InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        // A result of -1 sends nothing, as do a missing session or an unknown partner.
        int resId = MatchingChatListAdapter.getMessageResId(position);
        if (resId == -1 || fragment.chatSession == null || fragment.userInfo == null) {
            return;
        }
        String text = fragment.getString(resId);
        String translated = "";
        // Compared as language codes: with "en" here and "fr" for the partner, the phrase goes
        // with its text from the French resources; with the same code, the translation stays "".
        if (!AppConfig.languageCode.equals(fragment.userInfo.getLanguageCode())) {
            translated = AppUtils.localizedResources(fragment.getContext(), new Locale(fragment.userInfo.getLanguageCode())).getString(resId);
        }
        fragment.chatSession.sendMessage(text, translated);
        fragment.addChatItem(text, translated);
    }

    /**
     * Closes the phrase list, the text box (and the keyboard) and the effects panel.
     */
    public static void hideChatPanels(CallFragment fragment) {
        View root = fragment.rootView;
        // Records whether a chat panel closed, so the margin reset is posted only then; the
        // effects panel closes either way without touching the margin.
        boolean hidden = false;
        if (root.findViewById(R.id.chatting_list_container).getVisibility() == View.VISIBLE) {
            root.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
            hidden = true;
        }
        View textContainer = root.findViewById(R.id.call_chat_text_container);
        if (textContainer.getVisibility() == View.VISIBLE) {
            textContainer.setVisibility(View.GONE);
            ((InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(root.findViewById(R.id.call_chat_edit_text).getWindowToken(), 0);
            hidden = true;
        }
        root.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
        if (hidden) {
            fragment.uiHandler.post(new CallChatMarginRunnable(fragment, 0));
        }
    }

    /**
     * A private chat is on: the report and private chat buttons go.
     */
    public static void hideReportButtons(CallFragment fragment) {
        fragment.rootView.findViewById(R.id.report_btn).setVisibility(View.GONE);
        fragment.rootView.findViewById(R.id.btn_private_chat).setVisibility(View.GONE);
    }

    /**
     * The partner accepted the private chat this user asked for.
     */
    public static void hideReportButtonsOnCall(CallFragment fragment) {
        hideReportButtons(fragment);
        AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_START_PRIVATE_CHAT);
    }

    /**
     * Takes the partner's frame now and opens the report dialog with it.
     */
    public static void reportRendererFrame(CallFragment fragment, View view) {
        if (fragment.remoteRenderer != null) {
            SurfaceViewRenderer.FrameInfo frame = fragment.remoteRenderer.getRecvFrame();
            // When no fresh frame can be read or converted, the report uses the last frame the
            // timer kept, which may be null.
            Bitmap bitmap = frame != null ? frameToBitmap(frame) : null;
            if (bitmap != null) {
                fragment.onFrameCaptured(bitmap);
            }
        }
        reportUser(fragment);
    }

    /**
     * Opens the report dialog of the pager with the last frame kept.
     */
    public static void reportUser(CallFragment fragment) {
        // Run at once rather than posted, with the bytes as they are at this moment.
        new ReportDialogRunnable((CallPagerFragment) fragment.getParentFragment(), fragment.reportFrameBytes).run();
    }

    /**
     * Clears this page for a new match; with showMatching the matching view shows too.
     */
    public static void resetCallUi(CallFragment fragment, boolean showMatching) {
        // A progress still running belongs to the last partner and must not keep a call.
        if (fragment.progressAnimator != null) {
            fragment.cancelled = true;
            fragment.progressAnimator.cancel();
        }
        // Cleared right after the cancel, so the next match starts uncancelled while the
        // animator's listener has already seen true.
        fragment.cancelled = false;
        // The old call's renderers and EGL context are released before its views hide.
        fragment.releaseVideo();
        fragment.hideCallViews();
        ((EditText) fragment.rootView.findViewById(R.id.call_chat_edit_text)).setText("");
        // Setting a null controller drops any icon or like animation still attached.
        fragment.contentView.setController(null);
        fragment.rootView.findViewById(R.id.btn_like).setEnabled(true);
        // The partner's data is cleared, so a report or like cannot reach the last partner.
        fragment.userInfo = null;
        fragment.profileImage = null;
        fragment.reportFrameBytes = null;
        showMatchingView(fragment, showMatching);
    }

    /**
     * Opens the effects panel on the filters, marking the saved filter.
     */
    public static void restoreFilter(CallFragment fragment) {
        // The same saved-filter lookup as showCall; the panel then opens on the filter tab with
        // that filter marked.
        if (AppUtils.hasSharedPref("lastFilterType")) {
            fragment.currentFilter = FilterAssets.FilterType.valueOf(AppUtils.getSharedPrefStringOr("lastFilterType", FilterAssets.FilterType.NONE.name()));
        }
        showFilterTab(fragment);
        fragment.rootView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the typed text; when translation is on and the languages differ, the translation is
     * asked for first and CallTranslateResponseHandler sends it.
     */
    public static void sendChatText(CallFragment fragment) {
        EditText editText = (EditText) fragment.rootView.findViewById(R.id.call_chat_edit_text);
        String text = editText.getText().toString();
        // Blank text, no session or a pending translation sends nothing, and the text stays in the
        // box.
        if (text.trim().equals("") || fragment.chatSession == null || fragment.translating) {
            return;
        }
        // Translation runs only when it is switched on, the partner is known and the codes differ;
        // with both sides on "en" the text goes at once.
        if (fragment.translateEnabled && fragment.userInfo != null && !AppConfig.languageCode.equals(fragment.userInfo.getLanguageCode())) {
            fragment.translating = true;
            fragment.rootView.findViewById(R.id.btn_send_message).setEnabled(false);
            ApiClient.translateText(text, fragment.userInfo.getLanguageCode(), new CallTranslateResponseHandler(fragment, fragment.getContext()));
            return;
        }
        // An empty translation is the form onChatReceived treats as none, so only the text shows.
        fragment.chatSession.sendMessage(text, "");
        fragment.addChatItem(text, "");
        // The box is emptied only after a direct send; on a translated send, stopTranslating
        // empties it.
        editText.setText("");
    }

    /**
     * Lifts the sent chat bubble above the phrase list; 0 puts it back.
     */
    public static void setChatTextMargin(CallFragment fragment, int height) {
        View container = fragment.rootView.findViewById(R.id.call_send_chat_container);
        // The bubble must sit in a RelativeLayout, or this cast throws ClassCastException; the
        // height is in pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
        params.bottomMargin = height;
        container.setLayoutParams(params);
    }

    /**
     * A private chat state from the partner: 1 asks for a private chat, answered over XMPP in the
     * partner's language; 2 withdraws the request.
     */
    public static void showAcceptDialog(CallFragment fragment, int state) {
        // Closed at once, not posted: a posted 1005 would close the dialog made below.
        fragment.handleUiMessage(Message.obtain(fragment.uiHandler, 1005));
        // A withdrawn request only shows a toast; the earlier dialog is already closed.
        if (state == 2) {
            AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_CANCEL_PRIVATE_CHAT);
            return;
        }
        // Any other state, or a partner not yet known, only closes the old dialog.
        if (state != 1 || fragment.userInfo == null) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("userInfo", fragment.userInfo);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        // Not cancelable, so the user must accept or deny the request.
        builder.setCancelable(false);
        builder.setMessage(fragment.userInfo.getUserName() + " : " + fragment.getString(R.string.LN_START_PRIVATE_CHAT));
        builder.setPositiveButton(fragment.getString(R.string.LN_ACCEPT), new CallAcceptPrivateChatListener(fragment, map));
        builder.setNegativeButton(fragment.getString(R.string.LN_DENY), new RejectPrivateChatListener(fragment, map));
        // Kept in waitingDialog so that 1005, onStopCall or a later state can close it.
        fragment.waitingDialog = builder.create();
        fragment.waitingDialog.show();
    }

    public static void showChattingList(CallFragment fragment) {
        View list = fragment.rootView.findViewById(R.id.chatting_list_container);
        list.setVisibility(View.VISIBLE);
        // The list's layout height becomes the bubble's bottom margin; a MATCH_PARENT or
        // WRAP_CONTENT height would pass -1 or -2.
        fragment.uiHandler.post(new CallChatMarginRunnable(fragment, list.getLayoutParams().height));
    }

    /**
     * Lists the downloaded emoticons; picking one sends it to the partner and shows it here.
     */
    public static void showEmotionTab(CallFragment fragment) {
        fragment.disableTabs();
        fragment.rootView.findViewById(R.id.emotion_tab_image).setEnabled(true);
        // Cleared first, so an empty result leaves the grid blank rather than showing the other
        // tab's items.
        fragment.wizardList.setAdapter(null);
        ArrayList<FilterItemElement> downloaded = new ArrayList<>();
        for (FilterItemElement element : AppDatabase.getInstance().getFilterItems("EMOTICON")) {
            // findContent is asked about each emoticon item from the database, and only the items
            // it reports as found are listed.
            if (FilterAssets.findContent("EMOTICON", element.getItemId(), false)) {
                downloaded.add(element);
            }
        }
        if (downloaded.isEmpty()) {
            return;
        }
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(fragment.getContext());
        builder.items = downloaded;
        builder.storagePath = FilterAssets.emoticonDir;
        builder.contentType = "EMOTICON";
        // Four columns, the same as the grid's layout manager.
        builder.spanCount = 4;
        builder.itemHeight = fragment.itemHeight;
        builder.listener = new EmoticonPickListener(fragment);
        fragment.wizardList.setAdapter(builder.build());
    }

    /**
     * Lists the filters; picking one is saved and applied to the camera.
     */
    public static void showFilterTab(CallFragment fragment) {
        fragment.disableTabs();
        fragment.rootView.findViewById(R.id.filter_tab_image).setEnabled(true);
        fragment.wizardList.setAdapter(null);
        // With no filter items the grid stays empty and no adapter is set.
        ArrayList<FilterItemElement> items = FilterAssets.loadFilterItems();
        if (items.isEmpty()) {
            return;
        }
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(fragment.getContext());
        builder.items = items;
        builder.storagePath = FilterAssets.filterDir;
        builder.contentType = "FILTER";
        builder.spanCount = 4;
        builder.itemHeight = fragment.itemHeight;
        builder.listener = new FilterPickListener(fragment);
        fragment.wizardList.setAdapter(builder.build());
    }

    /**
     * The matching view (progress, cancel and its ad) shows while a partner is searched and
     * introduced.
     */
    public static void showMatchingView(CallFragment fragment, boolean show) {
        fragment.rootView.findViewById(R.id.matching_view).setVisibility(show ? View.VISIBLE : View.GONE);
        fragment.advertiseView.setVisibility(show ? View.VISIBLE : View.GONE);
        fragment.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // The banner hides under the matching view and reappears only after a later load that
        // finds progressView hidden.
        if (show) {
            fragment.adView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks before a private chat request goes to the partner.
     */
    public static void showPrivateChatRequest(CallFragment fragment) {
        if (fragment.chatSession == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setMessage(fragment.getString(R.string.LN_START_PRIVATE_CHAT));
        // Confirming sends the request and at once opens the waiting dialog, which then becomes
        // waitingDialog.
        builder.setPositiveButton(fragment.getString(R.string.LN_CONFIRM), (dialog, which) -> {
            new CallStartPrivateChatClickListener(fragment).onClick(dialog, which);
            showPrivateChatWaiting(fragment);
        });
        builder.setNegativeButton(fragment.getString(R.string.LN_CANCEL), CallCancelDialogListener.instance);
        builder.create().show();
    }

    /**
     * Until the partner answers (over XMPP), the request sent can be withdrawn.
     */
    static void showPrivateChatWaiting(CallFragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        builder.setCancelable(false);
        // userInfo must be set here, since the message uses the partner's name.
        builder.setMessage(fragment.userInfo.getUserName() + " : " + fragment.getString(R.string.LN_START_PRIVATE_CHAT));
        builder.setNegativeButton(fragment.getString(R.string.LN_CANCEL), new CancelPrivateChatListener(fragment));
        fragment.waitingDialog = builder.create();
        fragment.waitingDialog.show();
    }

    /**
     * Ends a shown icon or like animation.
     */
    public static void stopLike(CallFragment fragment) {
        SimpleDraweeView view = fragment.contentView;
        // An animated image is stopped when one plays; a controller without an animatable is only
        // hidden.
        if (view.getController() != null && view.getController().getAnimatable() != null) {
            view.getController().getAnimatable().stop();
        }
        view.setVisibility(View.GONE);
        view.clearAnimation();
    }

    public static void toggleTranslate(CallFragment fragment, View view) {
        // The switch's selected state becomes translateEnabled, which sendChatText reads on the
        // next send.
        view.setSelected(!view.isSelected());
        fragment.translateEnabled = view.isSelected();
    }

    // CallPagerFragment.CallFragmentListener

    /**
     * A private chat state from the partner.
     */
    @Override
    public void onStatusChanged(int state) {
        // Posted so that CallPrivateChatStateRunnable's work runs on the main looper.
        uiHandler.post(new CallPrivateChatStateRunnable(this, state));
    }

    /**
     * An icon from the partner: by index when it has no name, the like animation for "like", or
     * a downloaded emoticon file.
     */
    @Override
    public void onShowIcon(int index, String itemId, String url) {
        uiHandler.post(() -> {
            // Nothing shows before the view exists or for a negative index.
            if (rootView == null || index < 0) {
                return;
            }
            if (itemId == null) {
                WizardIcons.WizardIcon[] icons = WizardIcons.WizardIcon.values();
                // An index past the last WizardIcon is ignored: with n icons, only indexes 0 to n
                // - 1 play.
                if (index < icons.length) {
                    showAnimation(UriHelper.resourceUri(icons[index].iconRes), new CallIconAnimationListener(this));
                }
            } else if (itemId.equals("like")) {
                showAnimation(UriHelper.resourceUri(R.drawable.wizard_like), new CallLikeAnimationListener(this));
            } else {
                // For itemId "abc" this is <emoticonDir>/CONTENT/abc.webp.
                String path = FilterAssets.emoticonDir + File.separator + "CONTENT" + File.separator + itemId + ".webp";
                // When the emoticon file is not on this device, nothing shows.
                if (new File(path).exists()) {
                    showAnimation(UriHelper.fileUri(path), new CallIconAnimationListener(this));
                }
            }
        });
    }

    /**
     * A new match starts on this page.
     */
    @Override
    public void onSwiped() {
        // Cleared before the posts, so a progress started for the new partner is not taken as
        // cancelled.
        cancelled = false;
        // The reset runs before the matching view shows, in the order they are posted.
        uiHandler.post(new CallResetRunnable(this));
        uiHandler.post(new CallMatchingViewRunnable(this, true));
    }

    /**
     * Chat from the partner, shown for 3 s: the translation above, the text below.
     */
    @Override
    public void onChatReceived(String text, String translated) {
        uiHandler.removeMessages(1007);
        uiHandler.post(() -> {
            TextView up = (TextView) rootView.findViewById(R.id.call_recv_chat_up);
            TextView down = (TextView) rootView.findViewById(R.id.call_recv_chat_down);
            // With a translation, the translation goes on the upper line and the partner's own
            // text moves below; without one, only the upper line shows.
            if (translated != null && !translated.equals("")) {
                up.setText(translated);
                down.setText(text);
                down.setVisibility(View.VISIBLE);
            } else {
                up.setText(text);
                down.setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.call_recv_chat_container).setVisibility(View.VISIBLE);
        });
        uiHandler.sendEmptyMessageDelayed(1007, 3000);
    }

    /**
     * The room is joined: the session is kept and the video is built on the main thread.
     */
    @Override
    public void onRoomConnected(SignalingClient.CallEventInfo roomInfo, ChatSession peerConnection) {
        chatSession = peerConnection;
        // Read from the pager now, so the number belongs to the match that joined this room.
        callNumber = ((CallPagerFragment) getParentFragment()).matchedUserNumber;
        disconnected = false;
        callEnded = false;
        // The video is built in the posted task; the flags above are already reset when it runs.
        uiHandler.post(new CallRoomConnectedTask(this, roomInfo));
    }

    /**
     * The last call ended and a new search follows; after a timeout the user is told.
     */
    @Override
    public void onMatchStateChanged(boolean timedOut) {
        // getContext is null once the fragment is detached, and then no toast shows.
        if (timedOut && getContext() != null) {
            AppUtils.showToastFromResource(getContext(), R.string.LN_CALL_FIND);
        }
        uiHandler.post(new CallResetRunnable(this));
        uiHandler.post(new CallMatchingViewRunnable(this, true));
    }

    /**
     * The partner's photo; null shows the picture of their gender.
     */
    @Override
    public void onImageLoaded(byte[] imageBytes) {
        // Stored before the post, so saveMatchHistory can use it even before the view is updated.
        profileImage = imageBytes;
        uiHandler.post(() -> {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.preview_profile_img);
            // An empty array counts as no photo.
            if (imageBytes != null && imageBytes.length != 0) {
                imageView.setImageBitmap(AppUtils.decodeThumbnail(imageBytes));
            } else if (userInfo != null) {
                // Gender code "F" picks the woman picture and any other code the man picture; with
                // no userInfo yet, the image is left as it is.
                Glide.with(this).load(Integer.valueOf(userInfo.getGenderCode().equals("F") ? R.drawable.img_profile_woman : R.drawable.img_profile_man)).fitCenter().into(imageView);
            }
        });
    }

    @Override
    public void onTimeout() {
        // Posted, so the views hide on the main looper.
        uiHandler.post(this::hideCallViews);
    }

    /**
     * The report dialog was closed without a report.
     */
    @Override
    public void onCancelled() {
        // The kept frame is dropped, so a later report starts without it.
        reportFrameBytes = null;
    }

    /**
     * The partner is known: their card shows and the match progress starts; when it runs out
     * uncancelled (CallMatchProgressListener) the match is kept.
     */
    @Override
    public void onUserInfoLoaded(UserInfo info) {
        // Set at once, but the card fills only if the match is still uncancelled when the post
        // runs.
        userInfo = info;
        uiHandler.post(() -> {
            if (rootView == null || cancelled) {
                return;
            }
            ((TextView) rootView.findViewById(R.id.preview_profile_name)).setText(info.getUserName());
            ((TextView) rootView.findViewById(R.id.preview_profile_region_name)).setText(new Locale("", info.getCountryCode()).getDisplayCountry(Locale.US));
            ((TextView) rootView.findViewById(R.id.preview_like_count)).setText(info.getLikeItCount() != null ? info.getLikeItCount() : "0");
            // A country code with no CountryFlag constant throws in valueOf; the catch leaves the
            // flag empty and the card still shows.
            try {
                Glide.with(this).load(Integer.valueOf(CountryFlags.CountryFlag.valueOf(info.getCountryCode().toUpperCase(Locale.US)).flagResId)).fitCenter()
                        .into((ImageView) rootView.findViewById(R.id.preview_profile_region_flag));
            } catch (Exception e) {
                e.printStackTrace();
            }
            rootView.findViewById(R.id.user_profile_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_like).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_private_chat).setVisibility(View.VISIBLE);
            // The friend button shows only when checkUserInTable returns -25535 for the friend
            // table.
            boolean isFriend = AppDatabase.getInstance().checkUserInTable("FriendTable", info.getUserCallNumber()) != -25535;
            rootView.findViewById(R.id.btn_friend).setVisibility(isFriend ? View.GONE : View.VISIBLE);
            View translateSwitch = rootView.findViewById(R.id.translate_switch);
            translateSwitch.setVisibility(View.VISIBLE);
            // "en" and "en" leave translation off with the switch disabled; "en" and "ja" turn it
            // on and select the switch.
            translateEnabled = !AppConfig.languageCode.equals(info.getLanguageCode());
            translateSwitch.setEnabled(translateEnabled);
            translateSwitch.setSelected(translateEnabled);
            // Runs progress from 0 to 100 over 3000 ms, about 33 points a second.
            progressAnimator = ObjectAnimator.ofInt(progressView, "progress", 0, 100);
            progressAnimator.setDuration(MATCH_PROGRESS_TIME);
            progressAnimator.addListener(new CallMatchProgressListener(this));
            progressAnimator.start();
        });
    }

    /**
     * The search starts on this page.
     */
    @Override
    public void onStartCall() {
        // The flags are cleared at once, so events of the new search are not dropped.
        cancelled = false;
        disconnected = false;
        callEnded = false;
        uiHandler.post(new CallMatchingViewRunnable(this, true));
    }

    /**
     * The call on this page is over: its video is released and the page is cleared.
     */
    @Override
    public void onStopCall() {
        disconnected = true;
        callEnded = true;
        // With callNumber and chatSession cleared, no chat, icon or private chat can go out for
        // the ended call.
        callNumber = null;
        chatSession = null;
        stopFrameTimer();
        // A queued first frame is dropped, so showCall cannot bring back a call that has ended.
        uiHandler.removeMessages(1019);
        if (progressAnimator != null) {
            cancelled = true;
            progressAnimator.cancel();
        }
        releaseVideo();
        // Closes any private chat dialog of this call.
        uiHandler.sendEmptyMessage(1005);
        uiHandler.post(new CallResetRunnable(this));
    }

    /**
     * Releases the views and camera of the last call, so the next room builds them anew and its
     * first remote frame is reported again.
     */
    void releaseVideo() {
        stopFrameTimer();
        // Each item is released only if present and then set to null, so a second call does
        // nothing.
        if (localRenderer != null) {
            localRenderer.release();
            localRenderer = null;
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
            remoteRenderer = null;
        }
        // The EGL context is released after both renderers that draw with it.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        // The callback list is emptied and the capturer reference dropped, so the next room builds
        // them anew.
        remoteCallbacks.clear();
        videoCapturer = null;
    }

    // TabEventListener

    /**
     * Friend and private chat messages that arrive during the call. RECEIVE_PRIVAE_CHAT_REQUEST is
     * the partner's XMPP answer to this user's request (AppConfig.privateChatSubType holds its state); it
     * closes the waiting dialog.
     */
    @Override
    public void handleEvent(AppEvent event, HashMap<String, Object> data) {
        // Events that come while detached or before the view exists are dropped.
        if (!isAdded() || rootView == null) {
            return;
        }
        AlertDialog.Builder builder;
        switch (event) {
            case RECEIVE_FRIEND_REQUEST:
                builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                // The "msg" entry is shown in whatever string form it has, above the accept
                // question.
                builder.setMessage(data.get("msg") + "\n" + getString(R.string.LN_FRIEND_ACCEPT));
                builder.setPositiveButton(getString(R.string.LN_ACCEPT), new CallAcceptFriendRequestListener(this, data));
                builder.setNegativeButton(getString(R.string.LN_DENY), new CallIgnoreFriendRequestListener(this, data));
                // The neutral button only closes the dialog and leaves the request unanswered.
                builder.setNeutralButton(getString(R.string.LN_CANCEL), CallDialogCancelListener.instance);
                builder.create().show();
                break;
            case RECEIVE_PRIVAE_CHAT_REQUEST:
                // The waiting dialog closes first, since this answer ends the wait.
                uiHandler.sendEmptyMessage(1005);
                boolean accepted = AppConfig.privateChatSubType == AppConfig.FriendRequestState.ACCEPT.ordinal();
                builder = new AlertDialog.Builder(getContext());
                builder.setMessage((String) data.get("msg"));
                // Only an accepted answer gets a listener that acts on confirm; for any other
                // state, confirm just closes the dialog.
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), accepted ? new CallPrivateChatAcceptedListener(this) : CallDialogCloseListener.instance);
                builder.create().show();
                break;
            default:
                break;
        }
    }

    @Override
    public void pauseChat() {
        // Closes any open chat panels; resumeChat leaves them closed.
        if (rootView != null) {
            hideChatPanels(this);
        }
    }

    @Override
    public void resumeChat() {
    }

    /**
     * Reloads the full-screen ad after it was closed.
     */
    static final class InterstitialReloader extends AdListener {
        private final InterstitialAd ad;

        InterstitialReloader(InterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        public void onAdClosed() {
            // An interstitial is shown once, so a new one is requested as soon as this one closes.
            ad.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * The server's answer to a friend request sent (REQ) or accepted (ACCEPT) from the call.
     */
    static final class FriendResponseHandler extends ResponseHandler {
        private final CallFragment fragment;
        private final UserInfo info;
        private final AppConfig.FriendAction action;

        FriendResponseHandler(CallFragment fragment, UserInfo info, AppConfig.FriendAction action) {
            super(fragment.getContext());
            this.fragment = fragment;
            this.info = info;
            this.action = action;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String number = info.getUserCallNumber();
            AppDatabase database = AppDatabase.getInstance();
            // Only a missing user row is inserted; an existing row is left as it is.
            if (database.checkUserInTable("UserTable", number) == -25535) {
                database.insertUser(info);
            }
            int textId;
            // For ACCEPT, the stored friend row becomes NORMAL and its relation status ACCEPT's
            // ordinal; the text tells the partner the request was accepted.
            if (action == AppConfig.FriendAction.ACCEPT) {
                FriendItem friend = database.getFriend(number);
                friend.setFriendStatusCode("NORMAL");
                database.updateFriend(friend);
                database.updateRelationStatus(number, AppConfig.FriendAction.ACCEPT.ordinal());
                textId = R.string.LN_FRIEND_RECV_ACCEPT;
            } else {
                // Any other action stores a new NORMAL friend row with REQ's ordinal as the
                // relation status.
                FriendItem friend = new FriendItem();
                friend.setModDateGMT(info.getModDateGMT());
                friend.setFriendStatusCode("NORMAL");
                friend.setFriendUserCallNumber(number);
                friend.setFriendUser(info);
                friend.setRelationStatus(AppConfig.FriendAction.REQ.ordinal());
                database.insertFriend(friend);
                textId = R.string.LN_FRIEND_RECV_FRIEND;
            }
            // The partner reads the message in their own language.
            String message = String.format(AppUtils.localizedResources(fragment.getContext(), new Locale(info.getLanguageCode())).getString(textId),
                    AppConfig.currentUser.getUserName());
            fragment.updateRelationStatus(info, message, action);
            HashMap<String, Object> params = new HashMap<>();
            params.put("userCallNumber", number);
            MainActivity activity = (MainActivity) fragment.getActivity();
            if (activity != null) {
                activity.dispatchToFragment(11, AppEvent.ADD_USER, params);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
            // 403 and 404 get their own toasts; other codes get no extra message here.
            if (statusCode == 403) {
                AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_FRIEND_STOP_USER);
            } else if (statusCode == 404) {
                AppUtils.showToastFromResource(fragment.getContext(), R.string.LN_FRIEND_LEAVE_USER);
            }
        }
    }

    /**
     * A filter picked in the effects panel is saved and applied.
     */
    static final class FilterPickListener implements WizardTabAdapter.OnItemActionListener {
        private final CallFragment fragment;

        FilterPickListener(CallFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDownloadRequested(int position, String contentId) {
        }

        @Override
        public void onItemSelected(int position, String contentPath) {
            // The part after the last '/' is looked up, so a path ending in "/name" passes "name".
            FilterAssets.FilterType type = FilterAssets.findFilterType(contentPath.substring(contentPath.lastIndexOf("/") + 1));
            // An unknown name, or the filter already in use, changes nothing.
            if (type != null && fragment.currentFilter != type) {
                fragment.currentFilter = type;
                AppUtils.putSharedString("lastFilterType", type.name());
                fragment.applyFilter(type);
                // Refreshes the grid so the new filter shows as the one picked.
                fragment.wizardList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * An emoticon picked in the effects panel goes to the partner when they can show icons, and
     * plays here.
     */
    static final class EmoticonPickListener implements WizardTabAdapter.OnItemActionListener {
        private final CallFragment fragment;

        EmoticonPickListener(CallFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDownloadRequested(int position, String contentId) {
        }

        @Override
        public void onItemSelected(int position, String contentPath) {
            ChatSession session = fragment.chatSession;
            // Needs the partner's ICON bit, 1 << ICON's ordinal, e.g. 8 for ordinal 3; without it
            // nothing is sent or shown.
            if (session == null || (session.featureFlags & 1 << ChatSession.DataChannelParams.ChatFeature.ICON.ordinal()) == 0) {
                return;
            }
            // The part after the last separator is the item's file name.
            String fileName = contentPath.substring(contentPath.lastIndexOf(File.separator) + 1);
            // The position is sent plus one, so the first item goes as 1.
            session.setSelectedItem(position + 1, fileName);
            // contentPath has no extension; the local animation plays only when the .webp file
            // exists, though the item is sent either way.
            if (new File(contentPath + ".webp").exists()) {
                fragment.showAnimation(UriHelper.fileUri(contentPath + ".webp"), new CallIconAnimationListener(fragment));
            }
            // The effects panel closes after a pick.
            fragment.rootView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
        }
    }
}
