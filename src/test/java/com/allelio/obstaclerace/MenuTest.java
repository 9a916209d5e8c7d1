/*
 * Taps through the menu screens on a 1920 x 1080 display, using coordinates of the 1200 x 675
 * layout that Phone.tap scales up. The tests check which taps change gstate and which miss, and
 * that help pages stay within 1 to 8. They also check that the swap choice survives a relaunch,
 * and that vehicle select refuses a locked vehicle until the saved high score reaches its lock.
 */
package com.allelio.obstaclerace;

import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.CONTROLS;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.HELP;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.HOME;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.RACE;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.VEH_SEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 2 to 5: home, help, controls and vehicle select, by tapping. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class MenuTest extends Phone {
  @Before
  public void start() {
    launch();
    // 100 ms of frames after launch let the home screen draw before the first tap.
    run(100);
  }

  @Test
  public void homeButtonsOpenTheirScreensAndComeBack() {
    // A tap on empty home space must leave the state unchanged.
    tap(600, 200);
    assertEquals(HOME, sketch.gstate);
    tap(700, 490);
    assertEquals(HELP, sketch.gstate);
    tap(600, 640);
    assertEquals(HOME, sketch.gstate);
    tap(1000, 600);
    assertEquals(CONTROLS, sketch.gstate);
    tap(1000, 620);
    assertEquals(HOME, sketch.gstate);
    tap(300, 480);
    assertEquals(VEH_SEL, sketch.gstate);
    tap(90, 50);
    assertEquals(HOME, sketch.gstate);
  }

  @Test
  public void helpPagesTurnWithinOneToEightAndEachDraws() {
    tap(700, 490);
    // Going back on the first page must stay at page 1.
    tap(70, 640);
    assertEquals(1, sketch.helpUI.page);
    for (int page = 2; page <= 8; page++) {
      tap(1130, 640);
      assertEquals(page, sketch.helpUI.page);
      if (page == 5) { // shows the vehicle's full health and fuel
        assertEquals(sketch.player.selVeh.maxHealth, sketch.health, 0);
        assertEquals(sketch.player.selVeh.maxFuel, sketch.fuel, 0);
      }
    }
    // One forward tap past page 8 must not go beyond 8.
    tap(1130, 640);
    assertEquals(8, sketch.helpUI.page);
    // Taps that miss both buttons, above the strip or between them, must turn no page and must not
    // leave HELP.
    tap(1130, 500); // above the strip
    tap(300, 640); // in the strip between its buttons
    assertEquals(8, sketch.helpUI.page);
    assertEquals(HELP, sketch.gstate);
    tap(70, 640);
    assertEquals(7, sketch.helpUI.page);
    assertEquals(0, sketch.health, 0); // page 7 shows empty bars
    assertEquals(0, sketch.fuel, 0);
  }

  @Test
  public void swapIsSavedAndKeptOnTheNextLaunch() throws Exception {
    tap(1000, 600);
    // Each swap toggles leftSpeed and rewrites controls.txt at once, so the relaunch restores it;
    // the second swap writes "0" back.
    tap(600, 415);
    assertFalse(sketch.leftSpeed);
    assertEquals(Arrays.asList("1"), saved("controls.txt"));
    launch();
    assertFalse(sketch.leftSpeed);
    tap(1000, 600);
    tap(600, 415);
    assertTrue(sketch.leftSpeed);
    assertEquals(Arrays.asList("0"), saved("controls.txt"));
  }

  @Test
  public void vehicleSelectWalksTheListAndStartsOnlyAnUnlockedVehicle() throws Exception {
    tap(300, 480);
    // Back on index 0 stays at 0, and ten forward taps stop at 8. selIndex is held at both ends
    // rather than wrapping, so seven back taps from 8 land on index 1.
    tap(217, 490);
    assertEquals(0, sketch.player.selIndex);
    for (int i = 0; i < 10; i++) {
      tap(517, 490);
    }
    assertEquals(8, sketch.player.selIndex);
    for (int i = 0; i < 7; i++) {
      tap(217, 490);
    }
    // The file is rewritten between two OK taps with no relaunch, so the lock check must read the
    // saved score at the moment of the tap.
    save("properties.txt", "2499"); // the sports car needs 2500
    tap(372, 490);
    assertEquals(VEH_SEL, sketch.gstate);
    save("properties.txt", "2500");
    tap(372, 490);
    assertEquals(RACE, sketch.gstate);
    // Starting the vehicle at index 1 fills fuel and health to that vehicle's own maxima.
    ObstacleRace.Vehicle car = sketch.player.vehList.get(1);
    assertSame(car, sketch.player.selVeh);
    assertEquals(car.maxFuel, sketch.fuel, 0);
    assertEquals(car.maxHealth, sketch.health, 0);
  }
}
