/*
 * Launches the app on empty and on prepared storage, checking the first-run toast, the default
 * files, the saved control layout and the drawing area. The qualifiers give a 2400 x 1080
 * landscape display, wider than 16:9, so the sketch must fit a 16:9 area inside it.
 */
package com.allelio.obstaclerace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 1: launching the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class LaunchTest extends Phone {
  @Test
  public void firstLaunchToastsAndSavesDefaultsThenDrawsHome() throws Exception {
    launch();
    assertEquals("Before starting, tap Help to understand how to play.",
                 ShadowToast.getTextOfLatestToast());
    // A first launch writes "0" to both files. In controls.txt, "0" is the unswapped layout, which
    // leaves leftSpeed true.
    assertEquals(Arrays.asList("0"), saved("properties.txt"));
    assertEquals(Arrays.asList("0"), saved("controls.txt"));
    assertTrue(sketch.leftSpeed);
    // A 2400 x 1080 display holds a 1920 x 1080 area of 16:9.
    assertEquals(1920, sketch.w);
    assertEquals(1080, sketch.h);
    // After 3 s of frames the game has reached HOME, and the draw loop is still scheduled on the
    // main looper.
    run(3000);
    assertEquals(ObstacleRace.GAME_STATE.HOME, sketch.gstate);
    assertTrue("frames go on", shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                                   .toMillis() > 0);
  }

  @Test
  public void laterLaunchShowsNoToastAndTakesTheSavedControls() throws Exception {
    // With both files present the launch counts as a later one, so no toast appears, and "1" in
    // controls.txt swaps the joypads.
    save("properties.txt", "0");
    save("controls.txt", "1");
    launch();
    assertNull(ShadowToast.getTextOfLatestToast());
    assertFalse(sketch.leftSpeed);
  }
}
