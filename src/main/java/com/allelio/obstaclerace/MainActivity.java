package com.allelio.obstaclerace;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import processing.android.PFragment;

/**
 * The launcher: a frame as content view, with the sketch handed to Processing in it.
 */
public class MainActivity extends Activity {
  ObstacleRace sketch;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout frame = new FrameLayout(this);
    setContentView(frame);
    sketch = new ObstacleRace();
    new PFragment(sketch).setView(frame, this);
  }
}
