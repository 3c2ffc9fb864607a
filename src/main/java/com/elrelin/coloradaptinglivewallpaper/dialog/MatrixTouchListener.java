/*
 * Turns touch gestures on an image into the transform held by ImageZoomController: one finger
 * drags the image, and two fingers spread apart scale it about their midpoint. When a gesture
 * starts, the current matrix is copied into startMatrix. Every move then rebuilds the matrix from
 * that copy plus the total offset or scale since the start, so changes don't pile up across
 * events. After every event, the controller clamps the matrix to the content size, and the matrix
 * is applied to the image view.
 */
package com.elrelin.coloradaptinglivewallpaper.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.elrelin.coloradaptinglivewallpaper.Others.ImageZoomController;

/**
 * A touch handler for image zoom in zoom out functionality
 */
final class MatrixTouchListener implements View.OnTouchListener {

    private final ImageZoomController controller;

    public MatrixTouchListener(final ImageZoomController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Mode 1 drags the image, mode 2 zooms it, mode 0 is idle.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                controller.startMatrix.set(controller.matrix);
                controller.startPoint.set(event.getX(), event.getY());
                controller.touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance;
                // Finger spacings of 10 px or less are ignored, and mode 2 is only entered when
                // startDistance is above 10, so the division below never uses a tiny value; e.g.
                // fingers 200 px apart at the start and 300 px apart now give scale 1.5.
                if (controller.touchMode == 2 && (distance = ImageZoomController.spacing(event)) > 10.0F) {
                    controller.matrix.set(controller.startMatrix);
                    float scale = distance / controller.startDistance;
                    controller.matrix.postScale(scale, scale, controller.midPoint.x, controller.midPoint.y);
                } else if (controller.touchMode == 1) {
                    controller.matrix.set(controller.startMatrix);
                    controller.matrix.postTranslate(event.getX() - controller.startPoint.x,
                            event.getY() - controller.startPoint.y);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                controller.startDistance = ImageZoomController.spacing(event);
                if (controller.startDistance > 10.0F) {
                    controller.startMatrix.set(controller.matrix);
                    ImageZoomController.midPoint(controller.midPoint, event);
                    controller.touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of two fingers stops both drag and zoom until the next first touch
                // starts a new drag.
                controller.touchMode = 0;
                break;
            default:
                break;
        }

        controller.constrainBounds(controller.contentWidth, controller.contentHeight);
        controller.imageView.setImageMatrix(controller.matrix);
        // Returning true consumes the event, so the rest of the gesture keeps coming to this
        // listener.
        return true;
    }
}
