/*
 * Stand-in for PFont of Processing for Android's core (see PApplet): the typeface loaded by
 * createFont() and its size. Text is not drawn, so nothing reads them back.
 */
package processing.core;

import android.graphics.Typeface;

public class PFont {
  final Typeface typeface;
  final float size;

  PFont(Typeface typeface, float size) {
    this.typeface = typeface;
    this.size = size;
  }
}
