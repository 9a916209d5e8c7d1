/*
 * Stand-in for PImage of Processing for Android's core (see PApplet): a decoded bitmap with its
 * width, height and resize(), the members that ObstacleRace calls.
 */
package processing.core;

import android.graphics.Bitmap;

public class PImage {
  public int width;
  public int height;
  private Bitmap bitmap;

  public PImage(Bitmap bitmap) {
    this.bitmap = bitmap;
    width = bitmap.getWidth();
    height = bitmap.getHeight();
  }

  /** A side given as 0 follows the other one, keeping the aspect ratio. */
  public void resize(int w, int h) {
    if (w == 0) {
      w = (int) (width * ((float) h / height));
    } else if (h == 0) {
      h = (int) (height * ((float) w / width));
    }
    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
    width = w;
    height = h;
  }
}
