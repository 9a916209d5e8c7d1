/*
 * Stand-in for PApplet of Processing for Android's core, which no registry serves. It is the
 * engine and the renderer, so it is not rebuilt: it holds only the members that ObstacleRace and
 * MainActivity call. The lifecycle, frames, millis(), touches, files, images, fonts and the math
 * and text helpers do their real work; the drawing calls draw nothing.
 */
package processing.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import processing.event.TouchEvent;

public class PApplet {
  public static final float PI = (float) Math.PI;
  public static final float TWO_PI = PI * 2;
  public static final int LANDSCAPE = 2;
  public static final int CENTER = 3;
  public static final int LEFT = 37;

  public int displayWidth;
  public int displayHeight;
  public int mouseX;
  public int mouseY;
  /** The pointers now down; empty, never null, when none is. */
  public TouchEvent.Pointer[] touches = new TouchEvent.Pointer[0];

  private Activity activity;
  private long startMillis;
  private final Random random = new Random();

  public void settings() {
  }

  public void setup() {
  }

  public void draw() {
  }

  public void touchStarted() {
  }

  /**
   * Called by PFragment once the surface is in place: takes the display's size, runs settings()
   * and setup(), then draw() about 60 times a second on the main looper until the activity ends.
   */
  public void initSurface(final Activity activity, View surface) {
    this.activity = activity;
    startMillis = SystemClock.uptimeMillis();
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    displayWidth = metrics.widthPixels;
    displayHeight = metrics.heightPixels;
    surface.setOnTouchListener((view, event) -> surfaceTouchEvent(event));
    settings();
    setup();
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      public void run() {
        if (!activity.isDestroyed()) {
          draw();
          handler.postDelayed(this, 1000 / 60);
        }
      }
    });
  }

  /**
   * Keeps touches (the pointers still down) and mouseX, mouseY (the pointer of this event), then
   * calls touchStarted() when a pointer went down.
   */
  private boolean surfaceTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    boolean lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
    List<TouchEvent.Pointer> down = new ArrayList<TouchEvent.Pointer>();
    for (int i = 0; i < event.getPointerCount(); i++) {
      if (!(lifted && i == index)) {
        down.add(new TouchEvent.Pointer(event.getPointerId(i), event.getX(i), event.getY(i)));
      }
    }
    touches = down.toArray(new TouchEvent.Pointer[0]);
    mouseX = (int) event.getX(index);
    mouseY = (int) event.getY(index);
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      touchStarted();
    }
    return true;
  }

  public Context getContext() {
    return activity;
  }

  public void runOnUiThread(Runnable action) {
    activity.runOnUiThread(action);
  }

  public void orientation(int which) {
    if (which == LANDSCAPE) {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
  }

  /** The view stays the display's size; the sketch keeps its own w and h. */
  public void size(int width, int height) {
  }

  public int millis() {
    return (int) (SystemClock.uptimeMillis() - startMillis);
  }

  // Files: lines in the app's private files folder.

  public String[] loadStrings(String filename) {
    try {
      return Files.readAllLines(new File(activity.getFilesDir(), filename).toPath())
          .toArray(new String[0]);
    } catch (IOException e) {
      return null; // not there yet
    }
  }

  public void saveStrings(String filename, String[] data) {
    try {
      Files.write(new File(activity.getFilesDir(), filename).toPath(), Arrays.asList(data));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Images and fonts, from the assets.

  public PImage loadImage(String filename) {
    try (InputStream in = activity.getAssets().open(filename)) {
      return new PImage(BitmapFactory.decodeStream(in));
    } catch (IOException e) {
      return null;
    }
  }

  public PFont createFont(String name, float size) {
    return new PFont(Typeface.createFromAsset(activity.getAssets(), name), size);
  }

  // Drawing: the renderer is not rebuilt, so these draw nothing.

  public void background(int rgb) {
  }

  public void background(float r, float g, float b) {
  }

  public void fill(int rgb) {
  }

  public void fill(float gray, float alpha) {
  }

  public void fill(float r, float g, float b) {
  }

  public void noFill() {
  }

  public void stroke(int rgb) {
  }

  public void stroke(float gray, float alpha) {
  }

  public void stroke(float r, float g, float b) {
  }

  public void noStroke() {
  }

  public void strokeWeight(float weight) {
  }

  public void rectMode(int mode) {
  }

  public void ellipseMode(int mode) {
  }

  public void imageMode(int mode) {
  }

  public void rect(float a, float b, float c, float d) {
  }

  public void rect(float a, float b, float c, float d, float r) {
  }

  public void ellipse(float a, float b, float c, float d) {
  }

  public void line(float x1, float y1, float x2, float y2) {
  }

  public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4,
                   float y4) {
  }

  public void image(PImage img, float a, float b) {
  }

  public void textFont(PFont font) {
  }

  public void textAlign(int alignX, int alignY) {
  }

  public void text(String str, float x, float y) {
  }

  public void text(String str, float x1, float y1, float x2, float y2) {
  }

  public void tint(float r, float g, float b) {
  }

  public void noTint() {
  }

  public void pushMatrix() {
  }

  public void popMatrix() {
  }

  public void translate(float x, float y) {
  }

  public void rotate(float angle) {
  }

  // Colours: ARGB packed in an int, channels 0 to 255.

  public int color(float r, float g, float b) {
    return 0xff000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
  }

  private static int channel(float value) {
    return (int) Math.max(0, Math.min(255, value));
  }

  public float red(int rgb) {
    return (rgb >> 16) & 0xff;
  }

  public float green(int rgb) {
    return (rgb >> 8) & 0xff;
  }

  public float blue(int rgb) {
    return rgb & 0xff;
  }

  // Math and text helpers.

  public float random(float low, float high) {
    return low + random.nextFloat() * (high - low);
  }

  public static int round(float n) {
    return Math.round(n);
  }

  public static int floor(float n) {
    return (int) Math.floor(n);
  }

  public static int ceil(float n) {
    return (int) Math.ceil(n);
  }

  public static float abs(float n) {
    return Math.abs(n);
  }

  public static int min(int a, int b) {
    return Math.min(a, b);
  }

  public static float min(float a, float b) {
    return Math.min(a, b);
  }

  public static int max(int a, int b) {
    return Math.max(a, b);
  }

  public static float max(float a, float b) {
    return Math.max(a, b);
  }

  public static float map(float value, float start1, float stop1, float start2, float stop2) {
    return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
  }

  public static float degrees(float radians) {
    return radians * 180 / PI;
  }

  public static float sin(float angle) {
    return (float) Math.sin(angle);
  }

  public static float cos(float angle) {
    return (float) Math.cos(angle);
  }

  public static String str(int x) {
    return String.valueOf(x);
  }

  /** Groups thousands with commas: 2188 becomes "2,188". */
  public static String nfc(int num) {
    return String.format("%,d", num);
  }

  /** 0 when the text is no whole number. */
  public static int parseInt(String what) {
    try {
      return Integer.parseInt(what);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public static int parseInt(float what) {
    return (int) what;
  }
}
