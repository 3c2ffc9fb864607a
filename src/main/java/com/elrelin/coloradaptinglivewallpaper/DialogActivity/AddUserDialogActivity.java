/*
 * A dialog screen that looks up another user by call number, shows the result, and then starts or
 * answers a friend request. Search input goes through a letters-and-digits check to lookupFriend.
 * Its network callback stores the parsed user in friendUser and sends a numeric code to the
 * main-looper handler, which updates the views. Code 100 also fetches the avatar into avatarBytes,
 * and code 200 then displays it. resolveFriendStatus reads the locally stored relation to choose
 * among accepting a received request, requestFriendAction, and doing nothing. friendUser and
 * avatarBytes are shared across callbacks, so they must be set by a lookup before any friend
 * action runs.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddUserDialogActivity extends BaseDialogActivity {
    /**
     * The user from the most recent successful lookup response. It is null until a lookup parses,
     * and each later lookup replaces it even when the result is not addable. resolveFriendStatus
     * returns early while it is null.
     */
    UserInfo friendUser;
    RadiusImageView avatarView;
    /**
     * Profile image bytes for friendUser. They are null when no fetch has succeeded for the
     * current result. sendFriendRequest stores them only when they are non-null.
     */
    byte[] avatarBytes;
    private InputMethodManager inputMethodManager;
    private TextView searchResultView;
    private TextView friendNameView;

    ImageView clearButton;
    private ImageView searchButton;

    /**
     * Runs on the main looper, so every view change driven by a network callback happens on the UI
     * thread. Codes: 100 is an addable user, 101 is a failed lookup, 102 is an invalid call
     * number, 300 is already related or CUTOUT, 400 is SUSPEND, 500 is LEAVE, and 200 means the
     * avatar bytes are ready.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 200: {
                    // Skips the image load once the activity is finishing, so Glide is not asked
                    // to bind to a closing dialog.
                    if (!isFinishing()) {
                        Glide.with(AddUserDialogActivity.this)
                                .load(avatarBytes)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(avatarView);
                    }
                    break;
                }
                case 100: {
                    // Hides the status text and shows the found user's name in its place.
                    searchResultView.setVisibility(View.GONE);
                    friendNameView.setVisibility(View.VISIBLE);
                    friendNameView.setText(friendUser.getUserName());
                    ApiClient.getInstance();
                    // The profile image loads asynchronously. On success the bytes are kept in
                    // avatarBytes, which is also saved later with the friend, and message 200
                    // displays them. A previous search's bytes are dropped first.
                    avatarBytes = null;
                    ApiClient.getProfileImage(friendUser.getUserCallNumber(), new ResponseHandler(AddUserDialogActivity.this) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (responseBody != null) {
                                avatarBytes = responseBody;
                                Message message = new Message();
                                message.what = 200;
                                handler.sendMessage(message);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            // The fallback avatar depends on the gender code: "F" gets the woman
                            // image, and any other code gets the man image.
                            if (friendUser.getGenderCode().equals("F")) {
                                avatarView.setImageResource(R.drawable.img_profile_woman);
                            } else {
                                avatarView.setImageResource(R.drawable.img_profile_man);
                            }

                        }
                    });


                    // A search for one's own call number, which is also shown in my_id_view, still
                    // shows the profile, but the add button is disabled.
                    if (friendUser.getUserCallNumber().equals(AppConfig.userName)) {
                        findViewById(R.id.btn_add_user).setEnabled(false);
                    } else {
                        findViewById(R.id.btn_add_user).setEnabled(true);
                    }
                    // Only this case shows the add button. Every error case below sets it to
                    // INVISIBLE, which keeps its layout space.
                    findViewById(R.id.btn_add_user).setVisibility(View.VISIBLE);
                    break;
                }
                case 101: {
                    // Cases 101, 102, 300, 400 and 500 differ only in the message string. Each
                    // resets the avatar to the generic photo, hides the name, and shows the status
                    // text in its place.
                    try {
                        if (!isFinishing()) {
                            Glide.with((Activity) AddUserDialogActivity.this)
                                    .load(Integer.valueOf(R.drawable.img_photo))
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(avatarView);
                            searchResultView.setVisibility(View.VISIBLE);
                            friendNameView.setVisibility(View.GONE);
                            searchResultView.setText(getString(R.string.LN_FRIEND_NO_RESULT));
                            findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 102: {
                    try {
                        if (!isFinishing()) {
                            Glide.with((Activity) AddUserDialogActivity.this)
                                    .load(Integer.valueOf(R.drawable.img_photo))
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(avatarView);
                            searchResultView.setVisibility(View.VISIBLE);
                            friendNameView.setVisibility(View.GONE);
                            searchResultView.setText(getString(R.string.LN_FRIEND_VALID_CALLNUMBER));
                            findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 300: {
                    try {
                        if (!isFinishing()) {
                            Glide.with((Activity) AddUserDialogActivity.this)
                                    .load(Integer.valueOf(R.drawable.img_photo))
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(avatarView);
                            searchResultView.setVisibility(View.VISIBLE);
                            friendNameView.setVisibility(View.GONE);
                            searchResultView.setText(getString(R.string.LN_FRIEND_EXIT_FRIEND));
                            findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 400: {
                    try {
                        if (!isFinishing()) {
                            Glide.with((Activity) AddUserDialogActivity.this)
                                    .load(Integer.valueOf(R.drawable.img_photo))
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(avatarView);
                            searchResultView.setVisibility(View.VISIBLE);
                            friendNameView.setVisibility(View.GONE);
                            searchResultView.setText(getString(R.string.LN_FRIEND_STOP_USER));
                            findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 500: {
                    try {
                        if (!isFinishing()) {
                            Glide.with((Activity) AddUserDialogActivity.this)
                                    .load(Integer.valueOf(R.drawable.img_photo))
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .into(avatarView);
                            searchResultView.setVisibility(View.VISIBLE);
                            friendNameView.setVisibility(View.GONE);
                            searchResultView.setText(getString(R.string.LN_FRIEND_LEAVE_USER));
                            findViewById(R.id.btn_add_user).setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Picks the friend action from the relation status stored locally for friendUser. RECV answers
     * the other user's pending request with ACCEPT. IGNORE calls requestFriendAction(true), and no
     * stored row (-25535) calls requestFriendAction(false). Any other stored value does nothing
     * here; lookupFriend already reports such users with code 300, which hides the add button.
     */
    public static void resolveFriendStatus(final AddUserDialogActivity activity) {
        if (activity.friendUser == null) {
            return;
        }
        int relationStatus = AppDatabase.getInstance().getRelationStatus(activity.friendUser.getUserCallNumber());
        if (relationStatus == AppConfig.FriendAction.RECV.ordinal()) {
            // The server is told to accept by sending the enum name, not its ordinal, as
            // friendRequestStatusCode.
            RequestParams params = new RequestParams();
            params.put("friendRequestStatusCode", AppConfig.FriendAction.ACCEPT.name());
            ApiClient.getInstance();
            ApiClient.respondFriendRequest(activity.friendUser.getUserCallNumber(), params, new ResponseHandler(activity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    DebugLog.log();

                    // After the server accepts, the local row moves to ACCEPT and the friend's
                    // status code becomes NORMAL before anyone is notified.
                    AppDatabase.getInstance().updateRelationStatus(activity.friendUser.getUserCallNumber(), AppConfig.FriendAction.ACCEPT.ordinal());
                    FriendItem friend = AppDatabase.getInstance().getFriend(activity.friendUser.getUserCallNumber());
                    friend.setFriendStatusCode("NORMAL");
                    AppDatabase.getInstance().updateFriend(friend);

                    // The notification text is built from resources localized to the friend's
                    // language code, so the recipient reads it in their own language. It is
                    // formatted with the current user's name.
                    String withAdded = String.format(AppUtils.localizedResources(activity, new Locale(activity.friendUser.getLanguageCode())).getString(R.string.LN_FRIEND_RECV_ACCEPT), AppConfig.currentUser.getUserName());
                    AppConfig.FriendAction action = AppConfig.FriendAction.ACCEPT;
                    XmppManager.getInstance().sendAddFriendMessage(activity.friendUser.getUserCallNumber(), withAdded, action.ordinal());
                    if (action == AppConfig.FriendAction.ACCEPT) {
                        // The chat line stored on this device uses the device's own resources and
                        // the friend's name.
                        activity.appendChatMessage(String.format(activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), activity.friendUser.getUserName()));
                    } else if (action == AppConfig.FriendAction.IGNORE) {
                        activity.appendChatMessage(String.format(activity.getString(R.string.LN_FRIEND_REJECT_FRIEND), activity.friendUser.getUserName()));
                    }
                    // Tells fragment 11 of MainActivity about the new friend through
                    // AppEvent.ADD_USER and the call number. This step is skipped when no
                    // MainActivity instance exists.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("userCallNumber", activity.friendUser.getUserCallNumber());
                    MainActivity mainActivity = MainActivity.getInstance();
                    if (mainActivity != null) {
                        mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, params);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // 403 and 404 get specific toasts. Other failures show only what
                    // ResponseHandler.onFailure does.
                    if (statusCode == 403) {
                        AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_STOP_USER);
                    } else if (statusCode == 404) {
                        AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_LEAVE_USER);
                    }
                }
            });
            // The result and finish run as soon as the request is queued, not in a callback, so
            // the dialog closes before the response. The callbacks still use the captured activity
            // for strings, toasts and the database.
            activity.setResult(2011);
            activity.finish();
        } else if (relationStatus == AppConfig.FriendAction.IGNORE.ordinal()) {
            // true goes on to AddUserResultTask when the request succeeds.
            activity.requestFriendAction(true);
        } else if (relationStatus == -25535) {
            // -25535: no relation stored for this user
            activity.requestFriendAction(false);
        }
    }

    /**
     * Reads the typed call number and either looks it up or reports it invalid through code 102.
     * The keyboard is hidden in both cases. onSearchEditorAction follows the same steps for the
     * keyboard's search key.
     */
    public static void runSearch(final AddUserDialogActivity activity, final EditText text) {
        String callnumber = text.getText().toString();
        if (isValidCallNumber(callnumber)) {
            activity.lookupFriend(callnumber);
        } else {
            activity.handler.sendEmptyMessage(102);
        }
        activity.hideKeyboard();
    }

    /**
     * Records friendUser as a friend locally and notifies them. The relation is REQ for a new
     * request, or ACCEPT when ignoredAccept is true. Any exception is logged and swallowed, so a
     * failure partway leaves the earlier steps in place, for example a message sent but no rows
     * inserted.
     */
    public static void sendFriendRequest(AddUserDialogActivity activity, boolean ignoredAccept) {
        try {
            String userCallNumber = activity.friendUser.getUserCallNumber();
            FriendItem friendItem = new FriendItem();
            friendItem.setModDateGMT(activity.friendUser.getModDateGMT());
            friendItem.setFriendStatusCode("NORMAL");
            friendItem.setFriendUserCallNumber(userCallNumber);
            friendItem.setFriendUser(activity.friendUser);
            friendItem.setRelationStatus(AppConfig.FriendAction.REQ.ordinal());
            // Both notification texts come from resources in the friend's language and are
            // formatted with the current user's name.
            Resources userLanguageResources = AppUtils.localizedResources(activity, new Locale(activity.friendUser.getLanguageCode()));
            String message = String.format(userLanguageResources.getString(R.string.LN_FRIEND_RECV_FRIEND), AppConfig.currentUser.getUserName());

            if (ignoredAccept) {
                friendItem.setRelationStatus(AppConfig.FriendAction.ACCEPT.ordinal());
                message = String.format(userLanguageResources.getString(R.string.LN_FRIEND_RECV_ACCEPT), AppConfig.currentUser.getUserName());
            }

            // Only notify the user when they are not listed in BeCutoutTable
            Integer beCutout = AppDatabase.getInstance().checkUserInTable("BeCutoutTable", userCallNumber) != -25535 ? 1 : null;
            if (beCutout == null) {
                // The relation code sent over XMPP matches the one stored in friendItem: ACCEPT
                // when ignoredAccept is true, otherwise REQ.
                int relationStatus = (ignoredAccept) ? AppConfig.FriendAction.ACCEPT.ordinal() : AppConfig.FriendAction.REQ.ordinal();
                XmppManager.getInstance().sendAddFriendMessage(userCallNumber, message, relationStatus);
            }

            String username = activity.friendUser.getUserName();
            // The local chat line uses the device's language: an accepted text when ignoredAccept
            // is true, otherwise a sent-request text, each with the friend's name.
            String chatMessage = (ignoredAccept) ? String.format(activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), username) : String.format(activity.getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), username);
            activity.appendChatMessage(chatMessage);

            // The user row is written before the friend row that refers to it. The avatar is
            // written only when one was fetched for this result.
            AppDatabase.getInstance().insertUser(activity.friendUser);
            AppDatabase.getInstance().insertFriend(friendItem);
            if (activity.avatarBytes != null) {
                AppDatabase.getInstance().insertUserProfileImg(activity.friendUser.getUserCallNumber(), activity.avatarBytes);
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("userCallNumber", userCallNumber);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                // Fragment 11 gets ADD_USER and fragment 12 gets REFRESH, both with the call
                // number. Neither is notified when no MainActivity instance exists.
                mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, params);
                mainActivity.dispatchToFragment(12, AppEvent.REFRESH, params);
            }
        } catch (Exception e) {
            new StringBuilder().append("CATCH : ").append(e.toString());
            DebugLog.log();
            e.printStackTrace();
        }
    }

    /**
     * Sends a friend request for friendUser. On HTTP 200 it posts AddUserResultTask to the main
     * handler with the accept flag. 403 and 404 show the same toasts as in resolveFriendStatus.
     */
    private void requestFriendAction(final boolean accept) {
        DebugLog.log();
        ApiClient.getInstance();
        ApiClient.sendFriendRequest(friendUser.getUserCallNumber(), new ResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    handler.post(new AddUserResultTask(AddUserDialogActivity.this, accept));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                if (statusCode == 403) {
                    AppUtils.showToastFromResource(AddUserDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    AppUtils.showToastFromResource(AddUserDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
        // As in resolveFriendStatus, the dialog reports 2011 and closes without waiting for the
        // server.
        setResult(2011);
        finish();
    }

    /**
     * Reacts only to IME_ACTION_SEARCH; other editor actions are ignored. It returns false in
     * every case, so the action is not consumed and the editor's default handling still runs.
     */
    public static boolean onSearchEditorAction(AddUserDialogActivity activity, EditText text, int actionId) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String callnumber = text.getText().toString();
            if (isValidCallNumber(callnumber)) {
                activity.lookupFriend(callnumber);
            } else {
                activity.handler.sendEmptyMessage(102);
            }
            activity.hideKeyboard();
        }
        return false;
    }

    /**
     * Accepts only ASCII letters and digits. For example, "ab12" passes and "ab-12" gives code
     * 102. Because the pattern uses *, an empty string also matches and is sent on to
     * lookupFriend.
     */
    private static boolean isValidCallNumber(String s) {
        Matcher matcher = Pattern.compile("^[a-zA-Z0-9]*$").matcher(s);
        return matcher.matches();
    }

    /**
     * Stores a system-style chat entry under friendUser's call number. It then inserts or updates
     * that friend's LastChatHistory row, with -25535 meaning no row exists yet. friendUser must be
     * set first.
     */
    final void appendChatMessage(String str) {
        ChatContent chatContent = new ChatContent(false, 10, str);
        AppDatabase.getInstance().insertChat(friendUser.getUserCallNumber(), chatContent);
        if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", friendUser.getUserCallNumber()) == -25535) {
            AppDatabase.getInstance().insertLastChat(friendUser.getUserCallNumber(), chatContent);
        } else {
            AppDatabase.getInstance().updateLastChat(friendUser.getUserCallNumber(), chatContent);
        }
    }

    /**
     * Fetches the user by call number and parses the JSON body into friendUser. The account status
     * is checked first: SUSPEND gives 400, LEAVE gives 500, and CUTOUT gives 300. Otherwise the
     * stored relation decides. No row, IGNORE or RECV gives 100, because adding or accepting is
     * still possible. Anything else, such as REQ or ACCEPT, gives 300.
     */
    private void lookupFriend(String callnumber) {
        ApiClient.getInstance();
        ApiClient.getUser(callnumber, new ResponseHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String receivedJson = new String(responseBody);
                    new StringBuilder().append("CALL : ").append(receivedJson);
                    DebugLog.log();
                    friendUser = AppUtils.fromJson(receivedJson, UserInfo.class);
                    if (friendUser.getUserStatus().equals("SUSPEND")) {
                        handler.sendEmptyMessage(400);
                    } else if (friendUser.getUserStatus().equals("LEAVE")) {
                        handler.sendEmptyMessage(500);
                    } else if (friendUser.getUserStatus().equals("CUTOUT")) {
                        handler.sendEmptyMessage(300);
                    } else {
                        int relationStatus = AppDatabase.getInstance().getRelationStatus(friendUser.getUserCallNumber());
                        if (relationStatus != -25535 && relationStatus != AppConfig.FriendAction.IGNORE.ordinal() && relationStatus != AppConfig.FriendAction.RECV.ordinal()) {
                            handler.sendEmptyMessage(300);
                        } else {
                            handler.sendEmptyMessage(100);
                        }
                    }
                } catch (Exception e) {
                    // A parse or status error is only printed, so no message is sent and the views
                    // keep their previous state.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any failed lookup, whatever its status code, is shown as no result through code
                // 101.
                super.onFailure(statusCode, headers, responseBody, error);
                Message message = new Message();
                message.what = 101;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Uses the search button's window token, so it works only after onCreate has set searchButton.
     */
    public final void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.dialog_activity_add_user);
        // The dialog fills the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Tapping the background hides the keyboard.
        findViewById(R.id.layout_dialog_activity_add_user).setOnClickListener(new AddUserHideKeyboardClickListener(this));
        final EditText text = (EditText) findViewById(R.id.search_id);
        text.setOnEditorActionListener(new AddUserEditorActionListener(this, text));
        // The clear button's visibility follows the text length. Typing "a" into an empty field
        // leaves it hidden, because beforeTextChanged still sees length 0. Typing "b" next sees
        // length 1 and shows it. Deleting down to length 0 hides it again in afterTextChanged.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public final void afterTextChanged(Editable editable) {
                if (text.getText().toString().length() == 0) {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (text.getText().toString().length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        searchButton = (ImageView) findViewById(R.id.search_user_btn);
        searchButton.setOnClickListener(new AddUserSearchClickListener(this, text));
        // clearButton is assigned here, before any text change can reach the watcher above that
        // reads it.
        clearButton = (ImageView) findViewById(R.id.clear_text);
        clearButton.setOnClickListener(new ClearTextClickListener(text));
        searchResultView = (TextView) findViewById(R.id.search_result_view);
        friendNameView = (TextView) findViewById(R.id.friend_name_view);
        avatarView = (RadiusImageView) findViewById(R.id.friend_img_view);
        findViewById(R.id.btn_add_user).setOnClickListener(new AddUserButtonClickListener(this));
        findViewById(R.id.chat_title_back).setOnClickListener(new AddUserCloseListener(this));
        ((TextView) findViewById(R.id.my_id_view)).setText(AppConfig.userName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending codes and posted tasks, so nothing already queued when the dialog is
        // destroyed updates its views.
        handler.removeCallbacksAndMessages(null);
    }
}
