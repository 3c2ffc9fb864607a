/*
 * An image view that clips its image to a rounded rectangle filling the view. The radius is a
 * private static 250, so unlike the other rounded views it cannot be changed from outside.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RadiusImageView extends AppCompatImageView {
    private static float cornerRadius = 250.0f;
    private Path clipPath;
    private RectF rect;

    public RadiusImageView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas){
        clipPath = new Path();
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip has to be set before super.onDraw, because it only affects drawing done after
        // it.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
