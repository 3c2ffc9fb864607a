/*
 * Builds rows from each list adapter with Robolectric's native graphics and checks what those rows
 * show. Adapters are driven through getView, getChildView or onCreateViewHolder/onBindViewHolder.
 * png makes an 8×8 PNG in a single colour, and color reads back the centre pixel of whatever
 * drawable an ImageView holds, so a test can tell whose picture is on screen. Each recycling test
 * binds a view to a first item and waits with awaitLoadResult until that item's decode has posted
 * its result to the main looper. It then rebinds the same view to a second item and runs exactly
 * one queued task, so the first item's result arrives late.
 */
package com.elrelin.coloradaptinglivewallpaper.adapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelin.coloradaptinglivewallpaper.Model.ChatContent;
import com.elrelin.coloradaptinglivewallpaper.Model.FriendItem;
import com.elrelin.coloradaptinglivewallpaper.Model.HistoryIconItem;
import com.elrelin.coloradaptinglivewallpaper.Model.UserInfo;
import com.elrelin.coloradaptinglivewallpaper.Model.UserListItem;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** List rows show their own item's file name, image size, flag and picture, also in recycled views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListAdaptersTest {
    /**
     * The application context that every adapter and every parent view in these tests is built
     * with.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aFileMessageShowsItsNameInTheFileView() {
        ChatMessageAdapter adapter = new ChatMessageAdapter(app, "Bob");
        adapter.add(new ChatContent(true, 14, "clip.mp4", "2024-05-01 10:00:00"));
        // With no convertView, getView inflates a new row; the FrameLayout is only the parent it
        // is inflated against.
        TextView file = adapter.getView(0, null, new FrameLayout(app)).findViewById(R.id.chat_content_file);
        assertEquals(View.VISIBLE, file.getVisibility());
        // The expected text is a fixed prefix followed by the file name exactly as it was given to
        // ChatContent.
        assertEquals("파일 : clip.mp4", file.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // the native decoder can't open files on this JVM
    public void aFullHdImageMessageIsShownAt960By540() throws Exception {
        // A real 1920×1080 PNG is written to disk because this message carries a file path, not
        // bytes; the expected 960×540 is half of each side, which keeps the 16:9 ratio.
        File image = new File(app.getCacheDir(), "full.png");
        ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), "png", image);
        ChatMessageAdapter adapter = new ChatMessageAdapter(app, "Bob");
        adapter.add(new ChatContent(false, 11, image.getPath(), "2024-05-01 10:00:00"));
        ViewGroup.LayoutParams shown = adapter.getView(0, null, new FrameLayout(app)).findViewById(R.id.chat_content_image).getLayoutParams();
        assertEquals(960, shown.width);
        assertEquals(540, shown.height);
    }

    @Test
    public void aReusedHistoryIconDropsTheEarlierItemsLateImage() throws Exception {
        HistoryIconAdapter adapter = new HistoryIconAdapter(app, new ArrayList<>(Arrays.asList(
                new HistoryIconItem(png(Color.RED), "1", "", "F"), new HistoryIconItem(png(Color.BLUE), "2", "", "F"))));
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // The holder is made directly rather than by the RecyclerView, so the same holder can be
        // bound twice as if it were recycled.
        HistoryIconAdapter.HistoryViewHolder holder = (HistoryIconAdapter.HistoryViewHolder) adapter.onCreateViewHolder(list, 0);
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        holder.itemView.layout(0, 0, 100, 100);
        // Runs whatever is already queued, so that the isIdle check in awaitLoadResult only sees
        // the load started by the first bind.
        shadowOf(getMainLooper()).idle();
        adapter.onBindViewHolder(holder, 0);
        // Returns once the red item's result is queued on the main thread, leaving it undelivered;
        // after 5 seconds it returns without failing.
        awaitLoadResult();
        adapter.onBindViewHolder(holder, 1);
        // Runs only the oldest queued task, the red item's late result, after the holder now
        // belongs to the blue item, so a red centre would mean the stale result was applied.
        shadowOf(getMainLooper()).runOneTask();
        assertNotEquals(Color.RED, color(holder.image));
    }

    @Test
    public void aRecycledFriendRowDropsTheEarlierUsersLateImage() throws Exception {
        // The second friend has no image, so red can only come from the first friend's late
        // result.
        UserExpandableListAdapter adapter = friendList(friend("kr", png(Color.RED)), friend("jp", null));
        ExpandableListView parent = new ExpandableListView(app);
        shadowOf(getMainLooper()).idle();
        View row = adapter.getChildView(0, 0, false, null, parent);
        awaitLoadResult();
        // Passing row back as convertView makes the adapter reuse it for the second friend, as
        // list recycling would.
        adapter.getChildView(0, 1, true, row, parent);
        shadowOf(getMainLooper()).runOneTask();
        assertNotEquals(Color.RED, color(row.findViewById(R.id.user_image)));
    }

    @Test
    public void aFriendRowFindsItsFlagUnderATurkishLocale() throws Throwable {
        // Builds the row under the Turkish locale that Users.inTurkish sets up, where case mapping
        // of the letter i differs, so the lookup for the code "it" must still find a flag
        // drawable.
        Users.inTurkish(() -> {
            View row = friendList(friend("it", null)).getChildView(0, 0, true, null, new ExpandableListView(app));
            assertNotNull(((ImageView) row.findViewById(R.id.country_image)).getDrawable());
        });
    }

    @Test
    public void aRecycledManageRowLoadsItsUsersImageAgain() throws Exception {
        UserManageAdapter adapter = new UserManageAdapter(app, new ArrayList<>(Arrays.asList(
                friend("kr", png(Color.RED)), friend("jp", png(Color.BLUE)))), true, null);
        View row = adapter.getView(0, null, new FrameLayout(app));
        awaitColor(row.findViewById(R.id.user_image), Color.RED);
        adapter.getView(1, row, new FrameLayout(app));
        awaitColor(row.findViewById(R.id.user_image), Color.BLUE);
        // Returning to the first user after the blue bind must load red again, so the row cannot
        // keep the picture it showed last.
        adapter.getView(0, row, new FrameLayout(app));
        awaitColor(row.findViewById(R.id.user_image), Color.RED);
    }

    /**
     * Puts the friends into the single child list of one group, so child index n is friends[n].
     */
    private UserExpandableListAdapter friendList(UserListItem... friends) {
        return new UserExpandableListAdapter(app, new ArrayList<>(Arrays.asList("Friends")),
                new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(friends)))));
    }

    private static UserListItem friend(String country, byte[] image) {
        // The country code fills both the number field and the country field; the other profile
        // values are fixed filler.
        UserInfo user = new UserInfo(country, "User " + country, "1990", "F", country, "0", "en", "UTC", "", "", "", "");
        return new UserListItem(image, new FriendItem(country, user, "NORMAL", "Y", 0, ""));
    }

    private static byte[] png(int color) {
        // Eight by eight pixels is enough because color samples only the centre, and PNG keeps the
        // colour exact.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The centre pixel of what the view shows, 0 for nothing. */
    private static int color(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return 0;
        }
        // Drawing into a 10×10 bitmap and reading pixel (5,5) works for any drawable type, and a
        // one-colour source fills that centre.
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 10, 10);
        drawable.draw(new Canvas(shown));
        return shown.getPixel(5, 5);
    }

    /** Waits until a finished image load waits to be delivered on the main thread. */
    private static void awaitLoadResult() throws InterruptedException {
        // Sleeps in 25 ms steps, at most 200 times, while the main looper has nothing queued; it
        // never runs the result it waits for.
        for (int i = 0; i < 200 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(25);
        }
    }

    private static void awaitColor(ImageView view, int color) throws InterruptedException {
        // Unlike awaitLoadResult, this idles the looper every round so that delivered results
        // reach the view, then asserts after at most 200 rounds.
        for (int i = 0; i < 200 && color(view) != color; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(color, color(view));
    }
}
