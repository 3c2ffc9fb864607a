/*
 * An image view that clips its drawing to a rounded rectangle covering the whole view. The corner
 * radius comes from the static cornerRadius, 250 by default, so large corners can make a small
 * view look round.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RadiousHistoryItemView extends AppCompatImageView {
    /**
     * Static, so a change here affects every instance the next time it draws.
     */
    public static float cornerRadius = 250.0f;
    Path clipPath;
    RectF rect;

    public RadiousHistoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        clipPath = new Path();
        rect = new RectF(0, 0, (float) this.getWidth(), (float) this.getHeight());
        this.clipPath.addRoundRect(this.rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(this.clipPath);
        super.onDraw(canvas);
    }
}
