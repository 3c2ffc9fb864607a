/*
 * Shows another user's profile as a dialog-style screen and handles its actions: like, call,
 * message, favorite, and hide, restore or cut off. onCreate reads the call number and mode flags
 * from the intent, loads the user, the profile image and the friend record from AppDatabase, fills
 * the views, and routes the plain buttons to handleButtonClick through one shared listener.
 * Favorite and status changes write the friend record and then, if a MainActivity exists, tell it
 * through dispatchToFragment with 11, an AppEvent and the call number. An interstitial ad is
 * loaded at start and reloaded after each close so it can be shown when leaving for chat.
 */
package com.elrelin.coloradaptinglivewallpaper.DialogActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.UserStateDialog;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

public class UserProfileDialogActivity extends BaseDialogActivity {

    /**
     * Loaded in onCreate from AppDatabase and dereferenced without checks there and in the click
     * handlers, so a stored user must exist for userCallNumber.
     */
    UserInfo userInfo;
    /**
     * Comes from the "userCallNumber" intent extra. It is the key for every database and API call
     * in this class.
     */
    String userCallNumber;
    private boolean isHistory;
    private boolean isMatching;
    /**
     * Set from the "isChat" extra. When true, the message button does nothing.
     */
    private boolean isChat;

    /**
     * Replaced on every loadInterstitialAd call. It is shown only from the message button, and
     * only once loaded.
     */
    private InterstitialAd interstitialAd;

    /**
     * It is a final int with a constant initializer, which makes it a constant variable, so it can
     * serve as the case label in likeHandler.
     */
    private final int likeWhat = 100;

    private final String tag = "UserProfileDialogActivity";

    /**
     * Runs on the main looper. For likeWhat messages it builds a log line from the new like count
     * carried in obj; other codes are ignored.
     */
    final Handler likeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message input) {
            super.handleMessage(input);
            switch (input.what) {
                case likeWhat:
                    String likeCountLog = "like count : " + input.obj;
                    DebugLog.d();
                    break;
            }

        }
    };


    /**
     * Decoded from the stored image bytes in onCreate and recycled in onDestroy. It stays null
     * when no image is stored.
     */
    private Bitmap profileBitmap;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.dialog_activity_user_profile);
        setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        loadInterstitialAd();
        // Without an intent the extras keep their defaults: a null call number and all three flags
        // false.
        if (getIntent() != null) {
            userCallNumber = getIntent().getStringExtra("userCallNumber");
            isHistory = getIntent().getBooleanExtra("isHistory", false);
            isMatching = getIntent().getBooleanExtra("isMatching", false);
            isChat = getIntent().getBooleanExtra("isChat", false);
        }

        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The database singleton is created here if nothing else has created it, because every
        // lookup below needs an instance.
        if (AppDatabase.getInstance() == null) {
            AppDatabase.init(UserProfileDialogActivity.this);
        }

        userInfo = AppDatabase.getInstance().getUser(userCallNumber);

        //여부에 따라서 형식 바꿔줌
        ImageView big_profile = (ImageView) findViewById(R.id.user_profile_img);


        // The image is looked up by the loaded user's own call number, not by the raw intent
        // value.
        byte[] img = AppDatabase.getInstance().getProfileImg(userInfo.getUserCallNumber());


        // With stored bytes, the decoded bitmap fills the main image. Without them, the main view
        // is hidden and a default image is shown: the woman image for gender code "F", the man
        // image for any other code.
        if (img != null) {
            profileBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
            big_profile.setImageBitmap(profileBitmap);

        } else {

            ImageView big_profile_default = (ImageView) findViewById(R.id.default_profile_img);
            if (userInfo.getGenderCode().equals("F")) {
                big_profile_default.setImageResource(R.drawable.img_profile_woman_big);
            } else {
                big_profile_default.setImageResource(R.drawable.img_profile_man_big);
            }
            big_profile.setVisibility(View.GONE);
            big_profile_default.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.profile_user_name)).setText(userInfo.getUserName());

        // A Locale with empty language and the user's country code yields the country name in
        // English; for example, "US" gives "United States".
        Locale locale = new Locale("", userInfo.getCountryCode());
        String countryDisplay = locale.getDisplayCountry(Locale.US);

        ((TextView) findViewById(R.id.profile_region_name)).setText(countryDisplay);

        // The flag comes from the CountryFlag constant named by the upper-cased code, so "us"
        // looks up US. Enum valueOf throws IllegalArgumentException when no constant matches, so
        // each shown country code needs a constant.
        Glide.with((Activity) this).load(Integer.valueOf(CountryFlags.CountryFlag.valueOf(userInfo.getCountryCode().toUpperCase(Locale.US)).flagResId)).fitCenter().into((ImageView) findViewById(R.id.profile_region_flag));

        ((TextView) findViewById(R.id.preview_like_count)).setText(userInfo.getLikeItCount() != null ? userInfo.getLikeItCount() : "0");

        // buttonClickListener is a field initializer, so it is already set when onCreate runs even
        // though it is declared further down. These five views all dispatch by id in
        // handleButtonClick.
        findViewById(R.id.btn_like).setOnClickListener(buttonClickListener);
        findViewById(R.id.call_btn).setOnClickListener(buttonClickListener);
        findViewById(R.id.message_btn).setOnClickListener(buttonClickListener);
        findViewById(R.id.user_profile_dismiss).setOnClickListener(buttonClickListener);
        findViewById(R.id.show_user_status_dialog).setOnClickListener(buttonClickListener);

        Button button = (Button) findViewById(R.id.profile_favorite);
        FriendItem friend = AppDatabase.getInstance().getFriend(userCallNumber);
        // With no friend record, isFavorite stays false and the button stays unselected. With a
        // record, the button is selected only when the status is FAVORITES.
        if (friend != null) {
            isFavorite = friend.getFriendStatusCode().equals("FAVORITES");
            button.setSelected(isFavorite);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(UserProfileDialogActivity.this, v);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the pixel memory, so no view may draw this bitmap afterwards.
        if(profileBitmap != null) profileBitmap.recycle();

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the base behavior runs. The extras are read only in onCreate, so a new intent does
        // not reload the profile.
        super.onNewIntent(intent);
    }

    /**
     * Builds a fresh InterstitialAd, requests an ad for the full-screen unit id, and sets a
     * listener that calls this method again on close, so a newly requested ad replaces each one
     * that was shown.
     */
    private void loadInterstitialAd(){
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_id_full));
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();// 광고 닫을때 다시 로드

            }
        });
    }

    View.OnClickListener buttonClickListener = view -> handleButtonClick(UserProfileDialogActivity.this, view);
    /**
     * The favorite state shown on the favorite button. It is set in onCreate from the friend
     * record and flipped by toggleFavorite.
     */
    private boolean isFavorite;

    /**
     * Sends the new status code to the server. Only on success does it rewrite the local friend
     * record and, for HIDE or CUTOUT, ask MainActivity's fragment 11 to remove the user. A NORMAL
     * change is stored but not dispatched. Failures get only the base ResponseHandler handling.
     */
    private void friendStatusChange(final String userCallNumber, final String friendStatusCode) {
        String statusChangeLog = "friendStatusChange : " + userCallNumber + " , " + "HIDE";
        DebugLog.trace();

        RequestParams requestParams = new RequestParams();
        requestParams.put("friendStatusCode", friendStatusCode);
        ApiClient.getInstance().updateFriend(userCallNumber, requestParams, new ResponseHandler(UserProfileDialogActivity.this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any exception here, such as from a null friend record, is caught and printed, so
                // it never escapes the success callback.
                try {
                    // The record is re-read by the activity's userCallNumber field, not by the
                    // parameter. Every caller in this class passes that same field.
                    FriendItem friendItem = AppDatabase.getInstance().getFriend(UserProfileDialogActivity.this.userCallNumber);

                    friendItem.setFriendStatusCode(friendStatusCode);
                    AppDatabase.getInstance().updateFriend(friendItem);


                    HashMap<String, Object> dicVal = new HashMap<>();
                    dicVal.put("userCallNumber", userCallNumber);
                    MainActivity mainActivity = MainActivity.getInstance();

                    // Without a live MainActivity, the local update still stands but no fragment
                    // is notified.
                    if (mainActivity == null) {
                        return;
                    }
                    if (friendStatusCode.equals("HIDE") || friendStatusCode.equals("CUTOUT")) {
                        mainActivity.dispatchToFragment(11, AppEvent.REMOVE_USER, dicVal);

                    }



                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

            }
        });
    }

    /**
     * Flips isFavorite and the button's selected state first. Then, only if a friend record
     * exists, it stores FAVORITES or NORMAL locally and asks MainActivity's fragment 11 to
     * refresh. No server request is made here. With no record, the button still toggles but
     * nothing is stored.
     */
    public static void toggleFavorite(UserProfileDialogActivity userProfileDialogActivity, View v) {
        boolean nowFavorite = userProfileDialogActivity.isFavorite;
        userProfileDialogActivity.isFavorite = !nowFavorite;
        boolean isFavorite =  userProfileDialogActivity.isFavorite;

        v.setSelected(isFavorite);
        FriendItem friendItem = AppDatabase.getInstance().getFriend(userProfileDialogActivity.userCallNumber);
        if( friendItem == null ) return ;
        String code = "NORMAL";

        if( isFavorite == true ){
            code = "FAVORITES";
            // Turning favorite on also shows a confirm dialog. show() does not block, so the
            // record is stored at once, not when the dialog's button is pressed.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(userProfileDialogActivity);
            builder.setPositiveButton(userProfileDialogActivity.getString(R.string.LN_CONFIRM), UserProfileConfirmListener.INSTANCE);

            builder.setMessage(userProfileDialogActivity.getString(R.string.LN_FRIEND_ADD_FAVORITE));
            builder.create().show();

        }else {
            code = "NORMAL";
        }
        friendItem.setFriendStatusCode(code);
        AppDatabase.getInstance().updateFriend(friendItem);


        HashMap<String, Object> dicVal = new HashMap<>();
        dicVal.put("userCallNumber", userProfileDialogActivity.userCallNumber);
        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            return;
        }
        mainActivity.dispatchToFragment(11, AppEvent.REFRESH_STATUS, dicVal);

    }

    static void onFavoriteConfirmed() {
    }

    /**
     * Static dispatcher for the shared button listener, switching on the clicked view id. Ids not
     * listed here are ignored.
     */
    public static void handleButtonClick(final UserProfileDialogActivity activity, View view) {
        switch (view.getId()) {
            case R.id.user_profile_dismiss:
                activity.finish();
                break;

            case R.id.show_user_status_dialog:
                //상대방 상태 변경 관련 다이얼로그 실행 ( 숨김, 복원, 친구 끊기)
                CacheManager.getInstance().put(CashKey.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_NORMAL");

                // Restore leaves this screen open. Cut-off and hide start the request and finish
                // at once, so their result shows only through the database update and the
                // MainActivity dispatch.
                new UserStateDialog(activity, activity.userInfo.getUserName(), new UserStateDialog.UserStateListener() {
                    @Override
                    public void onRestoreRequested() {
                        activity.friendStatusChange(activity.userCallNumber, "NORMAL");
                    }

                    @Override
                    public void onCutoutRequested() {
                        activity.friendStatusChange(activity.userCallNumber, "CUTOUT");
                        activity.finish();
                    }

                    @Override
                    public void onHideRequested() {
                        activity.friendStatusChange(activity.userCallNumber, "HIDE");
                        activity.finish();
                    }
                }).show();
                break;
            case R.id.btn_like:
                // On success, the count goes up by one only if a count is stored; for example, "4"
                // becomes "5". The user row is then saved and likeHandler gets the new count. The
                // XMPP like notice and the toast happen even with no stored count.
                ApiClient.getInstance().likeItem(activity.userCallNumber, new ResponseHandler(activity) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if (activity.userInfo.getLikeItCount() != null) {
                            activity.userInfo.setLikeItCount(Integer.toString(Integer.parseInt(activity.userInfo.getLikeItCount()) + 1));
                            AppDatabase.getInstance().updateUser(activity.userCallNumber, activity.userInfo);

                            Message msg = new Message();
                            msg.what = activity.likeWhat;
                            msg.obj = activity.userInfo.getLikeItCount();
                            activity.likeHandler.sendMessage(msg);
                        }

                        XmppManager.getInstance().sendLikeIt(activity.userInfo.getUserCallNumber());
                        AppUtils.showToastFromResource(activity, R.string.LN_CALL_SEND_LIKEIT);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        // Status 409 shows the already-liked toast. Any other failure code gets
                        // only the base handling.
                        switch (statusCode){
                            case 409:
                                AppUtils.showToastFromResource(activity, R.string.LN_CALL_ALLREADY_LIKEIT);
                                break;
                        }
                    }
                });
                break;
            case R.id.call_btn:
                int status = AppDatabase.getInstance().getRelationStatus(activity.userCallNumber);
                // Calling is allowed only when the stored relation status equals the ordinal of
                // ACCEPT or RES_ACCEPT, so reordering AppConfig.FriendAction changes which stored
                // values pass.
                if( status != AppConfig.FriendAction.ACCEPT.ordinal() && status != AppConfig.FriendAction.RES_ACCEPT.ordinal()){
                    AppUtils.showToastFromResource(activity, R.string.LN_CHAT_CANNOT_CALL );
                    return;
                }
                // Opens the call screen as caller for this user. FLAG_ACTIVITY_NO_USER_ACTION
                // suppresses onUserLeaveHint for the activity being left.
                Intent callIntent = new Intent(activity, DirectCallActivity.class);
                callIntent.putExtra("type", "Caller");
                callIntent.putExtra("userCallNumber", activity.userCallNumber);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                activity.startActivity(callIntent);
                break;
            case R.id.message_btn:
                // The chat screen is started through MainActivity with request code 2020, so
                // MainActivity receives the result. With no MainActivity, no chat opens, yet the
                // ad may still show and this screen still closes.
                if (!activity.isChat) {
                    int relationStatus = AppDatabase.getInstance().getRelationStatus(activity.userCallNumber);

                    String userCallNumber = activity.userCallNumber;
                    MainActivity mainActivity = MainActivity.getInstance();
                    Intent chatIntent = new Intent(activity, ChatDialogActivity.class);
                    chatIntent.putExtra("userCallNumber", userCallNumber);
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

                    if (mainActivity != null) {
                        mainActivity.startActivityForResult(chatIntent, 2020);
                    }

                    // The ad is shown only if it has finished loading. finish runs either way.
                    if(activity.interstitialAd.isLoaded()){
                        activity.interstitialAd.show();
                    }
                    activity.finish();
                }

                break;
        }
    }

}
