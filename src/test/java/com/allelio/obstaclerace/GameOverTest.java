/*
 * Drives a sedan race to game over through Phone's touches and frame clock, then checks the score
 * kept in properties.txt and where the PLAY and CHANGE buttons lead. The first race is padded with
 * coins so its score passes the sports car's lock. The second race ends at once, so its lower
 * score must leave the saved file alone. A second test ends a race by running out of fuel instead
 * of health.
 */
package com.allelio.obstaclerace;

import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.GAME_OVER;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.RACE;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.VEH_SEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: game over, the score and the high score. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class GameOverTest extends Phone {
  /**
   * Each red pad is placed at the car's current row and lane. The 50 ms of frames that follow let
   * the car take all n hits within this one call.
   */
  private void redPadsUnderCar(int n) {
    for (int i = 0; i < n; i++) {
      sketch.hotpadHandler.addHotpad(
          sketch.new Hotpad(rowUnderCar(), sketch.hotpadHandler.carLaneNo(),
                            ObstacleRace.HOTPAD_TYPE.RED));
    }
    run(50);
  }

  @Test
  public void noHealthEndsTheRaceAndAHigherScoreIsSavedAndUnlocks() throws Exception {
    launch();
    startRace();
    ObstacleRace.Vehicle sedan = sketch.player.selVeh;
    // Finger 0 holds the speed pad's upper part for 1.2 s, so the car builds the distance that the
    // score multiplies in.
    press(0, 319, 450);
    run(1200);
    lift(0);
    coinsUnderCar(60);
    redPadsUnderCar(15); // 15 · 4/6 are exactly the sedan's 10 hearts
    assertEquals(GAME_OVER, sketch.gstate);
    assertEquals(0, sketch.health, 0);
    // Rebuilds the expected score as distance + coins × 75 × distance / (whole seconds raced × the
    // sedan's top speed). time / 1000 is integer division, so a partial second is dropped.
    int score = Math.round(sketch.distance + sketch.coins * 75 * sketch.distance
                           / ((sketch.time / 1000) * sedan.maxSpeed));
    assertTrue(score >= 2500); // the sports car's lock score
    assertEquals(Arrays.asList(String.valueOf(score)), saved("properties.txt"));

    tap(390, 435); // PLAY: the same vehicle, all reset
    assertEquals(RACE, sketch.gstate);
    assertSame(sedan, sketch.player.selVeh);
    // raceStartMillis back at 0 means the race clock restarts only once the car moves again.
    assertEquals(0, sketch.raceStartMillis);
    assertEquals(0, sketch.distance, 0);
    assertEquals(0, sketch.coins);
    assertEquals(sedan.maxFuel, sketch.fuel, 0);
    redPadsUnderCar(16); // a lower score leaves the high score
    assertEquals(GAME_OVER, sketch.gstate);
    // With no coins and almost no distance, this race scores lower, so the file must still hold
    // the first score.
    assertEquals(Arrays.asList(String.valueOf(score)), saved("properties.txt"));

    tap(887, 435); // CHANGE
    assertEquals(VEH_SEL, sketch.gstate);
    // One step right and then OK picks the second vehicle. That vehicle starts only because the
    // saved score reached its lock.
    tap(517, 490);
    tap(372, 490);
    assertEquals(RACE, sketch.gstate);
    assertSame(sketch.player.vehList.get(1), sketch.player.selVeh);
  }

  @Test
  public void noFuelEndsTheRace() {
    launch();
    startRace();
    press(0, 319, 450);
    run(500);
    // One unit of fuel lasts less than 100 ms of driving. The race must end with fuel at exactly
    // 0, not below it.
    sketch.fuel = 1;
    run(100);
    assertEquals(GAME_OVER, sketch.gstate);
    assertEquals(0, sketch.fuel, 0);
  }
}
