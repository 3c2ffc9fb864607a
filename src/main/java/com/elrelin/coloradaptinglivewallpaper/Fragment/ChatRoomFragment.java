package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.BaseFragment;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.ChatDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.ChatRoomAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class ChatRoomFragment extends BaseFragment implements TabEventListener {
    public ChatRoomAdapter adapter;
    InterstitialAd interstitialAd;
    private View rootView;
    private HashMap<String, Integer> badgeCounts;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == 100) {
                adapter.sort(entryComparator);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private ChatEntry buildEntry(String userCallNumber, ChatContent content) {
        ChatEntry entry = null;

        String message = null;
        int type = content.getType();
        String contentText = content.getMsg();

        final UserInfo userInfo = AppDatabase.getInstance().getUser(userCallNumber);
        if (userInfo == null)
            return null;

        if (type == 10) {
            if (contentText.contains("\u11A0")) {
                if (content.isRecved()) {
                    message = contentText.substring(contentText.lastIndexOf("\u11A0") + 1, contentText.length());
                } else {
                    message = contentText.substring(0, contentText.lastIndexOf("\u11A0"));
                }

                entry = new ChatEntry(userCallNumber,
                        userInfo.getUserName(),
                        message,
                        content.getTime(),
                        userInfo.getGenderCode(),
                        AppUtils.decodeThumbnail(AppDatabase.getInstance().getProfileImg(userCallNumber)),
                        content.getType());

                return entry;
            }
            message = contentText;
        } else if (type == 11) {
            if (content.isRecved()) {
                message = String.format(getString(R.string.LN_CHAT_RECV_IMAGE2), userInfo.getUserName());
            } else {
                message = getString(R.string.LN_CHAT_SEND_IMAGE);
            }
        } else if (type == 14) {
            message = "파일";
        } else if (type == 15) {
            message = getString(R.string.LN_FRIEND_DIRECTCALL_CANCEL);
        } else if (type == 16) {
            message = getString(R.string.LN_FRIEND_DIRECTCALL_REJECT);
        }

        entry = new ChatEntry(userCallNumber,
                userInfo.getUserName(),
                message,
                content.getTime(),
                userInfo.getGenderCode(),
                AppUtils.decodeThumbnail(AppDatabase.getInstance().getProfileImg(userCallNumber)),
                content.getType());

        return entry;
    }

    // Intentionally empty.
    static void onDialogCancel() {
    }

    private void updateEntry(String userCallNumber, boolean increase) {
        ChatEntry entry = null;
        HashMap<String, ChatContent> lastChats = AppDatabase.getInstance().getLastChats();

        if (!lastChats.isEmpty()) {
            try {
                entry = buildEntry(userCallNumber, lastChats.get(userCallNumber));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (entry != null) {
                if (increase) {
                    badgeCounts.put(userCallNumber, badgeCounts.containsKey(userCallNumber) ? badgeCounts.get(userCallNumber) + 1 : 1);
                    entry.unreadCount = badgeCounts.get(userCallNumber);
                }

                updateBadge();
                final int index = adapter.indexOfUser(userCallNumber);
                if (index == -1) {
                    adapter.add(entry);
                } else {
                    final ChatEntry target = adapter.getItem(index);
                    target.unreadCount = entry.unreadCount;
                    target.type = entry.type;
                    target.message = entry.message;
                    target.time = entry.time;
                }
            }
        }

        adapter.sort(entryComparator);
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public final void handleEvent(final AppEvent event, final HashMap<String, Object> params) {
        if (isAdded()) {
            if (event == AppEvent.START_CHAT) {
                final String userCallNumber = (String) params.get("userCallNumber");
                final Intent intent = new Intent(getContext(), ChatDialogActivity.class);

                intent.putExtra("userCallNumber", userCallNumber);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                getActivity().startActivityForResult(intent, 2020);
            } else if (event == AppEvent.REFRESH) {
                if (params == null) {
                    reloadEntries();
                } else {
                    updateEntry((String) (params.get("userCallNumber")), true);
                }
            } else if (event == AppEvent.CLOSE_CHAT) {
                updateEntry((String) (params.get("userCallNumber")), false);
            } else if (event == AppEvent.REMOVE_CHAT) {
                final int index = adapter.indexOfUser((String) (params.get("userCallNumber")));
                if (index != -1) {
                    removeEntry(index);
                }
            } else if (event == AppEvent.OPEN_CHAT) {
                final String target = (String) (params.get("userCallNumber"));
                final int index = adapter.indexOfUser(target);

                if (index != -1) {
                    adapter.getItem(index).unreadCount = 0;
                }

                badgeCounts.put(target, 0);
                handler.sendEmptyMessage(100);
                updateBadge();
            } else if (event == AppEvent.REFRESH_PROFILE) {
                final String target = (String) (params.get("userCallNumber"));
                final int index = adapter.indexOfUser(target);

                if (index != -1) {
                    final byte[] blob = AppDatabase.getInstance().getProfileImg(target);
                    adapter.getItem(index).profileImage = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                    adapter.notifyDataSetChanged();
                }
            }
            updateEmptyState();
        }
    }

    private void reloadEntries() {
        ChatEntry entry;
        HashMap<String, ChatContent> lastChats = AppDatabase.getInstance().getLastChats();

        if (!lastChats.isEmpty()) {
            if (!badgeCounts.isEmpty()) {
                if (lastChats.size() != badgeCounts.size()) {
                    ArrayList<String> diff = new ArrayList<>();
                    ArrayList<String> userList = new ArrayList<>();
                    userList.addAll(lastChats.keySet());

                    // Every stored key is checked, so badges of chats that are gone are all pruned.
                    for (String s : badgeCounts.keySet()) {
                        if (!userList.contains(s)) {
                            diff.add(s);
                        }
                    }

                    for (String s : diff) {
                        badgeCounts.remove(s);
                    }
                }
            }

            for (String s : lastChats.keySet()) {
                entry = buildEntry(s, lastChats.get(s));

                if (entry != null) {
                    if (badgeCounts.containsKey(s)) {
                        entry.unreadCount = badgeCounts.get(s);
                    }

                    final int index = adapter.indexOfUser(s);
                    if (index != -1) {
                        adapter.removeAndRecycle(adapter.getItem(index));
                    }

                    adapter.add(entry);
                }
            }

            updateBadge();
            adapter.sort(entryComparator);
            adapter.notifyDataSetChanged();
        }
    }

    private void updateBadge() {
        int badgeCount = 0;
        for (String s : badgeCounts.keySet()) {
            badgeCount += badgeCounts.get(s);
        }

        ((MainActivity) getActivity()).setChatBadgeCount(badgeCount);
    }

    private void updateEmptyState() {
        if (adapter.getCount() == 0) {
            rootView.findViewById(R.id.no_message).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.chatting_room_list).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.no_message).setVisibility(View.GONE);
            rootView.findViewById(R.id.chatting_room_list).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_chat, container, false);
            loadInterstitialAd();
            adapter = new ChatRoomAdapter(getContext());
            final ListView chatList = (ListView) rootView.findViewById(R.id.chatting_room_list);
            chatList.setAdapter(adapter);
            chatList.setOnItemClickListener(new ChatRoomItemClickListener(this));
            chatList.setOnItemLongClickListener(new ChatRoomLongClickListener(this));

            String badgeJson = AppUtils.getSharedPrefString(getString(R.string.pref_badge_counter));
            badgeCounts = new HashMap<>();
            if (badgeJson != null) {
                badgeCounts = (HashMap<String, Integer>) AppUtils.fromJson(badgeJson, new ChatRoomBadgeCountsType(this).getType());
            }

            reloadEntries();
            updateEmptyState();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        DebugLog.trace();

        if (badgeCounts != null) {
            try {
                JSONObject json = new JSONObject(badgeCounts);
                AppUtils.putSharedString(getString(R.string.pref_badge_counter), json.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onDestroy();
        DebugLog.trace();
        handler.removeCallbacksAndMessages(null);
    }

    private void loadInterstitialAd() {
        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getActivity().getString(R.string.ad_unit_id_full));

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }

    @Override
    public final void pauseChat() {
        onPause();
    }

    @Override
    public final void resumeChat() {
        onResume();
    }

    public final void removeEntry(int position) {
        String target = adapter.getItem(position).userCallNumber;

        adapter.removeAndRecycle(adapter.getItem(position));
        AppDatabase.getInstance().deleteChats(target);
        AppDatabase.getInstance().deleteLastChat(target);

        badgeCounts.remove(target);
        updateBadge();
        updateEmptyState();
    }

    private static final Comparator<ChatEntry> entryComparator = new Comparator<ChatEntry>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public final int compare(ChatEntry o1, ChatEntry o2) {
            return collator.compare(o2.time, o1.time);
        }
    };

    public static boolean showExitConfirm(ChatRoomFragment fragment, int position) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(fragment.getActivity());

        confirmDialog.setMessage(fragment.getString(R.string.LN_CHAT_EXIT_MSG)).setCancelable(false);
        confirmDialog.setPositiveButton(fragment.getString(R.string.LN_CONFIRM), new ChatRoomDeleteDialogListener(fragment, position));
        confirmDialog.setNegativeButton(fragment.getString(R.string.LN_CANCEL), ChatRoomDialogListener.instance);

        confirmDialog.create().show();

        return true;
    }

    public final class ChatEntry {
        public String userCallNumber;
        public String userName;
        public String message;
        public String time;
        public String gender;
        public Bitmap profileImage;
        public int type;
        public int unreadCount = 0;

        ChatEntry(String userCallNumber, String userName, String message, String time, String gender, Bitmap profileImage, int type) {
            this.userCallNumber = userCallNumber;
            this.userName = userName;
            this.message = message;
            this.time = time;
            this.gender = gender;
            this.profileImage = profileImage;
            this.type = type;
        }
    }
}
