package com.allelio.obstaclerace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: launches MainActivity as a phone does, runs frames on Robolectric's clock and
 * touches the screen with fingers that have pointer ids.
 */
abstract class Phone {
  ActivityController<MainActivity> app;
  ObstacleRace sketch;
  private final Map<Integer, float[]> fingers = new LinkedHashMap<Integer, float[]>();

  void launch() {
    if (app != null) {
      app.pause().stop().destroy();
    }
    app = Robolectric.buildActivity(MainActivity.class).setup();
    sketch = app.get().sketch;
  }

  /** The lines of a file in the app's private files folder. */
  static List<String> saved(String name) throws IOException {
    return Files.readAllLines(file(name).toPath());
  }

  static void save(String name, String... lines) throws IOException {
    Files.write(file(name).toPath(), Arrays.asList(lines));
  }

  private static File file(String name) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
  }

  /** PLAY on home, then OK on vehicle select (the sedan, first and never locked). */
  void startRace() {
    tap(300, 480);
    tap(372, 490);
  }

  /** The row, counted as pads and coins are, that lies under the car now. */
  float rowUnderCar() {
    return (sketch.distance * sketch.l - sketch.h * 7 / 10f)
           / (sketch.hotpadWidth + sketch.thickStroke);
  }

  /** Coins placed under the car, collected on the next frame. */
  void coinsUnderCar(int n) {
    for (int i = 0; i < n; i++) {
      sketch.collectibleHandler.addCollectible(
          sketch.new Collectible(rowUnderCar(), sketch.collectibleHandler.carLaneNo(),
                                 ObstacleRace.COLLECTIBLE_TYPE.COIN));
    }
    run(20);
  }

  void run(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** A finger taps at a place on the 1200 x 675 layout that cvrtW and cvrtH scale from. */
  void tap(int x, int y) {
    tapPx(sketch.cvrtW(x), sketch.cvrtH(y));
  }

  /** A quick tap, lifted before the next frame sees it. */
  void tapPx(float x, float y) {
    press(0, x, y);
    lift(0);
    run(50);
  }

  void press(int id, float x, float y) {
    fingers.put(id, new float[] {x, y});
    send(fingers.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, id);
  }

  void move(int id, float x, float y) {
    fingers.put(id, new float[] {x, y});
    send(MotionEvent.ACTION_MOVE, id);
  }

  void lift(int id) {
    send(fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, id);
    fingers.remove(id);
  }

  private void send(int action, int id) {
    int n = fingers.size();
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    int i = 0;
    int index = 0;
    for (Map.Entry<Integer, float[]> finger : fingers.entrySet()) {
      if (finger.getKey() == id) {
        index = i;
      }
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = finger.getKey();
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = finger.getValue()[0];
      coords[i].y = finger.getValue()[1];
      i++;
    }
    long now = SystemClock.uptimeMillis();
    int indexed = action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    MotionEvent event =
        MotionEvent.obtain(now, now, indexed, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    app.get().dispatchTouchEvent(event);
    event.recycle();
  }
}
