/*
 * Opens the store mid-race by holding a touch in the top middle of the screen over a frame, then
 * taps its grid in display pixels to buy hearts and fuel. The tests check each row's amount and
 * price, that a buy the coins cannot pay changes nothing, and that purchases stop at the vehicle's
 * maximum. They also check that time spent in the store is kept off the race clock.
 */
package com.allelio.obstaclerace;

import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.RACE;
import static com.allelio.obstaclerace.ObstacleRace.GAME_STATE.STORE;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8: the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StoreTest extends Phone {
  // At 1920 x 1080 the grid spans x 240 to 1680 (hearts left, fuel right) and y 403 to 943, in
  // five rows of 108 px.

  private void openStore() {
    // The touch must last past a frame before lifting, unlike tapPx, whose press is lifted before
    // any frame sees it.
    press(0, 960, 100); // the middle fifth, held over a frame
    run(20);
    lift(0);
    run(50);
    assertEquals(STORE, sketch.gstate);
  }

  private void buy(int column, int row) {
    // Cells are 720 px wide and 108 px tall, and adding half of each hits a cell's centre; column
    // 1, row 0 is (1320, 457).
    tapPx(240 + 720 * column + 360, 403 + 108 * row + 54);
  }

  @Test
  public void coinsBuyInTheStoreAndTheRaceResumesWithoutTheTimeSpentThere() {
    launch();
    startRace();
    press(0, 319, 450);
    run(1000);
    lift(0);
    // Three coins pay for the 2-coin can, which leaves one coin, too few for the 3-coin hearts.
    coinsUnderCar(3);
    float fuel = sketch.fuel;
    openStore();
    long raceTime = sketch.time;
    buy(1, 0); // a can of 750 fuel for 2 coins
    assertEquals(1, sketch.coins);
    assertEquals(Math.min(fuel + 750, sketch.player.selVeh.maxFuel), sketch.fuel, 0);
    fuel = sketch.fuel;
    buy(0, 1); // 4 hearts cost 3 coins
    assertEquals(1, sketch.coins);
    assertEquals(fuel, sketch.fuel, 0);
    assertEquals(STORE, sketch.gstate);
    // Five seconds pass in the store. After resuming, millis() − raceStartMillis must still match
    // the race time taken on entry, within 50 ms, so raceStartMillis must have moved forward by
    // the pause.
    run(5000);
    // A tap at (100, 540), left of the grid, leaves the store.
    tapPx(100, 540);
    assertEquals(RACE, sketch.gstate);
    assertEquals(raceTime, sketch.millis() - sketch.raceStartMillis, 50);
  }

  @Test
  public void eachRowSellsItsAmountForItsPriceUpToTheVehicleMaximum() throws Exception {
    // A saved score of 20000 unlocks the last vehicle. Its 30 hearts and 7000 fuel make the fifth
    // row fill it exactly.
    save("properties.txt", "20000");
    launch();
    tap(300, 480);
    for (int i = 0; i < 8; i++) {
      tap(517, 490);
    }
    tap(372, 490); // the race car ultra: 30 hearts, 7000 fuel
    run(100);
    openStore();
    int[] prices = {2, 3, 5, 9, 17};
    int[] hearts = {2, 4, 8, 16, 30};
    float[] fuel = {750, 1500, 3000, 6000, 7000};
    // 72 coins pay for all ten buys exactly: 2 × (2 + 3 + 5 + 9 + 17) = 72.
    sketch.coins = 72;
    for (int row = 0; row < 5; row++) {
      int coins = sketch.coins;
      // Zeroing health before each heart buy, and fuel before each fuel buy, makes each row's
      // amount show directly as the new value.
      sketch.health = 0;
      buy(0, row);
      assertEquals(hearts[row], sketch.health, 0);
      sketch.fuel = 0;
      buy(1, row);
      assertEquals(fuel[row], sketch.fuel, 0);
      assertEquals(coins - 2 * prices[row], sketch.coins);
    }
  }
}
