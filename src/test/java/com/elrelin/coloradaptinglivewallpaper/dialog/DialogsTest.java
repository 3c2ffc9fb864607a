/*
 * Opens each dialog on a Robolectric activity, clicks its views, and checks which callbacks fire
 * and whether it closes. ReportDialog first shows a progress view and shows its reasons only after
 * showMenu, and showMenu is tried both after and before show. The zoom test feeds
 * MatrixTouchListener MotionEvents built by touch and reads the scale from the controller's
 * matrix. NoticeDialog writes tomorrow's date to the preferences only when its option was ticked.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrelin.coloradaptinglivewallpaper.Model.CustomRadioItem;
import com.elrelin.coloradaptinglivewallpaper.Others.ImageZoomController;
import com.elrelin.coloradaptinglivewallpaper.R;
import com.elrelin.coloradaptinglivewallpaper.database.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The dialogs other screens open, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * A plain activity that setup has taken through create, start and resume, so dialogs can be
     * shown over it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void reportDialogShowsReasonsAfterShowMenuAndReportsTheUserWithTheReason() {
        List<String> reports = new ArrayList<>();
        boolean[] cancelled = new boolean[1];
        ReportDialog dialog = new ReportDialog(activity, "10000007", true, (donee, reason) -> reports.add(donee + " " + reason));
        dialog.setOnCancelListener(d -> cancelled[0] = true);
        dialog.show();
        // Right after show the progress view is visible and the reason menu is hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.report_progress).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.report_menu_container).getVisibility());
        dialog.showMenu();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.report_menu_container).getVisibility());
        assertEquals("no video reason where there is no video", View.GONE, dialog.findViewById(R.id.report_reason_video).getVisibility());
        // performClick runs the listener even on the hidden video view, so all three reasons
        // report, in click order, with the user's number.
        dialog.findViewById(R.id.report_reason_profile).performClick();
        dialog.findViewById(R.id.report_reason_chat).performClick();
        dialog.findViewById(R.id.report_reason_video).performClick();
        assertEquals(Arrays.asList("10000007 IMPROPER_PHOTO", "10000007 VERBAL_ABUSE", "10000007 IMPROPER_VIDEO"), reports);
        dialog.findViewById(R.id.dialog_report_cancel).performClick();
        // Dialog cancellation reaches its listener through a posted message, so the looper is
        // idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);
    }

    @Test
    public void reportDialogAskedForTheMenuBeforeItIsShownShowsTheMenu() {
        ReportDialog dialog = new ReportDialog(activity, "10000007", false, (donee, reason) -> { });
        // showMenu is called before the views exist, and its effect must still be there once show
        // creates them.
        dialog.showMenu();
        dialog.show();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.report_menu_container).getVisibility());
    }

    @Test
    public void pinchZoomStaysWhenOneFingerLiftsAndTheOtherMoves() {
        ImageZoomController zoom = new ImageZoomController(new ImageView(activity));
        MatrixTouchListener touch = new MatrixTouchListener(zoom);
        // Two fingers start at x 100 and 300, 200 apart, and spread to 50 and 350, 300 apart, so
        // the scale becomes 300/200 = 1.5. After the second finger lifts, the remaining finger
        // moving to 60 must not change that scale.
        touch.onTouch(null, touch(MotionEvent.ACTION_DOWN, 100));
        // The pointer index 1 is packed into the action by shifting it by
        // ACTION_POINTER_INDEX_SHIFT.
        touch.onTouch(null, touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 300));
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 50, 350));
        touch.onTouch(null, touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 350));
        touch.onTouch(null, touch(MotionEvent.ACTION_MOVE, 60));
        float[] values = new float[9];
        zoom.matrix.getValues(values);
        assertEquals(1.5f, values[Matrix.MSCALE_X], 0.001f);
    }

    /** A touch event with a pointer at each x (y 100). */
    private static MotionEvent touch(int action, float... xs) {
        // Each pointer id equals its index, so pointer 1 in an action means the second x.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Both times are 0 and both precisions are 1; meta state, buttons, device, edge flags,
        // source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void confirmDialogTellsConfirmOrCancelAndCloses() {
        List<String> said = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog(activity);
        // listener is set as a field, and either button calls it and then closes the dialog.
        dialog.listener = new ConfirmDialog.ConfirmActionListener() {
            @Override
            public void onConfirm() {
                said.add("confirm");
            }

            @Override
            public void onCancel() {
                said.add("cancel");
            }
        };
        dialog.show();
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("confirm", "cancel"), said);
    }

    @Test
    public void radioListDialogGivesTheFirstValueUntilAnotherRowIsTapped() {
        ArrayList<CustomRadioItem> items = new ArrayList<>(Arrays.asList(
                new CustomRadioItem("Any", "A"), new CustomRadioItem("Men", "M"), new CustomRadioItem("Women", "F")));
        List<String> values = new ArrayList<>();
        RadioListDialog dialog = new RadioListDialog(activity, items, item -> values.add(item.value));
        dialog.show();
        // Confirming before any row is tapped reports the first item's value.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        dialog.show();
        ((ListView) dialog.findViewById(R.id.item_container)).performItemClick(null, 2, 2);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(Arrays.asList("A", "F"), values);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noticeDialogHiddenUntilTomorrowOnlyWhenTicked() {
        AppUtils.initPrefs(activity.getApplicationContext());
        // The preference key comes from a string resource, the same key the dialog writes under.
        String key = activity.getString(R.string.pref_ignore_notice_date);
        NoticeDialog notice = new NoticeDialog(activity);
        notice.html = "<p>news</p>";
        notice.show();
        notice.findViewById(R.id.notice_close).performClick();
        // Closing without ticking the option stores nothing under the key.
        assertNull(AppUtils.getSharedPrefString(key));

        notice.show();
        notice.findViewById(R.id.notice_visible_option).performClick();
        notice.findViewById(R.id.notice_close).performClick();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Both sides use the default locale and time zone, so the expected value is the calendar
        // day after today in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), AppUtils.getSharedPrefString(key));
    }
}
