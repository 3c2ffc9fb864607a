/*
 * A ViewPager that can limit swiping by direction and snap back to the page where the touch began.
 * onInterceptTouchEvent records the down x and the current item, then isSwipeAllowed uses
 * allowedDirection to decide whether the pager may take the gesture. onTouchEvent returns to that
 * recorded page when holding is set and a rightward drag is released, or when a second finger goes
 * down. allowedDirection starts as none, so no swipe is intercepted until setAllowedSwipeDirection
 * changes it.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elrelin.coloradaptinglivewallpaper.database.DebugLog;

public class RightHoldViewPager extends ViewPager {
    public boolean holding;
    private int lastItem;
    private String logTag = "RightHoldViewPager";
    private SwipeDirection allowedDirection = SwipeDirection.none;
    private boolean enabled = true;
    private float startX;

    public enum SwipeDirection {
        all, left, right, none;

        private SwipeDirection() {
        }
    }

    public RightHoldViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The values all and none decide on their own, and for left or right a down event is always
     * allowed. A later event fails only in right mode with x past startX: a touch that goes down
     * at 100 and moves to 140 gives 40 > 0, so it is refused.
     */
    private boolean isSwipeAllowed(MotionEvent event) {
        if (this.allowedDirection == SwipeDirection.all) {
            return true;
        }
        if (this.allowedDirection == SwipeDirection.none) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        // In "right" mode a move to the right of the touch-down point is refused.
        try {
            return event.getX() - this.startX <= 0.0f || this.allowedDirection != SwipeDirection.right;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.startX = event.getX();
            this.lastItem = this.getCurrentItem();
        }
        boolean isSwipe = isSwipeAllowed(event);
        if (isSwipe) {
            boolean result;
            try {
                result = super.onInterceptTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
                // If the base class throws, the gesture is claimed anyway, because isSwipe is true
                // at this point.
                return isSwipe;
            }
            if (!result) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            DebugLog.verbose();
            new StringBuilder().append("onTouchEvent Action : ").append(event.getAction());
        }
        // Releasing after a rightward drag, or a second finger, snaps back to the page where the touch began.
        if (event.getAction() == MotionEvent.ACTION_UP && this.holding && this.enabled && isSwipeAllowed(event)) {
            if (this.holding) {
                // count is the drag distance from startX. Only a positive one, for example 300 to
                // 360, triggers the snap back; otherwise the event falls through to ViewPager.
                float count = event.getX() - this.startX;
                DebugLog.debug();
                new StringBuilder().append("ACTION_UP, count : ").append(count);
                if (count > 0.0f) {
                    DebugLog.debug();
                    this.setCurrentItem(this.lastItem);
                    return true;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            this.setCurrentItem(this.lastItem);
            return true;
        }
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.allowedDirection = direction;
    }
}
