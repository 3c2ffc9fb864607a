/*
 * Shows, in a dialog-styled activity, the friends whose stored status code is "HIDE" or "CUTOUT",
 * depending on a flag read from CacheManager, and lets the user change each one's status on the
 * server and locally. onCreate builds userList from AppDatabase, starts image downloads for rows
 * that have no stored profile image, and hands the list to UserManageAdapter. The adapter's two
 * callbacks open a UserStateDialog, and its choices call ApiClient.updateFriend. When that
 * succeeds, the new code is written to AppDatabase and message 11 is sent to handler, which drops
 * the row and rechecks the empty view. Restoring a friend who was in a friend-request state can
 * also send an acceptance chat message through acceptFriendRequest.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.UserManageAdapter;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.UserStateDialog;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

/**
 * Per-instance list, adapter and handler hold the screen state; the name comparator is static and
 * shared by every instance.
 */
public class UserManageDialogActivity extends BaseDialogActivity {

    /**
     * Created once in onCreate and read by updateUserImage, updateEmptyState and the handler, so
     * none of those may run before onCreate assigns it.
     */
    private UserManageAdapter adapter;
    /**
     * Rows for the current mode, passed by reference to the adapter; updateUserImage changes and
     * re-sorts this same list in place and then notifies the adapter.
     */
    private ArrayList<UserListItem> userList;
    /**
     * Orders rows by user name using a Collator for the default locale, so names follow that
     * locale's rules instead of raw char codes. Because the comparator is static, one Collator
     * serves every instance of the activity.
     */
    private static final Comparator<UserListItem> userNameComparator = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(UserListItem user1, UserListItem user2) {
            // Only names are compared. Collections.sort is stable, so rows with equal names keep
            // their insertion order, and that order comes from HashMap iteration, which is
            // unspecified.
            return collator.compare(user1.getUserName(), user2.getUserName());
        }
    };

    /**
     * Builds the list for the current mode, wires the adapter callbacks, sets the mode-specific
     * texts, then sorts and shows the list. Sorting and updateEmptyState run last because both
     * need the fully built list and the attached adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        setContentView(R.layout.dialog_activity_user_manage);

        // The same key is used to look up both the friend and its stored image in profileMap, so
        // the two maps must be keyed alike.
        HashMap<String, FriendItem> friendMap = AppDatabase.getInstance().getFriendsWithUsers();
        // The cast unboxes a Boolean, so CASH_KEY_MANAGE_TYPE must hold a non-null Boolean before
        // this activity starts. True selects hidden friends and false selects cut-out friends; the
        // same flag later picks the title, the empty-state texts and the adapter mode.
        boolean isHiddenType = (boolean) CacheManager.getInstance().get(CashKey.CASH_KEY_MANAGE_TYPE);

        userList = new ArrayList<>();

        HashMap<String, byte[]> profileMap = AppDatabase.getInstance().getProfileImages();
        // The loop visits keys in unspecified HashMap order; the sort at the end of onCreate sets
        // the order the user sees.
        for (String key : friendMap.keySet()) {
            FriendItem friendItem = friendMap.get(key);
            byte[] userProfile = profileMap.get(key);

            // Only exact codes match: in hidden mode a friend must carry "HIDE", otherwise
            // "CUTOUT", and any other code such as "NORMAL" is skipped. equals is called on the
            // stored code, so a friend whose code is null would throw a NullPointerException here.
            if (isHiddenType) {
                if (friendItem.getFriendStatusCode().equals("HIDE")) {
                    if (userProfile != null) {
                        userList.add(new UserListItem(userProfile, friendItem));
                    } else {
                        // The row is added with a null image so it shows at once; loadUserImage's
                        // callback fills the image in later through updateUserImage.
                        userList.add(new UserListItem(null, friendItem));

                        //PROFILE 이미지 요청
                        loadUserImage(friendItem.getFriendUserCallNumber());
                    }
                }
            } else {
                if (friendItem.getFriendStatusCode().equals("CUTOUT")) {
                    if (userProfile != null) {
                        userList.add(new UserListItem(userProfile, friendItem));
                    } else {
                        userList.add(new UserListItem(null, friendItem));
                        loadUserImage(friendItem.getFriendUserCallNumber());
                    }
                }
            }
        }
        // isHiddenType is passed on to the adapter. Each callback below first writes a state type
        // to the cache and then opens a UserStateDialog, and only that dialog's callbacks change
        // anything.
        adapter = new UserManageAdapter(this, userList, isHiddenType, new UserManageAdapter.UserManageListener() {
            @Override
            public void onPrimaryAction(final String userName, final String callNumber) {
                // Written before the dialog is built, so any reader of CASH_KEY_USER_STATE_TYPE
                // sees the cutout value while this dialog is open. In this dialog only
                // onRestoreRequested acts.
                CacheManager.getInstance().put(CashKey.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_CUTOUT");
                new UserStateDialog(UserManageDialogActivity.this, userName, new UserStateDialog.UserStateListener() {
                    @Override
                    public void onCutoutRequested() {
                        //nothing
                    }

                    // The way a cut-out friend is restored depends on the locally stored relation
                    // status. IGNORE or RECV first asks whether to send a friend request; any
                    // other status is set straight back to NORMAL.
                    @Override
                    public void onRestoreRequested() {
                        //IGNORE,RECV Cutout Release
                        final FriendItem item = AppDatabase.getInstance().getFriend(callNumber);
                        // Relation status is stored as a FriendAction ordinal, so reordering that
                        // enum would change which stored values match here.
                        if (item.getRelationStatus() == AppConfig.FriendAction.IGNORE.ordinal()
                                || item.getRelationStatus() == AppConfig.FriendAction.RECV.ordinal()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(UserManageDialogActivity.this);
                            // The localized template gets the friend's user name as its only
                            // format argument.
                            String dialogMessage = String.format(UserManageDialogActivity.this.getString(R.string.LN_SETTING_CUTOUT_RELEASE), userName);
                            builder.setMessage(dialogMessage);
                            // Choosing to add sends a friend request first. The change to NORMAL
                            // and the acceptance message start only when that request answers with
                            // status 200.
                            builder.setPositiveButton(UserManageDialogActivity.this.getString(R.string.LN_FRIEND_ADD),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String activeUserCallNumber = item.getFriendUserCallNumber();
                                            DebugLog.trace();
                                            ApiClient.getInstance();
                                            ApiClient.sendFriendRequest(item.getFriendUserCallNumber(), new ResponseHandler(UserManageDialogActivity.this) {
                                                @Override
                                                public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
                                                    // Any other status that reaches onSuccess is
                                                    // ignored, so neither the server status nor the
                                                    // local status changes.
                                                    if (statusCode == 200) {
                                                        // 상태정보 변경
                                                        final String friendStatus = "NORMAL";
                                                        new StringBuilder().append("friendStatusChange : ").append(activeUserCallNumber).append(" , ").append(friendStatus);
                                                        DebugLog.debug();
                                                        RequestParams p = new RequestParams();
                                                        p.put("friendStatusCode", friendStatus);
                                                        ApiClient.getInstance();
                                                        // Nested inside the friend-request success, so a
                                                        // failed request never changes the status.
                                                        ApiClient.updateFriend(activeUserCallNumber, p, new ResponseHandler(UserManageDialogActivity.this) {
                                                            @Override
                                                            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                                                // The local write and the row removal share one try
                                                                // block. If any step throws, the exception is
                                                                // printed and the row stays in the list, even though
                                                                // the server has already accepted the new status.
                                                                try {
                                                                    FriendItem friendItem = AppDatabase.getInstance().getFriend(activeUserCallNumber);
                                                                    friendItem.setFriendStatusCode(friendStatus);
                                                                    AppDatabase.getInstance().updateFriend(friendItem);

                                                                    // 목록에서 제거
                                                                    Message message = new Message();
                                                                    // 11 is the code the handler's switch uses for row
                                                                    // removal; the two values must stay equal.
                                                                    message.what = 11;
                                                                    message.obj = activeUserCallNumber;
                                                                    handler.sendMessage(message);

                                                                    // 친구목록 REFRESH
                                                                    if (friendStatus.equals("NORMAL")) {
                                                                        // Posted to the same handler after the removal
                                                                        // message, and the handler runs messages in order,
                                                                        // so the row leaves this list before MainActivity
                                                                        // receives ADD_USER. When MainActivity.getInstance
                                                                        // returns null, nothing is dispatched.
                                                                        handler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                HashMap<String, Object> param = new HashMap<>();
                                                                                param.put("userCallNumber", activeUserCallNumber);
                                                                                MainActivity mainActivity = MainActivity.getInstance();
                                                                                if (mainActivity != null) {
                                                                                    mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, param);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                } catch (Exception e) {
                                                                    new StringBuilder().append("CATCH : ").append(e.toString());
                                                                    DebugLog.trace();
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                            // A failed update leaves both the server status and
                                                            // the local status as they were, and the row stays.
                                                            // Nothing happens beyond the base class's failure
                                                            // handling.
                                                            @Override
                                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                                super.onFailure(statusCode, headers, responseBody, error);
                                                                DebugLog.debug();
                                                            }
                                                        });
                                                        //CHAT 친구요청 받았던 상대에게 친구수락 메시지 전송
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                acceptFriendRequest(UserManageDialogActivity.this, activeUserCallNumber);
                                                            }
                                                        });
                                                    }
                                                }

                                                // 403 and 404 each show their own toast. Other
                                                // failure codes show nothing beyond the base class's
                                                // handling, and no status is changed.
                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    super.onFailure(statusCode, headers, responseBody, error);
                                                    if(statusCode == 403) {
                                                        AppUtils.showToastFromResource(UserManageDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                                                    } else if(statusCode == 404) {
                                                        AppUtils.showToastFromResource(UserManageDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                                                    }
                                                }
                                            });
                                        }
                                    });
                            // Cancelling still changes the server status, to "NONE". The friend
                            // then leaves this cut-out list without becoming a friend again.
                            builder.setNegativeButton(UserManageDialogActivity.this.getString(R.string.LN_CANCEL),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            final String activeUserCallNumber = callNumber;
                                            final String friendStatus = "NONE";
                                            // 상태를 NONE으로 변경
                                            new StringBuilder().append("friendStatusChange : ").append(activeUserCallNumber).append(" , ").append(friendStatus);
                                            DebugLog.debug();
                                            RequestParams p = new RequestParams();
                                            p.put("friendStatusCode", friendStatus);
                                            ApiClient.getInstance();
                                            ApiClient.updateFriend(activeUserCallNumber, p, new ResponseHandler(UserManageDialogActivity.this) {
                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                                    try {
                                                        FriendItem friendItem = AppDatabase.getInstance().getFriend(activeUserCallNumber);
                                                        friendItem.setFriendStatusCode(friendStatus);
                                                        AppDatabase.getInstance().updateFriend(friendItem);

                                                        // 목록에서 제거
                                                        Message message = new Message();
                                                        message.what = 11;
                                                        message.obj = activeUserCallNumber;
                                                        handler.sendMessage(message);

                                                        // 친구목록 REFRESH
                                                        if (friendStatus.equals("NORMAL")) {
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    HashMap<String, Object> param = new HashMap<>();
                                                                    param.put("userCallNumber", activeUserCallNumber);
                                                                    MainActivity mainActivity = MainActivity.getInstance();
                                                                    if (mainActivity != null) {
                                                                        mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, param);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        new StringBuilder().append("CATCH : ").append(e.toString());
                                                        DebugLog.trace();
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                    super.onFailure(statusCode, headers, responseBody, error);
                                                    DebugLog.debug();
                                                }
                                            });
                                        }
                                    });
                            // Shown without a title bar; the message itself carries the friend's
                            // name.
                            AlertDialog dialog = builder.create();
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.show();
                        } else {
                            // For any relation status other than IGNORE or RECV, for example
                            // ACCEPT, no question is asked. The status goes straight to NORMAL,
                            // and no friend request or acceptance message is sent.
                            final String activeUserCallNumber = callNumber;
                            final String friendStatus = "NORMAL";
                            new StringBuilder().append("friendStatusChange : ").append(activeUserCallNumber).append(" , ").append(friendStatus);
                            DebugLog.debug();
                            RequestParams p = new RequestParams();
                            p.put("friendStatusCode", friendStatus);
                            ApiClient.getInstance();
                            ApiClient.updateFriend(activeUserCallNumber, p, new ResponseHandler(UserManageDialogActivity.this) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                    try {
                                        FriendItem friendItem = AppDatabase.getInstance().getFriend(activeUserCallNumber);
                                        friendItem.setFriendStatusCode(friendStatus);
                                        AppDatabase.getInstance().updateFriend(friendItem);

                                        // 목록에서 제거
                                        Message message = new Message();
                                        message.what = 11;
                                        message.obj = activeUserCallNumber;
                                        handler.sendMessage(message);

                                        // True because friendStatus is "NORMAL", so after the row
                                        // is removed the main screen receives ADD_USER for this
                                        // call number.
                                        if (friendStatus.equals("NORMAL")) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    HashMap<String, Object> param = new HashMap<>();
                                                    param.put("userCallNumber", activeUserCallNumber);
                                                    MainActivity mainActivity = MainActivity.getInstance();
                                                    if (mainActivity != null) {
                                                        mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, param);
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        new StringBuilder().append("CATCH : ").append(e.toString());
                                        DebugLog.trace();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    super.onFailure(statusCode, headers, responseBody, error);
                                    DebugLog.debug();
                                }
                            });
                        }
                    }

                    @Override
                    public void onHideRequested() {
                        //nothing
                    }
                }).show();
            }

            @Override
            public void onSecondaryAction(final String userName, final String callNumber) {
                // Writes the hide state type. From this dialog a hidden friend can be cut out or
                // restored to normal, and onHideRequested does nothing.
                CacheManager.getInstance().put(CashKey.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_HIDE");
                new UserStateDialog(UserManageDialogActivity.this, userName, new UserStateDialog.UserStateListener() {
                    @Override
                    public void onCutoutRequested() {
                        // Moves a hidden friend to cut out. The server status and the local status
                        // both become "CUTOUT" and the row leaves this list; the friend will show
                        // up in the cut-out list the next time onCreate runs in that mode, because
                        // the filter there reads the stored code.
                        final String activeUserCallNumber = callNumber;
                        final String friendStatus = "CUTOUT";
                        // CUTOUT USER 상태정보변경
                        new StringBuilder().append("friendStatusChange : ").append(activeUserCallNumber).append(" , ").append(friendStatus);
                        DebugLog.debug();
                        RequestParams p = new RequestParams();
                        p.put("friendStatusCode", friendStatus);
                        ApiClient.getInstance();
                        ApiClient.updateFriend(activeUserCallNumber, p, new ResponseHandler(UserManageDialogActivity.this) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                try {
                                    FriendItem friendItem = AppDatabase.getInstance().getFriend(activeUserCallNumber);
                                    friendItem.setFriendStatusCode(friendStatus);
                                    AppDatabase.getInstance().updateFriend(friendItem);

                                    // 목록에서 제거
                                    Message message = new Message();
                                    message.what = 11;
                                    message.obj = activeUserCallNumber;
                                    handler.sendMessage(message);

                                    // False for "CUTOUT", so the main friend list gets no ADD_USER
                                    // event from a cut-out.
                                    if (friendStatus.equals("NORMAL")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                HashMap<String, Object> param = new HashMap<>();
                                                param.put("userCallNumber", activeUserCallNumber);
                                                MainActivity mainActivity = MainActivity.getInstance();
                                                if (mainActivity != null) {
                                                    mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, param);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    new StringBuilder().append("CATCH : ").append(e.toString());
                                    DebugLog.trace();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                                DebugLog.debug();
                            }
                        });
                    }

                    @Override
                    public void onRestoreRequested() {
                        // Unlike restoring a cut-out friend, unhiding skips the relation-status
                        // check and sends no acceptance message. It only sets "NORMAL" and then
                        // tells the main screen to add the user.
                        final String activeUserCallNumber = callNumber;
                        final String friendStatus = "NORMAL";
                        // UNHIDE USER 상태정보변경
                        new StringBuilder().append("friendStatusChange : ").append(activeUserCallNumber).append(" , ").append(friendStatus);
                        DebugLog.debug();
                        RequestParams p = new RequestParams();
                        p.put("friendStatusCode", friendStatus);
                        ApiClient.getInstance();
                        ApiClient.updateFriend(activeUserCallNumber, p, new ResponseHandler(UserManageDialogActivity.this) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                                try {
                                    FriendItem friendItem = AppDatabase.getInstance().getFriend(activeUserCallNumber);
                                    friendItem.setFriendStatusCode(friendStatus);
                                    AppDatabase.getInstance().updateFriend(friendItem);

                                    // 목록에서 제거
                                    Message message = new Message();
                                    message.what = 11;
                                    message.obj = activeUserCallNumber;
                                    handler.sendMessage(message);

                                    if (friendStatus.equals("NORMAL")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                HashMap<String, Object> param = new HashMap<>();
                                                param.put("userCallNumber", activeUserCallNumber);
                                                MainActivity mainActivity = MainActivity.getInstance();
                                                if (mainActivity != null) {
                                                    mainActivity.dispatchToFragment(11, AppEvent.ADD_USER, param);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    new StringBuilder().append("CATCH : ").append(e.toString());
                                    DebugLog.trace();
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                super.onFailure(statusCode, headers, responseBody, error);
                                DebugLog.debug();
                            }
                        });
                    }

                    @Override
                    public void onHideRequested() {
                        //nothing
                    }
                }).show();
            }
        });

        // The flag read in onCreate selects the title, the empty-state image and the empty-state
        // text, so each mode shows its own wording.
        TextView titleText = (TextView) findViewById(R.id.title_text);
        ImageView noFriendsImage = (ImageView) findViewById(R.id.no_friends_img);
        TextView noFriendsText = (TextView) findViewById(R.id.no_friends_text);
        int noFriendsTextResId;

        if (isHiddenType) {
            titleText.setText(getString(R.string.LN_SETTING_FRIEND_HIDDEN));
            noFriendsImage.setImageResource(R.drawable.bfriends_no);
            noFriendsTextResId = R.string.LN_SETTING_FRIEND_HIDDEN_NONE;
        } else {
            titleText.setText(getString(R.string.LN_SETTING_FRIEND_CUTOUT));
            noFriendsImage.setImageResource(R.drawable.xfriends_no);
            noFriendsTextResId = R.string.LN_SETTING_FRIEND_CUTOUT_NONE;
        }

        noFriendsText.setText(noFriendsTextResId);

        ((ListView) findViewById(R.id.user_container)).setAdapter(adapter);
        // Closing simply finishes the activity. Status changes already sent to the server are not
        // undone.
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserManageDialogActivity.this.finish();
            }
        });

        // The sort runs after setAdapter, so notifyDataSetChanged is needed to redraw in the new
        // order. Images that arrive later are sorted the same way in updateUserImage.
        Collections.sort(userList, userNameComparator);
        adapter.notifyDataSetChanged();
        // Decides whether the list or the empty view is visible. The handler runs it again after
        // each removal.
        updateEmptyState();
    }

    /**
     * Shows exactly one of the no_friends view and the list, based on adapter.getCount(): with
     * zero rows the empty view is VISIBLE and the list is GONE, otherwise the reverse.
     */
    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            findViewById(R.id.no_friends).setVisibility(View.VISIBLE);
            findViewById(R.id.user_container).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_friends).setVisibility(View.GONE);
            findViewById(R.id.user_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloads one friend's profile image, stores it under the call number and then updates the
     * matching row. It is called from onCreate before the adapter exists; the post defers
     * updateUserImage onto the handler's thread, so it cannot run until onCreate has returned and
     * adapter is set.
     */
    private void loadUserImage(final String callNumber) {
        ApiClient.getInstance();
        ApiClient.getProfileImage(callNumber, new ResponseHandler(this) {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, final byte[] responseBody) {
                // A null body stores nothing, and the row keeps its null image.
                if (responseBody != null) {
                    final String key = callNumber;
                    // Stored before the UI update, so getProfileImages already holds the image the
                    // next time the list is built and no new download is needed.
                    AppDatabase.getInstance().insertUserProfileImg(key, responseBody);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateUserImage(UserManageDialogActivity.this, key, responseBody);
                        }
                    });
                }
            }

            // On failure nothing is retried, and the row keeps its null image until the activity
            // is created again.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Sets the image on the first row whose call number equals key, then re-sorts and redraws. If
     * no row matches, for example because the row was already removed, the list is still re-sorted
     * and the adapter notified. Being static, it reaches the list and adapter only through the
     * passed activity.
     */
    public static void updateUserImage(UserManageDialogActivity activity, String key, byte[] imageBackup) {
        for (int i = 0; i < activity.userList.size(); i++) {
            UserListItem userListItem = activity.userList.get(i);
            if (userListItem.getFriendItem().getFriendUserCallNumber().equals(key)) {
                userListItem.setUserImage(imageBackup);
                activity.userList.set(i, userListItem);
                // Stops at the first match, so if two rows had the same call number only the
                // earlier one in the current order would get the image.
                break;
            }
        }
        Collections.sort(activity.userList, userNameComparator);
        activity.adapter.notifyDataSetChanged();
    }

    /**
     * Records locally that a friend request from receiverCallNumber was accepted. It may send an
     * XMPP acceptance message, writes a chat line and a last-chat entry, sets the relation to
     * ACCEPT and asks the main screen to refresh. Any exception stops the remaining steps, so
     * earlier writes stay and later ones are skipped.
     */
    public static void acceptFriendRequest(UserManageDialogActivity activity, String receiverCallNumber) {
        try {
            UserInfo userInfo = AppDatabase.getInstance().getUser(receiverCallNumber);
            // The outgoing text is localized for the receiver, not for this device: the receiver's
            // stored language code builds a Locale and a context whose resources resolve in that
            // language.
            Locale locale = new Locale(userInfo.getLanguageCode());
            Context context = AppUtils.localizedContext(activity, locale);
            // Formatted with this user's own name, read from AppConfig.currentUser, because the
            // text is meant for the other side.
            String sendMsg = String.format(context.getString(R.string.LN_FRIEND_RECV_ACCEPT), AppConfig.currentUser.getUserName());
            // The XMPP message is sent only when checkUserInTable on BeCutoutTable returns -25535.
            // Any other return value skips sending, but the local chat and relation updates below
            // still run.
            int hasBlock = AppDatabase.getInstance().checkUserInTable("BeCutoutTable", receiverCallNumber);
            if (hasBlock == -25535) {
                // 메시지 전송
                XmppManager.getInstance().sendAddFriendMessage(receiverCallNumber, sendMsg, AppConfig.FriendAction.ACCEPT.ordinal());
            }
            // 채팅 DB insert
            String firstChatContent = String.format(activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), userInfo.getUserName());
            // The local chat line uses the activity's own resources and the friend's name, while
            // the outgoing message used the friend's language and this user's name.
            ChatContent content = new ChatContent(false, 10, firstChatContent);
            // 채팅기록 저장
            AppDatabase.getInstance().insertChat(receiverCallNumber, content);
            // LastChatHistory에 채팅기록 저장
            hasBlock = AppDatabase.getInstance().checkUserInTable("LastChatHistory", receiverCallNumber);
            // The same -25535 return value from LastChatHistory selects insertLastChat; any other
            // value selects updateLastChat.
            if (hasBlock == -25535) {
                AppDatabase.getInstance().insertLastChat(receiverCallNumber, content);
            } else {
                AppDatabase.getInstance().updateLastChat(receiverCallNumber, content);
            }
            // 친구명부 갱신
            AppDatabase.getInstance().updateRelationStatus(receiverCallNumber, AppConfig.FriendAction.ACCEPT.ordinal());
            // The relation status is updated before this dispatch, so any refresh triggered by
            // code 12 reads the ACCEPT value. The dispatch is skipped when no MainActivity
            // instance exists.
            HashMap<String, Object> param = new HashMap<>();
            param.put("userCallNumber", receiverCallNumber);
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                mainActivity.dispatchToFragment(12, AppEvent.REFRESH, param);
            }

        } catch (Exception e) {
            new StringBuilder().append("CATCH : ").append(e.toString());
            DebugLog.trace();
            e.printStackTrace();
        }
    }

    /**
     * Created in a field initializer on the thread that constructs the activity, so it is bound to
     * that thread's Looper, and every message and post in this class runs there, one after
     * another.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 11: {
                    // obj must be non-null; every sender here puts the call number string in it.
                    String key = message.obj.toString();
                    // getCount() is read again on each pass, so the loop bound shrinks as rows are
                    // removed.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        UserListItem userListItem = adapter.getUserItem(i);
                        if (key.equals(userListItem.getFriendItem().getFriendUserCallNumber())) {
                            // Each match is removed and the empty state is rechecked at once, so
                            // removing the last row brings up the no_friends view.
                            adapter.remove(userListItem);
                            adapter.notifyDataSetChanged();
                            updateEmptyState();
                        }
                    }
                    break;
                }
            }
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing for a plain Handler.
            return false;
        }
    });
}
