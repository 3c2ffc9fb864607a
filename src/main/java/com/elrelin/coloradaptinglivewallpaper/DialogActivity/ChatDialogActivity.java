/*
 * Runs a one-to-one chat screen for the partner named by the userCallNumber intent extra. It loads
 * stored history from AppDatabase, pages older rows in as the list nears its top, and receives
 * live messages through a callback registered with MainActivity. Outgoing text is optionally
 * translated through ApiClient, then stored, appended and sent over XMPP; picked images are
 * downscaled, saved under AppConfig.contentDirectory, stored and uploaded, and the returned file
 * id is sent as an XMPP file message. Received messages, sent text and saved images reach the list
 * through uiHandler, where what code 100 appends a record and 101 stores and uploads a saved
 * image. A side drawer holds the translation and alarm switches and two exit actions, and a banner
 * accepts or rejects a pending friend request.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags;
import com.elrelin.coloradaptinglivewallpaper.Others.RadiusImageView;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.ChatMessageAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.DeleteOptionDialog;
import com.elrelin.coloradaptinglivewallpaper.dialog.FullImageDialog;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.network.FileTransferClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.loopj.android.http.RequestParams;
import com.yalantis.ucrop.util.FileUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.ChatManager;
import org.json.JSONObject;

/**
 * The screen finishes with result code 2021 from the back key or title back button and 2022 from
 * either drawer exit action, and every result carries userCallNumber and an isEmpty flag taken
 * from the adapter.
 */
public class ChatDialogActivity extends BaseActivity {
    InputMethodManager inputMethodManager;
    private ListView chatListView;
    ChatMessageAdapter chatAdapter;
    UserInfo userInfo;
    EditText messageEditText;
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set true in initComponent when the BeCutoutTable lookup returns anything other than -25535.
     * While true, sendXmppMessage still stores and shows the text but skips the XMPP send, and
     * onActivityResult refuses image and file sends with a toast.
     */
    private boolean cutoutBlocked;
    /**
     * Guards the disconnect in closeDialogReceiver so repeated home or recent-apps events
     * disconnect only once; onResume clears it only when it finds the connection down and starts a
     * reconnect.
     */
    private boolean homeKeyPressed;
    /**
     * Mirrors the translate switch; the send button translates only while this is true and the
     * partner has a language code different from the current user's.
     */
    boolean translateEnabled;
    /**
     * The partner's call number from the launching intent; it keys every database query, the XMPP
     * address and each result intent.
     */
    String userCallNumber;
    /**
     * Initial alarm state read from the stored friend record; it stays false when that record
     * holds anything other than "true" or "false".
     */
    private boolean alarmEnabled;
    /**
     * Number of rows in the adapter after the last history load; the scroll listener doubles it to
     * form the size argument of the next getChatHistory call.
     */
    private int loadedCount;
    /**
     * Set for the duration of one history load so the scroll callback does not start another load
     * while rows are being inserted.
     */
    private boolean loadingHistory;

    /**
     * Receives chat and file events through MainActivity and forwards only those from this
     * screen's partner to uiHandler as what code 100, so the adapter changes on the thread that
     * owns uiHandler.
     */
    private final MainActivity.ChatCallback messageListener = new MainActivity.ChatCallback() {
        @Override
        public final void onChatMessage(String senderCallNumber, String message) {
            if (senderCallNumber.equals(userCallNumber)) {
                Message chatMsg = new Message();
                chatMsg.what = 100;
                // The first ChatContent argument is true for records built from received data and
                // false for ones this device sends; type 10 is a text record.
                chatMsg.obj = new ChatContent(true, 10, message);
                uiHandler.sendMessage(chatMsg);
            }
        }

        @Override
        public final void onFileReceived(String senderCallNumber, String fileUuid, int fileType) {
            if (senderCallNumber.equals(userCallNumber)) {
                Message chatMsg = new Message();
                chatMsg.what = 100;
                // For files the record type is the fileType sent by the peer, and the message text
                // holds the file's UUID instead of readable text.
                chatMsg.obj = new ChatContent(true, fileType, fileUuid);
                uiHandler.sendMessage(chatMsg);
            }
        }

        @Override
        public final String getUserCallNumber() {
            return userCallNumber;
        }
    };
    /**
     * Watches ACTION_CLOSE_SYSTEM_DIALOGS and, when the reason extra is "homekey" or "recentapps",
     * drops the XMPP connection asynchronously; onResume reconnects when homeKeyPressed is still
     * set.
     */
    private BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    // Broadcasts without a reason extra are ignored, so other dialog-closing
                    // events leave the connection alone.
                    String reason = intent.getStringExtra("reason");
                    if (reason != null) {
                        DebugLog.logTrace();
                        if (reason.equals("homekey") || reason.equals("recentapps")) {
                            if (!homeKeyPressed) {
                                homeKeyPressed = true;
                                DebugLog.logTrace();
                                // The disconnect only runs when the manager exists and reports a
                                // live connection, so a missing or closed connection is left as
                                // is.
                                if (XmppManager.getInstance() != null && XmppManager.getInstance().isConnected()) {
                                    XmppManager.getInstance().disconnectAsync();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Created in a field initializer without a Looper argument, so it binds to the thread that
     * constructs the activity; background work such as sendImageFile posts here to touch the
     * adapter and database on that thread. Unknown what codes are ignored.
     */
    final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                // append a chat message to the list
                case 100: {
                    ChatContent chatRec = (ChatContent) msg.obj;
                    DebugLog.logTrace();
                    // The record is appended at the end, after any history rows loaded earlier.
                    chatAdapter.add(chatRec);
                    chatAdapter.notifyDataSetChanged();
                    DebugLog.logDebug();
                    // Selecting the position equal to the count scrolls the list to its last row
                    // so the new record is visible.
                    chatListView.setSelection(chatAdapter.getCount());
                    break;
                }
                // resized image is ready: show, store and upload it
                case 101: {
                    String path = (String) msg.obj;
                    // Only the file name is stored in the type-11 record. The full path is rebuilt
                    // as AppConfig.contentDirectory + "/" + name when the image is opened.
                    final String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
                    DebugLog.logDebug();
                    ChatContent chatRec = (new ChatContent(false, 11, fileName));
                    chatAdapter.add(chatRec);
                    chatAdapter.notifyDataSetChanged();
                    DebugLog.logDebug();
                    chatListView.setSelection(chatAdapter.getCount());

                    // The same insert-or-update on LastChatHistory is repeated wherever a record
                    // is added: a -25535 result from checkUserInTable inserts a new last-chat row,
                    // any other result updates the existing one.
                    AppDatabase.getInstance().insertChat(userCallNumber, chatRec);
                    if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", userCallNumber) == -25535)
                        AppDatabase.getInstance().insertLastChat(userCallNumber, chatRec);
                    else
                        AppDatabase.getInstance().updateLastChat(userCallNumber, chatRec);
                    // The upload starts only after the record is stored, so the local history
                    // holds the image even if the upload then fails.
                    uploadFile(path, AppConfig.TransferType.TRANS_TYPE_IMAGE.ordinal());
                    break;
                }
            }
            // Returning false tells Handler that the callback did not consume the message, so
            // Handler's own handleMessage also runs.
            return false;
        }
    });
    /**
     * Dispatches all buttons and the alarm switch of the screen and drawer by view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_send_message: {
                    final String message = messageEditText.getText().toString();
                    // An empty input is ignored; the field is cleared before any network work so
                    // the user can type again while a translation is pending.
                    if (!message.equals("")) {
                        messageEditText.setText("");
                        String srcLang;
                        String tgtLang = null;
                        try {
                            // If the current user's language cannot be read, the text is sent
                            // untranslated and the case ends at the following break.
                            srcLang = AppConfig.currentUser.getLanguageCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendXmppMessage(userCallNumber, message);
                            break;
                        }
                        // A failure here leaves tgtLang null, which then never equals srcLang, so
                        // translation still goes ahead when the switch is on.
                        try {
                            tgtLang = userInfo.getLanguageCode();
                        } catch (Exception e) {
                            // target language stays null
                        }
                        // Translation is skipped when the sender's language is unknown, both
                        // languages match, or the switch is off. Example: srcLang "ko", tgtLang
                        // "en" and the switch on send the text to translateText; with tgtLang "ko"
                        // the text is sent as typed.
                        if (srcLang == null || srcLang.equals(tgtLang) || !translateEnabled) {
                            // 번역 필요하지 않은 경우
                            sendXmppMessage(userCallNumber, message);
                        } else {
                            // The request is asynchronous, so the message is stored and sent only
                            // inside onSuccess, after the response arrives.
                            ApiClient.getInstance().translateText(message, tgtLang, new ResponseHandler(ChatDialogActivity.this) {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response_data) {
                                    try {
                                        // Reads data.translations[0].translatedText from the JSON
                                        // body; any missing key or malformed body throws into the
                                        // catch below.
                                        String translated_data = new JSONObject(new String(response_data)).getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
                                        DebugLog.logDebug();

                                        if (translated_data.equals(message)) {
                                            sendXmppMessage(userCallNumber, message);
                                        } else {
                                            sendXmppMessage(userCallNumber, message + "\u11a0" + translated_data);
                                        }
                                    } catch (Exception e) {
                                        // On a parse failure the stack trace is printed and no
                                        // message is stored or sent; the input field was already
                                        // cleared.
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        }
                    }
                    break;
                }
                case R.id.bound_content_send: {
                    toggleSendContainer();
                    break;
                }
                case R.id.send_content_image: {
                    pickImage();
                    break;
                }
                case R.id.send_content_file: {
                    pickFile();
                    break;
                }
                case R.id.slide_menu_back_btn: {
                    // Asks for confirmation before leaving; only the positive button finishes the
                    // activity.
                    final AlertDialog.Builder alterBox = new AlertDialog.Builder(ChatDialogActivity.this);
                    alterBox.setCancelable(true);
                    alterBox.setPositiveButton(getString(R.string.LN_CHAT_EXIT), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.putExtra("userCallNumber", userCallNumber);
                            // The isEmpty extra here is the negation of the adapter's isEmpty, so
                            // it is true when the list holds rows; the back paths put the
                            // adapter's value directly.
                            intent.putExtra("isEmpty", !chatAdapter.isEmpty());
                            // Result code 2022 marks an exit through the drawer, in contrast with
                            // 2021 from back navigation.
                            setResult(2022, intent);
                            finish();
                        }
                    });
                    alterBox.setNegativeButton(getString(R.string.LN_CANCEL), ChatDismissListener.INSTANCE);
                    alterBox.setMessage(getString(R.string.LN_CHAT_EXIT_MSG));

                    alterBox.create().show();
                    break;
                }
                case R.id.slide_menu_back_with_cutout: {
                    final AlertDialog.Builder alterBox = new AlertDialog.Builder(ChatDialogActivity.this);
                    alterBox.setCancelable(true);
                    alterBox.setPositiveButton(getString(R.string.LN_CHAT_EXIT), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Before finishing, the main screen receives an AppEvent.CUTOUT event
                            // with code 11 and the partner number; when no MainActivity instance
                            // exists the event is skipped but the activity still finishes.
                            final HashMap<String, Object> param = new HashMap<String, Object>();
                            param.put("userCallNumber", userCallNumber);
                            MainActivity instance = MainActivity.getInstance();
                            if (instance != null) {
                                instance.dispatchToFragment(11, AppEvent.CUTOUT, param);
                            }

                            Intent intent = new Intent();
                            intent.putExtra("userCallNumber", userCallNumber);
                            intent.putExtra("isEmpty", !chatAdapter.isEmpty());
                            setResult(2022, intent);
                            finish();
                        }
                    });
                    alterBox.setNegativeButton(getString(R.string.LN_CANCEL), ChatDismissListener.INSTANCE);
                    alterBox.setMessage(getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));

                    alterBox.create().show();
                    break;
                }
                case R.id.alarm_switch: {
                    // By the time onClick runs the switch has already toggled, so isChecked is the
                    // new state the user asked for.
                    final Switch alarmSw = (Switch) view;
                    final boolean enable = alarmSw.isChecked();
                    RequestParams params = new RequestParams();
                    // The server receives the state as the literal strings "true" or "false", the
                    // same strings stored in the friend record and read back in initComponent.
                    params.put("alarm", enable ? "true" : "false");

                    ApiClient.getInstance().updateFriendAlarm(userCallNumber, params, new ResponseHandler(ChatDialogActivity.this) {
                        @Override
                        public final void onSuccess(int statusCode, Header[] headers, byte[] response_data) {
                            DebugLog.logDebug();
                            // The local friend record is changed only after the server accepts the
                            // new alarm state.
                            FriendItem friend = AppDatabase.getInstance().getFriend(userCallNumber);
                            friend.setAlarm(enable ? "true" : "false");
                            AppDatabase.getInstance().updateFriend(friend);
                        }

                        @Override
                        public final void onFailure(int statusCode, Header[] headers, byte[] response_data, Throwable t) {
                            super.onFailure(statusCode, headers, response_data, t);
                            // Only a 403 status shows a toast here; other failures are left to the
                            // base ResponseHandler.onFailure call.
                            if (statusCode == 403) {
                                Toast.makeText(ChatDialogActivity.this, getString(R.string.LN_LOGIN_NETWORK_BAD), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                }
                case R.id.chat_title_back: {
                    // Unlike the drawer exits, this path puts the adapter's isEmpty value
                    // unchanged and uses result code 2021, the same as onBackPressed.
                    Intent intent = new Intent();
                    intent.putExtra("userCallNumber", userCallNumber);
                    intent.putExtra("isEmpty", chatAdapter.isEmpty());
                    setResult(2021, intent);
                    finish();
                    break;
                }
                case R.id.chat_title_menu: {
                    // The drawer slides in from the end edge; its listener disables the message
                    // field while it is open.
                    drawerLayout.openDrawer(GravityCompat.END);
                    break;
                }

            }
        }
    };
    /**
     * Pages older history into the top of the list when the first visible row is within the first
     * three rows.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A call with no visible rows happens before the list is laid out, so nothing is
            // loaded then.
            if (visibleItemCount == 0) {
                return;
            }
            // load older history when scrolled near the top
            if (firstVisibleItem < 3 && loadingHistory == false) {
                // historyLock is declared after this listener, but field initializers all run
                // during construction, before any scroll callback can fire.
                synchronized (historyLock) {
                    loadingHistory = true;
                    // The first argument is the number of rows already shown and the second is
                    // twice loadedCount. Example: after the initial page of 50 rows the first top
                    // scroll calls getChatHistory(50, 100, number).
                    final ArrayList<ChatContent> arrayList = AppDatabase.getInstance().getChatHistory(totalItemCount, loadedCount * 2, userCallNumber);
                    if (!arrayList.isEmpty()) {
                        // Walking the list backwards and inserting each row at index 0 leaves the
                        // rows at the top in the same order the query returned them.
                        for (int i = arrayList.size() - 1; i >= 0; i--) {
                            ChatContent chatRec = arrayList.get(i);
                            // Types 15 and 16 store no usable text, so their message is replaced
                            // with the cancel or reject string from this app's resources before
                            // display.
                            if (chatRec.getType() == 15) {
                                chatRec.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
                            } else if (chatRec.getType() == 16) {
                                chatRec.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                            }
                            chatAdapter.insert(chatRec, 0);
                        }
                        // Selecting the count of inserted rows keeps the row that was at the top
                        // before the load in view instead of jumping to the new first row.
                        chatListView.setSelection(arrayList.size());
                        // After the load loadedCount equals the whole adapter size, so each later
                        // request asks for about twice as many rows as are shown.
                        loadedCount = chatAdapter.getCount();
                    }
                    // When the query returns nothing the flag is still cleared, so a later scroll
                    // near the top queries again.
                    loadingHistory = false;
                }
            }

        }
    };

    private final Object historyLock = new Object();

    /**
     * Opens the partner's profile screen, passing the partner number and isChat true so the
     * profile knows it was opened from a chat.
     */
    public static void openUserProfile(final ChatDialogActivity context) {
        Intent intent = new Intent(context, UserProfileDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("userCallNumber", context.userCallNumber);
        intent.putExtra("isChat", true);
        context.startActivity(intent);
    }

    static void onExitCancelled() {
    }

    /**
     * Builds a resized, correctly rotated JPEG copy of the picked image and posts its path to
     * uiHandler as what code 101; it decodes and writes files, so it is meant to run off the main
     * thread.
     */
    public static void sendImageFile(final ChatDialogActivity context, final String path) {
        String result = path;
        // Downscale images above about one megapixel and apply the EXIF rotation before sending.
        int values[] = AppUtils.getImageSize(result);
        Bitmap bitmapResized = null;
        Bitmap bitmap = null;
        int bitmapWidth = values[0];
        int bitmapHeight = values[1];
        // The limit is 1024 * 1000 = 1,024,000 pixels, counted from the size returned by
        // AppUtils.getImageSize.
        if (bitmapWidth * bitmapHeight > 1024 * 1000) {
            DebugLog.logTrace();
            // The scale targets the pixel limit. Example: a 2000x1500 image gives margine =
            // 1,024,000 / 3,000,000 ≈ 0.341, whose square root ≈ 0.584, so newWidth ≈ 1168 and
            // newHeight ≈ 876.
            double margine = 1024000f / (bitmapWidth * bitmapHeight);
            float newWidth = (float) Math.sqrt(margine) * bitmapWidth;
            float newHeight = (float) Math.sqrt(margine) * bitmapHeight;

            final int heightRatio = Math.round((float) bitmapHeight / newHeight);
            final int widthRatio = Math.round((float) bitmapWidth / newWidth);

            // The smaller of the two rounded ratios becomes the decoder's inSampleSize. Continuing
            // the example, both ratios round 1.71 to 2, so the decoder loads the image at about
            // 1000x750.
            int inSampleSize = heightRatio;
            if (heightRatio >= widthRatio) {
                inSampleSize = widthRatio;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inPurgeable = true;
            options.inDither = true;
            bitmap = BitmapFactory.decodeFile(result, options);
            // When EXIF rotation is needed, the rotated bitmap keeps the sampled size and is not
            // scaled to newWidth and newHeight; only the unrotated case goes through
            // createScaledBitmap.
            int rotationAngle = AppUtils.getExifRotation(result);
            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                // Rotating about the bitmap centre with createBitmap and filtering on produces a
                // new bitmap whose width and height swap for 90 and 270 degree angles.
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmapResized = rotatedBitmap;
            } else {
                bitmapResized = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
            }
        } else {
            // Small images are decoded at full size; a file that cannot be decoded ends the method
            // with nothing saved or posted.
            bitmap = BitmapFactory.decodeFile(result);
            if (bitmap == null) {
                return;

            }
            int rotationAngle = AppUtils.getExifRotation(result);
            if (rotationAngle != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmapResized = rotatedBitmap;
            } else {
                bitmapResized = bitmap;
            }
        }
        // Only the last path segment is kept, so images with the same file name from different
        // folders overwrite one another in the content directory.
        final String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
        // The content directory is created on first use, before the bitmap is saved into it.
        if (new File(AppConfig.contentDirectory).exists() == false) {
            new File(AppConfig.contentDirectory).mkdirs();
            DebugLog.logTrace();
        }
        // The copy is always written as JPEG under the AppConfig.contentDirectory directory with the
        // original file name. The image click handler rebuilds the same path from that name.
        final String mResizedPath = AppConfig.contentDirectory + "/" + fileName;
        // The copy is always JPEG, whatever the source format, even if the name keeps another
        // extension.
        AppUtils.saveBitmap(mResizedPath, bitmapResized, Bitmap.CompressFormat.JPEG);
        // Both bitmaps are recycled once saved; in the small unrotated case they are the same
        // object.
        bitmap.recycle();
        bitmapResized.recycle();

        Message message = new Message();
        message.what = 101;
        message.obj = mResizedPath;
        // The path is handed to the UI thread through uiHandler, which stores the record and
        // starts the upload there.
        context.uiHandler.sendMessage(message);
    }

    /**
     * Stores an outgoing text record, keeps LastChatHistory current, and appends the record to the
     * list through uiHandler as what code 100.
     */
    private void addOutgoingMessage(final String mineMsg) {
        ChatContent chatRec = (new ChatContent(false, 10, mineMsg));
        AppDatabase.getInstance().insertChat(userCallNumber, chatRec);

        if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", userCallNumber) == -25535)
            AppDatabase.getInstance().insertLastChat(userCallNumber, chatRec);
        else
            AppDatabase.getInstance().updateLastChat(userCallNumber, chatRec);

        Message message = new Message();
        message.what = 100;
        message.obj = chatRec;
        uiHandler.sendMessage(message);
    }

    /**
     * The message is always stored and shown locally first, even when nothing is sent because the
     * partner is blocked or the connection is down.
     */
    private void sendXmppMessage(final String userCallNumber, final String message) {
        addOutgoingMessage(message);
        if (!cutoutBlocked) {
            XmppManager xmppManager = XmppManager.getInstance();
            String userName = AppConfig.currentUser.getUserName();
            // The partner's XMPP address is the call number followed by the fixed "@argo" domain.
            String jid = userCallNumber + "@argo";
            if (xmppManager.connection.isConnected()) {
                // A ChatManager and Chat for the address are fetched again on every send and
                // stored on the shared XmppManager, replacing whatever chat was there before.
                xmppManager.chatManager = ChatManager.getInstanceFor(xmppManager.connection);
                xmppManager.chat = xmppManager.chatManager.createChat(jid);
                try {
                    // The body is the JSON built by XmppManager.buildChatJson from the text and
                    // the sender's display name.
                    String body = XmppManager.buildChatJson(message, userName);
                    // A null body from buildChatJson sends nothing.
                    if (body != null) {
                        xmppManager.chat.sendMessage(body);
                    }
                } catch (SmackException.NotConnectedException e) {
                    // A connection lost between the isConnected check and the send is only logged;
                    // the record stays in the local history.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a rationale dialog when Android says one is due, and otherwise asks for the permission
     * directly; callback is the request code later matched in onRequestPermissionsResult.
     */
    private void requestPermissionOrRationale(String permission, String msg, final int callback) {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Show an explanation to the user; the permission is requested again from the dialog.
            showConfirmDialog("Permission needed", msg, new PermissionRequestListener(this, permission, callback), getString(R.string.LN_CONFIRM), getString(R.string.LN_CANCEL));
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{permission}, callback);
        }
    }

    /**
     * Shows a simple two-button dialog; the negative button has no listener, so it only dismisses
     * the dialog.
     */
    private void showConfirmDialog(String title, String msg, DialogInterface.OnClickListener listener, String okStr, String cancelStr) {
        final AlertDialog.Builder alterBox = new AlertDialog.Builder(this);

        alterBox.setTitle(title);
        alterBox.setMessage(msg);
        alterBox.setPositiveButton(okStr, listener);
        alterBox.setNegativeButton(cancelStr, null);

        alterBox.create().show();
    }

    // accept a received friend request, or send a friend request otherwise
    public static void acceptFriendRequest(final ChatDialogActivity activity) {
        // The request banner is hidden immediately, before the server answers, so a failed request
        // does not bring it back.
        activity.findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
        // Without a received request (relation status other than RECV) a new friend request is
        // sent; with one, the received request is answered with ACCEPT.
        if (AppDatabase.getInstance().getRelationStatus(activity.userCallNumber) != AppConfig.FriendAction.RECV.ordinal()) {
            DebugLog.logDebug();
            ApiClient.getInstance().sendFriendRequest(activity.userInfo.getUserCallNumber(), new ResponseHandler(activity) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response_data) {
                    // On success the relation becomes ACCEPT and the friend record's status code
                    // becomes "NORMAL", the same as in the respond branch below.
                    AppDatabase.getInstance().updateRelationStatus(activity.userCallNumber, AppConfig.FriendAction.ACCEPT.ordinal());

                    FriendItem friend = AppDatabase.getInstance().getFriend(activity.userCallNumber);
                    friend.setFriendStatusCode("NORMAL");
                    AppDatabase.getInstance().updateFriend(friend);

                    // The notice for the partner is built from resources in the partner's
                    // language, so it reads in their language and not this device's.
                    final Resources localResource = AppUtils.localizedResources(activity, new Locale(activity.userInfo.getLanguageCode()));
                    String friendAddKo = localResource.getString(R.string.LN_FRIEND_RECV_ACCEPT);

                    String recvMsg = String.format(friendAddKo, AppConfig.currentUser.getUserName());
                    // The partner gets the localized notice over XMPP with the ACCEPT action,
                    // while the next lines store a separate notice in this user's language.
                    XmppManager.getInstance().sendAddFriendMessage(activity.userCallNumber, recvMsg, AppConfig.FriendAction.ACCEPT.ordinal());
                    String message = String.format(activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), activity.userInfo.getUserName());
                    activity.addOutgoingMessage(message);
                    // notify the main screen
                    final HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("userCallNumber", activity.userCallNumber);
                    MainActivity instance = MainActivity.getInstance();
                    if (instance != null) {
                        // The main screen is told with code 11 and AppEvent.ADD_USER so it can
                        // refresh the partner; when no MainActivity instance exists this step is
                        // skipped.
                        instance.dispatchToFragment(11, AppEvent.ADD_USER, param);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] response_data, Throwable t) {
                    super.onFailure(statusCode, headers, response_data, t);
                    // Status 403 and 404 each show their own toast; any other failure is left to
                    // the base handler.
                    if (statusCode == 403) {
                        AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_STOP_USER);
                    } else if (statusCode == 404) {
                        AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_LEAVE_USER);
                    }
                }
            });
        } else {
            RequestParams params = new RequestParams();
            // The server receives the enum constant's name, while the local database stores its
            // ordinal.
            params.put("friendRequestStatusCode", AppConfig.FriendAction.ACCEPT.name());
            ApiClient.getInstance().respondFriendRequest(activity.userCallNumber, params, new ResponseHandler(activity) {
                @Override
                public final void onSuccess(int statusCode, Header[] headers, byte[] response_data) {
                    DebugLog.logDebug();

                    AppDatabase.getInstance().updateRelationStatus(activity.userCallNumber, AppConfig.FriendAction.ACCEPT.ordinal());

                    FriendItem friend = AppDatabase.getInstance().getFriend(activity.userCallNumber);
                    friend.setFriendStatusCode("NORMAL");
                    AppDatabase.getInstance().updateFriend(friend);

                    final Resources localResource = AppUtils.localizedResources(activity, new Locale(activity.userInfo.getLanguageCode()));
                    String friendAddKo = localResource.getString(R.string.LN_FRIEND_RECV_ACCEPT);

                    String recvMsg = String.format(friendAddKo, AppConfig.currentUser.getUserName());

                    XmppManager.getInstance().sendAddFriendMessage(activity.userCallNumber, recvMsg, AppConfig.FriendAction.ACCEPT.ordinal());

                    String message = String.format(activity.getString(R.string.LN_FRIEND_ACCEPT_FRIEND), activity.userInfo.getUserName());
                    activity.addOutgoingMessage(message);

                    // notify the main screen
                    final HashMap<String, Object> param = new HashMap<String, Object>();
                    param.put("userCallNumber", activity.userCallNumber);
                    MainActivity instance = MainActivity.getInstance();
                    if (instance != null) {
                        instance.dispatchToFragment(11, AppEvent.ADD_USER, param);
                    }
                }

                @Override
                public final void onFailure(int statusCode, Header[] headers, byte[] response_data, Throwable t) {
                    super.onFailure(statusCode, headers, response_data, t);
                    if (statusCode == 403) {
                        AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_STOP_USER);
                    } else if (statusCode == 404) {
                        AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_LEAVE_USER);
                    }
                }
            });

        }

    }

    /**
     * Uploads one file and, on success, sends its file id to the partner as an XMPP file message;
     * the local record was already stored by the caller.
     */
    private void uploadFile(final String filePath, final int transferType) {

        try {
            File file = new File(filePath);
            RequestParams params = new RequestParams();
            // RequestParams.put throws FileNotFoundException when the file does not exist, which
            // skips the upload and shows the not-found toast below.
            params.put("file", file);

            FileTransferClient.getInstance().uploadFile(params, new ResponseHandler(ChatDialogActivity.this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response_data) {
                    String result_str = new String(response_data);
                    DebugLog.logTrace();
                    try {

                        JSONObject result_json = new JSONObject(result_str);
                        // fileUUID is required; if it is missing, getString throws and no XMPP
                        // message is sent.
                        final String fileId = result_json.getString("fileUUID");
                        // downloadUrl is optional and passes as null when the response lacks it.
                        final String downloadUrl = result_json.has("downloadUrl") ? result_json.getString("downloadUrl") : null;
                        String addStr = "";
                        // For images the extra text is a notice in the partner's language naming
                        // the current user; for other files it stays empty.
                        if (transferType == AppConfig.TransferType.TRANS_TYPE_IMAGE.ordinal()) {
                            final Resources localResource = AppUtils.localizedResources(ChatDialogActivity.this, new Locale(userInfo.getLanguageCode()));
                            String code1 = localResource.getString(R.string.LN_CHAT_RECV_IMAGE2);
                            addStr = String.format(code1, AppConfig.currentUser.getUserName());
                        } else if (transferType == AppConfig.TransferType.TRANS_TYPE_FILE.ordinal()) {
                            // For TRANS_TYPE_FILE an additional message goes out with an empty
                            // recipient and fixed text before the message to the partner.
                            XmppManager.getInstance().sendFileMessage("", transferType, fileId, "file send String", downloadUrl);
                        }

                        // The file message goes to the chat partner, with the transfer type as its
                        // sub_type.
                        XmppManager.getInstance().sendFileMessage(userCallNumber, transferType, fileId, addStr, downloadUrl);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // A failed upload only shows a toast; the stored chat record is kept.
                    Toast.makeText(getApplicationContext(), "\ud30c\uc77c \uc804\uc1a1 \uc911 \ubb38\uc81c", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Toast.makeText(getApplicationContext(), "\ud30c\uc77c\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
        }



    }

    /**
     * Opens the system picker for images when storage read permission is held; otherwise asks for
     * it with request code 1011, whose grant reruns this method.
     */
    final void pickImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionOrRationale(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage read permission is needed to pick files.", 1011);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // Request code 1001 routes the picked image to the image branch of onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1001);
        }
    }

    // handle reject add friend
    public static void rejectFriendRequest(final ChatDialogActivity activity) {
        // Hides the banner and answers the received request with IGNORE; on success the relation
        // is stored as IGNORE and the partner gets an empty notice with that action.
        activity.findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
        RequestParams params = new RequestParams();
        params.put("friendRequestStatusCode", AppConfig.FriendAction.IGNORE.name());
        ApiClient.getInstance().respondFriendRequest(activity.userCallNumber, params, new ResponseHandler(activity) {
            @Override
            public final void onSuccess(int statusCode, Header[] headers, byte[] response_data) {

                DebugLog.logDebug();

                AppDatabase.getInstance().updateRelationStatus(activity.userCallNumber, AppConfig.FriendAction.IGNORE.ordinal());

                String recvMsg = "";
                XmppManager.getInstance().sendAddFriendMessage(activity.userCallNumber, recvMsg, AppConfig.FriendAction.IGNORE.ordinal());

                String message = String.format(activity.getString(R.string.LN_FRIEND_REJECT_FRIEND), activity.userInfo.getUserName());
                // Only this user's own history records the rejection; unlike accept, the main
                // screen gets no event.
                activity.addOutgoingMessage(message);

            }

            @Override
            public final void onFailure(int statusCode, Header[] headers, byte[] response_data, Throwable t) {
                super.onFailure(statusCode, headers, response_data, t);
                if (statusCode == 403) {
                    AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    AppUtils.showToastFromResource(activity, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }

    /**
     * Same flow as pickImage for any file type, with request codes 1012 for the permission and
     * 1002 for the result.
     */
    final void pickFile() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionOrRationale(Manifest.permission.READ_EXTERNAL_STORAGE, "Storage read permission is needed to pick files.", 1012);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_LOCAL_ONLY asks the picker for files already on the device, which
            // FileUtils.getPath later turns into a file path.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(Intent.createChooser(intent, "Select a file"), 1002);
        }
    }

    /**
     * Opens or closes the attachment panel; when open the chat input is laid out above the panel,
     * and when closed it is aligned to the bottom of the parent again.
     */
    final void toggleSendContainer() {
        if (findViewById(R.id.chat_send_container).getVisibility() == View.GONE) {
            ((Button) findViewById(R.id.btn_content_send)).setText("x");
            findViewById(R.id.btn_content_send).setBackground(null);
            findViewById(R.id.chat_send_container).setVisibility(View.VISIBLE);

            LinearLayout chatContainer = (LinearLayout) findViewById(R.id.chat_container);
            RelativeLayout.LayoutParams chatContainerParams = (RelativeLayout.LayoutParams) chatContainer.getLayoutParams();
            // The old rule is removed before the new one is added so the container is not pinned
            // to both the bottom and the panel at once.
            chatContainerParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatContainerParams.addRule(RelativeLayout.ABOVE, R.id.chat_send_container);
            chatContainer.setLayoutParams(chatContainerParams);
        } else if (findViewById(R.id.chat_send_container).getVisibility() == View.VISIBLE) {
            ((Button) findViewById(R.id.btn_content_send)).setText(null);
            findViewById(R.id.btn_content_send).setBackgroundResource(R.drawable.icon_file_attach);
            findViewById(R.id.chat_send_container).setVisibility(View.GONE);
            LinearLayout chatContainer = (LinearLayout) findViewById(R.id.chat_container);
            RelativeLayout.LayoutParams chatContainerParams = (RelativeLayout.LayoutParams) chatContainer.getLayoutParams();
            chatContainerParams.removeRule(RelativeLayout.ABOVE);
            chatContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            chatContainer.setLayoutParams(chatContainerParams);
        }
    }

    /**
     * Only successful picks are handled, for the image (1001) and file (1002) request codes;
     * either way the attachment panel is toggled afterwards.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            int targetFriendRelationState = -1;
            // The picker's content URI is turned into a file path, because both the resize step
            // and the upload read the file by path.
            String selectedFilePath = FileUtils.getPath(this, data.getData());
            targetFriendRelationState = AppDatabase.getInstance().getRelationStatus(userCallNumber);
            if (requestCode == 1001) {//send image file
                // Sending needs the partner not blocked and the relation in ACCEPT or RES_ACCEPT;
                // any other state shows the cannot-send toast.
                if (!cutoutBlocked && (targetFriendRelationState == AppConfig.FriendAction.ACCEPT.ordinal() || targetFriendRelationState == AppConfig.FriendAction.RES_ACCEPT.ordinal())) {
                    // Image work runs on a new thread so decoding and saving stay off the UI
                    // thread; its result comes back through uiHandler.
                    new Thread(new SendImageTask(this, selectedFilePath)).start();
                } else {
                    AppUtils.showToastFromResource(ChatDialogActivity.this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                }
                toggleSendContainer();
            } else if (requestCode == 1002) {//send other file
                if (!cutoutBlocked && (targetFriendRelationState == AppConfig.FriendAction.ACCEPT.ordinal() || targetFriendRelationState == AppConfig.FriendAction.RES_ACCEPT.ordinal())) {
                    String fileName = selectedFilePath.substring(selectedFilePath.lastIndexOf("/") + 1, selectedFilePath.length());
                    DebugLog.logTrace();

                    // Unlike images, file records keep the full source path in the message field.
                    ChatContent chatRec = (new ChatContent(false, 14, selectedFilePath));
                    chatAdapter.add(chatRec);
                    AppDatabase.getInstance().insertChat(userCallNumber, chatRec);
                    if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", userCallNumber) == -25535)
                        AppDatabase.getInstance().insertLastChat(userCallNumber, chatRec);
                    else
                        AppDatabase.getInstance().updateLastChat(userCallNumber, chatRec);

                    // The source file is uploaded in place; no copy is made for other file types.
                    uploadFile(selectedFilePath, AppConfig.TransferType.TRANS_TYPE_FILE.ordinal());
                } else {
                    AppUtils.showToastFromResource(ChatDialogActivity.this, R.string.LN_CHAT_CANNOT_SEND_FILE);
                }
                toggleSendContainer();
            }
        }
    }

    /**
     * Back leaves the chat with result code 2021 and the adapter's isEmpty value, the same as the
     * title back button.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logTrace();
        Intent intent = new Intent();
        intent.putExtra("userCallNumber", userCallNumber);
        intent.putExtra("isEmpty", chatAdapter.isEmpty());
        setResult(2021, intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // refresh the drawer toggle after a configuration change
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE shrinks the layout when the keyboard opens so the input stays visible, and
        // STATE_HIDDEN keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.dialog_activity_chat);
        initComponent();
    }

    private void initComponent() {
        DebugLog.logTrace();
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The database singleton is created here if this activity starts before anything else
        // initialized it.
        if (AppDatabase.getInstance() == null) {
            AppDatabase.init(this);
        }

        this.userCallNumber = getIntent().getStringExtra("userCallNumber");
        // The partner's user record must exist, because its name, gender, country, timezone and
        // language are read throughout initComponent.
        this.userInfo = AppDatabase.getInstance().getUser(userCallNumber);

        DebugLog.logTrace();

        // The adapter gets the partner's name for display, and its listener handles image taps,
        // long presses and missing images.
        chatAdapter = new ChatMessageAdapter(this, userInfo.getUserName());
        chatAdapter.listener = new ChatMessageAdapter.MessageActionListener() {
            @Override
            public void onImageClick(String path, boolean isAbsolutePath) {
                FullImageDialog dialog = new FullImageDialog(ChatDialogActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The stored image name is joined to AppConfig.contentDirectory, matching where
                // sendImageFile saved the copy.
                String _path = AppConfig.contentDirectory + "/" + path;
                dialog.imagePath = _path;
                dialog.show();
            }

            @Override
            public void onMessageLongClick(int participant) {
                // The listener receives the tapped row's position, which the delete dialog uses to
                // find the record.
                final int position = participant;
                new DeleteOptionDialog(ChatDialogActivity.this, new DeleteOptionDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        final ChatContent selChatRec = chatAdapter.getItem(position);
                        int type = selChatRec.getType();
                        String time = selChatRec.getTime();

                        // Types 10, 11 and 14 live in ChatHistory; every other type is treated as
                        // a direct call record in DirectCallHistory.
                        boolean isDirectCall = type != 10 && type != 14 && type != 11 ? true : false;
                        // Whether the row is the newest must be known before removal, because
                        // LastChatHistory then has to change.
                        boolean isLastItem = position == chatAdapter.getCount() - 1 ? true : false;

                        AppDatabase database = AppDatabase.getInstance();
                        DebugLog.logDebug();
                        SQLiteDatabase writableDatabase = database.getWritableDatabase();
                        try {
                            writableDatabase.beginTransaction();
                            // Rows are matched by partner number and time, so any other record
                            // with the same time in that table is deleted too.
                            writableDatabase.delete(isDirectCall ? "DirectCallHistory" : "ChatHistory", "userCallNumber=? AND time=?", new String[]{userCallNumber, time});
                            writableDatabase.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            writableDatabase.endTransaction();
                        }
                        // Deleting the newest row either clears the partner's last chat, when it
                        // was the only row, or moves it to the row before.
                        if (isLastItem) {
                            if (position == 0) {
                                AppDatabase.getInstance().deleteLastChat(userCallNumber);
                            } else {
                                AppDatabase.getInstance().updateLastChat(userCallNumber, chatAdapter.getItem(position - 1));
                            }
                        }

                        // The adapter is updated last, after the database changes, whether or not
                        // the delete succeeded.
                        chatAdapter.remove(selChatRec);
                    }
                }).show();

            }

            @Override
            public void onMissingImageClick() {
                // Posting through uiHandler shows the toast on the UI thread whatever thread
                // reports the missing file.
                uiHandler.post(new Runnable() {
                    public final void run() {
                        AppUtils.showToastFromResource(ChatDialogActivity.this, R.string.LN_CHAT_EXPIRE_FILE);
                    }
                });
            }
        };
        chatListView = (ListView) findViewById(R.id.chat_listview);
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touching the list closes the keyboard; returning false leaves the touch to the
                // list so scrolling still works.
                inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                return false;
            }
        });
        ((TextView) findViewById(R.id.chat_profile_user_name)).setText(this.userInfo.getUserName());
        findViewById(R.id.chat_title_menu).setOnClickListener(this.clickListener);
        findViewById(R.id.chat_title_back).setOnClickListener(this.clickListener);
        findViewById(R.id.chat_profile_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                openUserProfile(ChatDialogActivity.this);
            }
        });
        RadiusImageView userImage = ((RadiusImageView) findViewById(R.id.chat_profile_user_image));
        byte[] imgByte = AppDatabase.getInstance().getProfileImg(this.userCallNumber);
        // With no stored profile image a default picture is chosen from the gender code, "F"
        // selecting the woman image and anything else the man image.
        if (imgByte == null || imgByte.length == 0) {
            userImage.setImageDrawable(userInfo.getGenderCode().equals("F") ? this.getResources().getDrawable(R.drawable.img_profile_woman) : this.getResources().getDrawable(R.drawable.img_profile_man));
        } else {
            userImage.setImageBitmap(AppUtils.decodeThumbnail(imgByte));
        }
        // The country code is upper-cased and looked up by enum name; a code with no matching
        // constant makes valueOf throw.
        Glide.with(ChatDialogActivity.this).load(Integer.valueOf(CountryFlags.CountryFlag.valueOf(userInfo.getCountryCode().toUpperCase(Locale.US)).flagResId)).fitCenter().into((ImageView) findViewById(R.id.chat_profile_country_image));
        findViewById(R.id.send_content_image).setOnClickListener(this.clickListener);
        // The file button is hidden and gets no click listener, so pickFile is reachable only
        // through a permission result for code 1012.
        findViewById(R.id.send_content_file).setVisibility(View.GONE);
        messageEditText = (EditText) findViewById(R.id.chat_edit_text);
        findViewById(R.id.btn_send_message).setOnClickListener(this.clickListener);
        findViewById(R.id.bound_content_send).setOnClickListener(this.clickListener);

        // Only a -25535 result counts as not cut out; any other value blocks sends through
        // cutoutBlocked.
        boolean isCutout = AppDatabase.getInstance().checkUserInTable("BeCutoutTable", userCallNumber) == -25535;
        if (!isCutout) {
            cutoutBlocked = true;
        }

        Date rightNow = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // The header shows the partner's local time in HH:mm, computed once when the screen opens
        // and not refreshed.
        sdf.setTimeZone(TimeZone.getTimeZone(userInfo.getTimezone()));
        ((TextView) findViewById(R.id.chat_profile_current_time)).setText(sdf.format(rightNow));
        // Incoming chat and file messages for this user reach the open chat through this callback.
        MainActivity.setChatCallback(messageListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The toggle disables the message field while the drawer is open and enables it again when
        // the drawer closes.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public final void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                messageEditText.setEnabled(true);
            }

            @Override
            public final void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                messageEditText.setEnabled(false);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                inputMethodManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                return false;
            }
        });
        findViewById(R.id.slide_menu_back_btn).setOnClickListener(this.clickListener);
        findViewById(R.id.slide_menu_back_with_cutout).setOnClickListener(this.clickListener);
        Switch translateSwitch = ((Switch) findViewById(R.id.translate_switch));
        // The listener is registered before setChecked below, so setting the switch on also turns
        // translateEnabled on.
        translateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                translateEnabled = isChecked;
            }
        });
        try {
            // Translation is offered only when the partner has a language and it differs from this
            // app's language code; otherwise the switch is disabled and translation stays off.
            if (userInfo.getLanguageCode() == null || AppConfig.languageCode.equals(userInfo.getLanguageCode())) {
                findViewById(R.id.translate_switch).setEnabled(false);
                translateEnabled = false;
            } else {
                translateSwitch.setEnabled(true);
                translateSwitch.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FriendItem friend = AppDatabase.getInstance().getFriend(userCallNumber);
        // The accept or reject banner appears only when the stored relation is RECV, a request
        // received from the partner.
        if (friend.getRelationStatus() == AppConfig.FriendAction.RECV.ordinal()) {
            String addFriendStr = String.format(getString(R.string.LN_FRIEND_RECV_FRIEND), userInfo.getUserName());

            ((TextView) findViewById(R.id.chat_addfriend_text)).setText(addFriendStr + " " + getString(R.string.LN_FRIEND_ACCEPT));
            findViewById(R.id.chat_addfriend_view).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.chat_addfriend_view).setVisibility(View.GONE);
        }

        Switch alarmSw = (Switch) findViewById(R.id.alarm_switch);
        alarmSw.setOnClickListener(this.clickListener);
        // The alarm string is compared with "true" and "false"; any other value keeps the default
        // false.
        if (friend.getAlarm().equals("true")) {
            alarmEnabled = true;
        } else if (friend.getAlarm().equals("false")) {
            alarmEnabled = false;
        }
        alarmSw.setChecked(alarmEnabled);
        findViewById(R.id.chat_approval).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                acceptFriendRequest(ChatDialogActivity.this);
            }
        });
        findViewById(R.id.chat_disapproval).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                rejectFriendRequest(ChatDialogActivity.this);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The receiver registered here is unregistered in onDestroy, so the pair brackets the
        // activity's lifetime.
        registerReceiver(closeDialogReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logTrace();
        unregisterReceiver(closeDialogReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home button toggles the start drawer
        boolean handled = drawerToggle.onOptionsItemSelected(item);
        // The drawer toggle gets the item first; only when it declines does the superclass handle
        // it.
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs after restoration so the toggle indicator matches whether the drawer is
        // open.
        drawerToggle.syncState();

        // The first page is up to 50 rows from offset 0, added in the order returned, with types
        // 15 and 16 given their display strings as in the scroll listener.
        ArrayList<ChatContent> chatContentList = AppDatabase.getInstance().getChatHistory(0, 50, userCallNumber);
        if (!chatContentList.isEmpty()) {
            for (ChatContent chatRec : chatContentList) {
                if (chatRec.getType() == 15) {
                    chatRec.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL));
                } else if (chatRec.getType() == 16) {
                    chatRec.setMsg(getString(R.string.LN_FRIEND_DIRECTCALL_REJECT));
                }
                chatAdapter.add(chatRec);
            }

            // loadedCount becomes 50 whenever any row came back, even if fewer than 50 were
            // returned.
            loadedCount = 50;
        }
        DebugLog.logDebug();
        chatListView.setSelection(chatAdapter.getCount());

        MainActivity mainActivity = MainActivity.getInstance();
        final HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("userCallNumber", this.userCallNumber);
        if (mainActivity != null) {
            // The main screen gets code 12 with AppEvent.OPEN_CHAT and the partner number; nothing
            // is sent when no MainActivity instance exists.
            mainActivity.dispatchToFragment(12, AppEvent.OPEN_CHAT, param);
        }

        // The scroll listener is attached only after the first page is loaded and loadedCount set,
        // because it uses both for the next query.
        chatListView.setOnScrollListener(this.scrollListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant for 1011 reruns pickImage and returns without calling the superclass; a denial
        // does nothing.
        switch (requestCode) {
            case 1011: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickImage();
                }
            }
            return;
            case 1012: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFile();
                }
            }
            // A grant for 1012 reruns pickFile; this case and any other request code then reach
            // the superclass call.
            break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reconnect happens only after a home or recent-apps disconnect and only when the
        // manager reports no live connection.
        if (homeKeyPressed && !XmppManager.getInstance().isConnected()) {
            homeKeyPressed = false;
            DebugLog.logInfo();
            XmppManager.getInstance().connectAsync();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.logTrace();
    }
}
