/*
 * A ViewPager whose paging by touch stays off until setSwipeable(true). While swipeable is false,
 * both touch hooks return false without calling ViewPager, so drags are neither intercepted nor
 * turn pages.
 */
package com.elrelin.coloradaptinglivewallpaper.Others;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
  private boolean swipeable = false;
  private int swipeablePage = -1;
  
  public CustomViewPager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    if (swipeable) {
      return super.onInterceptTouchEvent(event);
    }
    // Returning false lets the touch pass on to the child views instead of the pager.
    return false;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (swipeable) {
      return super.onTouchEvent(event);
    }
    return false;
  }
  
  public void setSwipeable(boolean swipeable)
  {
    this.swipeable = swipeable;
  }
  
  public void setSwipeablePage(int page)
  {
    swipeablePage = page;
  }
}
