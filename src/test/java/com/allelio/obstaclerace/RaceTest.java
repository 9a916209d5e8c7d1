/*
 * Drives the sedan through Phone's touches and frame clock, checking joypad steering and speed,
 * speed limits and fuel burn, and hotpad damage and healing with the one-second return. It also
 * checks coin pickup by lane, row generation around the car, the off-road timer and collision-box
 * geometry. Pads and coins are placed at rowUnderCar and a lane number, so each hit lands on a
 * known frame. Tests that count effects clear the handler's list first, so generated pads and
 * coins add nothing.
 */
package com.allelio.obstaclerace;

import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.GAME_OVER;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.RACE;
import static com.allelio.obstaclerace.ObstacleRace.HOTPAD_TYPE.BLUE;
import static com.allelio.obstaclerace.ObstacleRace.HOTPAD_TYPE.DISABLED;
import static com.allelio.obstaclerace.ObstacleRace.HOTPAD_TYPE.GREEN;
import static com.allelio.obstaclerace.ObstacleRace.HOTPAD_TYPE.ORANGE;
import static com.allelio.obstaclerace.ObstacleRace.HOTPAD_TYPE.RED;
import static com.allelio.obstaclerace.ObstacleRace.HOTPAD_TYPE.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 6 and 7: driving with the joypads, pads, coins and leaving the road. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class RaceTest extends Phone {
  // At 1920 x 1080 the joypads are centred at (319, 540) and (1601, 540); their thirds are 53 px
  // either side of the centre.

  private void race() throws Exception {
    launch();
    startRace();
  }

  @Test
  public void joypadsDriveTheCarAndALiftedFingerLetsGo() throws Exception {
    race();
    assertEquals(0, sketch.raceStartMillis);
    // y 450 is 90 px above the centre 540, past the 53 px third, so it counts as the upper part.
    press(0, 319, 450); // speed pad, upper part
    run(1000);
    // raceStartMillis is 0 before any input and non-zero once the speed pad has been held.
    assertTrue(sketch.raceStartMillis != 0);
    assertTrue(sketch.speed > 0);
    assertTrue(sketch.distance > 0);
    assertTrue(sketch.fuel < sketch.player.selVeh.maxFuel);
    // x 1690 is 89 px right of the steering centre 1601, inside its right third.
    press(1, 1690, 540); // steering pad, right part
    run(300);
    assertTrue(sketch.player.right);
    assertTrue(sketch.rotationAngle > 0);
    assertTrue(sketch.vehXPos > sketch.w / 2);
    // Lifting finger 1 must clear right while finger 0 still accelerates, so each pointer is
    // followed by its id.
    lift(1);
    run(50);
    assertFalse(sketch.player.right);
    assertTrue(sketch.player.accelerate);
    // With no steering part held, the angle must stay put while the car coasts and slows.
    float angle = sketch.rotationAngle;
    lift(0);
    run(50);
    assertFalse(sketch.player.accelerate);
    float speed = sketch.speed;
    run(300);
    assertTrue(sketch.speed < speed);
    assertEquals(angle, sketch.rotationAngle, 0);
  }

  @Test
  public void swappedJoypadsTradeRolesAndEachHasThreeParts() throws Exception {
    // "1" in controls.txt swaps the pads, putting steering on the left pad and speed on the right.
    save("properties.txt", "0");
    save("controls.txt", "1");
    race();
    // Both fingers rest on the pad centres, in the middle thirds, so no part is pressed.
    press(0, 319, 540);
    press(1, 1601, 540);
    run(50);
    assertFalse(sketch.player.left || sketch.player.right);
    assertFalse(sketch.player.accelerate || sketch.player.decelerate);
    // 250 is 69 px left of 319 and 630 is 90 px below 540, both past the 53 px thirds.
    move(0, 250, 540);
    move(1, 1601, 630);
    run(50);
    assertTrue(sketch.player.left && sketch.player.decelerate);
    move(0, 400, 540);
    move(1, 1601, 450);
    run(50);
    assertTrue(sketch.player.right && sketch.player.accelerate);
    assertFalse(sketch.player.left || sketch.player.decelerate);
  }

  @Test
  public void speedStopsAtTheVehicleLimitsAndFuelBurnsOnlyWhileMoving() throws Exception {
    race();
    float fuel = sketch.fuel;
    // A second with no input must burn no fuel.
    run(1000);
    assertEquals(fuel, sketch.fuel, 0);
    press(0, 319, 450);
    run(1100);
    // 1.1 s of holding must land exactly on maxSpeed, so speed is capped rather than overshooting.
    assertEquals(sketch.player.selVeh.maxSpeed, sketch.speed, 0);
    assertTrue(sketch.fuel < fuel);
    // Moving the same finger to y 630 turns it into a brake. A second of braking must stop at
    // exactly 0, and after that neither fuel nor distance moves.
    move(0, 319, 630); // lower part brakes
    run(1000);
    assertEquals(0, sketch.speed, 0);
    fuel = sketch.fuel;
    float distance = sketch.distance;
    run(500);
    assertEquals(fuel, sketch.fuel, 0);
    assertEquals(distance, sketch.distance, 0);
  }

  @Test
  public void padsHurtOrHealOnceThenOnlyHurtingPadsComeBackAfterASecond() throws Exception {
    race();
    sketch.hotpadHandler.list.clear();
    float health = sketch.health;
    ObstacleRace.HOTPAD_TYPE[] types = {RED, ORANGE, YELLOW, GREEN};
    for (int i = 0; i < types.length; i++) {
      ObstacleRace.Hotpad pad = sketch.new Hotpad(rowUnderCar(), 3, types[i]);
      sketch.hotpadHandler.addHotpad(pad);
      run(20);
      // Red, orange, yellow and green take (4 − i)/6 of a heart for i from 0 to 3, that is 4/6,
      // 3/6, 2/6 and 1/6.
      health -= (4 - i) / 6f;
      assertEquals(health, sketch.health, 1e-4);
      assertEquals(DISABLED, pad.type);
      // 900 ms more on the now DISABLED pad must cost nothing.
      run(900);
      assertEquals(health, sketch.health, 1e-4);
      if (i == 0) { // back after a second, and the car is still on it
        // 200 ms more takes the red pad past a second since its hit; it is active again and hurts
        // the car, which is still on it.
        run(200);
        health -= 4 / 6f;
        assertEquals(health, sketch.health, 1e-4);
      }
      sketch.hotpadHandler.list.clear();
    }
    ObstacleRace.Hotpad blue = sketch.new Hotpad(rowUnderCar(), 3, BLUE);
    sketch.hotpadHandler.addHotpad(blue);
    // Over 1.5 s a blue pad heals one heart and then turns DISABLED.
    run(1500);
    assertEquals(health + 1, sketch.health, 1e-4);
    assertEquals(DISABLED, blue.type);
    // Two more blue pads would heal past the vehicle's hearts, so health must stop at maxHealth.
    sketch.hotpadHandler.addHotpad(sketch.new Hotpad(rowUnderCar(), 3, BLUE));
    sketch.hotpadHandler.addHotpad(sketch.new Hotpad(rowUnderCar(), 3, BLUE));
    run(20);
    assertEquals("healing stops at the vehicle's hearts", sketch.player.selVeh.maxHealth,
                 sketch.health, 0);
  }

  @Test
  public void coinsUnderTheCarCountAndGoOthersStay() throws Exception {
    race();
    sketch.collectibleHandler.list.clear();
    // This coin shares the car's row but sits in lane 1. The test expects it to stay in the list
    // while the coin under the car is counted and removed.
    ObstacleRace.Collectible aside =
        sketch.new Collectible(rowUnderCar(), 1, ObstacleRace.COLLECTIBLE_TYPE.COIN);
    sketch.collectibleHandler.addCollectible(aside);
    coinsUnderCar(1);
    assertEquals(1, sketch.coins);
    assertEquals(1, sketch.collectibleHandler.list.size());
    assertTrue(sketch.collectibleHandler.list.contains(aside));
  }

  @Test
  public void rowsAreGeneratedAheadOfTheCarAndDroppedBehindIt() throws Exception {
    race();
    run(100);
    // Jumping distance to 500 makes the handlers generate and drop rows across the jump within 200
    // ms of frames.
    sketch.distance = 500;
    run(200);
    int row = sketch.hotpadHandler.carHotpadYNo();
    // Generation runs exactly seven rows past the car's row, and every kept pad and coin lies
    // between ten rows behind and seven ahead.
    assertEquals(row + 7, sketch.hotpadHandler.hotpadGenYNo);
    assertEquals(row + 7, sketch.collectibleHandler.collectibleGenYNo);
    for (ObstacleRace.Hotpad pad : sketch.hotpadHandler.list) {
      assertTrue(pad.hotpadYNo >= row - 10 && pad.hotpadYNo <= row + 7);
    }
    for (ObstacleRace.Collectible coin : sketch.collectibleHandler.list) {
      assertTrue(coin.hotpadYNo >= row - 10 && coin.hotpadYNo <= row + 7);
    }
  }

  @Test
  public void moreThanTwoSecondsWhollyOffTheRoadEndsTheRace() throws Exception {
    race();
    sketch.xDistance = 40; // the car's box lies right of the road
    run(1500);
    sketch.xDistance = 0; // back on the road for a moment restarts the timer
    run(20);
    sketch.xDistance = 40;
    // 1900 ms after the return is still within two seconds off the road, so the race goes on. 200
    // ms more makes 2100 ms, which ends it and empties health.
    run(1900);
    assertEquals(RACE, sketch.gstate);
    run(200);
    assertEquals(GAME_OVER, sketch.gstate);
    assertEquals(0, sketch.health, 0);
  }

  /**
   * A 40 x 40 pad centred at (x, y). The checks below put its edges 20 px from the centre, with
   * the edge itself outside.
   */
  private ObstacleRace.BasicCollisionBox pad(int x, int y) {
    ObstacleRace.BasicCollisionBox pad = sketch.new BasicCollisionBox();
    pad.setInfo(sketch.new Point(x, y), 40, 40);
    pad.calcPoints(false);
    return pad;
  }

  @Test
  public void turnedCarBoxHoldsOnlyItsInsideAndTouchesOnlyPadsItOverlaps() throws Exception {
    launch();
    ObstacleRace.CollisionBox car = sketch.new CollisionBox();
    // From the centre, the distance along the length is (dx + dy)/√2 and across it is (dy −
    // dx)/√2. So (528, 528) is 39.6 along, inside the half-length 50, and (542, 542) is 59.4
    // along. (436, 564) is 90.5 across, inside the half-width 100.
    car.setInfo(sketch.new Point(500, 500), ObstacleRace.PI / 4, 100, 200); // 100 long, 200 wide
    car.calcPoints(false);
    assertTrue(car.isPointInCollisionBox(sketch.new Point(528, 528))); // 40 along its length
    assertFalse(car.isPointInCollisionBox(sketch.new Point(542, 542))); // 60 along: past its end
    assertTrue(car.isPointInCollisionBox(sketch.new Point(436, 564))); // 90 across
    assertFalse(car.isPointInCollisionBox(sketch.new Point(430, 430))); // beyond a corner
    ObstacleRace.CollisionDetection detection = sketch.collisionDetection;
    assertTrue(detection.detectBasicCollision(car, pad(500, 500))); // centre on the pad
    // The pad's corner (490, 490) is 14 along the length, inside the car.
    assertTrue(detection.detectBasicCollision(car, pad(470, 470))); // an edge overlaps
    // The car's corners reach x and y 394, so this pad lies within the car's axis-aligned bounds.
    // Yet its nearest corner (440, 440) is 85 along the length, past the half-length 50, so only a
    // check that follows the rotation can reject it.
    assertFalse(detection.detectBasicCollision(car, pad(420, 420))); // in the corner's gap
    assertFalse(detection.detectBasicCollision(car, pad(700, 700)));
    ObstacleRace.BasicCollisionBox pad = pad(100, 100);
    // (119, 81) is 19 px off centre on each axis, inside the 20 px half-side. (120, 100) lies
    // exactly on the edge and is rejected, so the test is strict.
    assertTrue(pad.isPointInCollisionBox(sketch.new Point(119, 81)));
    assertFalse(pad.isPointInCollisionBox(sketch.new Point(120, 100))); // on its border
  }
}
