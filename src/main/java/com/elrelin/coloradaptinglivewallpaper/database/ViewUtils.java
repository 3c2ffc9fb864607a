/*
 * Walks a view tree depth first and detaches drawables. It clears each background's callback and
 * each ImageView's image, then recurses into groups and finally removes their children.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * View helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Lets go of the drawables of view and all its children and empties the groups, so that a
     * destroyed screen's bitmaps can be collected. An AdapterView keeps its children, because it
     * does not allow removing them.
     */
    public static void recycleViews(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback breaks the drawable's link back to the view; the drawable
            // itself stays set as the background.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited before removeAllViews, because after removal getChildCount
            // would be 0 and the subtree would be skipped.
            for (int i = 0; i < group.getChildCount(); i++) {
                recycleViews(group.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, hence this
            // check.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
