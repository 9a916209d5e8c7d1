/*
 * Stand-in for TouchEvent of Processing for Android's core (see processing.core.PApplet): only
 * its Pointer, the type of PApplet.touches, with the id and place that ObstacleRace reads.
 */
package processing.event;

public class TouchEvent {
  public static class Pointer {
    public int id;
    public float x;
    public float y;

    public Pointer(int id, float x, float y) {
      this.id = id;
      this.x = x;
      this.y = y;
    }
  }
}
