/*
 * Loads the stored match history once, when the view is first created, and shows it as a sideways
 * strip of icons with a detail panel for the selected entry. Before the strip is built, entries
 * older than seven days are deleted from the oldest end, and each remaining entry is paired with
 * its stored profile image. updateUI fills the panel, and userCallNumber and selectedUser hold the
 * user that the like, chat, report and delete buttons act on. Selection, deletion and reporting
 * are static helpers that take the fragment as an argument, and isUpdating lets only one delete
 * run at a time. Chat first sends a friend request and records the friend locally, then opens the
 * chat screen and shows an interstitial ad.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseFragment;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.ChatDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.UserProfileDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.HistoryIconItem;
import com.elrelin.coloradaptinglivewallpaper.Model.HistoryItem;
import com.elrelin.coloradaptinglivewallpaper.Model.LikeItModel;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.CountryFlags;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.HistoryIconAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.dialog.ReportDialog;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.elrelin.coloradaptinglivewallpaper.xmpp.XmppManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Shows matched users from the history table as a horizontal strip of icons, with a detail panel
 * for the selected one. App events arrive through TabEventListener.handleEvent.
 */
public class HistoryFragment extends BaseFragment implements TabEventListener {
    /**
     * A new ad object is made on every load, and its listener loads another when the shown ad is
     * closed, so each openChat finds a fresh ad if loading has finished.
     */
    private InterstitialAd interstitialAd;

    /**
     * Assigned only inside the first onCreateView, so the DELETE_ALL_HISTORY branch of handleEvent
     * depends on the view having been created.
     */
    private RecyclerView historyList;

    /**
     * Index into historyAdapter.items of the entry shown in the panel. selectPosition,
     * deleteHistoryAt and onCreateView keep historyAdapter.selectedPosition equal to it. It starts
     * at 0, so a click on the first icon right after creation changes nothing, because that entry
     * is already shown.
     */
    int selectedPosition;
    /**
     * updateUI reads whether this list is empty to choose between the empty-state container and
     * the list container.
     */
    ArrayList<HistoryIconItem> historyIcons;
    HistoryIconAdapter historyAdapter;

    /**
     * Number of the user in the panel. updateUI sets it, and the chat and report buttons and both
     * profile intents read it. deleteHistoryAt sets it to null when the last entry is removed.
     */
    String userCallNumber;
    /**
     * Set by updateUI only when the number is found among the database history rows. The like
     * button reads it.
     */
    UserInfo selectedUser;

    /**
     * Kept as a field so reportUser can dismiss the dialog once it has started the report request.
     */
    ReportDialog reportDialog;

    private View rootView;

    /**
     * Set by deleteSelected so only one delete runs at a time. It is cleared by deleteHistoryAt, or
     * by deleteUserAt when the list is already empty. If neither runs, further triggers are
     * ignored.
     */
    private boolean isUpdating;
    /**
     * Message code that the like success callback sends to handler.
     */
    private final int refreshWhat = 101;
    private final String tag = "HistoryFragment";

    /**
     * Bound to the main looper, so runnables posted from handleEvent and deleteUserAt run on the
     * UI thread. onDestroy drops any that are still pending.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case refreshWhat:
                    break;
            }
        }
    };

    /**
     * One listener serves the four panel buttons and picks the action by view id. Every action
     * targets the user held in the selection fields when the click happens.
     */
    private final View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final HistoryFragment f = HistoryFragment.this;
                    switch (v.getId()) {
                        case R.id.history_like_btn: {
                            // The user is captured at click time, so the count update in the
                            // callback applies to this user even if the selection changes while
                            // the request is pending.
                            final UserInfo selected = selectedUser;
                            ApiClient.getInstance().likeItem(selected.getUserCallNumber(), new ResponseHandler(f.getContext()) {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // Runs only when a count is known. The count string is
                                            // parsed and raised by one, so "12" becomes "13", and
                                            // written back to the user object. It is also stored
                                            // in UserTable when the table check matches, saved as
                                            // a like record with this user as sender, and sent to
                                            // the peer over XMPP.
                                            if (selected.getLikeItCount() != null) {
                                                int count = Integer.parseInt(selected.getLikeItCount()) + 1;
                                                selected.setLikeItCount(Integer.toString(count));

                                                if (AppDatabase.getInstance().checkUserInTable("UserTable", selected.getUserCallNumber()) == 25535) {
                                                    AppDatabase.getInstance().updateUser(selected.getUserCallNumber(), selected);
                                                }

                                                LikeItModel likeItModel = new LikeItModel();
                                                likeItModel.setReceiver(selected.getUserCallNumber());
                                                likeItModel.setSender(AppConfig.userName);
                                                likeItModel.setLikeItCount(count);
                                                AppDatabase.getInstance().updateLikeIt(likeItModel);

                                                XmppManager.getInstance().sendLikeIt(selected.getUserCallNumber());
                                                AppUtils.showToastFromResource(f.getContext(), R.string.LN_CALL_SEND_LIKEIT);

                                                new StringBuilder().append("historyFragment like it User, ").append(selected.getUserCallNumber());
                                                DebugLog.info();
                                                Message message = new Message();
                                                message.what = refreshWhat;
                                                handler.sendMessage(message);
                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            super.onFailure(statusCode, headers, responseBody, error);
                                            // A 409 response shows the already-liked message. Any
                                            // other failure gets only the base handler's handling.
                                            if (statusCode == 409) {
                                                AppUtils.showToastFromResource(f.getContext(), R.string.LN_CALL_ALLREADY_LIKEIT);
                                            }
                                        }
                                    }
                            );
                        }
                        break;

                        // startChat opens the chat at once for a user already in FriendTable, and
                        // otherwise sends a friend request first.
                        case R.id.history_chat_btn: {
                            int relation = AppDatabase.getInstance().getRelationStatus(userCallNumber);
                            if (relation != -25535) {
                                startChat(userCallNumber);
                            } else {
                                startChat(userCallNumber);
                            }
                        }
                        break;

                        case R.id.history_report_btn: {
                            // The dialog is built for the selected number with a listener that
                            // holds this fragment, then shown, and its menu is opened right after.
                            reportDialog = new ReportDialog(f.getContext(), userCallNumber, true, new HistoryReportListener(f));
                            reportDialog.show();
                            if (reportDialog != null) {
                                reportDialog.showMenu();
                            }
                        }
                        break;

                        case R.id.history_delete_btn: {
                            // Deletion asks first. setCancelable(false) stops the back key and
                            // outside touches from closing the dialog. Only the positive button
                            // has a listener, and it receives this fragment.
                            AlertDialog.Builder builder = new AlertDialog.Builder(f.getContext());
                            builder.setCancelable(false);
                            builder.setPositiveButton(f.getString(R.string.LN_DELETE), new HistoryDeleteDialogListener(f));
                            builder.setNegativeButton(f.getString(R.string.LN_CANCEL), null);
                            builder.setMessage(f.getString(R.string.LN_MATCH_DELETE_QUESTION));
                            builder.create().show();
                        }
                        break;
                    }
                }
            };

    /**
     * Passes the tab's pause to this fragment's own onPause.
     */
    @Override
    public final void pauseChat() {
        onPause();
    }

    /**
     * Passes the tab's resume to this fragment's own onResume.
     */
    @Override
    public final void resumeChat() {
        onResume();
    }

    /**
     * Events are ignored while the fragment is not added, because both branches touch views under
     * rootView. An insert is handed to a runnable posted on the main handler, while
     * DELETE_ALL_HISTORY is applied in place. Any other event is ignored.
     */
    @Override
    public final void handleEvent(AppEvent event, HashMap<String, Object> data) {
        new StringBuilder().append("onMessage : ").append(event.name());
        DebugLog.debug();
        if (isAdded()) {
            if (event == AppEvent.HISTORY_INSERTED) {
                handler.post(new HistoryInsertedRunnable(this, data));
            } else if (event == AppEvent.DELETE_ALL_HISTORY) {
                // Clears the strip and switches to the empty-state container. The new empty icon
                // list is attached with its click listener, so later inserts show in the strip.
                historyIcons = new ArrayList<HistoryIconItem>();
                historyAdapter = new HistoryIconAdapter(getContext(), historyIcons);
                historyAdapter.listener = new HistoryPositionListener(this);
                historyList.setAdapter(historyAdapter);
                // The fragment's index is reset to the first slot to match the new empty list.
                selectedPosition = 0;
                historyList.removeAllViews();
                historyAdapter.notifyDataSetChanged();

                rootView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Everything is built only when rootView is null. Later calls return the cached view
     * unchanged, so what it shows is the first load plus any changes from events, selections and
     * deletes since then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history, container, false);
            // FLAG_SECURE goes on the host activity's window, so it blocks screenshots and
            // non-secure displays for the whole activity, not just this fragment.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            loadInterstitialAd();

            // The database singleton is initialised here when it has not been set up, since every
            // step below reads from it.
            if (AppDatabase.getInstance() == null) {
                AppDatabase.init(getContext());
            }

            // Expired rows are removed before the strip is built, so they never appear as icons.
            ArrayList<HistoryItem> items = removeExpiredHistory();

            // make userCallNumber to byte[] map
            SQLiteDatabase db = AppDatabase.getInstance().getReadableDatabase();
            // Joins history rows to stored images by number. A history row with no image row drops
            // out of the join, so its number is missing from the map and its icon gets a null
            // image. A number with several history rows yields several rows here, and put keeps
            // only one of them.
            String query = "SELECT "
                    + "HistoryTable" + ".userCallNumber AS userCallNumber, "
                    + "UserImgTable" + ".profileImg AS profileImg  FROM " + "HistoryTable"
                    + " JOIN " + "UserImgTable"
                    + " ON " + "HistoryTable" + ".userCallNumber = " + "UserImgTable" + ".userCallNumber";

            Cursor cursor = db.rawQuery(query, null);

            HashMap<String, byte[]> histories = new HashMap<>();
            while (cursor.moveToNext()) {
                int userCallNumberIdx = cursor.getColumnIndex("userCallNumber");
                int imgIdx = cursor.getColumnIndex("profileImg");

                String userCallNumber;
                byte[] profileImg;
                // getColumnIndex returns -1 for a column the cursor lacks, so a row is kept only
                // when both aliased columns resolve.
                if (userCallNumberIdx != -1 && imgIdx != -1) {
                    userCallNumber = cursor.getString(userCallNumberIdx);
                    profileImg = cursor.getBlob(imgIdx);

                    histories.put(userCallNumber, profileImg);
                }
            }
            cursor.close();

            historyIcons = new ArrayList<>();
            // Icons keep the order of the list returned by removeExpiredHistory. Each icon carries
            // the joined image or null, the number, the matching time and the gender code.
            for (int i = 0; i < items.size(); i++) {
                HistoryItem hItem = items.get(i);
                String userCallNumber = hItem.getUserInfo().getUserCallNumber();

                HistoryIconItem iItem = new HistoryIconItem(histories.get(userCallNumber), userCallNumber, hItem.getMatchingTime(), hItem.getUserInfo().getGenderCode());
                historyIcons.add(iItem);
            }

            historyList = (RecyclerView) rootView.findViewById(R.id.history_profile_list);
            // Horizontal orientation makes the strip scroll sideways.
            LinearLayoutManager llManager = new LinearLayoutManager(getContext());
            llManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            historyList.setLayoutManager(llManager);

            historyAdapter = new HistoryIconAdapter(getContext(), historyIcons);
            // Icon clicks go to a HistoryPositionListener that holds this fragment.
            historyAdapter.listener = new HistoryPositionListener(this);
            historyList.setAdapter(historyAdapter);

            // The find-new-friend button, the default image and the user image each get a listener
            // that holds this fragment.
            rootView.findViewById(R.id.history_find_new_friend).setOnClickListener(new HistoryToCallTabListener(this));
            rootView.findViewById(R.id.default_profile_img).setOnClickListener(new HistoryDefaultImageClickListener(this));
            rootView.findViewById(R.id.history_user_img).setOnClickListener(new HistoryUserImageClickListener(this));

            // With entries, the first one is selected in the adapter (the fragment's index is
            // already 0), updateUI fills the panel, and the strip is redrawn. With none, only the
            // empty-state container is made visible.
            if (historyAdapter.items.size() != 0) {
                rootView.findViewById(R.id.default_history_container).setVisibility(View.GONE);
                historyAdapter.selectedPosition = 0;
                HistoryIconItem hItem = historyAdapter.getItem(0);
                String userCallNumber = hItem.getUserCallNumber();
                hItem.getMatchingTime();
                updateUI(userCallNumber);
                historyAdapter.notifyDataSetChanged();
            } else {
                rootView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            }

            // All four buttons share clickListener, which reads the selection fields at click
            // time.
            rootView.findViewById(R.id.history_report_btn).setOnClickListener(clickListener);
            rootView.findViewById(R.id.history_delete_btn).setOnClickListener(clickListener);
            rootView.findViewById(R.id.history_chat_btn).setOnClickListener(clickListener);
            rootView.findViewById(R.id.history_like_btn).setOnClickListener(clickListener);
        }
        return rootView;
    }

    /**
     * Makes a new InterstitialAd each time and starts loading it. An interstitial can be shown
     * only once, so the close listener calls this method again to have an ad ready for the next
     * openChat.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getActivity());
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
     * If the ad has not finished loading, nothing is shown and nothing is queued for later.
     */
    private void showInterstitialAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Pending insert and delete runnables are removed here so they do not run after the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Synchronized on the fragment. With entries, the delete for the given position is posted to
     * the handler rather than run here. With an empty strip, no runnable is posted, so this method
     * shows the empty state and clears isUpdating itself.
     */
    private synchronized void deleteUserAt(int position) {
        new StringBuilder().append("deleteUser, ").append(position);
        DebugLog.debug();
        if (historyAdapter.items.size() != 0) {
            handler.post(new HistoryDeleteRunnable(this, position));
        } else {
            rootView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            isUpdating = false;
        }
    }

    /**
     * Stores the number and switches containers by whether historyIcons is empty. It then looks
     * the number up in the database history rows, not in the icon list, to fill the name, country,
     * flag and image. If no row matches, the previous user's text and images stay on screen and
     * selectedUser is left unchanged.
     */
    final void updateUI(String userCallNumber) {
        this.userCallNumber = userCallNumber;
        new StringBuilder().append("updateUI, ").append(userCallNumber);
        DebugLog.debug();

        if (historyIcons.isEmpty()) {
            rootView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.history_list_container).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.default_history_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.history_list_container).setVisibility(View.VISIBLE);
        }

        final ImageView userImg = (ImageView) rootView.findViewById(R.id.history_user_img);
        ImageView flagImg = (ImageView) rootView.findViewById(R.id.history_flag_img);
        TextView userNameView = (TextView) rootView.findViewById(R.id.history_user_name);
        TextView userFlagText = (TextView) rootView.findViewById(R.id.history_user_flag_text);
        TextView matchingTimeView = (TextView) rootView.findViewById(R.id.history_matching_time);

        ArrayList<HistoryItem> items = AppDatabase.getInstance().getHistoryItems();
        int selectedIdx = -1;
        // The scan does not stop at a match, so if the same number appears in several rows, the
        // last matching row is used.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUserInfo().getUserCallNumber().equals(userCallNumber)) {
                selectedIdx = i;
            }
        }

        if (selectedIdx != -1) {
            HistoryItem selectedHItem = items.get(selectedIdx);
            selectedUser = selectedHItem.getUserInfo();

            userNameView.setText(selectedUser.getUserName());
            // A Locale with an empty language and only a country gives the country's English name
            // through getDisplayCountry(Locale.US), so "DE" gives "Germany".
            Locale locale = new Locale("", selectedUser.getCountryCode());
            userFlagText.setText(locale.getDisplayCountry(Locale.US));
            matchingTimeView.setText("");

            // Enum valueOf throws IllegalArgumentException when no constant matches, so the code
            // is upper-cased first: "us" looks up US.
            CountryFlags.CountryFlag flagCode = CountryFlags.CountryFlag.valueOf(selectedUser.getCountryCode().toUpperCase(Locale.US));
            Glide.with(getActivity()).load(Integer.valueOf(flagCode.flagResId)).fitCenter().into(flagImg);

            byte[] pImg = AppDatabase.getInstance().getProfileImg(userCallNumber);

            // A stored image hides the default container and shows userImg. Without one, the
            // gender-based default picture is shown and userImg is hidden.
            if (pImg != null) {
                rootView.findViewById(R.id.default_profile_img_container).setVisibility(View.GONE);
                userImg.setVisibility(View.VISIBLE);

                // The byte array is decoded as a bitmap and set in the target callback.
                // dontAnimate skips the transition, and DiskCacheStrategy.ALL caches both the
                // source and the transformed result.
                Glide.with(getActivity()).load(pImg).asBitmap().centerCrop().dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public final void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        userImg.setImageBitmap(resource);
                    }
                });

                // The scale is reset to 1 on every selection.
                userImg.setScaleX(1f);
                userImg.setScaleY(1f);
            } else {
                final ImageView defaultProfileImg = (ImageView) rootView.findViewById(R.id.default_profile_img);

                // Gender code "F" picks the woman drawable. Any other code, including an empty
                // one, picks the man drawable.
                int imgIdx = (selectedUser.getGenderCode().equals("F")) ? R.drawable.img_profile_woman_big : R.drawable.img_profile_man_big;
                Glide.with(getActivity()).load(Integer.valueOf(imgIdx)).centerCrop().into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public final void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        defaultProfileImg.setImageDrawable(resource);
                    }
                });
                userImg.setVisibility(View.GONE);
                rootView.findViewById(R.id.default_profile_img_container).setVisibility(View.VISIBLE);
            }

            userImg.invalidate();
        }
    }

    /**
     * A user found in FriendTable goes straight to openChat. Otherwise a friend request is sent.
     * Only on a 200 response with a history row still present is the user stored locally as a
     * friend with REQ status, with a first chat line, before the chat opens.
     */
    final void startChat(final String userCallNumber) {
        if (AppDatabase.getInstance().checkUserInTable("FriendTable", userCallNumber) != -25535) {
            openChat(userCallNumber);
        } else {
            ApiClient.getInstance().sendFriendRequest(userCallNumber, new ResponseHandler(getContext()) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (statusCode == 200) {
                                // If the history row is gone by the time the response arrives,
                                // nothing is recorded and the chat is not opened.
                                HistoryItem item = AppDatabase.getInstance().getHistoryItem(userCallNumber);
                                if (item != null) {
                                    UserInfo userInfo = item.getUserInfo();
                                    FriendItem friendItem = new FriendItem();

                                    friendItem.setModDateGMT(userInfo.getModDateGMT());
                                    friendItem.setFriendStatusCode("NORMAL");
                                    friendItem.setFriendUserCallNumber(userCallNumber);
                                    friendItem.setFriendUser(userInfo);
                                    friendItem.setRelationStatus(AppConfig.FriendAction.REQ.ordinal());

                                    // The stored profile image is read by number and inserted
                                    // again under the same number.
                                    byte[] userProfile = AppDatabase.getInstance().getProfileImg(userCallNumber);
                                    if (userProfile != null) {
                                        AppDatabase.getInstance().insertUserProfileImg(userInfo.getUserCallNumber(), userProfile);
                                    }

                                    HashMap<String, Object> userMap = new HashMap<>();
                                    userMap.put("userCallNumber", userCallNumber);
                                    // MainActivity passes ADD_USER to one fragment and REFRESH to
                                    // another, both with the number. The dispatch is skipped when
                                    // the fragment no longer has an activity.
                                    MainActivity activity = (MainActivity) HistoryFragment.this.getActivity();
                                    if (activity != null) {
                                        activity.dispatchToFragment(11, AppEvent.ADD_USER, userMap);
                                        activity.dispatchToFragment(12, AppEvent.REFRESH, userMap);
                                    }

                                    // The message for the peer is built from resources in the
                                    // peer's language code and formatted with the current user's
                                    // name. sendMsg below uses this device's resources and the
                                    // peer's name.
                                    String recvMsg = String.format(AppUtils.localizedResources(HistoryFragment.this.getContext(), new Locale(userInfo.getLanguageCode())).getString(R.string.LN_FRIEND_RECV_FRIEND), AppConfig.currentUser.getUserName());
                                    int relation = AppDatabase.getInstance().getRelationStatus(userCallNumber);
                                    // Holds TRUE when the number is found in BeCutoutTable, and
                                    // null otherwise.
                                    Boolean isBeCutout = AppDatabase.getInstance().checkUserInTable("BeCutoutTable", userCallNumber) != -25535 ? Boolean.TRUE : null;

                                    if (isBeCutout == null) {
                                        // The XMPP friend request goes out only when the user is
                                        // not in BeCutoutTable and the relation status equals
                                        // -25535.
                                        if (relation == -25535 && relation != AppConfig.FriendAction.IGNORE.ordinal()) {
                                            XmppManager.getInstance().sendAddFriendMessage(userCallNumber, recvMsg, AppConfig.FriendAction.REQ.ordinal());
                                        }
                                    }

                                    String sendMsg = String.format(HistoryFragment.this.getResources().getString(R.string.LN_FRIEND_SEND_FRIEND), userInfo.getUserName());
                                    // The user row is inserted when absent from UserTable and
                                    // updated otherwise, so repeating the request leaves one row.
                                    if (AppDatabase.getInstance().checkUserInTable("UserTable", userCallNumber) == -25535) {
                                        AppDatabase.getInstance().insertUser(userInfo);
                                    } else {
                                        AppDatabase.getInstance().updateUser(userCallNumber, userInfo);
                                    }
                                    AppDatabase.getInstance().insertFriend(friendItem);

                                    // The outgoing notice is stored as a chat line and as the last
                                    // chat, inserting or updating the LastChatHistory row by the
                                    // same presence check, before openChat runs.
                                    ChatContent chat = new ChatContent(false, 10, sendMsg);
                                    AppDatabase.getInstance().insertChat(userCallNumber, chat);
                                    if (AppDatabase.getInstance().checkUserInTable("LastChatHistory", userCallNumber) == -25535) {
                                        AppDatabase.getInstance().insertLastChat(userCallNumber, chat);
                                    } else {
                                        AppDatabase.getInstance().updateLastChat(userCallNumber, chat);
                                    }
                                    openChat(userCallNumber);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            // 403 and 404 show two different messages. Other failures get only the
                            // base handler's handling.
                            if (statusCode == 403) {
                                AppUtils.showToastFromResource(HistoryFragment.this.getContext(), R.string.LN_FRIEND_STOP_USER);
                            } else if (statusCode == 404) {
                                AppUtils.showToastFromResource(HistoryFragment.this.getContext(), R.string.LN_FRIEND_LEAVE_USER);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Does nothing when the position is already selected. Otherwise both selection indexes move,
     * the panel is filled from the icon's number, and the strip is redrawn.
     */
    public static void selectPosition(HistoryFragment frag, int position) {
        if (frag.selectedPosition != position) {
            frag.selectedPosition = position;
            frag.historyAdapter.selectedPosition = position;
            HistoryIconItem item = frag.historyAdapter.getItem(position);
            String userCallNumber = item.getUserCallNumber();
            item.getMatchingTime();
            frag.updateUI(userCallNumber);
            frag.historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the profile dialog activity for the selected number with isHistory set to true.
     * FLAG_ACTIVITY_NO_USER_ACTION stops the current activity from receiving onUserLeaveHint for
     * this launch.
     */
    public static void openUserProfile(HistoryFragment frag) {
        DebugLog.info();
        Intent intent = new Intent(frag.getContext(), UserProfileDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("userCallNumber", frag.userCallNumber);
        intent.putExtra("isHistory", true);
        frag.startActivity(intent);
    }

    /**
     * Builds and starts the same intent as openUserProfile, with the same extras and flag.
     */
    public static void showUserProfile(HistoryFragment frag) {
        DebugLog.info();
        Intent intent = new Intent(frag.getContext(), UserProfileDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("userCallNumber", frag.userCallNumber);
        intent.putExtra("isHistory", true);
        frag.startActivity(intent);
    }

    /**
     * The database row is matched on both number and matching time, so other matches with the same
     * user stay stored. Afterwards the first remaining entry is selected, or, with none left, the
     * empty state is shown and both selection fields are set to null. isUpdating is cleared on
     * both paths, which lets the next delete through.
     */
    public static void deleteHistoryAt(HistoryFragment frag, final int historyPosition) {
        HistoryIconItem iItem = frag.historyAdapter.getItem(historyPosition);
        AppDatabase.getInstance().deleteHistory(iItem.getUserCallNumber(), iItem.getMatchingTime());

        frag.historyAdapter.items.remove(frag.selectedPosition);
        frag.historyAdapter.notifyDataSetChanged();

        // Whichever entry was deleted, the selection moves to index 0. With three entries,
        // deleting one leaves two, and the panel then shows the first of them.
        if (frag.historyAdapter.items.size() != 0) {
            frag.selectedPosition = 0;
            iItem = frag.historyAdapter.getItem(frag.selectedPosition);
            frag.historyAdapter.selectedPosition = frag.selectedPosition;
            String userCallNumber = iItem.getUserCallNumber();
            iItem.getMatchingTime();
            frag.updateUI(userCallNumber);

        } else {
            frag.rootView.findViewById(R.id.default_history_container).setVisibility(View.VISIBLE);
            frag.userCallNumber = null;
            frag.selectedUser = null;
        }
        frag.isUpdating = false;
    }

    /**
     * For IMPROPER_PHOTO, the stored image is decoded asynchronously and sent with the report as a
     * stream. If decoding fails, the report is sent without the image. Other codes send only the
     * code for frag.userCallNumber. Each success shows a toast and records the number with the
     * current time in the cached report map. The dialog is dismissed once the request has started,
     * not when it finishes.
     */
    public static void reportUser(final HistoryFragment frag, final String userCallNumber, final String reportCode) {
        if (reportCode.equals("IMPROPER_PHOTO")) {
            try {
                byte[] profileImg = AppDatabase.getInstance().getProfileImg(userCallNumber);
                AppUtils.decodeAsync(profileImg, new AppUtils.StreamCallback() {
                            @Override
                            public final void onSuccess(InputStream inputStream) {
                                DebugLog.debug();
                                RequestParams params = new RequestParams();
                                params.add("reportCode", reportCode);

                                ApiClient.getInstance().sendReport(userCallNumber, params, new ResponseHandler(frag.getContext()) {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                if (frag.getActivity() != null) {
                                                    // The toast is posted through runOnUiThread, and
                                                    // skipped when the fragment no longer has an
                                                    // activity.
                                                    frag.getActivity().runOnUiThread(new Runnable() {
                                                        public final void run() {
                                                            AppUtils.showToastFromResource(frag.getActivity(), R.string.LN_CALL_REPORT_RESULT);
                                                        }
                                                    });
                                                }
                                                // The timestamp uses the device's default time zone
                                                // and locale, in the same pattern that
                                                // removeExpiredHistory passes to daysBetween.
                                                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                String currentDate = simple.format(new Date());

                                                // The map is read from CacheManager, updated and put
                                                // back under the same key. Reporting the same number
                                                // again overwrites its earlier time.
                                                HashMap<String, String> reportedUser = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
                                                reportedUser.put(userCallNumber, currentDate);
                                                CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, reportedUser);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                super.onFailure(statusCode, headers, responseBody, error);
                                                AppUtils.showToastFromResource(frag.getContext(), R.string.LN_RETRY);
                                            }
                                        }, inputStream
                                );
                            }

                            @Override
                            public final void onFailure() {
                                DebugLog.debug();
                                RequestParams params = new RequestParams();
                                params.add("reportCode", reportCode);

                                // Same request as the success path but with a null stream, so the
                                // report is still sent when the image cannot be decoded.
                                ApiClient.getInstance().sendReport(userCallNumber, params, new ResponseHandler(frag.getContext()) {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                if (frag.getActivity() != null) {
                                                    frag.getActivity().runOnUiThread(new Runnable() {
                                                        public final void run() {
                                                            AppUtils.showToastFromResource(frag.getActivity(), R.string.LN_CALL_REPORT_RESULT);
                                                        }
                                                    });
                                                }

                                                SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                String currentDate = simple.format(new Date());

                                                HashMap<String, String> reportedUser = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
                                                reportedUser.put(userCallNumber, currentDate);
                                                CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, reportedUser);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                super.onFailure(statusCode, headers, responseBody, error);
                                                AppUtils.showToastFromResource(frag.getContext(), R.string.LN_RETRY);
                                            }
                                        }, null
                                );
                            }
                        }
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            RequestParams params = new RequestParams();
            params.add("reportCode", reportCode);

            // Only the report code is sent here, with no image stream.
            ApiClient.getInstance().sendReport(frag.userCallNumber, params, new ResponseHandler(frag.getContext()) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            if (frag.getActivity() != null) {
                                frag.getActivity().runOnUiThread(new Runnable() {
                                    public final void run() {
                                        AppUtils.showToastFromResource(frag.getActivity(), R.string.LN_CALL_REPORT_RESULT);
                                    }
                                });
                            }

                            SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String currentDate = simple.format(new Date());

                            HashMap<String, String> reportedUser = (HashMap<String, String>) CacheManager.getInstance().get(CashKey.CASH_KEY_REPORT_USER_LIST);
                            reportedUser.put(frag.userCallNumber, currentDate);
                            CacheManager.getInstance().put(CashKey.CASH_KEY_REPORT_USER_LIST, reportedUser);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                            AppUtils.showToastFromResource(frag.getContext(), R.string.LN_RETRY);
                        }
                    }
                    , null);
        }

        frag.reportDialog.dismiss();
    }

    /**
     * The chat is started through the host activity with request code 2020, so the result goes to
     * the activity's onActivityResult, not this fragment's. The interstitial is shown right after,
     * only if it has loaded.
     */
    private void openChat(String userCallNumber) {
        Intent intent = new Intent(getContext(), ChatDialogActivity.class);
        intent.putExtra("userCallNumber", userCallNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        getActivity().startActivityForResult(intent, 2020);
        showInterstitialAd();
    }

    /**
     * Returns the stored history minus the rows deleted here. If an exception is thrown partway
     * through, rows already deleted from the database are not removed from the returned list, and
     * if reading the list itself fails, null is returned.
     */
    private static ArrayList<HistoryItem> removeExpiredHistory() {
        ArrayList<HistoryItem> historyItems = null;
        try {
            historyItems = AppDatabase.getInstance().getHistoryItems();
            ArrayList<HistoryItem> deleteTargets = new ArrayList<>();

            // oldest entries are at the end (getHistoryItems sorts newest first); stop at the first
            // one that is not expired
            for (int i = historyItems.size() - 1; i >= 0; i--) {
                HistoryItem target = historyItems.get(i);
                new StringBuilder().append("target : ").append(target.getUserInfo().getUserCallNumber()).append(" , ")
                        .append(target.getMatchingTime());
                DebugLog.debug();
                // The check is strict, so a result of 7 is kept and 8 or more is deleted.
                if (AppUtils.daysBetween("yyyy-MM-dd HH:mm:ss", target.getMatchingTime()) > 7L) {
                    new StringBuilder().append("Delete over 5 days, ").append(target.getUserInfo().getUserCallNumber());
                    DebugLog.debug();
                    deleteTargets.add(target);
                    AppDatabase.getInstance().deleteHistory(target.getUserInfo().getUserCallNumber(), target.getMatchingTime());
                } else {
                    // Because the scan stops at the first row that is not expired, an expired row
                    // placed before a fresh one in the list is not removed in this pass.
                    break;
                }
            }

            // Rows are taken out of the returned list only after all database deletes in the loop
            // have run.
            if (!deleteTargets.isEmpty()) {
                for (HistoryItem deleteItem : deleteTargets) {
                    historyItems.remove(deleteItem);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return historyItems;
    }

    /**
     * Deletes the entry at selectedPosition. While isUpdating is set, further calls do nothing.
     */
    public static void deleteSelected(HistoryFragment frag) {
        if (!frag.isUpdating) {
            frag.isUpdating = true;
            frag.deleteUserAt(frag.selectedPosition);
        }
    }
}
