/*
 * Runs the local camera preview and the match filters of the call screen. onCreateView builds the
 * view once, wires the filter, tab and profile controls, starts WebRTC capture into a mirrored
 * renderer and sends the default filters. The dialogs change filterGender, filterAge and
 * filterRegion; paid choices go through confirmTokenUse first, and every change ends in
 * sendFilter. The capturer, source, renderer and EGL context are created here and freed in
 * onDestroy, while handleEvent, pauseChat and resumeChat start and stop capture in between. UI
 * refreshes are posted to a main looper Handler whose pending work is dropped on destroy.
 */
package com.elrelin.coloradaptinglivewallpaper.Fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elrelin.coloradaptinglivewallpaper.Activity.MainActivity;
import com.elrelin.coloradaptinglivewallpaper.Activity.PurchaseActivity;
import com.elrelin.coloradaptinglivewallpaper.Base.AppConfig;
import com.elrelin.coloradaptinglivewallpaper.DialogActivity.MyProfileDialogActivity;
import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.Model.FilterItemElement;
import com.elrelin.coloradaptinglivewallpaper.Model.RegionItem;
import com.elrelin.coloradaptinglivewallpaper.Others.AppEvent;
import com.elrelin.coloradaptinglivewallpaper.Others.CashKey;
import com.elrelin.coloradaptinglivewallpaper.Others.FilterAssets;
import com.elrelin.coloradaptinglivewallpaper.Others.ResponseHandler;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.adapter.WizardTabAdapter;
import com.elrelin.coloradaptinglivewallpaper.database.AppDatabase;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;
import com.elrelin.coloradaptinglivewallpaper.database.CacheManager;
import com.elrelin.coloradaptinglivewallpaper.dialog.CustomRadioDialog;
import com.elrelin.coloradaptinglivewallpaper.dialog.RadioListDialog;
import com.elrelin.coloradaptinglivewallpaper.listener.TabEventListener;
import com.elrelin.coloradaptinglivewallpaper.network.ApiClient;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;

/**
 * Page 0 of the call tab: the own camera, the search filters (gender, age, region), the token
 * balance with the buy button, the own profile and the effects panel. Every filter change goes
 * to the pager as SET_FILTER {filterGender ("A" is any), filterAge ("00" is any), filterRegion
 * ("ALL" is any)}; gender and age filters cost tokens, and regions are locked while the country
 * lock is on.
 */
public class PreviewFragment extends Fragment implements TabEventListener {
    /**
     * Gender codes in the same order as R.array.filter_gender_names; radioItems and labelOf pair
     * the two by index, so both must keep the same length and order.
     */
    private static final String[] GENDER_CODES = {"A", "M", "F"};
    /**
     * Age codes matched by index to R.array.filter_age_names; "00" is the free any choice that
     * skips the token confirmation.
     */
    private static final String[] AGE_CODES = {"00", "10", "20", "30", "40"};
    private static final String ANY_REGION = "ALL";

    /**
     * Main looper handler for the posted UI refreshes; onDestroy removes every callback still
     * pending on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept after the first inflate so a recreated view reuses the same tree; the load and update
     * helpers return early while it is still null.
     */
    private View rootView;
    private RecyclerView wizardList;
    /**
     * Height in pixels of one grid cell, a quarter of the screen width; on a 1080 px wide screen
     * it is 270, which makes the two-row grid 540 px tall.
     */
    private int itemHeight;
    private EglBase eglBase;
    private SurfaceViewRenderer previewRenderer;
    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    /**
     * True between startCapture and stopCapture; it keeps a second start from running and keeps
     * stop from acting on a capturer that is not running.
     */
    private boolean capturing;

    /**
     * The filters as sent to the pager by sendFilter; they change only through the set helpers and
     * setRegionFilter, which also update the labels.
     */
    String filterGender = "A";
    String filterAge = "00";
    String filterRegion = ANY_REGION;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view skips all wiring and camera setup below, so those run once per
        // fragment instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_preview, container, false);
        rootView.findViewById(R.id.parent_view).setOnClickListener(new PreviewHideWizardClickListener(this));
        rootView.findViewById(R.id.preview_my_profile).setOnClickListener(new PreviewMyProfileClickListener(this));
        rootView.findViewById(R.id.btn_buy_token).setOnClickListener(new PreviewBuyTokenClickListener(this));
        rootView.findViewById(R.id.btn_wizard).setOnClickListener(new PreviewWizardClickListener(this));
        rootView.findViewById(R.id.filter_tab).setOnClickListener(new PreviewFilterTabClickListener(this));
        rootView.findViewById(R.id.emotion_tab).setOnClickListener(new PreviewEmotionTabClickListener(this));
        rootView.findViewById(R.id.filter_gender).setOnClickListener(v -> showGenderDialog());
        rootView.findViewById(R.id.filter_age).setOnClickListener(v -> showAgeDialog());
        rootView.findViewById(R.id.filter_region).setOnClickListener(v -> showRegionDialog());

        // Four columns span the screen width, so each cell gets a quarter of it; integer division
        // drops any remainder pixels.
        itemHeight = getResources().getDisplayMetrics().widthPixels / 4;
        wizardList = (RecyclerView) rootView.findViewById(R.id.test_wizard_view);
        wizardList.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        // Fixes the grid to the height of two rows of cells; more items scroll inside that height.
        wizardList.getLayoutParams().height = itemHeight * 2;

        // The EGL context is shared with the renderer and is released in onDestroy only after the
        // renderer.
        eglBase = EglBase.create();
        previewRenderer = (SurfaceViewRenderer) rootView.findViewById(R.id.preview_video_view);
        previewRenderer.init(eglBase.getEglBaseContext(), null);
        previewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        previewRenderer.setMirror(true);

        // Posted rather than run inline, so the name, photo and token count are filled in on the
        // main thread after onCreateView has returned the view.
        handler.post(new PreviewProfileNameRunnable(this));
        handler.post(new PreviewProfileImageRunnable(this));
        handler.post(new PreviewTokenCountRunnable(this));
        // The pager needs the filters before its first search.
        sendFilter();
        // Returns at once without camera permission; a later CAMERA_GRANTED event in handleEvent
        // starts the preview then.
        startPreview();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued refreshes so none of them runs against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        // Stopping first means the capturer and source are never disposed while capture is still
        // running.
        stopPreview();
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
            videoSource.dispose();
        }
        if (previewRenderer != null) {
            // The renderer is released before the EGL context it was initialised with.
            previewRenderer.release();
        }
        if (eglBase != null) {
            eglBase.release();
        }
    }

    /**
     * Starts the own camera on the preview view once the camera may be used.
     */
    private void startPreview() {
        // Needs the view, which holds the renderer, and the CAMERA permission; when capturing is
        // already true a second call does nothing.
        if (capturing || rootView == null
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The capturer and its source are built only once and kept across pause and resume, so
        // later calls only restart capture.
        if (videoCapturer == null) {
            videoCapturer = CallFragment.createCameraCapturer(new Camera1Enumerator(true));
            // When no camera capturer can be made nothing starts and capturing stays false, so a
            // later call tries again.
            if (videoCapturer == null) {
                return;
            }
            // The source sends its frames straight to the preview renderer, and the saved filter
            // is applied as soon as the capturer exists.
            videoSource = new PeerConnectionFactory(new PeerConnectionFactory.Options()).createVideoSource(videoCapturer);
            videoSource.addSink(previewRenderer);
            applyFilter();
        }
        // Asks for 640 by 480 frames at 30 frames per second.
        videoCapturer.startCapture(640, 480, 30);
        capturing = true;
    }

    private void stopPreview() {
        if (!capturing) {
            return;
        }
        try {
            // An interrupted stop is only logged; capturing is still cleared, so the next start
            // calls startCapture again.
            videoCapturer.stopCapture();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        capturing = false;
    }

    /**
     * Shows the saved filter on the camera and its preview.
     */
    private void applyFilter() {
        // Reads the saved filter name, NONE by default, and looks it up by name in the renderer's
        // filter enum; a name missing there makes valueOf throw.
        VideoRenderer.FilterType type = VideoRenderer.FilterType.valueOf(
                AppUtils.getSharedPrefStringOr("lastFilterType", FilterAssets.FilterType.NONE.name()));
        if (videoCapturer != null) {
            // The capturer can still be null when this runs before startPreview has built it; the
            // renderer gets the filter either way.
            videoCapturer.setFilter(type, null);
        }
        previewRenderer.setFilter(type, null);
    }

    private void sendFilter() {
        // All three filters are always sent together, even when only one of them changed.
        HashMap<String, Object> filter = new HashMap<>();
        filter.put("filterGender", filterGender);
        filter.put("filterAge", filterAge);
        filter.put("filterRegion", filterRegion);
        // Skipped while the fragment is detached, so a change made then does not reach the pager
        // until the next change.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.dispatchToFragment(14, AppEvent.SET_FILTER, filter);
        }
    }

    /**
     * The token cost of a filter code, 0 when the cost is not known.
     */
    private int tokenCost(String code) {
        // The cost table comes from the in-memory cache and is keyed by filter code; a missing
        // table or code gives 0, so tokenCost("P003") is 0 until the costs are cached.
        HashMap<String, Integer> costs = (HashMap<String, Integer>) CacheManager.getInstance().get(CashKey.CASH_KEY_TOKEN_COST);
        Integer cost = costs == null ? null : costs.get(code);
        return cost == null ? 0 : cost;
    }

    /**
     * Names and codes are paired by index; names must have at least as many entries as codes.
     */
    private ArrayList<CustomRadioItem> radioItems(String[] names, String[] codes) {
        ArrayList<CustomRadioItem> items = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            items.add(new CustomRadioItem(names[i], codes[i]));
        }
        return items;
    }

    /**
     * A gender other than any costs tokens on every match, so it is confirmed first.
     */
    private void showGenderDialog() {
        RadioListDialog dialog = new RadioListDialog(getContext(),
                radioItems(getResources().getStringArray(R.array.filter_gender_names), GENDER_CODES), item -> {
            // The any gender costs nothing, so it is applied at once without a confirm dialog.
            if (item.value.equals("A")) {
                setGenderFilter(this, item.value);
                return;
            }
            // Confirm shows the P001 cost; OK applies this gender, while Cancel resets the gender
            // to any instead of keeping the earlier choice.
            confirmTokenUse("P001", new PreviewGenderFilterListener(this, item.value), new PreviewGenderResetListener(this));
        });
        dialog.setTitle(getString(R.string.LN_FILTER_GENDER));
        dialog.show();
    }

    /**
     * An age other than any costs tokens on every match, so it is confirmed first.
     */
    private void showAgeDialog() {
        RadioListDialog dialog = new RadioListDialog(getContext(),
                radioItems(getResources().getStringArray(R.array.filter_age_names), AGE_CODES), item -> {
            // The any age costs nothing, so it is applied at once without a confirm dialog.
            if (item.value.equals("00")) {
                setAgeFilter(this, item.value);
                return;
            }
            // Confirm shows the P002 cost; OK applies this age, while Cancel resets the age to any
            // instead of keeping the earlier choice.
            confirmTokenUse("P002", new PreviewAgeFilterListener(this, item.value), new PreviewAgeResetListener(this));
        });
        dialog.setTitle(getString(R.string.LN_FILTER_AGE));
        dialog.show();
    }

    private void confirmTokenUse(String code, android.content.DialogInterface.OnClickListener accept,
                                 android.content.DialogInterface.OnClickListener reset) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        // The string's placeholder gets the cost, so a cost of 5 shows 5 and an unknown cost shows
        // 0.
        builder.setMessage(String.format(getString(R.string.LN_FILTER_USE_TOKEN), tokenCost(code)));
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), accept);
        builder.setNegativeButton(getString(R.string.LN_CANCEL), reset);
        builder.create().show();
    }

    /**
     * Lists the regions of the country filter; they are locked while the country lock is on. A
     * locked choice buys the country pass (P003) when the balance covers it, and otherwise leads
     * to the purchase screen.
     */
    private void showRegionDialog() {
        // Only an exact Boolean.TRUE in the cache locks the regions; a missing entry counts as
        // unlocked.
        boolean locked = Boolean.TRUE.equals(CacheManager.getInstance().get(CashKey.CASH_KEY_COUNTRY_LOCK));
        ArrayList<CustomRadioItem> items = new ArrayList<>();
        items.add(new CustomRadioItem(getString(R.string.LN_FILTER_ALL_REGION), ANY_REGION));
        String regionJson = AppUtils.getSharedPrefString("FilterInfo");
        // Without saved region info the dialog lists only the all-regions entry.
        if (regionJson != null) {
            ArrayList<RegionItem> regions = AppUtils.fromJson(regionJson, new TypeToken<ArrayList<RegionItem>>() { }.getType());
            for (RegionItem region : regions) {
                // Each region takes the lock state read when the dialog opens; the cache changing
                // later does not update entries already listed.
                items.add(new CustomRadioItem(region.getRegionName(), region.getRegionId(), locked));
            }
        }
        // One-element arrays let the anonymous listener write lockedChoice and reach its own
        // dialog, because captured locals must be final.
        final boolean[] lockedChoice = {false};
        final CustomRadioDialog[] dialog = new CustomRadioDialog[1];
        dialog[0] = new CustomRadioDialog(getContext(), items, new CustomRadioDialog.SelectionLockListener() {
            @Override
            public void onLockChanged(boolean isLocked) {
                // Stored for onSelected, which uses it to decide between paying for the pass and
                // applying the region.
                lockedChoice[0] = isLocked;
            }

            @Override
            public void onSelected(RadioListDialog.SelectedItem item) {
                if (lockedChoice[0]) {
                    // The balance in shared preferences is checked against the P003 cost: 10
                    // tokens against a cost of 5 leads to the confirm dialog, 3 against 5 to the
                    // purchase prompt.
                    if (AppUtils.getSharedInt(getString(R.string.pref_remain_token)) >= tokenCost("P003")) {
                        // Cancel has no listener here, so declining only closes the confirm and
                        // the region filter stays as it was.
                        confirmTokenUse("P003", (d, which) -> buyCountryPass(dialog[0], items, item.value), null);
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.LN_CASH_NEED));
                    builder.setPositiveButton(getString(R.string.LN_CASH_GO_PURCHASE), (d, which) -> openPurchase(PreviewFragment.this));
                    builder.setNegativeButton(getString(R.string.LN_CANCEL), null);
                    builder.create().show();
                    return;
                }
                // An unlocked choice applies at once and costs no tokens.
                setRegionFilter(items, item.value);
            }
        });
        dialog[0].setTitle(getString(R.string.LN_FILTER_REGION));
        dialog[0].show();
    }

    private void setRegionFilter(ArrayList<CustomRadioItem> items, String regionId) {
        // The id is stored even when no listed entry matches it; the label then keeps its old
        // text.
        filterRegion = regionId;
        for (CustomRadioItem region : items) {
            // Entries are matched by value, and the label shows that entry's description after the
            // region title.
            if (region.getValue().equals(regionId)) {
                ((TextView) rootView.findViewById(R.id.filter_region)).setText(getString(R.string.LN_FILTER_REGION) + ": " + region.getDesc());
            }
        }
        sendFilter();
    }

    /**
     * Spends the country pass; on SUCCESS its expiry turns the country lock off until then, the new
     * balance is shown and the chosen region applies. A failed or refused use keeps the lock.
     */
    private void buyCountryPass(CustomRadioDialog dialog, ArrayList<CustomRadioItem> items, String regionId) {
        RequestParams params = new RequestParams();
        // P003 is the same use code whose cost the confirm dialog showed.
        params.add("whereUseCode", "P003");
        ApiClient.getInstance();
        ApiClient.updateToken(params, new ResponseHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is read as a JSON array whose first object holds result,
                    // expiryDateGMT and tokenBalances; a parse error is only logged and changes
                    // nothing.
                    JSONObject use = new JSONArray(new String(responseBody)).getJSONObject(0);
                    // Any result other than SUCCESS leaves the lock, the balance and the filter
                    // unchanged.
                    if (!use.getString("result").equals("SUCCESS")) {
                        return;
                    }
                    AppUtils.putSharedString(getString(R.string.pref_country_expiry_date), use.getString("expiryDateGMT"));
                    // Clearing the cached lock makes later region dialogs list every region
                    // unlocked.
                    CacheManager.getInstance().put(CashKey.CASH_KEY_COUNTRY_LOCK, false);
                    AppUtils.putSharedInt(getString(R.string.pref_remain_token), use.getInt("tokenBalances"));
                    updateTokenCount(PreviewFragment.this);
                    // Unlocks the entries of the dialog still on screen, so picking another region
                    // there needs no second payment.
                    dialog.unlockAll();
                    setRegionFilter(items, regionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the display name at the code's index; a code not in the list is shown as itself, so
     * "50" shows "50".
     */
    private static String labelOf(String[] names, String[] codes, String code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) {
                return names[i];
            }
        }
        return code;
    }

    public static void openMyProfile(PreviewFragment fragment) {
        // The camera stops while the profile screen is open; the PROFILE_CLOSED case in
        // handleEvent restarts it.
        fragment.stopPreview();
        Intent intent = new Intent(fragment.getContext(), MyProfileDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The result reaches MainActivity, which sends PROFILE_CLOSED back here.
        fragment.getActivity().startActivityForResult(intent, 2040);
    }

    public static void reloadFilterList(PreviewFragment fragment) {
        // The enabled state marks the filter tab as active and the emoticon tab as inactive.
        fragment.rootView.findViewById(R.id.filter_tab_image).setEnabled(true);
        fragment.rootView.findViewById(R.id.emotion_tab_image).setEnabled(false);
        // The old adapter is removed first, so an empty filter list leaves the grid blank instead
        // of showing stale items.
        fragment.wizardList.setAdapter(null);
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
        builder.listener = new WizardTabAdapter.OnItemActionListener() {
            // Download requests do nothing for the filter grid.
            @Override
            public void onDownloadRequested(int position, String contentId) {
            }

            @Override
            public void onItemSelected(int position, String contentPath) {
                // The file name after the last slash picks the filter type, so "a/b/x.png" looks
                // up "x.png"; a name with no match changes nothing.
                FilterAssets.FilterType type = FilterAssets.findFilterType(contentPath.substring(contentPath.lastIndexOf("/") + 1));
                if (type != null) {
                    // Saved before applyFilter runs, because applyFilter reads the type back from
                    // this preference.
                    AppUtils.putSharedString("lastFilterType", type.name());
                    fragment.applyFilter();
                    // Redraws every cell after a new filter is chosen.
                    fragment.wizardList.getAdapter().notifyDataSetChanged();
                }
            }
        };
        fragment.wizardList.setAdapter(builder.build());
    }

    public static void resetGenderFilter(PreviewFragment fragment) {
        // Any gender, the free default.
        setGenderFilter(fragment, "A");
    }

    public static void resetAgeFilter(PreviewFragment fragment) {
        setAgeFilter(fragment, "00");
    }

    public static void setGenderFilter(PreviewFragment fragment, String genderCode) {
        // The field, the label and the pager are updated together; setting the field alone would
        // not change the search.
        fragment.filterGender = genderCode;
        ((TextView) fragment.rootView.findViewById(R.id.filter_gender)).setText(fragment.getString(R.string.LN_FILTER_GENDER) + ": "
                + labelOf(fragment.getResources().getStringArray(R.array.filter_gender_names), GENDER_CODES, genderCode));
        fragment.sendFilter();
    }

    public static void setAgeFilter(PreviewFragment fragment, String ageCode) {
        fragment.filterAge = ageCode;
        ((TextView) fragment.rootView.findViewById(R.id.filter_age)).setText(fragment.getString(R.string.LN_FILTER_AGE) + ": "
                + labelOf(fragment.getResources().getStringArray(R.array.filter_age_names), AGE_CODES, ageCode));
        fragment.sendFilter();
    }

    /**
     * Lists the downloaded emoticons, which can be sent during a call.
     */
    public static void showEmoticonList(PreviewFragment fragment) {
        fragment.rootView.findViewById(R.id.filter_tab_image).setEnabled(false);
        fragment.rootView.findViewById(R.id.emotion_tab_image).setEnabled(true);
        fragment.wizardList.setAdapter(null);
        ArrayList<FilterItemElement> downloaded = new ArrayList<>();
        // Only emoticons whose content findContent reports are listed; database entries without
        // that content are left out.
        for (FilterItemElement element : AppDatabase.getInstance().getFilterItems("EMOTICON")) {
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
        builder.spanCount = 4;
        builder.itemHeight = fragment.itemHeight;
        // No item listener is set on this grid, unlike the filter grid.
        fragment.wizardList.setAdapter(builder.build());
    }

    public static void updateProfileName(PreviewFragment fragment) {
        // Does nothing until both the view and a current user exist.
        if (fragment.rootView != null && AppConfig.currentUser != null) {
            ((TextView) fragment.rootView.findViewById(R.id.preview_my_name)).setText(AppConfig.currentUser.getUserName());
        }
    }

    /**
     * The own stored photo, or the picture of the own gender.
     */
    public static void loadProfileImage(PreviewFragment fragment) {
        if (fragment.rootView == null) {
            return;
        }
        ImageView imageView = (ImageView) fragment.rootView.findViewById(R.id.preview_my_img);
        byte[] image = AppDatabase.getInstance().getProfileImg(AppConfig.userName);
        // An empty stored image counts as no image and falls back to the gender picture.
        if (image != null && image.length != 0) {
            imageView.setImageBitmap(AppUtils.decodeThumbnail(image));
        } else {
            // Any gender code other than F, or no current user, gets the man picture.
            boolean female = AppConfig.currentUser != null && "F".equals(AppConfig.currentUser.getGenderCode());
            Glide.with(fragment).load(Integer.valueOf(female ? R.drawable.img_profile_woman : R.drawable.img_profile_man)).fitCenter().into(imageView);
        }
    }

    public static void updateTokenCount(PreviewFragment fragment) {
        if (fragment.rootView != null) {
            // Read fresh from shared preferences on every call; a negative balance is shown as 0,
            // so -2 displays 0.
            int tokens = AppUtils.getSharedInt(fragment.getString(R.string.pref_remain_token));
            ((TextView) fragment.rootView.findViewById(R.id.token_count)).setText(Integer.toString(Math.max(tokens, 0)));
        }
    }

    /**
     * The purchase screen; its result (2030) reaches MainActivity, which sends UPDATE_TOKEN back.
     */
    public static void openPurchase(PreviewFragment fragment) {
        Intent intent = new Intent(fragment.getContext(), PurchaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        fragment.getActivity().startActivityForResult(intent, 2030);
    }

    public static void showWizard(PreviewFragment fragment) {
        // The panel always opens on the filter tab, rebuilt from the asset list.
        reloadFilterList(fragment);
        fragment.rootView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
    }

    public static void hideWizard(PreviewFragment fragment) {
        fragment.rootView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
    }

    @Override
    public void handleEvent(AppEvent event, HashMap<String, Object> data) {
        // Events that arrive while detached or before the view exists are dropped, not queued.
        if (!isAdded() || rootView == null) {
            return;
        }
        switch (event) {
            // Both resuming and a newly granted camera permission try startPreview, which does
            // nothing if capture is already running.
            case RESUME_PREVIEW:
            case CAMERA_GRANTED:
                startPreview();
                break;
            case PAUSE_PREVIEW:
                stopPreview();
                break;
            case UPDATE_TOKEN:
                handler.post(new PreviewTokenCountRunnable(this));
                break;
            case CHANGE_MY_PROFILE:
                handler.post(new PreviewProfileNameRunnable(this));
                handler.post(new PreviewProfileImageRunnable(this));
                break;
            // Does the same refresh as CHANGE_MY_PROFILE and also restarts the camera that
            // openMyProfile stopped.
            case PROFILE_CLOSED:
                handler.post(new PreviewProfileNameRunnable(this));
                handler.post(new PreviewProfileImageRunnable(this));
                startPreview();
                break;
            default:
                break;
        }
    }

    /**
     * Pauses and resumes of the call tab use the same stop and start as the preview events.
     */
    @Override
    public void pauseChat() {
        stopPreview();
    }

    @Override
    public void resumeChat() {
        startPreview();
    }
}
