/*
 * Static view helpers: id generation through View.generateViewId, and measurement of a view's size
 * without a layout pass.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Point;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class VH {

  public static int generateViewId() {
    return View.generateViewId();
  }

  /**
   * A width above 0 is forced exactly, e.g. 300 gives the height wrapped at 300 px; otherwise
   * width is unconstrained. Height is always unconstrained.
   */
  public static Point measureViewSize(View v, int width) {
    int wSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    if (width > 0)
      wSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    v.measure(wSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    return new Point(v.getMeasuredWidth(), v.getMeasuredHeight());
  }

  private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
}
