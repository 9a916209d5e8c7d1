/*
 * Stand-in for PFragment of Processing for Android (see processing.core.PApplet): what
 * MainActivity calls to hand its sketch to Processing.
 */
package processing.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import processing.core.PApplet;

public class PFragment {
  private final PApplet sketch;

  public PFragment(PApplet sketch) {
    this.sketch = sketch;
  }

  /** Puts a full-size surface for the sketch into the frame and starts the sketch on it. */
  public void setView(ViewGroup frame, Activity activity) {
    View surface = new View(activity);
    frame.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.MATCH_PARENT));
    sketch.initSurface(activity, surface);
  }
}
