/*
 * Runs a one-to-one video call with a known contact, in either the caller or the receiver role
 * given by the "type" intent extra. onCreate checks permissions, then startCallFlow either starts
 * the call after a delay (caller) or shows a ringing screen with a camera preview (receiver), and
 * startCall opens a WebSocketRTCClient and the shared ChatSession. Signaling and peer callbacks
 * arrive off the UI thread and are re-posted with runOnUiThread or uiHandler, so all view and
 * session work happens on the main looper. Once ICE connects, the screen shows call controls, text
 * chat, filters and overlays. Every ending path posts message 1001 to reach disconnect, which
 * records the call duration, releases resources and finishes now or after the peer session reports
 * it closed.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.Others.WizardIcons;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.MatchingChatListAdapter;
import com.elrelin.coloradaptinglivewallpaper.adapter.WizardTabAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.CallStateListener;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.database.KeyboardHeightProvider;
import com.elrelin.coloradaptinglivewallpaper.database.UriHelper;
import com.elrelin.coloradaptinglivewallpaper.dialog.LoadingDialog;
import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.network.NatHelper;
import com.elrelin.coloradaptinglivewallpaper.rtc.VideoFrameRelay;
import com.elrelin.coloradaptinglivewallpaper.signaling.SignalingClient;
import com.elrelin.coloradaptinglivewallpaper.webrtc.CallAudioManager;
import com.elrelin.coloradaptinglivewallpaper.webrtc.ChatSession;
import com.elrelin.coloradaptinglivewallpaper.webrtc.WebSocketRTCClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.InputStream;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/**
 * Acts as the signaling event sink, the phone-call-state sink and the peer session listener at
 * once, so callbacks from three sources all land on this one instance and its flags.
 */
public class DirectCallActivity extends BaseActivity implements SignalingClient.SignalingEvents, CallStateListener, ChatSession.PeerEventListener {

    /**
     * Static, so they outlive this instance and are shared with any other instance. onCreate fills
     * both from the intent and onDirectCallRoom replaces roomId. The static helpers
     * sendCallMessage, disconnect and the cancel and reject paths read them, so every XMPP call
     * message goes to this number and room.
     */
    public static String userCallNumber;
    public static String roomId;

    /**
     * Set only by onIceConnected; callStarted is what lets disconnect record a duration, so a call
     * that never connected leaves no call history row.
     */
    boolean connectedUi;
    private boolean callStarted;
    /**
     * uiClosed makes the disconnect body run at most once, and disconnecting does the same for
     * disconnectWithErrorMessage. onIceConnected also checks disconnecting and skips the media
     * setup if an error already started teardown.
     */
    private boolean uiClosed;
    private boolean disconnecting;
    /**
     * leftByHome makes the home or recent-apps handling run only once, and onResume uses it to
     * decide whether to restart the video source.
     */
    private boolean leftByHome;
    /**
     * True while a report dialog is open, so a second tap on the report button does nothing until
     * the dialog's dismiss listener clears it.
     */
    boolean reporting;

    /**
     * Created in onIceConnected with this activity as its listener, then stopped and dropped in
     * onPause and onDestroy.
     */
    private KeyboardHeightProvider keyboardHeightProvider;

    /**
     * Mirrors the "lastFilterType" shared preference. The filter adapter compares against it so
     * that picking the active filter again does not re-decode and re-apply its bitmaps.
     */
    private FilterAssets.FilterType currentFilter;

    private SurfaceViewRenderer localRenderer;

    Camera camera;
    SurfaceHolder surfaceHolder;
    SurfaceView cameraPreview;

    private MatchingChatListAdapter chatAdapter;

    String languageCode;

    private LoadingDialog loadingDialog;
    private ReportDialog reportDialog;

    /**
     * Started in startConnecting. onIceConnected and disconnect both cancel it, so it fires only
     * when neither has run within 30 s.
     */
    private Timer timeoutTimer;
    private Vibrator vibrator;

    /**
     * Built once in onCreate by buildPeerOptions. startCall passes it to chatSession.init, and
     * sendLocalDescription reads its maxVideoBitrate after each description is sent.
     */
    private ChatSession.PeerParams captureParams;

    private Bitmap profileBitmap;

    private SurfaceViewRenderer remoteRenderer;

    /**
     * Both are pixel sizes computed in onCreate (a quarter of the screen width) and passed to the
     * wizard tab adapters. spanCount holds a pixel size, not a column count; the grid itself
     * always uses two rows.
     */
    private int itemHeight;
    private int spanCount;

    SimpleDraweeView contentView;

    private RecyclerView wizardList;

    private InterstitialAd interstitialAd;

    /**
     * Chooses which renderer each relay draws into; see setSwappedFeeds. translateEnabled follows
     * the translate switch and is forced false in onCreate when both sides use the same language.
     */
    boolean swappedFeeds;
    boolean translateEnabled;

    EglBase eglBase;
    SignalingClient.CallEventInfo callEventInfo;
    UserInfo userInfo;

    private boolean resumedCall;
    private PhoneStateListener callStateListener;

    private SignalingClient callSession;

    private String callType;

    /**
     * JPEG bytes attached to a report: the video bytes come from a captured remote frame in
     * sendScreenshotReport, and the photo bytes are the peer's stored profile image loaded in
     * onCreate.
     */
    private byte[] improperVideoBytes;
    private byte[] improperPhotoBytes;

    /**
     * Read from the data-channel preference, which defaults to true. It decides whether the chat
     * button appears after connecting and whether the filter and emoticon wizard is built at all.
     */
    private boolean dataChannelEnabled;
    boolean peerConnectedFlag;
    /**
     * Set in onCreate when checkUserInTable for "BeCutoutTable" returns anything but -25535. While
     * set, onDirectCallRoom does not send the call request message.
     */
    private boolean hasBeCutout;

    /**
     * Compared with the "type" intent extra in startCallFlow, onDirectCallRoom and disconnect. The
     * sender must use these exact strings, or neither branch runs.
     */
    private final String callerRole = "Caller";
    private final String receiverRole = "Reciever";

    private CallAudioManager audioManagerHelper = null;

    private boolean enabledFlag = true;

    /**
     * Set in startConnecting just before connectToRoom; the description and connection delays
     * logged later are measured from it.
     */
    private long startTime = 0L;

    /**
     * Only bindPreviewSurface registers this callback, which happens only in the receiver role.
     * The preview opens when the surface exists and the camera is released when it goes away, so
     * the camera is never held without a surface.
     */
    final SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            new StringBuilder().append(DirectCallActivity.this.hashCode()).append("surfaceDestroyed");
            DebugLog.logError();
            releaseCamera(DirectCallActivity.this);
        }
    };

    /**
     * setSwappedFeeds points mainRelay and chatRelay at one renderer each, so a frame source can
     * switch views without being re-attached.
     */
    VideoFrameRelay mainRelay = new VideoFrameRelay();

    /**
     * Catches the system broadcast that closes dialogs. Its "reason" extra tells a home key or
     * recent-apps press apart from other causes.
     */
    private final BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        new StringBuilder().append("receive action:").append(action).append(",reason:").append(reason);
                        DebugLog.logWarn();
                        // Runs once per call: it pauses the peer session, tells the peer the call
                        // is cancelled and posts 1001 to tear down, so leaving the app ends the
                        // call instead of leaving it running in the background.
                        if ((reason.equals("homekey") || reason.equals("recentapps")) && !leftByHome) {
                            leftByHome = true;
                            DebugLog.logWarn();
                            resumedCall = false;
                            if (chatSession != null) {
                                chatSession.pause();
                            }
                            // The cancel text is taken from resources in the peer's language code,
                            // so the peer reads it in their own language.
                            sendCallMessage(AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), roomId, AppUtils.localizedResources(DirectCallActivity.this, new Locale(languageCode)).getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
                            uiHandler.sendEmptyMessage(1001);
                        }
                    }
                }
            }
        }
    };

    /**
     * Bound to the main looper so the UI work in each case runs on the UI thread, wherever the
     * message was sent from. 1001 tears the call down, 1007 hides both chat bubbles, 1008 shows an
     * overlay (obj is an icon enum name when arg1 is non-zero, otherwise a file path), 1009 stops
     * and hides the overlay, and 1010 plays the like animation. Any other code returns without
     * action.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            // 1001 skips the switch and falls through to disconnect below.
            if (what != 1001) {
                switch (what) {
                    case 1007:
                        findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
                        findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
                        return;
                    case 1008:
                        DebugLog.logInfo();
                        showWizard(DirectCallActivity.this, message.obj.toString(), message.arg1 != 0);
                        return;
                    case 1009:
                        // An overlay that is already hidden is left alone. A running animation is
                        // stopped first so it does not keep decoding frames behind a gone view.
                        if (contentView != null && contentView.getVisibility() == View.VISIBLE) {
                            DebugLog.logInfo();
                            if (contentView.getController().getAnimatable() != null) {
                                contentView.getController().getAnimatable().stop();
                            }
                            contentView.setVisibility(View.GONE);
                        }
                        return;
                    case 1010:
                        showLikeWizard(DirectCallActivity.this);
                        return;
                    default:
                        return;
                }
            }
            disconnect(DirectCallActivity.this);
        }
    };

    private boolean ready = true;

    ChatSession chatSession = null;

    private VideoFrameRelay chatRelay = new VideoFrameRelay();

    final List<VideoRenderer.Callbacks> renderCallbacks = new ArrayList<>();

    VideoCapturer videoCapturer = null;

    /**
     * Copies an RGBA frame into an ARGB_8888 bitmap and returns a copy rotated by 180 degrees. The
     * copy reads from the buffer's current position and needs width*height*4 bytes; a 640x480
     * frame needs 1,228,800. On any exception it returns the unrotated bitmap, or null if the
     * bitmap was never created.
     */
    private static Bitmap captureFrame(SurfaceViewRenderer.FrameInfo frameInfo) {
        Bitmap bitmap = null;
        try {
            new StringBuilder().append("start screen capture ").append(frameInfo.width).append(" , ").append(frameInfo.height).append(" , ").append(frameInfo.rgbaBuffer.remaining());
            DebugLog.logInfo();
            int width = frameInfo.width;
            int height = frameInfo.height;
            ((Buffer) frameInfo.rgbaBuffer.duplicate()).limit(width * height * 4);
            Matrix matrix = new Matrix();
            matrix.postRotate(180.0f);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(frameInfo.rgbaBuffer);
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder().append("wait error, ").append(e.toString());
            DebugLog.logWarn();
            return bitmap;
        }
    }

    /**
     * Tries every front-facing device first and takes the first one whose capturer is created,
     * then does the same for the other devices. It returns null only when every device fails or
     * there are none.
     */
    private static VideoCapturer createCapturer(CameraEnumerator cameraEnumerator) {
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        Logging.d("DIRECTCALL", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (cameraEnumerator.isFrontFacing(deviceName)) {
                Logging.d("DIRECTCALL", "Creating front facing camera capturer.");
                CameraVideoCapturer capturer = cameraEnumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        Logging.d("DIRECTCALL", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!cameraEnumerator.isFrontFacing(deviceName)) {
                Logging.d("DIRECTCALL", "Creating other camera capturer.");
                CameraVideoCapturer capturer = cameraEnumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * With the keyboard hidden (height 0) the sent-chat bubble sits offset pixels above the
     * bottom. With it shown, the bubble is raised by the keyboard height less the local video
     * height. For example, keyboard 800, offset 60 and video 480 give 60 + 800 - 480 = 380.
     */
    static void setSendChatBottomMargin(int keyboardHeight, RelativeLayout.LayoutParams layoutParams, int offset, int localVideoHeight) {
        if (keyboardHeight == 0) {
            layoutParams.bottomMargin = offset;
            return;
        }
        layoutParams.bottomMargin = offset + keyboardHeight - localVideoHeight;
    }

    /**
     * Runs on a tap on the background. It closes the canned-phrase list, the text input with its
     * soft keyboard, and the wizard panel. The sent bubble is reset to its resting margin only
     * when the list or the text input was closed; closing just the wizard does not count.
     */
    public static void hideChatPanels(DirectCallActivity activity) {
        View listContainer = activity.findViewById(R.id.chatting_list_container);
        boolean hidden = false;
        if (listContainer.getVisibility() == View.VISIBLE) {
            listContainer.setVisibility(View.GONE);
            hidden = true;
        }
        View textContainer = activity.findViewById(R.id.call_chat_text_container);
        if (textContainer.getVisibility() == View.VISIBLE) {
            textContainer.setVisibility(View.GONE);
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((EditText) activity.findViewById(R.id.call_chat_edit_text)).getWindowToken(), 0);
            hidden = true;
        }
        View wizardView = activity.findViewById(R.id.include_wizard_view);
        if (wizardView.getVisibility() == View.VISIBLE) {
            wizardView.setVisibility(View.GONE);
        }
        if (hidden) {
            activity.changeSendChatHeight(0);
        }
    }

    /**
     * Position 0 opens free text input with the keyboard; any other position sends a canned
     * phrase. When the app's language equals the peer's, the local string goes out with an empty
     * translation. Otherwise the adapter's item text is sent together with the same resource
     * looked up in the peer's locale, so the peer gets it in their own language. A blank phrase is
     * neither sent nor shown.
     */
    public static void onChatListItemClick(DirectCallActivity activity, int position) {
        activity.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
        if (position == 0) {
            DebugLog.logWarn();
            activity.findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
            EditText editText = (EditText) activity.findViewById(R.id.call_chat_edit_text);
            editText.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        int resId;
        if (activity.chatAdapter != null) {
            // A null adapter yields -1, and nothing is sent.
            resId = MatchingChatListAdapter.getMessageResId(position);
        } else {
            resId = -1;
        }
        if (resId != -1) {
            String text = activity.getString(resId);
            String translated = "";
            if (!AppConfig.languageCode.equals(activity.userInfo.getLanguageCode())) {
                text = activity.chatAdapter.getItem(position);
                translated = AppUtils.localizedResources(activity, new Locale(activity.userInfo.getLanguageCode())).getString(resId);
            }
            if (!text.trim().equals("")) {
                activity.chatSession.sendMessage(text, translated);
                activity.showChatMessage(text, translated);
            }
        }
    }

    /**
     * Reached on the UI thread from onConnected. It marks the call as started, cancels the connect
     * timeout, swaps the two views, hides the ringing and connecting widgets and starts tracking
     * the keyboard. The chat button appears only when the data channel is enabled. The media steps
     * at the end run only when a peer session exists and teardown has not begun; otherwise the
     * method only logs.
     */
    public static void onIceConnected(DirectCallActivity aVar, long j) {
        new StringBuilder().append("ICE connected, delay=").append(j).append("ms");
        DebugLog.logWarn();
        aVar.peerConnectedFlag = true;
        aVar.callStarted = true;
        aVar.connectedUi = true;
        aVar.timeoutTimer.cancel();
        new StringBuilder().append(aVar.hashCode()).append(" , showUI");
        DebugLog.logWarn();
        try {
            aVar.findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);
            aVar.findViewById(R.id.local_video_view).setVisibility(View.VISIBLE);
            aVar.findViewById(R.id.speaker_mute_switch).setVisibility(View.VISIBLE);
            aVar.findViewById(R.id.btn_disconnect).setVisibility(View.VISIBLE);
            aVar.findViewById(R.id.report_btn).setVisibility(View.VISIBLE);
            if (aVar.dataChannelEnabled) {
                aVar.findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // false sends mainRelay to the small local view and chatRelay to the full-screen remote
        // view for the rest of the call.
        aVar.setSwappedFeeds(false);
        aVar.findViewById(R.id.directcall_reciever_container).setVisibility(View.GONE);
        aVar.findViewById(R.id.directcall_caller_container).setVisibility(View.GONE);
        aVar.findViewById(R.id.connecting_text).setVisibility(View.GONE);
        aVar.keyboardHeightProvider = new KeyboardHeightProvider(aVar);
        KeyboardHeightProvider helper = aVar.keyboardHeightProvider;
        helper.listener = aVar;
        helper.start();
        // disconnect reads this start time to work out the duration it stores in call history.
        CacheManager.getInstance().put(aVar.getString(R.string.pref_direct_call_start_time), Long.valueOf(System.currentTimeMillis()));
        long currentTimeMillis = System.currentTimeMillis() - aVar.startTime;
        new StringBuilder().append("Call connected: delay=").append(currentTimeMillis).append("ms");
        DebugLog.logDebug();
        if (aVar.chatSession != null && !aVar.disconnecting) {
            // Turns the local view into a 120x160 dp bordered thumbnail. Both renderers are asked
            // to lay out again so the new size shows at once.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) aVar.localRenderer.getLayoutParams();
            layoutParams.width = aVar.dpToPx(120);
            layoutParams.height = aVar.dpToPx(160);
            layoutParams.setMargins(10, 10, 10, 10);
            aVar.localRenderer.setLayoutParams(layoutParams);
            aVar.localRenderer.setBackgroundResource(R.drawable.border_white);
            aVar.localRenderer.requestLayout();
            aVar.remoteRenderer.requestLayout();
            // Restores the last chosen filter, or NONE when none was saved. valueOf throws if the
            // stored name is not a FilterType constant.
            aVar.currentFilter = FilterAssets.FilterType.NONE;
            if (AppUtils.hasSharedPref("lastFilterType")) {
                aVar.currentFilter = FilterAssets.FilterType.valueOf(AppUtils.getSharedPrefStringOr("lastFilterType", FilterAssets.FilterType.NONE.name()));
            }
            aVar.applyFilter(aVar.currentFilter);
            aVar.chatSession.startCall();
            return;
        }
        DebugLog.logError();
    }

    /**
     * The switch's selected state is the mute flag passed to the audio helper, so each tap flips
     * between muted and unmuted.
     */
    public static void toggleSpeaker(DirectCallActivity activity, View view) {
        view.setSelected(!view.isSelected());
        activity.audioManagerHelper.setMute(view.isSelected());
    }

    /**
     * Sends the answer's ordinal to the requester over XMPP. It then stores a local chat line for
     * ACCEPT or IGNORE; other actions are only sent.
     */
    static void respondFriendRequest(DirectCallActivity activity, UserInfo info, String message, AppConfig.FriendAction response) {
        XmppManager.getInstance().sendAddFriendMessage(info.getUserCallNumber(), message, response.ordinal());
        if (response == AppConfig.FriendAction.ACCEPT) {
            saveCallEventChat(info, String.format(activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), info.getUserName()));
            return;
        }
        if (response == AppConfig.FriendAction.IGNORE) {
            saveCallEventChat(info, String.format(activity.getString(R.string.LN_FRIEND_REJECT_FRIEND), info.getUserName()));
        }
    }

    /**
     * Only the first call does anything. Teardown goes through 1001 on uiHandler, so disconnect
     * runs on the main looper however many errors arrive.
     */
    public static void disconnectWithErrorMessage(DirectCallActivity activity, String errorMessage) {
        if (!activity.disconnecting) {
            activity.disconnecting = true;
            new StringBuilder().append("disconnectWithErrorMessage : ").append(errorMessage);
            DebugLog.logWarn();
            activity.uiHandler.sendEmptyMessage(1005);
            activity.uiHandler.sendEmptyMessage(1001);
        }
    }

    /**
     * A non-empty upper text shows both lines; otherwise lowerText takes the upper line and the
     * lower line is hidden. onChatReceived passes the translation as upperText and the original as
     * lowerText.
     */
    public static void showReceivedChat(DirectCallActivity activity, String upperText, String lowerText) {
        if (upperText != null && !upperText.equals("")) {
            activity.findViewById(R.id.call_recv_chat_down).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.call_recv_chat_up)).setText(upperText);
            ((TextView) activity.findViewById(R.id.call_recv_chat_down)).setText(lowerText);
        } else {
            ((TextView) activity.findViewById(R.id.call_recv_chat_up)).setText(lowerText);
            activity.findViewById(R.id.call_recv_chat_down).setVisibility(View.GONE);
        }
        activity.findViewById(R.id.call_recv_chat_container).setVisibility(View.VISIBLE);
    }

    /**
     * Sends the report code for userId. A null stream sends the report without an image, as the
     * decode-failure path and the verbal-abuse path do.
     */
    static void sendReport(DirectCallActivity activity, String userId, String reportCode, InputStream stream) {
        RequestParams requestDoc = new RequestParams();
        requestDoc.put("reportCode", reportCode);
        ApiClient.getInstance();
        ApiClient.sendReport(userId, requestDoc, new ImageReportResponseHandler(activity, activity, userId), stream);
    }

    /**
     * A pending 1009 is removed first so the previous overlay's scheduled hide cannot cut this one
     * short. An icon name is resolved through the WizardIcon enum to a bundled resource; anything
     * else is taken as a file path.
     */
    static void showWizard(DirectCallActivity activity, String name, boolean isIcon) {
        activity.uiHandler.removeMessages(1009);
        Uri uri;
        if (isIcon) {
            uri = UriHelper.resourceUri(WizardIcons.WizardIcon.valueOf(name).iconRes);
        } else {
            uri = UriHelper.fileUri(name);
        }
        new StringBuilder().append("showWizard : ").append(name).append(" , ").append(uri.getPath());
        DebugLog.logTrace();
        // Plays the overlay twice and schedules the 1009 hide once both loops are done.
        BaseControllerListener<ImageInfo> listener = new WizardAnimationListener(activity);
        RelativeLayout parent = (RelativeLayout) activity.contentView.getParent();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        // Pushes the overlay container down by 100 dp, scaled with the display density, so it does
        // not cover the top of the screen.
        layoutParams.setMargins(0, AppUtils.scaleInt(100, activity.getResources().getDisplayMetrics().density), 0, 0);
        parent.setLayoutParams(layoutParams);
        // Passing the old controller lets Fresco reuse it instead of building a new drawee
        // pipeline for each overlay.
        activity.contentView.setController(((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(activity.contentView.getController())).setControllerListener(listener).build());
        activity.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Candidates that arrive after disconnect has closed the session are dropped with only a log
     * line.
     */
    public static void addRemoteIceCandidate(DirectCallActivity activity, IceCandidate candidate) {
        ChatSession session = activity.chatSession;
        if (session == null) {
            DebugLog.logWarn();
            return;
        }
        session.addRemoteIceCandidate(candidate);
    }

    /**
     * The non-initiator creates its answer only after the remote offer is set. callEventInfo must
     * already be filled by onConnectedToRoom, or this dereference fails.
     */
    public static void setRemoteDescription(DirectCallActivity activity, SessionDescription description) {
        ChatSession session = activity.chatSession;
        if (session == null) {
            DebugLog.logWarn();
            return;
        }
        session.setRemoteDescription(description);
        if (!activity.callEventInfo.initiator) {
            activity.chatSession.createAnswer();
        }
    }

    /**
     * The initiator sends its description as the offer and the other side sends it as an answer.
     * The bitrate cap goes to the session after sending, and only when it is positive. Once
     * disconnect has cleared callSession, descriptions are dropped.
     */
    public static void sendLocalDescription(DirectCallActivity activity, SessionDescription description, long delay) {
        if (activity.callSession != null) {
            new StringBuilder().append("Sending ").append(description.type).append(", delay=").append(delay).append("ms");
            DebugLog.logWarn();
            if (activity.callEventInfo.initiator) {
                activity.callSession.sendOffer(description);
            } else {
                activity.callSession.sendLocalDescription(description);
            }
            if (activity.captureParams.maxVideoBitrate > 0) {
                new StringBuilder().append("Set video maximum bitrate: ").append(activity.captureParams.maxVideoBitrate);
                DebugLog.logTrace();
                activity.chatSession.setVideoMaxBitrate(Integer.valueOf(activity.captureParams.maxVideoBitrate));
            }
        }
    }

    /**
     * Called from onRemoteIceCandidatesRemoved; it hands the candidates to the session's removal
     * method.
     */
    public static void addRemoteIceCandidates(DirectCallActivity activity, IceCandidate[] candidates) {
        ChatSession session = activity.chatSession;
        if (session == null) {
            DebugLog.logWarn();
            return;
        }
        session.removeRemoteIceCandidates(candidates);
    }

    /**
     * Writes the event text as a chat row for the contact, then refreshes the contact's last-chat
     * summary: insert when checkUserInTable returns -25535, update otherwise.
     */
    private static void saveCallEventChat(UserInfo userInfo, String message) {
        ChatContent chatContent = new ChatContent(false, 10, message);
        AppDatabase.getInstance().insertChat(userInfo.getUserCallNumber(), chatContent);
        if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", userInfo.getUserCallNumber()) == -25535) {
            AppDatabase.getInstance().insertLastChat(userInfo.getUserCallNumber(), chatContent);
            return;
        }
        AppDatabase.getInstance().updateLastChat(userInfo.getUserCallNumber(), chatContent);
    }

    /**
     * Applies the same filter to the capturer, which changes the outgoing video, and to the local
     * renderer, which changes the preview. loadFilterBitmaps runs once for each, so they get
     * separately decoded bitmaps. valueOf needs VideoRenderer.FilterType to have a constant with
     * the same name, or it throws.
     */
    private void applyFilter(FilterAssets.FilterType filterType) {
        Logging.d("Translate589", "changeFilter1");
        videoCapturer.setFilter(VideoRenderer.FilterType.valueOf(filterType.name()), loadFilterBitmaps(filterType));
        localRenderer.setFilter(VideoRenderer.FilterType.valueOf(filterType.name()), loadFilterBitmaps(filterType));
        Logging.d("Translate589", "changeFilter2");
    }

    /**
     * Only logs the device list and the chosen device; no routing decision is made here.
     */
    public static void onAudioManagerDevicesChanged(CallAudioManager.AudioDevice audioDevice, Set<CallAudioManager.AudioDevice> set) {
        new StringBuilder().append("onAudioManagerDevicesChanged: ").append(set).append(", selected: ").append(audioDevice);
        DebugLog.logTrace();
    }

    /**
     * Decodes the image bytes off the caller's path. A decode failure still sends the report, just
     * without an image, so the report reaches the server either way.
     */
    private void reportImproperContent(final String reportCode, final byte[] imageBytes) {
        AppUtils.decodeAsync(imageBytes, new AppUtils.StreamCallback() {

            @Override
            public void onFailure() {
                new StringBuilder().append(DirectCallActivity.this.hashCode()).append(" , Failed creating report image");
                DebugLog.logWarn();
                sendReport(DirectCallActivity.this, userCallNumber, reportCode, null);
            }

            @Override
            public void onSuccess(InputStream is) {
                new StringBuilder().append(DirectCallActivity.this.hashCode()).append(" , create report image");
                DebugLog.logWarn();
                sendReport(DirectCallActivity.this, userCallNumber, reportCode, is);
            }
        });
    }

    /**
     * Returns the texture bitmaps for a filter with its main map bitmap last. For example,
     * EARLYBIRD yields five entries ending in earlybird_map, and NASHBILLE yields one. A type with
     * no case, such as NONE, returns null. Resources are read through remoteRenderer, so this must
     * run before disconnect releases and nulls it.
     */
    private ArrayList<Bitmap> loadFilterBitmaps(FilterAssets.FilterType filterType) {
        ArrayList<Bitmap> arrayList;
        Bitmap bitmap;

        switch (filterType) {
            case NASHBILLE:
                arrayList = new ArrayList<>();
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.nashville_map);
                break;
            case EARLYBIRD:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.earlybird_curves));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.earlybird_overlay_map));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.vignette_map));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.earlybird_blowout));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.earlybird_map);
                break;
            case SIERRA:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.sierra_vignette));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.overlay_map));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.sierra_map);
                break;
            case HUDSON:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.hudson_background));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.overlay_map));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.hudson_map);
                break;
            case RISE:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.blackboard));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.overlay_map));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.rise_map);
                break;
            case HEFE:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.edge_burn));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.hefe_map));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.hefe_gradient_map));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.hefe_soft_light));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.hefe_metal);
                break;
            case LOMO:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.lomo_map));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.vignette_map);
                break;
            case SOFT_ELEGANCE:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.lookup_soft_elegance_1));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.lookup_soft_elegance_2);
                break;
            case LOOKUP_AMATORKA:
                arrayList = new ArrayList<>();
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.lookup_amatorka);
                break;
            case LOOKUP_MISS_ETIKATE:
                arrayList = new ArrayList<>();
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.lookup_miss_etikate);
                break;
            case BRANNAN:
                arrayList = new ArrayList<>();
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.brannan_process));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.brannan_blowout));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.brannan_contrast));
                arrayList.add(BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.brannan_luma));
                bitmap = BitmapFactory.decodeResource(remoteRenderer.getResources(), R.drawable.brannan_screen);
                break;
            default:
                return null;
        }
        // Every case sets bitmap, and this append makes it the last element.
        arrayList.add(bitmap);
        return arrayList;
    }

    static void placeholder() {
    }

    /**
     * Does nothing while a report is open, after the remote renderer is released, or before any
     * remote frame has been received. Otherwise it freezes the current remote frame as JPEG for an
     * IMPROPER_VIDEO report and opens the dialog straight at its reason menu.
     */
    public static void sendScreenshotReport(final DirectCallActivity activity) {
        if (!activity.reporting) {
            SurfaceViewRenderer renderer = activity.remoteRenderer;
            if (renderer != null) {
                SurfaceViewRenderer.FrameInfo recvFrame = renderer.getRecvFrame();
                if (recvFrame != null) {
                    // Set only once the dialog opens, so a missing frame does not block later
                    // reports.
                    activity.reporting = true;
                    activity.improperVideoBytes = AppUtils.bitmapToJpegBytes(captureFrame(recvFrame));
                    // The dialog reports the peer's number with the chosen reason.
                    activity.reportDialog = new ReportDialog(activity, userCallNumber, false, new CallReportSubmitListener(activity));
                    // Any dismissal, whether a submitted report or a cancel, clears the flag so
                    // the next report can open.
                    activity.reportDialog.setOnDismissListener(dialog -> activity.reporting = false);
                    activity.reportDialog.show();
                    ReportDialog dialog = activity.reportDialog;
                    if (dialog != null) {
                        dialog.showMenu();
                    }
                }
            }
        }
    }

    /**
     * The window uses ADJUST_NOTHING, so the layout does not move for the keyboard. The input row
     * is raised by the measured keyboard height to sit on top of it.
     */
    public static void showChatTextContainer(DirectCallActivity activity, int bottomMargin) {
        activity.findViewById(R.id.call_chat_text_container).setVisibility(View.VISIBLE);
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.call_chat_text_container);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        layoutParams.bottomMargin = bottomMargin;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * The switch's new selected state becomes the translate flag used when sending typed text.
     */
    public static void toggleTranslate(DirectCallActivity activity, View view) {
        view.setSelected(!view.isSelected());
        activity.translateEnabled = view.isSelected();
    }

    /**
     * Shows the sent text with its translation on a second line when one exists, then clears the
     * input field for the next message.
     */
    public static void showSentChat(DirectCallActivity activity, String text, String translated) {
        ((TextView) activity.findViewById(R.id.call_send_chata_up)).setText(text);
        if (translated != null && !translated.equals("")) {
            activity.findViewById(R.id.call_send_chat_down).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.call_send_chat_down)).setText(translated);
        } else {
            activity.findViewById(R.id.call_send_chat_down).setVisibility(View.GONE);
        }
        activity.findViewById(R.id.call_send_chat_container).setVisibility(View.VISIBLE);
        ((EditText) activity.findViewById(R.id.call_chat_edit_text)).setText("");
    }

    /**
     * Local candidates found after disconnect has dropped the signaling client are discarded.
     */
    public static void sendLocalIceCandidate(DirectCallActivity activity, IceCandidate candidate) {
        SignalingClient session = activity.callSession;
        if (session != null) {
            session.sendLocalIceCandidate(candidate);
        }
    }

    /**
     * Called from onLocalIceCandidates and forwards the array to the signaling client's
     * remove-candidates message.
     */
    public static void sendLocalIceCandidatesRemoved(DirectCallActivity activity, IceCandidate[] candidates) {
        SignalingClient session = activity.callSession;
        if (session != null) {
            session.sendRemoveCandidates(candidates);
        }
    }

    /**
     * Does nothing once disconnect has released either renderer. With v true, mainRelay draws
     * full-screen and chatRelay draws in the small view; with false it is the reverse. Mirroring
     * is turned on for whichever view mainRelay feeds.
     */
    void setSwappedFeeds(boolean v) {
        Logging.d("DIRECTCALL", "setSwappedFeeds: " + v);

        if (remoteRenderer != null && localRenderer != null) {
            swappedFeeds = v;
            mainRelay.setTarget(swappedFeeds ? remoteRenderer : localRenderer);
            chatRelay.setTarget(swappedFeeds ? localRenderer : remoteRenderer);
            remoteRenderer.setMirror(swappedFeeds);
            localRenderer.setMirror(!swappedFeeds);
        }
    }

    static void onUnsupportedNoticeConfirmed() {
    }

    /**
     * Always addressed to the static userCallNumber; intType is a DirectMessageType ordinal the
     * peer reads back.
     */
    static void sendCallMessage(int intType, String room, String msg) {
        XmppManager.getInstance().sendDirectMessage(userCallNumber, intType, room, msg);
    }

    /**
     * Syncs the adapter's highlighted filter with the stored preference before showing the panel.
     * Any exception is caught, including the one thrown when wizardList was never built because
     * the data channel is off.
     */
    public static void showWizardView(DirectCallActivity activity) {
        try {
            activity.currentFilter = FilterAssets.FilterType.NONE;
            if (AppUtils.hasSharedPref("lastFilterType")) {
                activity.currentFilter = FilterAssets.FilterType.valueOf(AppUtils.getSharedPrefStringOr("lastFilterType", FilterAssets.FilterType.NONE.name()));
            }
            ((WizardTabAdapter) activity.wizardList.getAdapter()).setFilterType(activity.currentFilter);
            activity.wizardList.getAdapter().notifyDataSetChanged();
            activity.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's cancel while ringing. The button is disabled so repeated taps do not send
     * repeated cancels, the peer is told in their language, and 1001 tears the call down.
     */
    public static void cancelCall(DirectCallActivity activity, View view) {
        view.setEnabled(false);
        activity.uiHandler.sendEmptyMessage(1005);
        activity.findViewById(R.id.camera_preview).setVisibility(View.GONE);
        sendCallMessage(AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_CANCEL.ordinal(), roomId, AppUtils.localizedResources(activity, new Locale(activity.languageCode)).getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
        activity.uiHandler.sendEmptyMessage(1001);
    }

    /**
     * Sends a report for the chosen reason: video and photo reports attach the stored JPEG bytes,
     * verbal abuse attaches nothing, and other codes send nothing. The dialog is always dismissed,
     * which also clears reporting through its dismiss listener.
     */
    public static void report(DirectCallActivity activity, String userId, String reportCode) {
        switch (reportCode) {
            case "IMPROPER_VIDEO":
                try {
                    activity.reportImproperContent("IMPROPER_VIDEO", activity.improperVideoBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.reporting = false;
                }
                break;
            case "IMPROPER_PHOTO":
                try {
                    activity.reportImproperContent("IMPROPER_PHOTO", activity.improperPhotoBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.reporting = false;
                }
                break;
            case "VERBAL_ABUSE": {
                RequestParams requestDoc = new RequestParams();
                requestDoc.put("reportCode", "VERBAL_ABUSE");
                ApiClient.getInstance();
                ApiClient.sendReport(userId, requestDoc, new VerbalAbuseReportResponseHandler(activity, activity, userId), null);
                break;
            }
            default:
                break;
        }
        activity.reportDialog.dismiss();
    }

    /**
     * Safe to call from signaling or peer threads; the error is handled on the UI thread.
     */
    private void disconnectWithErrorOnUi(String errorMessage) {
        DebugLog.logWarn();
        runOnUiThread(() -> disconnectWithErrorMessage(this, errorMessage));
    }

    /**
     * Lifts the sent-chat bubble by the list's measured height so the bubble is not hidden behind
     * the open list.
     */
    public static void showChatList(DirectCallActivity activity) {
        activity.findViewById(R.id.chatting_list_container).setVisibility(View.VISIBLE);
        activity.changeSendChatHeight(activity.findViewById(R.id.chatting_list_container).getMeasuredHeight());
    }

    /**
     * The receiver declines before answering. The reject message goes to the peer in their
     * language and the screen finishes directly instead of through disconnect.
     */
    public static void rejectIncomingCall(DirectCallActivity activity, View view) {
        view.setEnabled(false);
        activity.uiHandler.sendEmptyMessage(1005);
        activity.findViewById(R.id.camera_preview).setVisibility(View.GONE);
        sendCallMessage(AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), roomId, AppUtils.localizedResources(activity, new Locale(activity.languageCode)).getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
        activity.uiHandler.postDelayed(activity::finish, 0L);
    }

    /**
     * Fetches an emoticon, saves it under emoticonDir/CONTENT and posts 1008 with arg1 0 so
     * showWizard treats it as a file path. The file name comes from the Content-Disposition
     * header: the text after the last "filename=", without quotes or semicolons, then without any
     * directory part. For example, attachment; filename="a/b/x.webp" gives x.webp.
     */
    void downloadEmoticon(String itemId) {
        ApiClient.getInstance();
        ApiClient.getItemImage("EMOTICON", itemId, new ResponseHandler(this) {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] data) {
                String fileName = null;
                for (Header header : headers) {
                    if (header.getName().equals("Content-Disposition")) {
                        String val = header.getValue();
                        fileName = val.substring(val.lastIndexOf("filename=") + 9).replace("\"", "").replace(";", "");
                        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                        new StringBuilder().append("val : ").append(val).append(" file Name : ").append(fileName);
                        DebugLog.logInfo();
                    }
                }
                // Empty, "." or ".." names would resolve to the directory itself or its parent, so
                // the download is dropped.
                if (fileName != null && (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))) {
                    DebugLog.logWarn();
                    return;
                }
                String storagePath = FilterAssets.emoticonDir + File.separator + "CONTENT";
                AppUtils.saveBytesToFile(data, storagePath, fileName);
                String fullPath = storagePath + File.separator + fileName;
                Message message = new Message();
                message.what = 1008;
                message.obj = fullPath;
                message.arg1 = 0;
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Posted to the UI thread because its callers include the keyboard listener and disconnect.
     * The local video height is read when the runnable runs, so a later resize of the thumbnail is
     * picked up.
     */
    private void changeSendChatHeight(final int keyboardHeightInPx) {
        new StringBuilder().append("changeSendChatHeight ").append(keyboardHeightInPx);
        DebugLog.logTrace();
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setSendChatBottomMargin(keyboardHeightInPx, (RelativeLayout.LayoutParams) findViewById(R.id.call_send_chat_container).getLayoutParams(), dpToPx(20), findViewById(R.id.local_video_view).getLayoutParams().height);
            }
        });
    }

    /**
     * Disabling every tab and enabling only this one marks it as selected. The list is detached
     * first; if no filters are installed it stays empty.
     */
    public static void showFilterTab(DirectCallActivity activity) {
        activity.disableTabs();
        activity.findViewById(R.id.filter_tab_image).setEnabled(true);
        activity.wizardList.setAdapter(null);
        WizardTabAdapter adapter = activity.createFilterAdapter();
        if (adapter != null) {
            activity.wizardList.setAdapter(adapter);
            activity.wizardList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
        }
    }

    /**
     * Stops the ringing vibration and starts the call as non-initiator after a delay of 1000 ms
     * per mapped NAT port plus 500 ms. For example, three ports give 3500 ms, where the caller's
     * path waits 3000 ms for the same count.
     */
    public static void acceptCall(DirectCallActivity activity, View view) {
        view.setEnabled(false);
        Vibrator vibrator = activity.vibrator;
        if (vibrator != null) {
            vibrator.cancel();
        }
        int portSize = NatHelper.getInstance().getMappedCount();
        int delay = portSize * 1000 + 500;
        new StringBuilder().append("delayTime : ").append(delay).append(" , portSize : ").append(portSize);
        DebugLog.logDebug();
        activity.uiHandler.postDelayed(() -> activity.startCall(false), delay);
    }

    /**
     * Lists only emoticons whose content is already on disk, found through
     * FilterAssets.findContent. When none are, the list is left without an adapter. Choosing an
     * item is handled by the listener set below.
     */
    public static void showEmoticonTab(final DirectCallActivity activity) {
        activity.disableTabs();
        activity.findViewById(R.id.emotion_tab_image).setEnabled(true);
        RecyclerView list = activity.wizardList;
        WizardTabAdapter adapter = null;
        list.setAdapter(null);
        ArrayList<FilterItemElement> items = AppDatabase.getInstance().getFilterItems("EMOTICON");
        ArrayList<FilterItemElement> downloaded = new ArrayList<>();
        ArrayList<FilterItemElement> notDownloaded = new ArrayList<>();
        for (FilterItemElement element : items) {
            FilterAssets.getInstance();
            if (FilterAssets.findContent("EMOTICON", element.getItemId(), false)) {
                downloaded.add(element);
                continue;
            }
            notDownloaded.add(element);
        }
        if (!downloaded.isEmpty()) {
            String storagePath = FilterAssets.emoticonDir;
            WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(activity);
            builder.items = downloaded;
            builder.storagePath = storagePath;
            builder.contentType = "EMOTICON";
            builder.spanCount = activity.spanCount;
            builder.itemHeight = activity.itemHeight;
            // Sends the chosen emoticon to the peer and shows it here.
            builder.listener = new EmoticonItemActionListener(activity);
            adapter = builder.build();
        }
        if (adapter != null) {
            activity.wizardList.setAdapter(adapter);
            activity.wizardList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
        }
    }

    /**
     * startPreview posts this after each failure, so opening the camera is retried every second
     * until it works or onDestroy clears uiHandler.
     */
    public static void retryPreview(DirectCallActivity activity) {
        new StringBuilder().append(activity.hashCode()).append("\uce74\uba54\ub77c \uc0dd\uc131 \uc5d0\ub7ec, 1\ucd08 \ud6c4\uc5d0 \uc7ac\uc2e4\ud589");
        DebugLog.logWarn();
        activity.startPreview();
    }

    /**
     * Stops the preview and clears the camera callbacks before release, so no callback reaches a
     * released camera. The surface callback is removed and the view references dropped, so a later
     * surface cannot start a preview on its own.
     */
    static void releaseCamera(DirectCallActivity activity) {
        DebugLog.logError();
        Camera camera = activity.camera;
        if (camera != null) {
            camera.stopPreview();
            activity.camera.setPreviewCallback(null);
            activity.camera.setErrorCallback(null);
            activity.camera.release();
            activity.camera = null;
        }
        SurfaceHolder holder = activity.surfaceHolder;
        if (holder != null) {
            holder.removeCallback(activity.previewCallback);
            activity.cameraPreview = null;
            activity.surfaceHolder = null;
        }
    }

    /**
     * Each closed ad triggers a fresh load, so showInterstitialAd usually finds one ready.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * Returns null when no filters are installed, so callers keep an empty list. Choosing an item
     * maps its asset file name to a FilterType and, only when it differs from the current filter,
     * refreshes the grid, stores the choice in "lastFilterType" and applies it. Download requests
     * are ignored.
     */
    private WizardTabAdapter createFilterAdapter() {
        FilterAssets.getInstance();
        ArrayList<FilterItemElement> items = FilterAssets.loadFilterItems();
        if (items.size() == 0) {
            return null;
        }
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(this);
        builder.items = items;
        builder.storagePath = FilterAssets.filterDir;
        builder.contentType = "FILTER";
        builder.spanCount = spanCount;
        builder.itemHeight = itemHeight;
        builder.listener = new WizardTabAdapter.OnItemActionListener() {

            @Override
            public void onDownloadRequested(int position, String assetName) {
            }

            @Override
            public void onItemSelected(int position, String assetName) {
                FilterAssets.getInstance();
                // Only the part after the last slash is matched; "a/b/c" becomes "c".
                FilterAssets.FilterType type = FilterAssets.findFilterType(assetName.substring(assetName.lastIndexOf("/") + 1));
                if (DirectCallActivity.this.currentFilter != type) {
                    new StringBuilder().append("filter :").append(type.name());
                    DebugLog.logInfo();
                    DirectCallActivity.this.wizardList.getAdapter().notifyDataSetChanged();
                    DirectCallActivity.this.currentFilter = type;
                    AppUtils.putSharedString("lastFilterType", type.name());
                    DirectCallActivity.this.applyFilter(type);
                }
            }
        };
        return builder.build();
    }

    /**
     * Turns off all five tab images. Each tab handler then turns its own back on, so the enabled
     * state marks the active tab.
     */
    private void disableTabs() {
        findViewById(R.id.filter_tab_image).setEnabled(false);
        findViewById(R.id.overlay_tab_image).setEnabled(false);
        findViewById(R.id.loop_sticker_tab_image).setEnabled(false);
        findViewById(R.id.once_sticker_tab_image).setEnabled(false);
        findViewById(R.id.emotion_tab_image).setEnabled(false);
    }

    /**
     * Runs once permissions are in place. A caller shows the ringing screen with a cancel button
     * and starts the call as initiator after 1000 ms per mapped NAT port. A receiver shows the
     * camera preview with reject and accept buttons and vibrates. Any other type value leaves the
     * screen without a call.
     */
    private void startCallFlow() {
        if (callType.equals(callerRole)) {
            findViewById(R.id.remote_video_view).setVisibility(View.VISIBLE);
            findViewById(R.id.directcall_caller_container).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_directcall_cancel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    cancelCall(DirectCallActivity.this, view);
                }
            });
            int portSize = NatHelper.getInstance().getMappedCount();
            int delay = portSize * 1000;
            new StringBuilder().append("delayTime : ").append(delay).append(" , portSize : ").append(portSize);
            DebugLog.logDebug();
            uiHandler.postDelayed(() -> startCall(true), delay);
            return;
        }
        if (callType.equals(receiverRole)) {
            findViewById(R.id.directcall_reciever_container).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_preview).setVisibility(View.VISIBLE);
            bindPreviewSurface();
            findViewById(R.id.btn_directcall_reject).setOnClickListener(v -> rejectIncomingCall(this, v));
            findViewById(R.id.btn_directcall_connect).setOnClickListener(v -> acceptCall(this, v));
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrateOnRing();
        }
    }

    /**
     * The pattern is 0 ms wait, 1 s on, 1 s off; repeat index 0 loops it until acceptCall or
     * onDestroy cancels the vibrator. Silent mode does not vibrate.
     */
    private void vibrateOnRing() {
        switch (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_NORMAL:
                vibrator.vibrate(new long[]{0L, 1000L, 1000L}, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Plays the bundled like animation in the same overlay view as showWizard, anchored 50 dp
     * above the bottom instead of 100 dp below the top.
     */
    static void showLikeWizard(DirectCallActivity activity) {
        Uri uri = UriHelper.resourceUri(R.drawable.wizard_like);
        // Schedules the 1009 hide once the animation's own loops are done.
        BaseControllerListener<ImageInfo> listener = new LikeAnimationListener(activity);
        RelativeLayout parent = (RelativeLayout) activity.contentView.getParent();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, AppUtils.scaleInt(50, activity.getResources().getDisplayMetrics().density));
        parent.setLayoutParams(layoutParams);
        activity.contentView.setController(((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(activity.contentView.getController())).setControllerListener(listener).build());
        DebugLog.logTrace();
        activity.contentView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only after startCall has created callSession. It starts audio routing, stamps
     * startTime, asks the signaling client to join the room and arms the connect timeout.
     */
    private void startConnecting() {
        DebugLog.logWarn();
        if (callSession == null) {
            DebugLog.logWarn();
            return;
        }
        audioManagerHelper = CallAudioManager.create(this);
        DebugLog.logTrace();
        audioManagerHelper.start((device, devices) -> onAudioManagerDevicesChanged(device, devices));
        startTime = System.currentTimeMillis();
        callSession.connectToRoom();
        // Ends the call if nothing connects within 30 s, telling the peer it is cancelled.
        // onIceConnected and disconnect cancel this timer, so only a stalled setup reaches it.
        TimerTask timeoutTask = new ConnectTimeoutTask(this);
        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTask, 30000L);
    }

    /**
     * Runs its main body at most once. It hides every call widget and shows a progress view. If
     * the call had connected, it stores the duration in call history and tells MainActivity to
     * refresh. It then releases signaling, both renderers, audio and EGL. With a peer session
     * open, it only closes it, and finishing waits for onPeerConnectionClosed; without one it
     * finishes now.
     */
    static void disconnect(DirectCallActivity activity) {
        Timer timer = activity.timeoutTimer;
        if (timer != null) {
            timer.cancel();
        }
        if (!activity.uiClosed) {
            activity.uiClosed = true;
            try {
                activity.findViewById(R.id.remote_video_view).setVisibility(View.GONE);
                activity.findViewById(R.id.local_video_view).setVisibility(View.GONE);
                activity.findViewById(R.id.speaker_mute_switch).setVisibility(View.GONE);
                activity.findViewById(R.id.btn_disconnect).setVisibility(View.GONE);
                activity.findViewById(R.id.report_btn).setVisibility(View.GONE);
                activity.findViewById(R.id.btn_chat).setVisibility(View.GONE);
                activity.findViewById(R.id.btn_wizard).setVisibility(View.GONE);
                activity.findViewById(R.id.directcall_caller_container).setVisibility(View.GONE);
                activity.findViewById(R.id.directcall_reciever_container).setVisibility(View.GONE);
                activity.findViewById(R.id.connecting_text).setVisibility(View.GONE);
                activity.findViewById(R.id.chatting_list_container).setVisibility(View.GONE);
                activity.findViewById(R.id.call_recv_chat_container).setVisibility(View.GONE);
                activity.findViewById(R.id.call_send_chat_container).setVisibility(View.GONE);
                activity.findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
                activity.findViewById(R.id.call_content_view).setVisibility(View.GONE);
                activity.findViewById(R.id.user_profile_container).setVisibility(View.GONE);
                activity.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                activity.changeSendChatHeight(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            activity.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
            if (activity.callStarted && CacheManager.getInstance().containsKey(activity.getString(R.string.pref_direct_call_start_time))) {
                // The duration is split into hours, minutes and seconds. For example, 3,725,000 ms
                // gives 1 h, a remainder of 125,000 ms, 2 min and 5 s, which formats as
                // "01:02:05".
                long elapsed = System.currentTimeMillis() - (Long) CacheManager.getInstance().get(activity.getString(R.string.pref_direct_call_start_time));
                long remainder = elapsed - (int) elapsed / 3600000 * 3600000;
                long elapsedTotal = System.currentTimeMillis() - (Long) CacheManager.getInstance().get(activity.getString(R.string.pref_direct_call_start_time));
                int hours = (int) elapsedTotal / 3600000;
                long rest = elapsedTotal - 3600000 * hours;
                int minutes = (int) rest / 60000;
                String duration = String.format("%02d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf((int) (rest - 60000 * minutes) / 1000));
                new StringBuilder().append("duringTime : ").append(duration).append(" , ").append(remainder);
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
                ChatContent content = new ChatContent(false, 17, duration, time);
                // The stored row's last flag and the content's received flag are true only for the
                // receiver, so history can tell incoming calls from outgoing ones.
                if (activity.callType.equals(activity.callerRole)) {
                    AppDatabase.getInstance().insertDirectCall(userCallNumber, roomId, time, duration, false);
                } else if (activity.callType.equals(activity.receiverRole)) {
                    content.setRecved(true);
                    AppDatabase.getInstance().insertDirectCall(userCallNumber, roomId, time, duration, true);
                }
                // Same insert-or-update rule as saveCallEventChat: -25535 inserts a new last-chat
                // row, anything else updates the existing one.
                if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", userCallNumber) == -25535) {
                    AppDatabase.getInstance().insertLastChat(userCallNumber, content);
                } else {
                    AppDatabase.getInstance().updateLastChat(userCallNumber, content);
                }
                // MainActivity may be gone, so the refresh event for this contact is sent only
                // when an instance exists.
                MainActivity mainActivity = MainActivity.getInstance();
                HashMap<String, Object> map = new HashMap<>();
                map.put("userCallNumber", userCallNumber);
                if (mainActivity != null) {
                    mainActivity.dispatchToFragment(12, AppEvent.REFRESH, map);
                }
            }
            activity.resumedCall = false;
            SignalingClient session = activity.callSession;
            if (session != null) {
                // Clearing callSession makes the later description and candidate callbacks drop
                // their data instead of sending it.
                session.disconnectFromRoom();
                activity.callSession = null;
            }
            SurfaceViewRenderer local = activity.localRenderer;
            if (local != null) {
                local.release();
                activity.localRenderer = null;
            }
            SurfaceViewRenderer remote = activity.remoteRenderer;
            if (remote != null) {
                remote.release();
                activity.remoteRenderer = null;
            }
            CallAudioManager audioManager = activity.audioManagerHelper;
            if (audioManager != null) {
                try {
                    audioManager.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.audioManagerHelper = null;
            }
            EglBase egl = activity.eglBase;
            if (egl != null) {
                activity.eglBase.release();
            }
            ChatSession chat = activity.chatSession;
            if (chat != null) {
                chat.close();
                activity.chatSession = null;
                return;
            }
            activity.uiHandler.post(activity::finish);
        }
    }

    /**
     * Only the receiver binds the preview surface. The preview itself waits for surfaceCreated,
     * because the camera needs a live surface to draw on.
     */
    private void bindPreviewSurface() {
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
        surfaceHolder = cameraPreview.getHolder();
        surfaceHolder.addCallback(previewCallback);
    }

    /**
     * Called when a phone call rings in. The peer gets a reject message, result 2001 is set, and
     * 1001 tears the call down.
     */
    static void rejectCall(DirectCallActivity activity) {
        sendCallMessage(AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REJECT.ordinal(), roomId, AppUtils.localizedResources(activity, new Locale(activity.languageCode)).getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
        activity.setResult(2001);
        activity.uiHandler.sendEmptyMessage(1001);
    }

    /**
     * Opens camera id 1 and uses the supported preview size closest to the view's size, leaving
     * the default when none match. Rotation is set to 90 degrees for portrait, and the preview
     * draws into surfaceHolder. Any failure schedules retryPreview one second later.
     */
    private void startPreview() {
        new StringBuilder().append(hashCode()).append("PREVIEW startPreView");
        DebugLog.logError();
        try {
            camera = Camera.open(1);
            List supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
            if (supportedPreviewSizes != null) {
                Size findClosestSize = AppUtils.findClosestSize(supportedPreviewSizes, cameraPreview.getWidth(), cameraPreview.getHeight());
                if (findClosestSize != null) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setPreviewSize(findClosestSize.width, findClosestSize.height);
                    camera.setParameters(parameters);
                }
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // An opened camera is released, so the retry can open it again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    retryPreview(DirectCallActivity.this);
                }
            }, 1000L);
        }
    }

    /**
     * Builds the peer options from defaults in string resources. The resolution is split on spaces
     * and "x": "1280 x 720" gives width 1280 and height 720, and anything that is not two numbers
     * gives 0x0. The fps setting is split the same way and its first part is used only when there
     * are two parts, so "30 fps" gives 30. A data channel is requested when its preference is
     * true, which is the default.
     */
    private ChatSession.PeerParams buildPeerOptions() {
        boolean videoCallEnabled = Boolean.valueOf(getString(R.string.pref_videocall_default));
        String videoCodec = getString(R.string.pref_videocodec_default);
        String audioCodec = getString(R.string.pref_audiocodec_default);
        boolean hwCodec = Boolean.valueOf(getString(R.string.pref_hwcodec_default));
        boolean captureToTexture = Boolean.valueOf(getString(R.string.pref_capturetotexture_default));
        boolean noAudioProcessing = Boolean.valueOf(getString(R.string.pref_noaudioprocessing_default));
        boolean aecDump = Boolean.valueOf(getString(R.string.pref_aecdump_default));
        boolean useOpenSLES = Boolean.valueOf(getString(R.string.pref_opensles_default));
        boolean disableBuiltInAEC = Boolean.valueOf(getString(R.string.pref_disable_built_in_aec_default));
        boolean disableBuiltInAGC = Boolean.valueOf(getString(R.string.pref_disable_built_in_agc_default));
        boolean disableBuiltInNS = Boolean.valueOf(getString(R.string.pref_disable_built_in_ns_default));
        boolean enableLevelControl = Boolean.valueOf(getString(R.string.pref_enable_level_control_default));
        String resolution = getResources().getString(R.string.pref_resolution_default);
        String[] dimensions = resolution.split("[ x]+");
        int fps = 0;
        int videoWidth;
        int videoHeight;
        if (dimensions.length == 2) {
            try {
                videoHeight = Integer.parseInt(dimensions[1]);
                videoWidth = Integer.parseInt(dimensions[0]);
            } catch (NumberFormatException e) {
                new StringBuilder().append("Wrong video resolution setting: ").append(resolution);
                DebugLog.logWarn();
                videoWidth = 0;
                videoHeight = 0;
            }
        } else {
            videoWidth = 0;
            videoHeight = 0;
        }
        String fpsSetting = getString(R.string.pref_fps_default);
        String[] fpsParts = fpsSetting.split("[ x]+");
        ChatSession.DataChannelParams noDataChannel = null;
        if (fpsParts.length == 2) {
            try {
                // A parse failure leaves fps at 0, the same value used when the setting has no
                // second part.
                fps = Integer.parseInt(fpsParts[0]);
            } catch (NumberFormatException e) {
                new StringBuilder().append("Wrong camera fps setting: ").append(fpsSetting);
                DebugLog.logWarn();
            }
            return new ChatSession.PeerParams(videoCallEnabled, Boolean.valueOf(getString(R.string.pref_tracing_default)), videoWidth, videoHeight, fps, Integer.parseInt(getString(R.string.pref_startvideobitratevalue_default)), videoCodec, hwCodec, captureToTexture, Integer.parseInt(getResources().getString(R.string.pref_startaudiobitratevalue_default)), audioCodec, noAudioProcessing, aecDump, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, enableLevelControl, AppUtils.getSharedPrefBooleanOr(getString(R.string.pref_enable_datachannel_key), true).booleanValue() ? new ChatSession.DataChannelParams("") : noDataChannel);
        }
        AppUtils.getSharedPrefBooleanOr(getString(R.string.pref_enable_datachannel_key), true).booleanValue();
        return new ChatSession.PeerParams(videoCallEnabled, Boolean.valueOf(getString(R.string.pref_tracing_default)), videoWidth, videoHeight, 0, Integer.parseInt(getString(R.string.pref_startvideobitratevalue_default)), videoCodec, hwCodec, captureToTexture, Integer.parseInt(getResources().getString(R.string.pref_startaudiobitratevalue_default)), audioCodec, noAudioProcessing, aecDump, useOpenSLES, disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, enableLevelControl, AppUtils.getSharedPrefBooleanOr(getString(R.string.pref_enable_datachannel_key), true).booleanValue() ? new ChatSession.DataChannelParams("") : noDataChannel);
    }

    /**
     * Throws unless called on uiHandler's looper thread, which is the main thread.
     */
    static void checkIsOnMainThread(DirectCallActivity activity) {
        if (Thread.currentThread() != activity.uiHandler.getLooper().getThread()) {
            DebugLog.logWarn();
            throw new IllegalStateException("CallFragment method is not called on valid thread");
        }
        DebugLog.logWarn();
    }

    /**
     * Shows the ad only when one has finished loading; otherwise the call is ignored.
     */
    @Override
    public void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onMediaState(int state) {
    }

    /**
     * A negative index is ignored. With no itemId, the index picks a WizardIcon constant, and an
     * out-of-range index is ignored. "like" plays the like animation. Any other id is shown from
     * its downloaded .webp file when present, otherwise it is downloaded first. Every display goes
     * through uiHandler messages, so views are touched only on the UI thread.
     */
    @Override
    public void onShowIcon(int index, String itemId, String url) {
        if (index >= 0) {
            new StringBuilder().append("onShowIcon, ").append(index).append(" , ").append(itemId).append(" , ").append(url);
            DebugLog.logTrace();
            if (itemId == null) {
                WizardIcons.WizardIcon[] wizardIcons = WizardIcons.WizardIcon.values();
                if (index >= 0) {
                    new StringBuilder().append("onShowIcon, ").append(wizardIcons.length).append(" , ").append(index).append(" , ").append(index > wizardIcons.length - 1);
                    DebugLog.logTrace();
                    if (index <= wizardIcons.length - 1) {
                        Message message = new Message();
                        message.what = 1008;
                        message.arg1 = 1;
                        // The enum name travels in obj and arg1 1 tells showWizard to resolve it
                        // as an icon, not a file path.
                        message.obj = wizardIcons[index].name();
                        uiHandler.sendMessage(message);
                    }
                }
                return;
            }
            if (itemId.equals("like")) {
                try {
                    DebugLog.logTrace();
                    Message likeMessage = new Message();
                    likeMessage.what = 1010;
                    uiHandler.sendMessage(likeMessage);
                    return;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            }
            try {
                String contentDir = FilterAssets.emoticonDir + File.separator + "CONTENT";
                String iconPath = contentDir + File.separator + itemId + ".webp";
                if (new File(iconPath).exists()) {
                    new StringBuilder().append("onShowIcon, path : ").append(iconPath);
                    DebugLog.logTrace();
                    Message pathMessage = new Message();
                    pathMessage.what = 1008;
                    pathMessage.obj = iconPath;
                    pathMessage.arg1 = 0;
                    uiHandler.sendMessage(pathMessage);
                    return;
                }
                // The icon arrives on the session's thread, which has no looper for the HTTP
                // handler, so the download starts on the UI thread.
                runOnUiThread(() -> downloadEmoticon(itemId));
            } catch (NullPointerException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Stored on the UI thread, where every reader of callEventInfo runs, and the peer connection is
     * set up there: the initiator makes the offer, the other side answers a stored offer.
     */
    @Override
    public void onConnectedToRoom(SignalingClient.CallEventInfo eventInfo) {
        runOnUiThread(new DirectCallSessionTask(this, eventInfo));
    }

    @Override
    public void onError(String errorMessage) {
        // Signaling errors end the call the same way peer errors do.
        disconnectWithErrorOnUi(errorMessage);
    }

    @Override
    public void onChatReceived(String text, String translated) {
        // Removing the pending hide and scheduling a new one means each new message stays on
        // screen for a full 3 s.
        uiHandler.removeMessages(1007);
        uiHandler.post(() -> showReceivedChat(this, translated, text));
        uiHandler.sendEmptyMessageDelayed(1007, 3000L);
    }

    @Override
    public void onDirectCallRoom(String room, String offerId, String answerId) {
        new StringBuilder().append("onDirectRoomCallback. roomID:").append(room).append(", offerID:").append(offerId).append(", answerID:").append(answerId);
        DebugLog.logWarn();
        // The room from the signaling server replaces the one from the intent, so later cancel,
        // reject and history entries use it.
        roomId = room;
        // The request text carries this user's name and is built in the peer's language.
        String message = String.format(AppUtils.localizedResources(this, new Locale(languageCode)).getString(R.string.LN_CALL_RECV_CALL), AppConfig.currentUser.getUserName());
        if (callType.equals(callerRole) && !hasBeCutout) {
            sendCallMessage(AppConfig.DirectMessageType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal(), room, message);
        }
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate iceCandidate) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                addRemoteIceCandidate(DirectCallActivity.this, iceCandidate);
            }
        });
    }

    @Override
    public void onRemoteDescription(SessionDescription sessionDescription) {
        runOnUiThread(() -> setRemoteDescription(this, sessionDescription));
    }

    /**
     * Opens the signaling client in the given role and sets up the shared peer session. The
     * factory options must be set before init reads them.
     */
    public void startCall(boolean initiator) {
        findViewById(R.id.camera_preview).setVisibility(View.GONE);
        callSession = new WebSocketRTCClient(this, initiator);
        chatSession = ChatSession.getInstance();
        if (AppUtils.isWifiConnected(this)) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // On Wi-Fi, a network ignore mask is set in the factory options before init reads
            // them.
            options.networkIgnoreMask = 4;
            chatSession.factoryOptions = options;
        }
        chatSession.init(this, captureParams, this);
        startConnecting();
    }

    @Override
    public void onAudioVideoChanged(boolean z, String str, String str2) {
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                addRemoteIceCandidates(DirectCallActivity.this, iceCandidates);
            }
        });
    }

    @Override
    public void onKeyboardHeightChanged(int heightInPx) {
        new StringBuilder().append("onKeyboardHeightChanged in pixels: ").append(heightInPx);
        // A non-zero height means the keyboard is up: the text input is raised above it. Zero
        // means it closed: a visible input row is hidden and the sent bubble goes back to its
        // resting margin.
        if (heightInPx != 0) {
            uiHandler.post(() -> showChatTextContainer(this, heightInPx));
            return;
        }
        if (findViewById(R.id.call_chat_text_container).getVisibility() == View.VISIBLE) {
            findViewById(R.id.call_chat_text_container).setVisibility(View.GONE);
            changeSendChatHeight(0);
        }
    }

    @Override
    public void onPeerError(String errorMessage) {
        disconnectWithErrorOnUi(errorMessage);
    }

    void showChatMessage(String text, String translated) {
        // The bubble shows only when the session's featureFlags has the bit for the CHAT feature's
        // ordinal; for ordinal 0 that is mask 1.
        if ((chatSession.featureFlags & 1 << ChatSession.DataChannelParams.ChatFeature.CHAT.ordinal()) != 0) {
            uiHandler.removeMessages(1007);
            uiHandler.post(() -> showSentChat(this, text, translated));
            uiHandler.sendEmptyMessageDelayed(1007, 3000L);
        }
    }

    @Override
    public void onLocalIceCandidate(IceCandidate iceCandidate) {
        runOnUiThread(() -> sendLocalIceCandidate(this, iceCandidate));
    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {
        // The delay is taken on the calling thread before posting, so the logged value does not
        // include the wait for the UI thread.
        long delay = System.currentTimeMillis() - startTime;
        runOnUiThread(() -> sendLocalDescription(this, sessionDescription, delay));
    }

    @Override
    public void onLocalIceCandidates(IceCandidate[] iceCandidateArr) {
        runOnUiThread(() -> sendLocalIceCandidatesRemoved(this, iceCandidateArr));
    }

    @Override
    public int dpToPx(int dp) {
        // Truncates toward zero; 120 dp at density 2.75 gives 330 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void showIncomingCallTimer() {
    }

    /**
     * The peer session that disconnect closed is released; the screen closes now.
     */
    @Override
    public void onPeerConnectionClosed() {
        onCallFinish();
    }

    @Override
    public void onDataChannelOpened() {
    }

    /**
     * Failure, rejection and end of call all post 1005 and then 1001, so each one reaches
     * disconnect on the main looper.
     */
    @Override
    public void onCallFailed() {
        DebugLog.logWarn();
        uiHandler.sendEmptyMessage(1005);
        uiHandler.sendEmptyMessage(1001);
    }

    @Override
    public void onCallRejected() {
        DebugLog.logWarn();
        uiHandler.sendEmptyMessage(1005);
        uiHandler.sendEmptyMessage(1001);
    }

    @Override
    public void onConnected() {
        long delay = System.currentTimeMillis() - startTime;
        runOnUiThread(() -> onIceConnected(this, delay));
    }

    @Override
    public void onCallEnded() {
        DebugLog.logWarn();
        // The peer is no longer connected from here on.
        peerConnectedFlag = false;
        uiHandler.sendEmptyMessage(1005);
        uiHandler.sendEmptyMessage(1001);
    }

    @Override
    public void onCallFinish() {
        // Posted, so finish runs after messages already queued on uiHandler.
        uiHandler.post(this::finish);
    }

    /**
     * The other side left the room: the call ends as onCallEnded does.
     */
    @Override
    public void onChannelClose() {
        onCallEnded();
    }

    @Override
    public void onIceDisconnected() {
        // Losing ICE connectivity ends the call instead of waiting for it to reconnect.
        onCallEnded();
    }

    /**
     * The other side closed its data channel.
     */
    @Override
    public void onRemoteHangup() {
        onCallEnded();
    }

    @Override
    public void onMediaReady() {
    }

    @Override
    public void onCallStarted() {
    }

    /**
     * Random-match events; a direct call never searches.
     */
    @Override
    public void onSearchMatched(boolean initiator, String peerId, String room) {
    }

    @Override
    public void onSearchSkipped() {
    }

    @Override
    public void onMatchingTimeout() {
    }

    /**
     * Overriding without calling super keeps the back key from closing the screen, so a call ends
     * only through its own controls.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_call);
        loadInterstitialAd();
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The keyboard does not resize or pan the layout; KeyboardHeightProvider supplies the
        // height, and the chat views are placed by hand.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        findViewById(R.id.parent_view).setOnClickListener(v -> hideChatPanels(this));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // Unregistered in onDestroy; it handles home and recent-apps presses during the call.
        registerReceiver(closeDialogReceiver, intentFilter);
        DebugLog.logWarn();

        callType = getIntent().getStringExtra("type");
        userCallNumber = getIntent().getStringExtra("userCallNumber");
        roomId = getIntent().getStringExtra("roomId");
        new StringBuilder().append("init, roomId : ").append(roomId);
        DebugLog.logWarn();

        // A room already marked as cancelled closes the screen. finish is only posted, so the rest
        // of onCreate still runs before it takes effect.
        if (CacheManager.getInstance().containsKey("DirectCallCancel")) {
            String cancelledRoom = CacheManager.getInstance().getStringValue("DirectCallCancel");
            String room = roomId;
            if (room != null && room.equals(cancelledRoom)) {
                uiHandler.sendEmptyMessage(1005);
                uiHandler.post(this::finish);
            }
        }
        if (AppDatabase.getInstance().checkUserInTable("BeCutoutTable", userCallNumber) != -25535) {
            hasBeCutout = true;
        }
        // The peer must already be a stored user; their language code decides the language of
        // every message sent to them.
        userInfo = AppDatabase.getInstance().getUser(userCallNumber);
        languageCode = userInfo.getLanguageCode();
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // MainActivity calls these to cancel this room, switch to another call or end this
            // one. onDestroy clears the reference.
            mainActivity.directCallListener = new CallListener() {

                @Override
                public void cancelCall(String cancelledRoomId) {
                    // Only a cancel for this call's room closes the screen; cancels for other
                    // rooms are ignored.
                    if (roomId != null && roomId.equals(cancelledRoomId)) {
                        uiHandler.sendEmptyMessage(1005);
                        uiHandler.post(DirectCallActivity.this::finish);
                    }
                }

                /**
                 * Another direct call replaces this one: this call is torn down, and result 2001
                 * tells MainActivity to open the new one.
                 */
                @Override
                public void switchCall() {
                    setResult(2001);
                    new CallTeardownListener(DirectCallActivity.this).switchCall();
                }

                @Override
                public void endCall() {
                    // An end request from MainActivity goes through the normal 1001 teardown.
                    uiHandler.sendEmptyMessage(1005);
                    uiHandler.sendEmptyMessage(1001);
                }
            };
        }
        uiClosed = false;
        // renderCallbacks holds chatRelay, so frames sent to it reach whichever renderer
        // setSwappedFeeds chose.
        renderCallbacks.add(chatRelay);
        Logging.d("DIRECTCALL", "Creating capturer using camera1 API.");
        VideoCapturer capturer = createCapturer(new Camera1Enumerator(true));
        videoCapturer = capturer;

        // One EGL context is shared by both renderers; disconnect releases it after releasing the
        // renderers.
        eglBase = EglBase.create();
        localRenderer = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
        localRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localRenderer.setMirror(true);
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setEnableHardwareScaler(true);
        remoteRenderer = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
        remoteRenderer.init(eglBase.getEglBaseContext(), null);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remoteRenderer.setMirror(false);

        // Before connecting, mainRelay draws full-screen; onIceConnected swaps this back.
        setSwappedFeeds(true);
        captureParams = buildPeerOptions();

        contentView = (SimpleDraweeView) findViewById(R.id.call_content_view);
        findViewById(R.id.speaker_mute_switch).setOnClickListener(v -> toggleSpeaker(this, v));
        findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                uiHandler.sendEmptyMessage(1005);
                uiHandler.sendEmptyMessage(1001);
            }
        });
        findViewById(R.id.report_btn).setOnClickListener(v -> sendScreenshotReport(this));
        ((TextView) findViewById(R.id.preview_like_count)).setText(userInfo.getLikeItCount() != null ? userInfo.getLikeItCount() : "0");
        findViewById(R.id.btn_wizard).setOnClickListener(v -> showWizardView(this));
        chatAdapter = new MatchingChatListAdapter(this, getResources().getStringArray(R.array.matchingChatList));
        ListView listView = (ListView) findViewById(R.id.chatting_list);
        listView.setAdapter(chatAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onChatListItemClick(this, position));
        findViewById(R.id.translate_switch).setOnClickListener(v -> toggleTranslate(this, v));
        findViewById(R.id.btn_chat).setOnClickListener(v -> showChatList(this));
        // Sends the typed text, translated first when translation is on and the languages differ.
        findViewById(R.id.btn_send_message).setOnClickListener(new DirectCallSendListener(this));
        ((TextView) findViewById(R.id.preview_profile_name)).setText(userInfo.getUserName());
        ((TextView) findViewById(R.id.preview_profile_region_name)).setText(new Locale("", userInfo.getCountryCode()).getDisplayCountry(Locale.US));
        RadiusImageView profileImageView = (RadiusImageView) findViewById(R.id.preview_profile_img);
        // The same stored bytes show as the profile picture and are attached to an IMPROPER_PHOTO
        // report.
        improperPhotoBytes = AppDatabase.getInstance().getProfileImg(userCallNumber);
        byte[] bArr = improperPhotoBytes;
        if (bArr != null && bArr.length != 0) {
            profileBitmap = AppUtils.decodeThumbnail(bArr);
            profileImageView.setImageBitmap(profileBitmap);
        } else {
            Glide.with(this).load(Integer.valueOf(userInfo.getGenderCode().equals("F") ? R.drawable.img_profile_woman : R.drawable.img_profile_man)).fitCenter().into(profileImageView);
        }
        // The flag is looked up from the uppercased country code; valueOf throws if no constant
        // has that name.
        Glide.with(this).load(Integer.valueOf(CountryFlags.CountryFlag.valueOf(userInfo.getCountryCode().toUpperCase(Locale.US)).flagResId)).fitCenter().into((ImageView) findViewById(R.id.preview_profile_region_flag));
        // From Android M on, only missing permissions are requested with code 901, and
        // startCallFlow waits for the result. With nothing missing, or on older versions, the call
        // flow starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
            int audioPermission = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO");
            ArrayList<String> arrayList = new ArrayList<>();
            if (cameraPermission == PackageManager.PERMISSION_DENIED) {
                arrayList.add("android.permission.CAMERA");
            }
            if (audioPermission == PackageManager.PERMISSION_DENIED) {
                arrayList.add("android.permission.RECORD_AUDIO");
            }
            String[] strArr = new String[arrayList.size()];
            arrayList.toArray(strArr);
            if (strArr.length != 0) {
                requestPermissions(strArr, 901);
            } else {
                startCallFlow();
            }
        } else {
            startCallFlow();
        }
        // Translation is only possible when the two languages differ, so the switch is disabled
        // there and otherwise starts on.
        if (AppConfig.languageCode.equals(userInfo.getLanguageCode())) {
            findViewById(R.id.translate_switch).setEnabled(false);
            translateEnabled = false;
        } else {
            findViewById(R.id.translate_switch).setEnabled(true);
            findViewById(R.id.translate_switch).setSelected(true);
            translateEnabled = true;
        }
        Drawable upDrawable = getResources().getDrawable(R.drawable.chat_black_64_up);
        // An alpha of 102 out of 255 leaves the bubble backgrounds about 40 percent opaque.
        upDrawable.setAlpha(102);
        findViewById(R.id.call_recv_chat_container).setBackground(upDrawable);
        Drawable downDrawable = getResources().getDrawable(R.drawable.chat_black_64_down);
        downDrawable.setAlpha(102);
        findViewById(R.id.call_send_chat_container).setBackground(downDrawable);
        loadingDialog = new LoadingDialog(this);
        LoadingDialog dialog = loadingDialog;
        int color = getResources().getColor(R.color.colorPrimary);
        dialog.findViewById(R.id.loading_container).setBackgroundColor(color);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // A ringing phone call rejects and ends this call.
                    rejectCall(DirectCallActivity.this);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
        dataChannelEnabled = AppUtils.getSharedPrefBooleanOr(getString(R.string.pref_enable_datachannel_key), true);
        if (dataChannelEnabled) {
            DebugLog.logInfo();
            // Each wizard cell is a square a quarter of the screen wide; on a 1080 px screen that
            // is 270 px, with a 540 px list for the two rows.
            spanCount = getResources().getDisplayMetrics().widthPixels / 4;
            itemHeight = spanCount;
            wizardList = (RecyclerView) findViewById(R.id.test_wizard_view);
            wizardList.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));
            ((RelativeLayout.LayoutParams) wizardList.getLayoutParams()).height = itemHeight * 2;
            WizardTabAdapter tabAdapter = createFilterAdapter();
            if (tabAdapter != null) {
                wizardList.setAdapter(tabAdapter);
            }
            // The filter tab starts as the selected one.
            disableTabs();
            findViewById(R.id.filter_tab_image).setEnabled(true);
            findViewById(R.id.filter_tab).setOnClickListener(v -> showFilterTab(this));
            findViewById(R.id.emotion_tab).setOnClickListener(v -> showEmoticonTab(this));
        }
    }

    @Override
    public void onDestroy() {
        new StringBuilder().append("onDestroy , ").append(roomId);
        DebugLog.logWarn();
        KeyboardHeightProvider helper = keyboardHeightProvider;
        if (helper != null) {
            helper.stop();
            keyboardHeightProvider = null;
        }
        // Clears every pending message and posted runnable, including a delayed startCall, a
        // camera retry and scheduled chat hides, so none of them runs after destroy.
        uiHandler.removeCallbacksAndMessages(null);
        Bitmap bitmap = profileBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.directCallListener = null;
        }
        unregisterReceiver(closeDialogReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Result 2002 is set on every destroy.
        setResult(2002);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The friend-request dialog opens only when the new intent carries a non-blank
        // userCallNumber and a non-blank msg; other intents are ignored.
        if (intent != null && intent.getStringExtra("userCallNumber") != null && intent.getStringExtra("userCallNumber").trim().length() != 0 && intent.getStringExtra("msg") != null && intent.getStringExtra("msg").trim().length() != 0) {
            UserInfo user = AppDatabase.getInstance().getUser(intent.getStringExtra("userCallNumber"));
            String message = intent.getStringExtra("msg");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            // Accept and deny answer the request on the server first, then notify the sender.
            builder.setPositiveButton(getString(R.string.LN_ACCEPT), new FriendRequestAcceptListener(this, user));
            builder.setNegativeButton(getString(R.string.LN_DENY), new FriendRequestIgnoreListener(this, user));
            // Cancel only closes the dialog; the request stays unanswered.
            builder.setNeutralButton(getString(R.string.LN_CANCEL), (dialog, which) -> dialog.dismiss());
            builder.setMessage(message + "\n" + getString(R.string.LN_FRIEND_ACCEPT));
            builder.create().show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KeyboardHeightProvider helper = keyboardHeightProvider;
        if (helper != null) {
            // The listener is cleared before stopping so no late height change reaches this
            // activity while it is paused.
            helper.listener = null;
            helper.stop();
            keyboardHeightProvider = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 901) {
            boolean allGranted = true;
            int index = 0;
            // Each denied permission gets its own toast, camera or microphone.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (permissions[i].equals("android.permission.CAMERA")) {
                        AppUtils.showToastFromResource(this, R.string.LN_CALL_AUTH_CAM);
                    } else if (permissions[i].equals("android.permission.RECORD_AUDIO")) {
                        AppUtils.showToastFromResource(this, R.string.LN_CALL_AUTH_MIC);
                    }
                    allGranted = false;
                }
            }
            if (allGranted) {
                startCallFlow();
                return;
            }
            // The first required permission for which shouldShowRequestPermissionRationale returns
            // false gets a toast, and 1001 tears the call down. When both return true, the method
            // returns without starting the call or closing the screen.
            String[] required = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
            while (index < 2) {
                String permission = required[index];
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    index++;
                    continue;
                }
                if (permission.equals("android.permission.CAMERA")) {
                    AppUtils.showToastFromResource(this, R.string.LN_CALL_AUTH_CAM);
                } else if (permission.equals("android.permission.RECORD_AUDIO")) {
                    AppUtils.showToastFromResource(this, R.string.LN_CALL_AUTH_MIC);
                }
                if (loadingDialog != null) {
                    uiHandler.sendEmptyMessage(1005);
                }
                uiHandler.sendEmptyMessage(1001);
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after the home or recent-apps path has paused the session is the video source
        // restarted here.
        if (leftByHome) {
            resumedCall = true;
            ChatSession session = this.chatSession;
            if (session != null) {
                session.startVideoSource();
            }
        }
    }

    /**
     * Implemented as an anonymous class in onCreate and stored on MainActivity, which uses it to
     * control this call from outside.
     */
    public interface CallListener {
        void switchCall();

        void cancelCall(String roomId);

        void endCall();
    }
}
