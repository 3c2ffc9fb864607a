/*
 * Keeps the transformation matrix for an ImageView and applies zoom levels to it while holding the
 * image inside the view. zoomTo writes a clamped scale into the matrix. constrainBounds then
 * corrects the translation, or falls back to the last accepted values in savedMatrix, and
 * overwrites savedMatrix after each pass. resetOffset zeroes the translation and reruns the same
 * constraint. The static spacing and midPoint helpers measure two-pointer touch events, and the
 * public touch fields hold gesture state for callers.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class ImageZoomController {

    private final int MODE_DRAG = 1;
    private final int MODE_NONE = 0;
    private final int MODE_ZOOM = 2;
    public boolean locked = false;
    public final ImageView imageView;
    public Matrix matrix = new Matrix();
    private final float maxScale = 20.0F;
    public final PointF midPoint = new PointF();
    private final float minScale = 0.25F;
    public int touchMode = MODE_NONE;
    public float scale = 1.0F;
    public float startDistance;
    public final Matrix startMatrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    public int contentHeight;
    public int contentWidth;
    /**
     * Static, so setSensitivity changes this value for every instance at once.
     */
    private static float sensitivity = 81.92F;
    public final PointF startPoint = new PointF();
    /**
     * Static and shared by all instances; resetOffset sets both to zero.
     */
    private static float offsetX, offsetY;

    public ImageZoomController(ImageView imageView) {
        super();
        this.imageView = imageView;
    }

    /**
     * Returns the Euclidean distance between pointers 0 and 1, so the event must carry at least
     * two pointers.
     */
    public static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average position of pointers 0 and 1 into the caller's PointF instead of
     * allocating a new one.
     */
    public static void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2.0F, y / 2.0F);
    }

    public final void reset() {
        matrix.reset();
        startMatrix.reset();
        savedMatrix.reset();
    }

    public final synchronized void setSensitivity(float sensitivity)
    {
        ImageZoomController.sensitivity = sensitivity;
    }

    public final void constrainBounds(int imageWidth, int imageHeight) {
        float[] mtxValue = new float[9];
        matrix.getValues(mtxValue);
        float[] saveMtxValue = new float[9];
        savedMatrix.getValues(saveMtxValue);
        int screenWidth = imageView.getWidth();
        int screenHeight = imageView.getHeight();

        // A view that has not been laid out reports 0. A measure spec of 0 encodes UNSPECIFIED
        // mode with size 0, so the view measures to its own desired size.
        if (screenWidth == 0 || screenHeight == 0)
        {
            int widthMeasureSpec = 0, heightMeasureSpec = 0;
            imageView.measure(widthMeasureSpec, heightMeasureSpec);
            screenWidth = imageView.getMeasuredWidth();
            screenHeight = imageView.getMeasuredHeight();
        }
        contentWidth = imageWidth;
        contentHeight = imageHeight;

        // Constrain left
        float minTransX = screenWidth - (contentWidth * mtxValue[Matrix.MSCALE_X]);
        // minTransX is the translation that puts the scaled content's right edge on the view's
        // right edge. With view 1080 and content 1000 at scale 2, it is 1080 - 2000 = -920, so any
        // transX below -920 is raised to -920.
        if (mtxValue[Matrix.MTRANS_X] < minTransX) {
            mtxValue[Matrix.MTRANS_X] = minTransX;
        }
        // Constrain up
        float minTransY = screenHeight - (contentHeight * mtxValue[Matrix.MSCALE_Y]);
        if (mtxValue[Matrix.MTRANS_Y] < minTransY) {
            mtxValue[Matrix.MTRANS_Y] = minTransY;
        }
        // Constrain right
        if (mtxValue[Matrix.MTRANS_X] > 0) {
            // A positive translation would leave a gap on the left, so the last accepted
            // translation is restored instead of snapping to 0.
            mtxValue[Matrix.MTRANS_X] = saveMtxValue[Matrix.MTRANS_X];
        }
        // Constrain down
        if (mtxValue[Matrix.MTRANS_Y] > 0) {
            mtxValue[Matrix.MTRANS_Y] = saveMtxValue[Matrix.MTRANS_Y];
        }
        // An out-of-range scale discards scale and translation together in favor of savedMatrix.
        // zoomTo already clamps to the same range, so these checks do not fire on that path.
        if (mtxValue[Matrix.MSCALE_X] > maxScale || mtxValue[Matrix.MSCALE_Y] > maxScale) {
            mtxValue[Matrix.MSCALE_X] = saveMtxValue[Matrix.MSCALE_X];
            mtxValue[Matrix.MSCALE_Y] = saveMtxValue[Matrix.MSCALE_Y];
            mtxValue[Matrix.MTRANS_X] = saveMtxValue[Matrix.MTRANS_X];
            mtxValue[Matrix.MTRANS_Y] = saveMtxValue[Matrix.MTRANS_Y];
        }
        if (mtxValue[Matrix.MSCALE_X] < minScale || mtxValue[Matrix.MSCALE_Y] < minScale) {
            mtxValue[Matrix.MSCALE_X] = saveMtxValue[Matrix.MSCALE_X];
            mtxValue[Matrix.MSCALE_Y] = saveMtxValue[Matrix.MSCALE_Y];
            mtxValue[Matrix.MTRANS_X] = saveMtxValue[Matrix.MTRANS_X];
            mtxValue[Matrix.MTRANS_Y] = saveMtxValue[Matrix.MTRANS_Y];
        }
        // 이미지가 스크린보다 작을 시 가운데로 재정렬
        if (contentWidth * mtxValue[Matrix.MSCALE_X] < screenWidth) {
            // Centering runs last, so it overrides the edge clamps on any axis where the content
            // is smaller than the view. screenWidth / 2 is integer division. For example, view
            // 1080 and content 500 at scale 1 give 540 - 250 = 290.
            mtxValue[Matrix.MTRANS_X] = screenWidth / 2 - (contentWidth * mtxValue[Matrix.MSCALE_X]) / 2;
        }
        if (contentHeight * mtxValue[Matrix.MSCALE_Y] < screenHeight) {
            mtxValue[Matrix.MTRANS_Y] = screenHeight / 2 - (contentHeight * mtxValue[Matrix.MSCALE_Y]) / 2;
        }
        matrix.setValues(mtxValue);
        // The accepted matrix becomes the fallback for the next call, so a rejected step reverts
        // only to the most recent accepted state.
        savedMatrix.set(matrix);

    }

    public final void zoomTo(int imageWidth, int imageHeight, float zoom) {

        if (zoom < minScale) {
            zoom = minScale;
        }
        if (zoom > maxScale) {
            zoom = maxScale;
        }

        float[] mtxValue = new float[9];
        matrix.getValues(mtxValue);
        contentWidth = imageWidth;
        contentHeight = imageHeight;


        // Only the scale entries change and the translation is kept, so the content's top-left
        // corner stays put until constrainBounds adjusts it.
        mtxValue[Matrix.MSCALE_Y] = zoom;
        mtxValue[Matrix.MSCALE_X] = zoom;

        matrix.setValues(mtxValue);
        constrainBounds(contentWidth, contentHeight);
        // constrainBounds only updates the matrix object, and handing it to the view is what
        // changes the display.
        imageView.setImageMatrix(matrix);

        // At scale 1 or below, the offset is also cleared, which leaves the content pinned to the
        // top-left or centered.
        if (zoom <= 1.0f)
        {
           resetOffset();
        }
    }

    public final void resetOffset()
    {
        offsetX = offsetY = 0.f;
        float[] values = new float[9];
        matrix.getValues(values);
        // Both offsets were just zeroed, so both translations become 0. With translation 0 the
        // right and down checks in constrainBounds do not fire, so wider content stays top-left
        // aligned and narrower content is centered.
        values[Matrix.MTRANS_X] = -(values[Matrix.MSCALE_X] * offsetX);
        values[Matrix.MTRANS_Y] = -(values[Matrix.MSCALE_Y] * offsetY);
        matrix.setValues(values);
        constrainBounds(contentWidth, contentHeight);
        imageView.setImageMatrix(matrix);
    }
}
