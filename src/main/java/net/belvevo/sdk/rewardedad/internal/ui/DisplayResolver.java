/*
 * Finds the Display that an activity, fragment or view is shown on, and turns its metrics into a
 * DisplayDimension. The Display is fixed at construction, while getDisplayDimension reads fresh
 * metrics on each call.
 */
package net.belvevo.sdk.rewardedad.internal.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import androidx.core.view.ViewCompat;

public class DisplayResolver {

  private final Display display;

  public DisplayResolver(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      this.display = activity.getDisplay();
    } else {
      this.display = ViewCompat.getDisplay(activity.getWindow().getDecorView());
    }
  }

  public DisplayResolver(Fragment fragment) {
    this(fragment.getView());
  }

  public DisplayResolver(androidx.fragment.app.Fragment fragment) {
    this(fragment.getView());
  }

  public DisplayResolver(View view) {
    this.display = ViewCompat.getDisplay(view);
  }

  public DisplayDimension getDisplayDimension() {
    final DisplayMetrics dm = new DisplayMetrics();

    // No display could be resolved at construction, for example for a detached view, so no
    // dimensions are returned.
    if (display == null) {
      return null;
    }

    // getRealMetrics exists from API 17 and reports the full screen including system bars; older
    // releases report the app area only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealMetrics(dm);
    } else {
      display.getMetrics(dm);
    }

    return new DisplayDimension(dm.widthPixels, dm.heightPixels, dm.density);
  }
}
