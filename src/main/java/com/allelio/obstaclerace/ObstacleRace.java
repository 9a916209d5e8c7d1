/*
 * Runs a Processing sketch on Android in which a car drives up an endless five-lane road, dodging
 * colored pads that take or restore health and collecting coins to spend in a store. Processing
 * calls settings and setup once, then calls draw each frame, and draw renders one screen chosen by
 * gstate. During a race, race() draws the road, pads and collectibles, advances the player,
 * rebuilds the car's collision box, resolves collisions, generates rows ahead and finally polls
 * touches. Every inner class reads and writes the sketch's shared fields (distance, speed, health,
 * fuel, coins, vehXPos), so setup must compute the size config before it constructs them.
 */
package com.allelio.obstaclerace;

import android.widget.Toast;

import java.util.LinkedList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

/**
 * The sketch object holds all game state as fields that the inner classes share directly;
 * Processing calls settings(), then setup(), then draw() once per frame.
 */
public class ObstacleRace extends PApplet {
  // Config
  float steeringWheelTurnSpeed;
  /**
   * Base stroke unit, set to w / 60 in setup; stroke widths and the four font sizes are fractions
   * or multiples of it.
   */
  int thickStroke;
  /**
   * General spacing unit, w / 100. Game distances are multiplied by it to get pixels, so at w =
   * 1200 (l = 12) a distance of 100 scrolls the road 1200 px.
   */
  int l;
  int steeringWheelSize;
  int speedometerSize;
  int noOfLanes;
  int laneWidth;
  /**
   * Gray pavement strip drawn outside each edge of the five lanes.
   */
  int pavementWidth;
  /**
   * The dash length plus the gap is 10 * l, which drawRoad uses to scroll the dashes seamlessly.
   */
  int dottedLineLength;
  int dottedGapLength;
  /**
   * Pad side length, 70% of a lane. Pad rows are spaced hotpadWidth + thickStroke apart, and the
   * same row grid places collectibles.
   */
  int hotpadWidth;
  /**
   * Damage per pad level in hearts: green costs 1/6, yellow 2/6, orange 3/6 and red 4/6 of a
   * heart; a blue pad adds hotpadRegen (one whole heart).
   */
  float hotpadDamage;
  float hotpadRegen;
  // Screen
  int w;
  int h;
  PFont fontQM15, fontQM20, fontQM30, fontQM40;
  PImage icon;
  // Variables
  float speed = 0;
  /**
   * Heading in radians. At 0 the car points up the screen, and positive values turn it clockwise
   * on screen, to the right.
   */
  float rotationAngle = 0;
  /**
   * Distance driven up the road in game units. Screen offsets use distance * l, and the score
   * grows with it.
   */
  float distance = 0;
  float difficulty = 0;
  /**
   * Sideways offset from the screen center in game units; updatePosition turns it into vehXPos = w
   * / 2 + xDistance * l.
   */
  float xDistance = 0;
  float vehXPos = 0;
  float vehYPos = 0;
  /**
   * Set to the vehicle's maxFuel by startRace and burned in updateFuel. When it reaches 0 the race
   * ends.
   */
  float fuel = 0;
  /**
   * Measured in hearts. Pad hits keep it on whole sixths, and the fraction is drawn as a partly
   * filled heart.
   */
  float health = 10;
  /**
   * Elapsed race time in ms. It is saved when the store opens, so replay can rebase the clock, and
   * at game over, where the score uses it.
   */
  long time = 0;
  int coins = 0;
  /**
   * When true, the left joypad controls speed and the right one steering; false swaps them. It is
   * stored in controls.txt as 0 (true) or 1 (false).
   */
  boolean leftSpeed = true;
  /**
   * 0 means the race clock has not started; raceTouch sets it at the first touch of a race, and
   * the dashboard shows "TIME: ---" until then.
   */
  long raceStartMillis = 0;
  /**
   * Starts on the home screen; draw() renders whichever screen this names.
   */
  GAME_STATE gstate = GAME_STATE.HOME;
  /**
   * Updated each frame from the steering flags and read by the steering wheel animation.
   */
  DIRECTION direction;
  // Objects
  RaceUI raceUI;
  HomeUI homeUI;
  HelpUI helpUI;
  ControlUI ctrlUI;
  VehSelUI vehSelUI;
  GameOverUI gameOverUI;
  StoreUI storeUI;
  TouchInput touchInput;
  ColorLibrary colorLib;
  Player player;
  CollisionDetection collisionDetection;
  CollisionHandler collisionHandler;
  HotpadHandler hotpadHandler;
  CollectibleHandler collectibleHandler;

  /**
   * Each value selects one screen that draw() renders.
   */
  enum GAME_STATE {
    RACE, HELP, VEH_SEL, GAME_OVER, STORE, HOME, CONTROLS
  }
  /**
   * Both types are handled on pickup, and generateCollectible creates coins.
   */
  enum COLLECTIBLE_TYPE {
    FUEL_CAN, COIN
  }
  /**
   * DISABLED marks a pad that has just been hit; Hotpad.savedType remembers its real type so it
   * can be restored.
   */
  enum HOTPAD_TYPE {
    RED, ORANGE, YELLOW, GREEN, BLUE, DISABLED
  }
  enum TOUCH_STATE {
    NONE, SPEED, TURN
  }
  /**
   * Chosen by updateDirection from the player's left and right flags.
   */
  enum DIRECTION {
    LEFT, RIGHT, FORWARD
  }

  /**
   * The inequalities are strict, so a point exactly on an edge counts as outside; e.g. px = x1
   * returns false.
   */
  public boolean isWithin(int px, int py, int x1, int y1,
                int x2, int y2) { // Within the x1,y1 and x2,y2 rectangle
    return px > x1 && px < x2 && py > y1 && py < y2;
  }

  /**
   * Draws one of two full-screen pictures, depending on which side currently controls speed.
   */
  public void controls() {
    if (leftSpeed) {
      ctrlUI.drawCtrlLeftSpeed();
    } else {
      ctrlUI.drawCtrlLeftTurn();
    }
  }

  /**
   * Maps y from a 1200 x 675 reference layout. h * 16 / 9 equals w on a 16:9 area, so both axes
   * scale by w / 1200; at h = 675, y = 600 maps back to 600.
   */
  public int cvrtH(int y) { // Convert y to h / 1200
    return round(h * y * 16.0f / 9 / 1200);
  }

  /**
   * Multiplies before dividing so integer division loses only the final remainder; at w = 1920, x
   * = 140 gives 224.
   */
  public int cvrtW(int x) { // Convert x to w / 1200
    return (w * x) / 1200;
  }

  /**
   * Only one screen is rendered per frame, and touch handlers change gstate between frames.
   */
  public void draw() {
    if (gstate == GAME_STATE.RACE) {
      race();
    } else if (gstate == GAME_STATE.HOME) {
      home();
    } else if (gstate == GAME_STATE.VEH_SEL) {
      vehSel();
    } else if (gstate == GAME_STATE.GAME_OVER) {
      gameOver();
    } else if (gstate == GAME_STATE.STORE) {
      store();
    } else if (gstate == GAME_STATE.HELP) {
      help();
    } else if (gstate == GAME_STATE.CONTROLS) {
      controls();
    }
  }

  public void gameOver() {
    gameOverUI.drawGameOver();
  }

  public void help() {
    helpUI.helpScreen();
  }

  public void home() {
    homeUI.drawHome();
  }

  /**
   * Each step depends on the ones before it: the player moves before the car and its collision box
   * are drawn and rebuilt, collisions are checked against that box, and touches are read last, so
   * new input takes effect on the next frame.
   */
  public void race() {
    // Clears the previous frame; the green shows beside the road.
    background(colorLib.GREEN);
    raceUI.drawRoad();
    // Draws visible pads, re-enables hit pads after their timeout, and drops rows far behind
    // before collisions run.
    hotpadHandler.drawAndEnableAndClearHotpads();
    collectibleHandler.drawAndClearCollectible();
    // Applies steering, speed, distance, position and fuel for the time since the last frame, and
    // may switch to GAME_OVER.
    player.update();
    raceUI.drawVehicle();
    // The box is rebuilt every frame from the new position, heading and vehicle size, because
    // collisionHandler.loop tests against it.
    player.vehCollisionBox.setInfo(new Point(PApplet.parseInt(vehXPos), PApplet.parseInt(vehYPos)),
                                   rotationAngle, player.selVeh.collisionBoxW,
                                   player.selVeh.collisionBoxH);
    // With false, only the corner points are computed and nothing is drawn.
    player.vehCollisionBox.calcPoints(false);
    raceUI.updateSteeringWheel();
    raceUI.drawDashboard();
    raceUI.drawHealthBar();
    raceUI.drawTouchPoints();
    // Any health change here, including off-road failure, is seen by updateGState in the next
    // frame's player.update.
    collisionHandler.loop();
    // Generation runs after collision checks, so new rows appear from the next frame.
    collectibleHandler.generateCollectible();
    hotpadHandler.generateHotpads();
    // May start the race clock, change the control flags or switch to the store.
    touchInput.raceTouch();
  }

  /**
   * Starts from the full display width and derives a 16:9 height; if that is too tall, it fits the
   * height instead. E.g. 2400 x 1080: h = 1350 > 1080, so h = 1080 and w = 1920.
   */
  public void settings() {
    w = displayWidth;
    h = (w * 9) / 16;
    if (h > displayHeight) {
      h = displayHeight;
      w = (h * 16) / 9;
    }
    size(w, h);
  }

  public void setup() {
    // All sizes below scale with w or h, so the layout keeps its proportions on any screen; these
    // must be set before any UI object is built.
    thickStroke = w / 60;
    l = w / 100;
    steeringWheelSize = (h * 3) / 20;
    speedometerSize = (h * 5) / 20;
    noOfLanes = 5;
    laneWidth = (w * 2) / 15;
    pavementWidth = (w * 1) / 15;
    dottedLineLength = l * 3;
    dottedGapLength = l * 7;
    hotpadWidth = (laneWidth * 7) / 10;
    hotpadDamage = 1 / 6.0f;
    hotpadRegen = 1;
    steeringWheelTurnSpeed = TWO_PI;
    // Centered modes mean every rect, ellipse and image call in the sketch passes a center, not a
    // corner; Button areas are the exception and use corner coordinates.
    rectMode(CENTER);
    ellipseMode(CENTER);
    imageMode(CENTER);
    // Other code switches to LEFT alignment briefly and restores CENTER, relying on this default.
    textAlign(CENTER, CENTER);
    background(255, 255, 255);
    orientation(LANDSCAPE);
    // Fonts
    fontQM15 = createFont("Quicksand-Bold.ttf", (thickStroke * 2) / 3);
    fontQM20 = createFont("Quicksand-Bold.ttf", thickStroke);
    fontQM30 = createFont("Quicksand-Bold.ttf", (thickStroke * 3) / 2);
    fontQM40 = createFont("Quicksand-Bold.ttf", thickStroke * 2);
    // Images
    icon = loadImage("Icon.png");
    // Init Objects
    raceUI = new RaceUI();
    homeUI = new HomeUI();
    helpUI = new HelpUI();
    ctrlUI = new ControlUI();
    vehSelUI = new VehSelUI();
    gameOverUI = new GameOverUI();
    storeUI = new StoreUI();
    touchInput = new TouchInput();
    colorLib = new ColorLibrary();
    player = new Player();
    collisionDetection = new CollisionDetection();
    collisionHandler = new CollisionHandler();
    hotpadHandler = new HotpadHandler();
    collectibleHandler = new CollectibleHandler();
    // File Creation
    if (loadStrings("properties.txt") == null) {
      showToast("Before starting, tap Help to understand how to play.");
      saveStrings("properties.txt", new String[] {str(0)});
    }
    // controls.txt stores the joypad layout as 0 or 1 and defaults to 0 (left pad controls speed).
    if (loadStrings("controls.txt") == null) {
      saveStrings("controls.txt", new String[] {str(0)});
    }
    // Reads the saved layout on each launch, so the last choice in the controls menu persists.
    if (PApplet.parseInt(loadStrings("controls.txt")[0]) == 0) {
      leftSpeed = true;
    } else {
      leftSpeed = false;
    }
  }

  // Shows a long toast on the UI thread
  public void showToast(final String message) {
    runOnUiThread(new Runnable() {
      public void run() {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
      }
    });
  }

  public void store() {
    storeUI.drawStoreScreen();
  }

  // Touch started
  public void touchStarted() {
    // During a race, touches are polled every frame by raceTouch instead, because joypads must
    // track held fingers, not just new ones.
    if (gstate != GAME_STATE.RACE) {
      touchInput.myTouchStarted();
    }
  }

  /**
   * The background is drawn first so the vehicle card sits on top of it.
   */
  public void vehSel() {
    vehSelUI.drawVehSel();
    vehSelUI.drawSelVeh();
  }

  /**
   * Axis-aligned box for pads, collectibles and the road; rotation is always 0, and its corners
   * are computed without trigonometry.
   */
  class BasicCollisionBox extends CollisionBox {
    /**
     * rectLength spans x and rectWidth spans y.
     */
    public void setInfo(Point center, float rectLength, float rectWidth) {
      this.center = center;
      this.rotation = 0;
      this.rectLength = rectLength;
      this.rectWidth = rectWidth;
    }

    /**
     * Compares against the x and y ranges of opposite corners p1 and p3, strictly, so points on an
     * edge are outside.
     */
    public boolean isPointInCollisionBox(Point in) {
      int x = in.getX();
      int y = in.getY();
      if (max(p1.getX(), p3.getX()) > x && min(p1.getX(), p3.getX()) < x &&
          max(p1.getY(), p3.getY()) > y && min(p1.getY(), p3.getY()) < y) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Corners run p1 top-left, p2 top-right, p3 bottom-right and p4 bottom-left. Each half-size is
     * truncated to an int before halving, e.g. rectLength 112.9 gives 112 / 2 = 56.
     */
    public void calcPoints(boolean display) {
      stroke(255, 0, 0);
      strokeWeight((thickStroke * 3) / 20);
      noFill();
      p1 = new Point(center);
      p2 = new Point(center);
      p3 = new Point(center);
      p4 = new Point(center);
      tempA = PApplet.parseInt(rectLength) / 2;
      tempB = PApplet.parseInt(rectWidth) / 2;
      p1.translate(-tempA, -tempB);
      p2.translate(tempA, -tempB);
      p3.translate(tempA, tempB);
      p4.translate(-tempA, tempB);
      if (display) {
        line(p1.getX(), p1.getY(), p3.getX(), p3.getY());
      }
      if (display) {
        line(p2.getX(), p2.getY(), p4.getX(), p4.getY());
      }
      if (display) {
        quad(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY(), p4.getX(), p4.getY());
      }
    }
  }

  /**
   * Covers a rectangle from corner (x1, y1) to corner (x2, y2), with x1 < x2 and y1 < y2 expected,
   * tested against the current mouseX and mouseY.
   */
  class Button { // Buttons for click functions
    int x1;
    int y1;
    int x2;
    int y2;
    Button(int tx1, int ty1, int tx2, int ty2) {
      x1 = tx1;
      y1 = ty1;
      x2 = tx2;
      y2 = ty2;
    }
    public boolean isOver() {
      return isWithin(mouseX, mouseY, x1, y1, x2, y2);
    }
  }
  /**
   * Sits on the same row grid as pads, so a row number and lane fix its road position.
   */
  class Collectible {
    BasicCollisionBox collisionBox = new BasicCollisionBox();
    float hotpadYNo;
    int x;
    int distance;
    COLLECTIBLE_TYPE type;

    /**
     * Lane is numbered from 1. Example at w = 1200 (laneWidth 160): the lanes start at 600 - 400 =
     * 200, so lane 3 is centered at 200 + 80 + 320 = 600.
     */
    Collectible(float hotpadYNo, int lane, COLLECTIBLE_TYPE type) {
      this.hotpadYNo = hotpadYNo;
      x = w / 2 - (laneWidth * noOfLanes) * 1 / 2;
      x += (laneWidth) * 1 / 2;
      x += (lane - 1) * laneWidth;
      // Road position in pixels. Row j is j row spacings beyond h, so at distance 0 it sits j
      // spacings above the top edge.
      distance = PApplet.parseInt(((hotpadWidth + thickStroke) * hotpadYNo + h));
      this.type = type;
    }
  }
  class CollectibleHandler {
    /**
     * Rows are appended in increasing order, and passed items are removed during drawing.
     */
    LinkedList<Collectible> list = new LinkedList<Collectible>();
    /**
     * Last row number that has been through generation; generation resumes from the next row.
     */
    int collectibleGenYNo = 0;
    int randomRoll;

    public void addCollectible(Collectible collectible) {
      list.add(collectible);
    }
    /**
     * The row whose road position equals distance * l + h, which the on-screen formula h - (row
     * distance - distance * l) puts at the bottom edge. E.g. distance 100, l 12, h 675, spacing
     * 132: (1200 - 675) / 132 = 3.98, rounded to 4.
     */
    public int carHotpadYNo() {
      return round(((distance * l) - h) / (hotpadWidth + thickStroke));
    }
    /**
     * Inverts the lane-center formula used by Collectible: vehXPos 600 at w = 1200 gives (600 -
     * 280) / 160 + 1 = 3. Off the road it can return 0 or 6.
     */
    public int carLaneNo() {
      return round(((vehXPos - (w / 2 - (laneWidth * noOfLanes) * 1 / 2 + laneWidth * 1 / 2)) /
                    laneWidth) +
                   1);
    }
    /**
     * Called by startRace so a new race regenerates its rows from row 1.
     */
    public void clearAllCollectibles() {
      list.clear();
      collectibleGenYNo = 0;
    }
    public void drawAndClearCollectible() {
      for (int i = 0; i < list.size(); i++) {
        Collectible tempC = list.get(i);
        if (isCollectibleOnScreen(tempC)) {
          raceUI.drawCollectible(tempC);
        }
        // Rows more than 10 behind the bottom-edge row are far off screen below and will never be
        // drawn or touched again.
        if (tempC.hotpadYNo < carHotpadYNo() - 10) { // Remove collectible after it passes vehicle
          list.remove(i);
          i--; // Since the size of the list decreased by 1
        }
      }
    }

    /**
     * Keeps rows generated up to carHotpadYNo() + 7. E.g. with row 4 at the bottom and nothing
     * generated yet, rows 1 to 11 are rolled and collectibleGenYNo becomes 11.
     */
    public void generateCollectible() {
      if (carHotpadYNo() + 8 > collectibleGenYNo) {
        for (int j = collectibleGenYNo + 1; j < carHotpadYNo() + 8; j++) {
          // The two candidate lanes depend on the car's current lane, and a car lane outside 1 to
          // 5 leaves both at lane 1.
          int generateLane = 1;
          int generateLane2 = 1;
          if (carLaneNo() == 1) {
            generateLane = 4;
            generateLane2 = 3;
          } else if (carLaneNo() == 2) {
            generateLane = 5;
            generateLane2 = 4;
          } else if (carLaneNo() == 3) {
            generateLane = 5;
            generateLane2 = 1;
          } else if (carLaneNo() == 4) {
            generateLane = 2;
            generateLane2 = 1;
          } else if (carLaneNo() == 5) {
            generateLane = 3;
            generateLane2 = 2;
          }
          // Yields a whole number from 0 to 150, compared with collectibleChance.
          randomRoll = ceil(random(0, 150));
          // The first band shrinks by 1 for every 5000 units driven, while the second band's upper
          // bound stays at twice collectibleChance.
          float tempChance = distance / 5000.0f;
          // Example with collectibleChance 10 at distance 0: rolls below 10 put a coin in
          // generateLane2, rolls from 10 to 19 put one in generateLane, and higher rolls add
          // nothing to this row.
          if (randomRoll < player.selVeh.collectibleChance - tempChance) {
            addCollectible(new Collectible(j, generateLane2,
                                           COLLECTIBLE_TYPE.COIN));
          } else if (randomRoll < (player.selVeh.collectibleChance * 2)) {
            addCollectible(new Collectible(j, generateLane,
                                           COLLECTIBLE_TYPE.COIN));
          }
          // Counts each processed row, so after the loop it equals the last row number rolled.
          collectibleGenYNo++;
        }
      }
    }
    public Collectible getCollectible(int i) {
      return list.get(i);
    }
    /**
     * Uses the same offset as drawing (road position minus distance * l). It is true while the
     * screen y lies strictly between -1.5 * hotpadWidth and h + hotpadWidth.
     */
    public boolean isCollectibleOnScreen(Collectible in) {
      if (in.distance - distance * l > -hotpadWidth &&
          in.distance - distance * l - hotpadWidth / 2 < h + hotpadWidth) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Rectangle rotated by rotation about center, used for the car. It keeps its four corners in p1
   * to p4 after calcPoints, and every query below reads those corners, so calcPoints must run
   * after each setInfo.
   */
  class CollisionBox {
    /**
     * Scratch values that every helper overwrites; they carry nothing meaningful between calls.
     */
    int tempA;
    int tempB;
    float rotation = 0;
    Point center = new Point(0, 0);
    float rectLength;
    float rectWidth;
    Point p1;
    Point p2;
    Point p3;
    Point p4;

    /**
     * On a tie the earlier corner is kept, and a copy is returned so callers can move it without
     * changing the box.
     */
    public Point bottomMostPoint() {
      Point temp = p1;
      tempA = p1.getY();
      tempB = p2.getY();
      if (tempA < tempB) {
        tempA = tempB;
        temp = p2;
      }
      tempB = p3.getY();
      if (tempA < tempB) {
        tempA = tempB;
        temp = p3;
      }
      tempB = p4.getY();
      if (tempA < tempB) {
        temp = p4;
      }
      return new Point(temp);
    }
    /**
     * Steps out by half of rectLength along the heading (cos, sin), then by half of rectWidth
     * across it. At rotation 0 this gives p1 = c + (-L/2, -W/2), p2 = c + (-L/2, W/2), p3 = c +
     * (L/2, W/2) and p4 = c + (L/2, -W/2), so the corners go around the box in order.
     */
    public void calcPoints(boolean display) {
      stroke(255, 0, 0);
      strokeWeight((thickStroke * 3) / 20);
      noFill();
      p1 = new Point(center);
      p2 = new Point(center);
      p3 = new Point(center);
      p4 = new Point(center);
      // Each offset is cast to int separately, truncating toward zero, so corners can be off by up
      // to a pixel.
      tempA = (int)(cos(rotation) * rectLength / 2);
      tempB = (int)(sin(rotation) * rectLength / 2);
      p1.translate(-tempA, -tempB);
      p2.translate(-tempA, -tempB);
      p3.translate(tempA, tempB);
      p4.translate(tempA, tempB);
      if (display) {
        line(p1.getX(), p1.getY(), p3.getX(), p3.getY());
      }
      // The cross offset is (sin, -cos) times rectWidth / 2, which is perpendicular to the heading
      // offset above.
      tempA = (int)(sin(rotation) * rectWidth / 2);
      tempB = (int)(cos(rotation) * rectWidth / 2);
      p1.translate(tempA, -tempB);
      p2.translate(-tempA, tempB);
      p3.translate(-tempA, tempB);
      p4.translate(tempA, -tempB);
      if (display) {
        line(p1.getX(), p1.getY(), p3.getX(), p3.getY());
      }
      if (display) {
        line(p2.getX(), p2.getY(), p4.getX(), p4.getY());
      }
      if (display) {
        quad(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY(), p4.getX(), p4.getY());
      }
    }
    /**
     * Maximum x among the four corners; the other extreme-value helpers follow the same pattern.
     */
    public int highestXPos() {
      tempA = p1.getX();
      tempB = p2.getX();
      if (tempA < tempB) {
        tempA = tempB;
      }
      tempB = p3.getX();
      if (tempA < tempB) {
        tempA = tempB;
      }
      tempB = p4.getX();
      if (tempA < tempB) {
        tempA = tempB;
      }
      return tempA;
    }
    public int highestYPos() {
      tempA = p1.getY();
      tempB = p2.getY();
      if (tempA < tempB) {
        tempA = tempB;
      }
      tempB = p3.getY();
      if (tempA < tempB) {
        tempA = tempB;
      }
      tempB = p4.getY();
      if (tempA < tempB) {
        tempA = tempB;
      }
      return tempA;
    }
    /**
     * Unrotated boxes use a plain range check. Otherwise the box is a convex quadrilateral whose
     * extreme points are its corners, so the top boundary at x lies on the left-top or top-right
     * edge and the bottom boundary on the left-bottom or bottom-right edge; the point is inside
     * when y lies strictly between them.
     */
    public boolean isPointInCollisionBox(Point in) {
      int x = in.getX();
      int y = in.getY();
      // The remainder is exactly 0 only when rotation is an exact multiple of PI / 2, in practice
      // the straight heading of 0.
      if (rotation % (PI / 2) == 0) {
        if (max(p1.getX(), p3.getX()) > x && min(p1.getX(), p3.getX()) < x &&
            max(p1.getY(), p3.getY()) > y && min(p1.getY(), p3.getY()) < y) {
          return true;
        }
      } else if (x > lowestXPos() && x < highestXPos()) {
        int tempYAbove;
        int tempYBelow;
        // map() linearly interpolates the boundary's y at this x between the two corners of that
        // edge.
        if (x < topMostPoint().getX()) {
          tempYAbove =
              PApplet.parseInt(map(x, leftMostPoint().getX(), topMostPoint().getX(),
                                   leftMostPoint().getY(), topMostPoint().getY()));
        } else {
          tempYAbove =
              PApplet.parseInt(map(x, topMostPoint().getX(), rightMostPoint().getX(),
                                   topMostPoint().getY(), rightMostPoint().getY()));
        }
        if (x < bottomMostPoint().getX()) {
          tempYBelow =
              PApplet.parseInt(map(x, leftMostPoint().getX(), bottomMostPoint().getX(),
                                   leftMostPoint().getY(), bottomMostPoint().getY()));
        } else {
          tempYBelow =
              PApplet.parseInt(map(x, bottomMostPoint().getX(), rightMostPoint().getX(),
                                   bottomMostPoint().getY(), rightMostPoint().getY()));
        }
        if (y > tempYAbove && y < tempYBelow) {
          return true;
        }
      }
      return false;
    }
    /**
     * Minimum x corner; on a tie the earlier corner wins, and a copy is returned.
     */
    public Point leftMostPoint() {
      Point temp = p1;
      tempA = p1.getX();
      tempB = p2.getX();
      if (tempA > tempB) {
        tempA = tempB;
        temp = p2;
      }
      tempB = p3.getX();
      if (tempA > tempB) {
        tempA = tempB;
        temp = p3;
      }
      tempB = p4.getX();
      if (tempA > tempB) {
        temp = p4;
      }
      return new Point(temp);
    }
    public int lowestXPos() {
      tempA = p1.getX();
      tempB = p2.getX();
      if (tempA > tempB) {
        tempA = tempB;
      }
      tempB = p3.getX();
      if (tempA > tempB) {
        tempA = tempB;
      }
      tempB = p4.getX();
      if (tempA > tempB) {
        tempA = tempB;
      }
      return tempA;
    }
    public int lowestYPos() {
      tempA = p1.getY();
      tempB = p2.getY();
      if (tempA > tempB) {
        tempA = tempB;
      }
      tempB = p3.getY();
      if (tempA > tempB) {
        tempA = tempB;
      }
      tempB = p4.getY();
      if (tempA > tempB) {
        tempA = tempB;
      }
      return tempA;
    }
    public Point rightMostPoint() {
      Point temp = p1;
      tempA = p1.getX();
      tempB = p2.getX();
      if (tempA < tempB) {
        tempA = tempB;
        temp = p2;
      }
      tempB = p3.getX();
      if (tempA < tempB) {
        tempA = tempB;
        temp = p3;
      }
      tempB = p4.getX();
      if (tempA < tempB) {
        temp = p4;
      }
      return new Point(temp);
    }
    /**
     * center is stored by reference; calcPoints copies it before translating, so the caller's
     * Point is not moved.
     */
    public void setInfo(Point center, float rotation, float rectLength, float rectWidth) {
      this.center = center;
      this.rotation = rotation;
      this.rectLength = rectLength;
      this.rectWidth = rectWidth;
    }

    /**
     * Minimum y corner, which is the highest point on screen because y grows downward.
     */
    public Point topMostPoint() {
      Point temp = p1;
      tempA = p1.getY();
      tempB = p2.getY();
      if (tempA > tempB) {
        tempA = tempB;
        temp = p2;
      }
      tempB = p3.getY();
      if (tempA > tempB) {
        tempA = tempB;
        temp = p3;
      }
      tempB = p4.getY();
      if (tempA > tempB) {
        temp = p4;
      }
      return new Point(temp);
    }
  }
  /**
   * Intended for a rotated car box against an axis-aligned box, whose lowest and highest x and y
   * are its edges.
   */
  class CollisionDetection {
    /**
     * Works in three stages: reject when the bounding ranges don't overlap, accept when the car's
     * center lies inside the other box, otherwise sample every integer point along the other box's
     * edges that face the car's center and test each against the car box.
     */
    public boolean detectBasicCollision(CollisionBox car, BasicCollisionBox hotpad) {
      boolean present = false;
      float hotpadLowestX = hotpad.lowestXPos();
      float hotpadHighestX = hotpad.highestXPos();
      float hotpadLowestY = hotpad.lowestYPos();
      float hotpadHighestY = hotpad.highestYPos();
      float tempCarCX = car.center.getX();
      float tempCarCY = car.center.getY();
      float carLowestX = car.lowestXPos();
      float carHighestX = car.highestXPos();
      float carLowestY = car.lowestYPos();
      float carHighestY = car.highestYPos();
      if (carLowestX > hotpadHighestX || carHighestX < hotpadLowestX ||
          carLowestY > hotpadHighestY || carHighestY < hotpadLowestY) {
        // Bounding ranges don't overlap
      } else {
        // 1, 2 or 3 says whether the car center is before, inside or after the other box on each
        // axis.
        int xPos = 0; // Checking if center or outside of hotpad
        int yPos = 0;
        if (tempCarCX <= hotpadLowestX) { // Left side
          xPos = 1;
        } else if (tempCarCX < hotpadHighestX) { // Center
          xPos = 2;
        } else { // Right side
          xPos = 3;
        }
        if (tempCarCY <= hotpadLowestY) { // Top side
          yPos = 1;
        } else if (tempCarCY < hotpadHighestY) { // Center
          yPos = 2;
        } else { // Bottom side
          yPos = 3;
        }

        // With the center inside, the boxes overlap for certain and no sampling is needed.
        if (xPos == 2 && yPos == 2) {
          present = true;
        } else {
          float tempLow;
          float tempHigh;
          Point tempPoint;
          // Center to the left: points on the left edge x = hotpadLowestX are tested for every y
          // where the two y ranges overlap. E.g. a car spanning y 400 to 480 and a pad spanning y
          // 450 to 562 gives 31 points, y = 450 to 480.
          if (xPos == 1) {
            tempLow = max(car.lowestYPos(), hotpadLowestY);
            tempHigh = min(car.highestYPos(), hotpadHighestY);
            for (int i = PApplet.parseInt(tempLow); i <= tempHigh; i++) {
              tempPoint = new Point(PApplet.parseInt(hotpadLowestX), i);
              if (car.isPointInCollisionBox(tempPoint)) {
                present = true;
              }
            }
          } else if (xPos == 3) {
            tempLow = max(car.lowestYPos(), hotpadLowestY);
            tempHigh = min(car.highestYPos(), hotpadHighestY);
            for (int i = PApplet.parseInt(tempLow); i <= tempHigh; i++) {
              tempPoint = new Point(PApplet.parseInt(hotpadHighestX), i);
              if (car.isPointInCollisionBox(tempPoint)) {
                present = true;
              }
            }
          }
          // The vertical side is checked independently, so a center that is both left of and above
          // the box tests both the left edge and the top edge.
          if (yPos == 1) {
            tempLow = max(car.lowestXPos(), hotpadLowestX);
            tempHigh = min(car.highestXPos(), hotpadHighestX);
            for (int i = PApplet.parseInt(tempLow); i <= tempHigh; i++) {
              tempPoint = new Point(i, PApplet.parseInt(hotpadLowestY));
              if (car.isPointInCollisionBox(tempPoint)) {
                present = true;
              }
            }
          } else if (yPos == 3) {
            tempLow = max(car.lowestXPos(), hotpadLowestX);
            tempHigh = min(car.highestXPos(), hotpadHighestX);
            for (int i = PApplet.parseInt(tempLow); i <= tempHigh; i++) {
              tempPoint = new Point(i, PApplet.parseInt(hotpadHighestY));
              if (car.isPointInCollisionBox(tempPoint)) {
                present = true;
              }
            }
          }
        }
      }
      return present;
    }
  }
  /**
   * Each frame, checks the car against the road bounds, the visible pads and the visible
   * collectibles, and applies the effects.
   */
  class CollisionHandler {
    /**
     * The road's collision area: centered on screen, full height, and the width of the five lanes
     * minus one lane's pad margin, so the outer gaps beside the edge pads are excluded.
     */
    BasicCollisionBox road = new BasicCollisionBox();
    boolean offRoad = false;
    /**
     * Time the car left the road. offRoadTime holds the elapsed off-road time saved when the store
     * opens, so replay can rebuild offRoadMillis.
     */
    long offRoadMillis;
    long offRoadTime;
    CollisionHandler() {
      // Example at w = 1200: laneWidth 160 and hotpadWidth 112 give 800 - 48 = 752 px, leaving 24
      // px of the drawn lanes outside on each side.
      road.setInfo(new Point(w / 2, h / 2), laneWidth * noOfLanes - (laneWidth - hotpadWidth), h);
      road.calcPoints(false);
    }
    public void loop() {
      // detectBasicCollision reports true while any part of the car overlaps the road area, so
      // this branch runs only when the car is fully off it.
      if (!collisionDetection.detectBasicCollision(player.vehCollisionBox, road)) {
        // The first off-road frame starts the timer, and any frame back on the road resets it.
        if (!offRoad) {
          offRoad = true;
          offRoadMillis = millis();
        } else {
          // After more than 2000 ms off the road in a row, health 0 ends the race on the next
          // frame's updateGState.
          if (millis() - offRoadMillis > 2000) {
            health = 0;
          }
        }
      } else {
        offRoad = false;
      }
      for (int i = 0; i < hotpadHandler.list.size(); i++) {
        Hotpad tempHotpad = hotpadHandler.getHotpad(i);
        if (hotpadHandler.isHotpadOnScreen(tempHotpad)) {
          // Pad boxes are rebuilt each frame because the road scrolls; the screen y is the same
          // one drawHotpad uses.
          tempHotpad.collisionBox.setInfo(new Point(tempHotpad.x, PApplet.parseInt((h - (tempHotpad.distance - distance * l)))),
                                          hotpadWidth, hotpadWidth);
          tempHotpad.collisionBox.calcPoints(false);
          if (collisionDetection.detectBasicCollision(player.vehCollisionBox,
                                                      tempHotpad.collisionBox)) {
            // A disabled pad can't hit again, which stops a single pass from applying damage on
            // every frame the car overlaps it.
            if (tempHotpad.type != HOTPAD_TYPE.DISABLED) {
              switch (tempHotpad.type) {
              case RED:
                health -= hotpadDamage * 4;
                break;
              case ORANGE:
                health -= hotpadDamage * 3;
                break;
              case YELLOW:
                health -= hotpadDamage * 2;
                break;
              case GREEN:
                health -= hotpadDamage * 1;
                break;
              case BLUE:
                health += hotpadRegen;
                break;
              }
              // Kept on whole sixths, so hits that use up the last heart leave exactly 0.
              health = round(health * 6) / 6.0f;
              // Clamps to the vehicle's maxHealth and to 0. The 0 matters because updateGState
              // tests for exactly 0.
              if (health > player.selVeh.maxHealth) {
                health = player.selVeh.maxHealth;
              }
              if (health < 0) {
                health = 0;
              }
              // Records the hit time; drawAndEnableAndClearHotpads brings damaging pads back once
              // 1000 ms have passed.
              tempHotpad.disable();
            }
          }
        }
      }
      for (int i = 0; i < collectibleHandler.list.size(); i++) {
        Collectible tempCollectible = collectibleHandler.getCollectible(i);
        if (collectibleHandler.isCollectibleOnScreen(tempCollectible)) {
          tempCollectible.collisionBox.setInfo(new Point(tempCollectible.x,
                                                         PApplet.parseInt((h - (tempCollectible.distance - distance * l)))),
                                               hotpadWidth, hotpadWidth);
          tempCollectible.collisionBox.calcPoints(false);
          if (collisionDetection.detectBasicCollision(player.vehCollisionBox,
                                                      tempCollectible.collisionBox)) {
            switch (tempCollectible.type) {
            case FUEL_CAN:
              // A fuel can adds half of maxFuel, clamped to the maximum below.
              fuel += (player.selVeh.maxFuel) / 2;
              break;
            case COIN:
              coins++;
              break;
            }
            if (fuel > player.selVeh.maxFuel) {
              fuel = player.selVeh.maxFuel;
            }
            if (fuel < 0) {
              fuel = 0;
            }
            // The picked-up item is removed at once, and the index steps back so the next item
            // isn't skipped.
            collectibleHandler.list.remove(i);
            i--; // Since the size of the list decreased by 1
          }
        }
      }
    }
  }
  /**
   * Colors are packed ints made by Processing's color() in RGB mode.
   */
  class ColorLibrary {
    int GREEN = color(0, 255, 100);
    int DARK_GRAY = color(80, 80, 80);
    int GRAY = color(115, 115, 115);
    int LIGHT_GRAY = color(150, 150, 150);
    int LIGHT_RED = color(240, 70, 70);
    int LIGHT_BLUE = color(70, 140, 240);
    int LIGHT_ORANGE = color(255, 170, 50);
    int LIGHT_YELLOW = color(250, 250, 70);
    int LIGHT_GREEN = color(150, 255, 80);
    int RED = color(255, 0, 0);
    int ASPHALT = color(60, 55, 70);
    /**
     * Subtracts 30 from each channel; used for pad outlines, so each border is a darker shade of
     * its fill.
     */
    public int darken(int col) {
      return color(red(col) - 30, green(col) - 30, blue(col) - 30);
    }
  }
  /**
   * Shows which joypad controls speed and lets the player swap the layout; myTouchStarted reads
   * these buttons.
   */
  class ControlUI {
    Button swapButton;
    Button exitButton;
    PImage ctrlLeftSpeed;
    PImage ctrlLeftTurn;
    ControlUI() {
      // Button corners come from the 1200-wide reference layout via cvrtW and cvrtH.
      swapButton = new Button(cvrtW(330), cvrtH(370), cvrtW(880), cvrtH(460));
      // The exit area runs to the bottom-right corner of the screen.
      exitButton = new Button(cvrtW(915), cvrtH(575), w, h);
      ctrlLeftSpeed = loadImage("CtrlLeftSpeed.png");
      // Both pictures are stretched to the full screen and drawn centered.
      ctrlLeftSpeed.resize(w, h);
      ctrlLeftTurn = loadImage("CtrlLeftTurn.png");
      ctrlLeftTurn.resize(w, h);
    }
    public void drawCtrlLeftSpeed() {
      image(ctrlLeftSpeed, w / 2, h / 2);
    }
    public void drawCtrlLeftTurn() {
      image(ctrlLeftTurn, w / 2, h / 2);
    }
  }
  class Convertible extends Vehicle {
    Convertible() {
      // Arguments in order: maxSpeed 50, acceleration 50, passive deceleration 15, active
      // deceleration 60, turn speed 5π/4 rad/s, 16 hearts, 3500 fuel, unlocked at a high score of
      // 5000, name, and collectibleChance 10.
      super(50, 50, 15, 60, PI * 5 / 4, 16, 3500, 5000, "CONVERTIBLE", 10);
      img = loadImage("Convertible.png");
      // img is drawn during the race; bigImg, at twice the size, is shown on the vehicle-selection
      // screen.
      img.resize(l * 6, l * 12);
      bigImg = loadImage("Convertible.png");
      bigImg.resize(l * 12, l * 24);
      setImage(img);
      setBigImage(bigImg);
      // The collision box is 14/16 of the image width and 30/32 of its height, e.g. 63 x 135 px at
      // l = 12.
      setCollisionBoxSize((l * 6 * 14) / 16, (l * 12 * 30) / 32);
    }
  }
  class GameOverUI {
    Button playButton;
    Button changeButton;
    PImage gameOver;
    GameOverUI() {
      playButton = new Button(cvrtW(235), cvrtH(360), cvrtW(545), cvrtH(510));
      changeButton = new Button(cvrtW(675), cvrtH(360), cvrtW(1100), cvrtH(510));
      gameOver = loadImage("GameOver.png");
      gameOver.resize(w, h);
    }
    /**
     * The stats are drawn on top of the full-screen game-over picture every frame.
     */
    public void drawGameOver() {
      image(gameOver, w / 2, h / 2);
      drawStats();
    }
    /**
     * Score = distance + coins * 75 * distance / (whole seconds * maxSpeed). E.g. distance 3000, 4
     * coins, 120 s and maxSpeed 50 give 3000 + 900000 / 6000 = 3150; time / 1000 is long division,
     * so partial seconds are dropped.
     */
    public void drawStats() {
      noStroke();
      fill(0);
      textFont(fontQM40);
      text("SCORE", w * 17 / 32, h * 5 / 32);
      text(nfc(round(distance + coins * 75 * distance / ((time / 1000) * player.selVeh.maxSpeed))),
           w * 17 / 32, h * 7 / 32);
      // A new record is saved to properties.txt. This runs every frame the screen shows, but once
      // the record is saved the comparison is false.
      if (PApplet.parseInt(loadStrings("properties.txt")[0]) <
          PApplet.parseInt(
              round(distance + coins * 75 * distance / ((time / 1000) * player.selVeh.maxSpeed)))) {
        String[] list = {
            str(round(distance + coins * 75 * distance / ((time / 1000) * player.selVeh.maxSpeed)))};
        saveStrings("properties.txt", list);
      }
      text("HIGH SCORE", w * 17 / 32, h * 10 / 32);
      // Read after the possible save, so a new record shows at once as the high score.
      text(nfc(PApplet.parseInt(loadStrings("properties.txt")[0])), w * 17 / 32, h * 12 / 32);
      int tempX = w * 4 / 5;
      int tempY = h * 1 / 4;
      int tempM = h * 3 / 80;
      rect(tempX, tempY, w * 1 / 4, h * 3 / 20, thickStroke / 2);
      fill(255);
      textFont(fontQM20);
      text("DISTANCE: " + str(round(distance)), tempX, tempY - tempM);
      // raceStartMillis stays 0 when the race ended before any touch started the clock.
      if (raceStartMillis != 0) {
        text("TIME: " + str(round(time / 1000)), tempX, tempY);
      } else {
        text("TIME: ---", tempX, tempY);
      }
      // coins here is what is left after any store purchases in this race.
      text("COINS LEFT: " + str(coins), tempX, tempY + tempM);
    }
  }
  /**
   * Eight tutorial pages, drawn one at a time; myTouchStarted moves page between 1 and noOfPages.
   */
  class HelpUI {
    int page = 1;
    int noOfPages = 8;
    PImage coin;
    PImage helpScreen;
    PImage controls;

    HelpUI() {
      coin = loadImage("Coin.png");
      coin.resize(hotpadWidth * 5 / 4, hotpadWidth * 5 / 4);
      helpScreen = loadImage("HelpBG.png");
      helpScreen.resize(w, h);
      controls = loadImage("Controls.png");
      // A width of 0 tells resize to keep the picture's aspect ratio while scaling it to half the
      // screen height.
      controls.resize(0, h / 2);
    }

    public void helpScreen() {
      image(helpScreen, w / 2, h / 2);
      switch (page) {
      case 1:
        helpText("This is the tutorial on how to play. Press next to continue.");
        break;
      case 2:
        // Spreads the small vehicle images evenly from w / 6 to 4w / 5. With 9 vehicles at w =
        // 1200, the step is (960 - 200) / 8 = 95 px; the divisor assumes more than one vehicle.
        for (int i = 0; i < player.vehList.size(); i++) {
          image(player.vehList.get(i).img, w / 6 + ((w * 4 / 5) - (w / 6)) / (player.vehList.size() - 1) * i, h /4); 
        }
        helpText("Once you press play, you can select the vehicle you want to use. Some vehicles are locked until you get a high score that is stated in the bottom right. The stats are displayed for the vehicles you've unlocked below the vehicle.");
        break;
      case 3:
        pushMatrix();
        // Moves the joypads up a quarter screen so the page text doesn't cover them.
        translate(0, -h / 4);
        raceUI.drawTouchPoints();
        popMatrix();
        helpText("The game starts when you press OK. To contol the car, use the joysticks on the screen. One joystick controls speed (you can only push it up and down) and the other controls steering (you can only push it left and right). The settings can be changed in the CTRLS menu on the home screen");
        break;
      case 4:
        image(coin, w / 2, h / 4);
        helpText("Your objective is to get the highest score possible, which increases with coins collected (these are found on the road with the icon shown above), and increases with distance.");
        break;
      case 5:
        pushMatrix();
        translate(-w / 8, 0);
        // Sets the shared health and fuel to full so the store gauges show a full vehicle;
        // startRace resets both before the next race.
        health = player.selVeh.maxHealth;
        fuel = player.selVeh.maxFuel;
        storeUI.drawHealthBar();
        storeUI.drawFuelIndicator();
        popMatrix();
        helpText("Your fuel and health are shown as above. You can increase these during a race by visiting the store and spending some coins by tapping in the center of the screen. To exit tap outside the store grid.");
        break;
      case 6:
        strokeWeight((thickStroke * 3) / 4);
        stroke(colorLib.darken(colorLib.LIGHT_RED));
        fill(colorLib.LIGHT_RED);
        rect(w * 1 / 7, h / 4, hotpadWidth, hotpadWidth, (thickStroke * 1) / 8);
        stroke(colorLib.darken(colorLib.LIGHT_ORANGE));
        fill(colorLib.LIGHT_ORANGE);
        rect(w * 2 / 7, h / 4, hotpadWidth, hotpadWidth, (thickStroke * 1) / 8);
        stroke(colorLib.darken(colorLib.LIGHT_YELLOW));
        fill(colorLib.LIGHT_YELLOW);
        rect(w * 3 / 7, h / 4, hotpadWidth, hotpadWidth, (thickStroke * 1) / 8);
        stroke(colorLib.darken(colorLib.LIGHT_GREEN));
        fill(colorLib.LIGHT_GREEN);
        rect(w * 4 / 7, h / 4, hotpadWidth, hotpadWidth, (thickStroke * 1) / 8);
        stroke(colorLib.darken(colorLib.LIGHT_BLUE));
        fill(colorLib.LIGHT_BLUE);
        rect(w * 5 / 7, h / 4, hotpadWidth, hotpadWidth, (thickStroke * 1) / 8);
        stroke(colorLib.darken(colorLib.GRAY));
        fill(colorLib.GRAY);
        rect(w * 6 / 7, h / 4, hotpadWidth, hotpadWidth, (thickStroke * 1) / 8);
        helpText("Pads appear on the road in 5 colors as shown above. The first four (red, orange, yellow, green) cause damage in decreasing order, whereas the last one (blue) heals. The pads disable after they are hit. The ones that damage will renable after 1 second.");
        break;
      case 7:
        pushMatrix();
        // Empties both values so the gauges show the losing state; startRace restores them.
        health = 0;
        fuel = 0;
        translate(-w / 8, 0);
        storeUI.drawHealthBar();
        storeUI.drawFuelIndicator();
        popMatrix();
        helpText("If you exit the road for more than two seconds, the game will end. It will also end if you lose all the health or fuel.");
        break;
      case 8:
        helpText("If you think you don't understand something, play a race and read these again.");
        break;
      }
    }

    /**
     * With rectMode CENTER the text box is centered at the given point and wraps within the given
     * width and height.
     */
    public void helpText(String string) {
      textFont(fontQM30);
      fill(255);
      text(string, w / 2, h / 4 + (h * 2050) / 4600, (w * 3568) / 4096,
           (h * 2050) / 2300);
    }
  }
  class HomeUI {
    Button playButton;
    Button helpButton;
    Button ctrlButton;
    PImage homeScreen;
    HomeUI() {
      playButton = new Button(cvrtW(140), cvrtH(415), cvrtW(540), cvrtH(550));
      helpButton = new Button(cvrtW(640), cvrtH(455), cvrtW(835), cvrtH(530));
      ctrlButton = new Button(cvrtW(895), cvrtH(364), cvrtW(1163), cvrtH(690));
      homeScreen = loadImage("HomeScreen.png");
      homeScreen.resize(w, h);
    }
    /**
     * The preview is the small image of a newly built RaceCarEdition, drawn right of center.
     */
    public void drawHome() {
      image(homeScreen, w / 2, h / 2);
      image(new RaceCarEdition().img, w * 4 / 5, h * 1 / 2);
    }
  }
  /**
   * Same placement as Collectible, plus the state needed to disable a pad when it is hit and
   * restore it later.
   */
  class Hotpad {
    BasicCollisionBox collisionBox = new BasicCollisionBox();
    float hotpadYNo;
    int x;
    int distance;
    HOTPAD_TYPE type;
    /**
     * The real type, kept while type is DISABLED so enable can restore it.
     */
    HOTPAD_TYPE savedType;
    long disableMillis;

    /**
     * Lane 1 is the leftmost lane; at w = 1200, lane 1's center is 200 + 80 = 280.
     */
    Hotpad(float hotpadYNo, int lane, HOTPAD_TYPE type) {
      this.hotpadYNo = hotpadYNo;
      x = w / 2 - (laneWidth * noOfLanes) * 1 / 2;
      x += (laneWidth) * 1 / 2;
      x += (lane - 1) * laneWidth;
      distance = PApplet.parseInt(((hotpadWidth + thickStroke) * hotpadYNo + h));
      this.type = type;
      savedType = type;
    }
    /**
     * disableMillis starts the 1000 ms timeout that enable checks.
     */
    public void disable() {
      type = HOTPAD_TYPE.DISABLED;
      disableMillis = millis();
    }
    public void enable() {
      // Blue pads never come back, so each heals only once; damaging pads return after at least
      // 1000 ms.
      if (millis() - disableMillis >= 1000 && savedType != HOTPAD_TYPE.BLUE) {
        type = savedType;
      }
    }
  }
  class HotpadHandler {
    LinkedList<Hotpad> list = new LinkedList<Hotpad>();
    int hotpadGenYNo = 0;
    int randomRoll;

    public void addHotpad(Hotpad hotpad) {
      list.add(hotpad);
    }

    /**
     * Same formula as CollectibleHandler.carHotpadYNo: the row whose road position matches the
     * screen's bottom edge.
     */
    public int carHotpadYNo() {
      return round(((distance * l) - h) / (hotpadWidth + thickStroke));
    }

    public int carLaneNo() {
      return round(((vehXPos - (w / 2 - (laneWidth * noOfLanes) * 1 / 2 + laneWidth * 1 / 2)) /
                    laneWidth) +
                   1);
    }

    public void clearAllHotpads() {
      list.clear();
      hotpadGenYNo = 0;
    }
    public void disableHotpad(int i) {
      list.get(i).disable();
    }
    public void drawAndEnableAndClearHotpads() {
      for (int i = 0; i < list.size(); i++) {
        Hotpad tempHotpad = list.get(i);
        if (isHotpadOnScreen(tempHotpad)) {
          raceUI.drawHotpad(tempHotpad);
        }
        // Called each frame for every disabled pad until its timeout passes.
        if (tempHotpad.type == HOTPAD_TYPE.DISABLED) {
          tempHotpad.enable();
        }
        // Rows more than 10 behind the bottom-edge row are removed; the index steps back so the
        // next pad isn't skipped.
        if (tempHotpad.hotpadYNo < carHotpadYNo() - 10) { // Remove hotpad after it passes vehicle
          list.remove(i);
          i--; // Since the size of the list decreased by 1
        }
      }
    }
    /**
     * Keeps rows filled up to the bottom-edge row + 7 and rolls each of the five lanes
     * independently, so a row can hold several pads or none.
     */
    public void generateHotpads() {
      if (carHotpadYNo() + 8 > hotpadGenYNo) {
        for (int j = hotpadGenYNo + 1; j < carHotpadYNo() + 8; j++) {
          for (int i = 1; i <= noOfLanes; i++) { // loops over all lanes
            // random returns a value below its upper bound, so ceil gives a whole number up to 150
            // - difficulty * 10.
            randomRoll =
                ceil(random(0, 150 - difficulty * 10)); // 0 to 150, range shrinks with difficulty
            // Every threshold and the upper bound shift by the same difficulty * 10, so the band
            // widths don't change. At difficulty 0: 148 to 150 red, 143 to 147 orange, 134 to 142
            // yellow, 129 to 133 green, 126 to 128 blue; 125 or below leaves the lane empty, so
            // about 25 in 150 rolls place a pad.
            if(randomRoll > 147 - difficulty * 10) {
              addHotpad(new Hotpad(j, i, HOTPAD_TYPE.RED));
            }
            else if(randomRoll > 142 - difficulty * 10) {
              addHotpad(new Hotpad(j, i, HOTPAD_TYPE.ORANGE));
            }
            else if(randomRoll > 133 - difficulty * 10) {
              addHotpad(new Hotpad(j, i, HOTPAD_TYPE.YELLOW));
            }
            else if(randomRoll > 128 - difficulty * 10) {
              addHotpad(new Hotpad(j, i, HOTPAD_TYPE.GREEN));
            }
            else if(randomRoll > 125 - difficulty * 10) {
              addHotpad(new Hotpad(j, i, HOTPAD_TYPE.BLUE));
            }
          }
          // Counts each processed row, so after the loop hotpadGenYNo equals the last row rolled.
          hotpadGenYNo++;
        }
      }
    }
    public Hotpad getHotpad(int i) {
      return list.get(i);
    }
    /**
     * Same visibility margin as collectibles: the screen y lies strictly between -1.5 *
     * hotpadWidth and h + hotpadWidth.
     */
    public boolean isHotpadOnScreen(Hotpad in) {
      if (in.distance - distance * l > -hotpadWidth &&
          in.distance - distance * l - hotpadWidth / 2 < h + hotpadWidth) {
        return true;
      } else {
        return false;
      }
    }
  }
  /**
   * Applies control flags to the vehicle's motion each frame; each update step keeps its own
   * timestamp so it integrates the exact time since it last ran.
   */
  class Player {
    long lastXDistMillis;
    long lastDistMillis;
    long lastSpeedMillis;
    long lastTurnMillis;
    /**
     * Placeholder until startRace replaces it with the vehicle at selIndex.
     */
    Vehicle selVeh = new SportsCar();
    CollisionBox vehCollisionBox = new CollisionBox();
    /**
     * Selection order, cheapest first; selIndex indexes into it, and the help screen draws it in
     * this order.
     */
    LinkedList<Vehicle> vehList;
    /**
     * Set by raceTouch from joypad positions; left and right together mean straight ahead, and
     * accelerate and decelerate together mean coasting.
     */
    boolean left;
    boolean right;
    boolean accelerate;
    boolean decelerate;
    /**
     * Absolute distances moved this frame along and across the road, used by updateFuel.
     */
    float distChange;
    float xDistChange;
    int selIndex = 0;
    Player() {
      vehList = new LinkedList<Vehicle>();
      vehList.add(new Sedan());
      vehList.add(new SportsCar());
      vehList.add(new Convertible());
      vehList.add(new RaceCarMini());
      vehList.add(new RaceCarMiniEdition());
      vehList.add(new RaceCarMiniUltra());
      vehList.add(new RaceCar());
      vehList.add(new RaceCarEdition());
      vehList.add(new RaceCarUltra());
    }
    public void replay() {
      // Shifts every timestamp forward by the time spent in the store, so the pause adds nothing
      // to physics deltas, the race clock, the steering wheel or the off-road timer. time and
      // offRoadTime are the elapsed values saved when the store opened.
      collisionHandler.offRoadMillis = millis() - collisionHandler.offRoadTime;
      raceStartMillis = millis() - time;
      raceUI.steeringWheelMillis = millis();
      lastSpeedMillis = millis();
      lastTurnMillis = millis();
      lastDistMillis = millis();
      lastXDistMillis = millis();
    }

    /**
     * Resets all race state for the vehicle at selIndex. Both generation counters go back to 0, so
     * rows regenerate from the start of the road.
     */
    public void startRace() {
      selVeh = vehList.get(selIndex);
      fuel = selVeh.maxFuel;
      health = selVeh.maxHealth;
      direction = DIRECTION.FORWARD;
      hotpadHandler.clearAllHotpads();
      collectibleHandler.clearAllCollectibles();
      raceUI.steeringWheelRotation = 0;
      coins = 0;
      speed = 0;
      // Leaves the race clock stopped until raceTouch sees the first touch.
      raceStartMillis = 0;
      rotationAngle = 0;
      // Fresh timestamps keep the first frame's elapsed time near zero, so no motion builds up
      // from time spent on the menus.
      raceUI.steeringWheelMillis = millis();
      lastSpeedMillis = millis();
      lastTurnMillis = millis();
      lastDistMillis = millis();
      lastXDistMillis = millis();
      difficulty = 0;
      distance = 0;
      xDistance = 0;
      hotpadHandler.hotpadGenYNo = 0;
      collectibleHandler.collectibleGenYNo = 0;
      accelerate = false;
      decelerate = false;
      left = false;
      right = false;
    }
    /**
     * Order matters: steering uses last frame's speed, distance and sideways offset use the new
     * speed, the position uses the new offset, fuel burns what was just driven, and the game-over
     * check sees the new fuel.
     */
    public void update() {
      updateDirection();
      updateSpeed();
      updateDistance();
      updateXDistance();
      updatePosition();
      updateFuel();
      updateGState();
    }
    public void updateDirection() {
      if (left && right) {
        direction = DIRECTION.FORWARD;
        lastTurnMillis = millis();
      } else if (left) {
        direction = DIRECTION.LEFT;
        // The turn rate scales with speed / maxSpeed, so a stopped car can't turn. E.g. turnSpeed
        // π, speed 25 of 50, 100 ms: π * 0.1 * 0.5 ≈ 0.157 rad.
        rotationAngle -= selVeh.turnSpeed * (millis() - lastTurnMillis) * speed / (1000) /
                         selVeh.maxSpeed;
        lastTurnMillis = millis();
      } else if (right) {
        direction = DIRECTION.RIGHT;
        rotationAngle += selVeh.turnSpeed * (millis() - lastTurnMillis) * speed / (1000) /
                         selVeh.maxSpeed;
        lastTurnMillis = millis();
      } else {
        direction = DIRECTION.FORWARD;
        // Each branch refreshes the timestamp, so time spent not turning is never applied later.
        lastTurnMillis = millis();
      }
    }

    public void updateDistance() {
      // Only the forward component counts. With a heading beyond ±π/2, distance decreases, while
      // distChange stays positive for fuel use.
      distChange = abs(cos(rotationAngle) * (speed * (millis() - lastDistMillis) / 1000.0f));
      distance += cos(rotationAngle) * (speed * (millis() - lastDistMillis) / 1000.0f);
      lastDistMillis = millis();
    }

    public void updateFuel() {
      // Burn = distance moved * maxSpeed / (speed + 5), so slower driving costs more fuel per
      // unit. E.g. maxSpeed 50: 4.5 units at speed 45 burn 4.5, while 0.5 units at speed 5 burn
      // 2.5; the + 5 keeps the divisor at least 5 when stopped.
      fuel -= (distChange + xDistChange) * player.selVeh.maxSpeed / (speed + 5);
      if (fuel < 0) {
        fuel = 0;
      }
    }

    public void updateGState() {
      // Exact comparison works because fuel and health are set to exactly 0 wherever they would
      // drop below it, and pad hits keep health on whole sixths.
      if (fuel == 0 || health == 0) {
        gstate = GAME_STATE.GAME_OVER;
        // Saves the elapsed time for the score on the game-over screen.
        time = millis() - raceStartMillis;
      }
    }
    public void updatePosition() {
      vehXPos = w / 2 + xDistance * l;
      // The car always sits at 70% of the screen height; forward motion scrolls the road instead
      // of moving the car.
      vehYPos = (h * 7) / 10;
    }
    public void updateSpeed() {
      if (accelerate && decelerate) {
        // Both pedals at once coast at the passive rate, like releasing both.
        speed -= (selVeh.passiveDeceleration * (millis() - lastSpeedMillis) / 1000.0f);
        lastSpeedMillis = millis();
        if (speed < 0) {
          speed = 0;
        }
      } else {
        if (accelerate) {
          speed += (selVeh.acceleration * (millis() - lastSpeedMillis) / 1000.0f);
          lastSpeedMillis = millis();
          // Clamped to maxSpeed, so the speedometer needle stops at the right end of its
          // half-circle.
          if (speed > selVeh.maxSpeed) {
            speed = selVeh.maxSpeed;
          }
        } else if (decelerate) {
          speed -= (selVeh.activeDeceleration * (millis() - lastSpeedMillis) / 1000.0f);
          lastSpeedMillis = millis();
          if (speed < 0) {
            speed = 0;
          }
        } else {
          speed -= (selVeh.passiveDeceleration * (millis() - lastSpeedMillis) / 1000.0f);
          lastSpeedMillis = millis();
          if (speed < 0) {
            speed = 0;
          }
        }
      }
    }
    public void updateXDistance() {
      // The sideways component of motion, positive to the right; it moves the car across the lanes
      // through vehXPos.
      xDistChange = abs(sin(rotationAngle) * (speed * (millis() - lastXDistMillis) / 1000.0f));
      xDistance += sin(rotationAngle) * (speed * (millis() - lastXDistMillis) / 1000.0f);
      lastXDistMillis = millis();
    }
  }
  /**
   * Mutable integer point; translate changes it in place, which is why the collision boxes copy
   * points before moving them.
   */
  class Point {
    int x;
    int y;
    Point(int x, int y) {
      this.x = x;
      this.y = y;
    }
    Point(Point in) {
      x = in.getX();
      y = in.getY();
    }
    public int getX() {
      return x;
    }
    public int getY() {
      return y;
    }
    public void translate(int x, int y) {
      this.x += x;
      this.y += y;
    }
  }
  class RaceCar extends Vehicle {
    RaceCar() {
      // Larger car: its images are 8 x 16 l, and the collision box is 13/15 of the width and 28/30
      // of the height.
      super(90, 70, 20, 125, PI * 2.25f, 28, 6000, 15000, "RACE CAR", 14);
      img = loadImage("RaceCar.png");
      img.resize(l * 8, l * 16);
      bigImg = loadImage("RaceCar.png");
      bigImg.resize(l * 16, l * 32);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize((l * 8 * 13) / 15, (l * 16 * 28) / 30);
    }
  }
  class RaceCarEdition extends Vehicle {
    RaceCarEdition() {
      super(100, 80, 22, 150, PI * 2.5f, 30, 6500, 17500, "RACE CAR EDITION", 15);
      img = loadImage("RaceCarEdition.png");
      img.resize(l * 8, l * 16);
      bigImg = loadImage("RaceCarEdition.png");
      bigImg.resize(l * 16, l * 32);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize((l * 8 * 13) / 15, (l * 16 * 28) / 30);
    }
  }
  class RaceCarMini extends Vehicle {
    RaceCarMini() {
      super(60, 60, 20, 75, PI * 1.5f, 19, 4500, 7500, "RACE CAR MINI", 11);
      img = loadImage("RaceCarMini.png");
      // A height of 0 keeps the picture's aspect ratio, so the collision box below is taken from
      // the resized image's actual size.
      img.resize(l * 6, 0);
      bigImg = loadImage("RaceCarMini.png");
      bigImg.resize(l * 12, 0);
      setImage(img);
      setBigImage(bigImg);
      // 16/18 of the image width and its full height.
      setCollisionBoxSize(img.width * 16 / 18, img.height);
    }
  }
  class RaceCarMiniEdition extends Vehicle {
    RaceCarMiniEdition() {
      super(70, 60, 22, 90, PI * 1.75f, 22, 5000, 10000, "RACE CAR MINI EDITION", 12);
      img = loadImage("RaceCarMiniEdition.png");
      img.resize(l * 6, 0);
      bigImg = loadImage("RaceCarMiniEdition.png");
      bigImg.resize(l * 12, 0);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize(img.width * 16 / 18, img.height);
    }
  }
  class RaceCarMiniUltra extends Vehicle {
    RaceCarMiniUltra() {
      super(80, 60, 24, 100, PI * 2f, 25, 5500, 12500, "RACE CAR MINI ULTRA", 13);
      img = loadImage("RaceCarMiniUltra.png");
      img.resize(l * 6, 0);
      bigImg = loadImage("RaceCarMiniUltra.png");
      bigImg.resize(l * 12, 0);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize(img.width * 16 / 18, img.height);
    }
  }
  class RaceCarUltra extends Vehicle {
    RaceCarUltra() {
      super(110, 90, 24, 175, PI * 2.75f, 30, 7000, 20000, "RACE CAR ULTRA", 16);
      img = loadImage("RaceCarUltra.png");
      img.resize(l * 8, l * 16);
      bigImg = loadImage("RaceCarUltra.png");
      bigImg.resize(l * 16, l * 32);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize((l * 8 * 13) / 15, (l * 16 * 28) / 30);
    }
  }
  /**
   * Draws everything on the race screen; it also holds the steering wheel animation state and
   * which joypads currently have a finger on them.
   */
  class RaceUI {
    // Rotation of steering wheel
    float steeringWheelRotation = 0;
    /**
     * Time of the last wheel update, so the wheel turns at a fixed rate in radians per second.
     */
    long steeringWheelMillis;
    // Zones for touch input.
    boolean leftPadFree = true;
    boolean rightPadFree = true;
    // Dashboard Items
    PImage fuelIcon;
    PImage speedIcon;
    /**
     * heartNIcon shows N sixths of a heart: heart6Icon is a full heart and heart0Icon an empty
     * one.
     */
    PImage heart6Icon;
    PImage heart5Icon;
    PImage heart4Icon;
    PImage heart3Icon;
    PImage heart2Icon;
    PImage heart1Icon;
    PImage heart0Icon;
    // Collectibles
    PImage fuelCan;
    PImage coin;
    RaceUI() {
      fuelIcon = loadImage("FuelIcon.png");
      fuelIcon.resize(l * 2, l * 2);
      speedIcon = loadImage("SpeedIcon.png");
      speedIcon.resize(l * 4, l * 4);
      heart6Icon = loadImage("Heart.png");
      heart6Icon.resize(l * 2, l * 2);
      heart5Icon = loadImage("Heart1.png");
      heart5Icon.resize(l * 2, l * 2);
      heart4Icon = loadImage("Heart2.png");
      heart4Icon.resize(l * 2, l * 2);
      heart3Icon = loadImage("Heart3.png");
      heart3Icon.resize(l * 2, l * 2);
      heart2Icon = loadImage("Heart4.png");
      heart2Icon.resize(l * 2, l * 2);
      heart1Icon = loadImage("Heart5.png");
      heart1Icon.resize(l * 2, l * 2);
      heart0Icon = loadImage("HeartE.png");
      heart0Icon.resize(l * 2, l * 2);
      fuelCan = loadImage("FuelCan.png");
      // Collectible pictures are 5/4 of the pad size, so they stand out against pads in the same
      // row.
      fuelCan.resize(hotpadWidth * 5 / 4, hotpadWidth * 5 / 4);
      coin = loadImage("Coin.png");
      coin.resize(hotpadWidth * 5 / 4, hotpadWidth * 5 / 4);
    }
    public void drawCollectible(Collectible in) {
      switch (in.type) {
      case FUEL_CAN:
        // Same screen y formula as pads, so items scroll with the road.
        image(fuelCan, in.x, h - (in.distance - distance * l));
        break;
      case COIN:
        image(coin, in.x, h - (in.distance - distance * l));
        break;
      }
    }
    public void drawDashboard() {
      noStroke();
      fill(colorLib.LIGHT_GRAY);
      // Gray strip across the bottom fifth of the screen, holding the steering wheel, gauges and
      // stats.
      rect(w * 1 / 2, h * 9 / 10, w, h * 2 / 10);
      int tempX = w * 1 / 7;
      int tempY = h * 17 / 20;
      int sWS = steeringWheelSize;
      int thin = thickStroke * 5 / 4;
      stroke(0, 0, 0);
      strokeWeight(thin);
      noFill();
      pushMatrix();
      translate(tempX, tempY);
      // The wheel spins with steeringWheelRotation, which updateSteeringWheel eases toward the
      // current direction.
      rotate(steeringWheelRotation);
      ellipse(0, 0, sWS * 2, sWS * 2);
      ellipse(0, 0, thin * 5 / 4, thin * 5 / 4);
      line(0 - sWS, 0, sWS + 0, 0);
      line(0, 0, 0, sWS + 0);
      popMatrix();
      tempX = w * 23 / 28;
      tempY = h * 19 / 20;
      int sMS = speedometerSize;
      stroke(colorLib.LIGHT_GRAY);
      strokeWeight(thickStroke / 3);
      fill(0, 0, 0);
      pushMatrix();
      translate(tempX, tempY);
      ellipse(-sMS * 7 / 6, 0, sMS * 3 / 2, sMS * 3 / 2);
      ellipse(0, 0, sMS * 2, sMS * 2);
      noStroke();
      fill(colorLib.LIGHT_GRAY);
      // A gray block over the lower half of both dials, so each reads as a half circle.
      rect(0, h * 1 / 10 + thin, sMS * 6, h * 2 / 10);
      pushMatrix();
      rotate(-PI / 2);
      // The needle starts pointing left (-π/2) and sweeps π * speed / maxSpeed, so full speed
      // points right.
      rotate(PI * speed / player.selVeh.maxSpeed);
      stroke(colorLib.RED);
      strokeWeight(thin * 1 / 2);
      line(0, 0, 0, -sMS + thin);
      popMatrix();
      stroke(colorLib.DARK_GRAY);
      strokeWeight(thin * 5 / 4);
      noFill();
      ellipse(0, 0, thin * 5 / 4, thin * 5 / 4);
      image(speedIcon, 0, -l / 2);
      // The fuel gauge is drawn centered to the left of the speedometer.
      translate(-sMS * 7 / 6, 0);
      pushMatrix();
      rotate(-PI / 2);
      // The fuel needle sweeps only 0.6π from the left, so a full tank points up and slightly
      // right, near the "F" label.
      rotate(PI * 0.6f * fuel / player.selVeh.maxFuel);
      stroke(colorLib.RED);
      strokeWeight(thin * 1 / 3);
      line(0, 0, 0, -sMS * 6 / 10 + thin);
      popMatrix();
      textFont(fontQM20);
      fill(255, 255, 255);
      text("F", thickStroke * 3 / 2, -sMS * 6 / 10);
      text("E", -sMS * 6 / 10, 0);
      stroke(colorLib.DARK_GRAY);
      strokeWeight(thin * 3 / 4);
      noFill();
      ellipse(0, 0, thin * 3 / 4, thin * 3 / 4);
      image(fuelIcon, 0, 0);
      popMatrix();

      noStroke();
      fill(0);
      rect(w * 13 / 32, h * 9 / 10, w * 1 / 4, h * 3 / 20, thickStroke / 2);
      fill(255);
      text("DISTANCE: " + str(round(distance)), w * 13 / 32, h * 9 / 10 - (h * 3) / 80);
      if (raceStartMillis != 0) {
        // Elapsed whole seconds since the first touch; the store rebases raceStartMillis, so time
        // spent there isn't counted.
        text("TIME: " + str(round((millis() - raceStartMillis) / 1000)), w * 13 / 32, h * 9 / 10);
      } else {
        text("TIME: ---", w * 13 / 32, h * 9 / 10);
      }
      text("COINS: " + str(coins), w * 13 / 32, h * 9 / 10 + (h * 3) / 80);
    }

    /**
     * Hearts stack down the left edge, l * 2 apart: full hearts, then one partial heart picked
     * from the sixths in the fraction, then empty hearts up to maxHealth. A column holds 15
     * hearts, and the rest go in a second column at x = l * 4.
     */
    public void drawHealthBar() {
      // The fraction of a partial heart; pad hits keep it on whole sixths.
      float decimal = health - floor(health);
      float nextNo = floor(health) + 1;
      if (player.selVeh.maxHealth <= 15) {
        for (int i = 1; i <= floor(health); i++) {
          image(heart6Icon, l * 2, l * 2 * i);
        }
        if (floor(health) + 1 <= player.selVeh.maxHealth) {
          // Picks heartNIcon for fractions from N/6 to just below (N+1)/6; e.g. health 9.5 draws
          // heart3Icon in slot 10.
          if (decimal < 1 / 6.0f) {
            image(heart0Icon, l * 2, nextNo * (l * 2));
          } else if (decimal < 2 / 6.0f) {
            image(heart1Icon, l * 2, nextNo * (l * 2));
          } else if (decimal < 3 / 6.0f) {
            image(heart2Icon, l * 2, nextNo * (l * 2));
          } else if (decimal < 4 / 6.0f) {
            image(heart3Icon, l * 2, nextNo * (l * 2));
          } else if (decimal < 5 / 6.0f) {
            image(heart4Icon, l * 2, nextNo * (l * 2));
          } else if (decimal < 6 / 6.0f) {
            image(heart5Icon, l * 2, nextNo * (l * 2));
          } else {
            image(heart6Icon, l * 2, nextNo * (l * 2));
          }
        }

        if (floor(health) + 2 <= player.selVeh.maxHealth) {
          for (int i = floor(health) + 2; i <= player.selVeh.maxHealth; i++) {
            image(heart0Icon, l * 2, l * 2 * i);
          }
        }
      } else {
        // More than 15 hearts are at least partly filled, so the first column is full and the rest
        // continue in the second. E.g. 17.5 of 28: 15 full, 2 full in column 2, heart3Icon in slot
        // 3, then empty slots 4 to 13.
        if (ceil(health) > 15) {
          for (int i = 1; i <= 15; i++) {
            image(heart6Icon, l * 2, l * 2 * i);
          }
          for (int i = 1; i <= floor(health) - 15; i++) {
            image(heart6Icon, l * 4, l * 2 * i);
          }
          if (floor(health) + 1 <= player.selVeh.maxHealth) {
            if (decimal < 1 / 6.0f) {
              image(heart0Icon, l * 4, (nextNo - 15) * (l * 2));
            } else if (decimal < 2 / 6.0f) {
              image(heart1Icon, l * 4, (nextNo - 15) * (l * 2));
            } else if (decimal < 3 / 6.0f) {
              image(heart2Icon, l * 4, (nextNo - 15) * (l * 2));
            } else if (decimal < 4 / 6.0f) {
              image(heart3Icon, l * 4, (nextNo - 15) * (l * 2));
            } else if (decimal < 5 / 6.0f) {
              image(heart4Icon, l * 4, (nextNo - 15) * (l * 2));
            } else if (decimal < 6 / 6.0f) {
              image(heart5Icon, l * 4, (nextNo - 15) * (l * 2));
            } else {
              image(heart6Icon, l * 4, (nextNo - 15) * (l * 2));
            }
          }

          if (floor(health) + 2 <= player.selVeh.maxHealth) {
            for (int i = floor(health) + 2; i <= player.selVeh.maxHealth; i++) {
              image(heart0Icon, l * 4, l * 2 * (i - 15));
            }
          }
        } else {
          // At most 15 hearts are filled here. The first column is drawn like the single-column
          // case and padded with empty hearts to 15, then the second column shows maxHealth - 15
          // empty hearts.
          for (int i = 1; i <= floor(health); i++) {
            image(heart6Icon, l * 2, l * 2 * i);
          }
          if (floor(health) + 1 <= 15) {
            if (decimal < 1 / 6.0f) {
              image(heart0Icon, l * 2, nextNo * (l * 2));
            } else if (decimal < 2 / 6.0f) {
              image(heart1Icon, l * 2, nextNo * (l * 2));
            } else if (decimal < 3 / 6.0f) {
              image(heart2Icon, l * 2, nextNo * (l * 2));
            } else if (decimal < 4 / 6.0f) {
              image(heart3Icon, l * 2, nextNo * (l * 2));
            } else if (decimal < 5 / 6.0f) {
              image(heart4Icon, l * 2, nextNo * (l * 2));
            } else if (decimal < 6 / 6.0f) {
              image(heart5Icon, l * 2, nextNo * (l * 2));
            } else {
              image(heart6Icon, l * 2, nextNo * (l * 2));
            }
          }
          if (floor(health) + 2 <= 15) {
            for (int i = floor(health) + 2; i <= 15; i++) {
              image(heart0Icon, l * 2, l * 2 * i);
            }
          }
          for (int i = 1; i <= player.selVeh.maxHealth - 15; i++) {
            image(heart0Icon, l * 4, l * 2 * i);
          }
        }
      }
    }

    /**
     * Fill and outline follow the pad's current type, so a hit pad turns gray until it comes back.
     */
    public void drawHotpad(Hotpad in) {
      strokeWeight((thickStroke * 3) / 4);
      switch (in.type) {
      case RED:
        stroke(colorLib.darken(colorLib.LIGHT_RED));
        fill(colorLib.LIGHT_RED);
        break;
      case ORANGE:
        stroke(colorLib.darken(colorLib.LIGHT_ORANGE));
        fill(colorLib.LIGHT_ORANGE);
        break;
      case YELLOW:
        stroke(colorLib.darken(colorLib.LIGHT_YELLOW));
        fill(colorLib.LIGHT_YELLOW);
        break;
      case GREEN:
        stroke(colorLib.darken(colorLib.LIGHT_GREEN));
        fill(colorLib.LIGHT_GREEN);
        break;
      case BLUE:
        stroke(colorLib.darken(colorLib.LIGHT_BLUE));
        fill(colorLib.LIGHT_BLUE);
        break;
      case DISABLED:
        stroke(colorLib.darken(colorLib.GRAY));
        fill(colorLib.GRAY);
        break;
      }
      rect(in.x, h - (in.distance - distance * l), hotpadWidth, hotpadWidth,
           (thickStroke * 1) / 8);
    }

    public void drawRoad() {
      noStroke();
      fill(colorLib.ASPHALT);
      // The asphalt covers the middle two thirds of the width, and the pavements are drawn over it
      // on each side of the five lanes.
      rect(w / 2, h / 2, w * 2 / 3, h);
      int lineX1 = w / 2 - (laneWidth * noOfLanes) * 1 / 2;
      int lineX2 = w / 2 + (laneWidth * noOfLanes) * 1 / 2;
      int pavement = pavementWidth;
      noStroke();
      fill(colorLib.GRAY);
      rect(lineX1 - pavement / 2, h / 2, pavement, h);
      rect(lineX2 + pavement / 2, h / 2, pavement, h);
      int lane = laneWidth;
      strokeWeight((thickStroke * 3) / 4);
      stroke(255, 255, 255);

      // Four solid lines separate the five lanes.
      for (int i = 1; i <= 4; i++) {
        line(lane * i + lineX1, 0, lane * i + lineX1, h);
      }

      noStroke();
      fill(255, 255, 255);
      // A dashed line runs down the middle of each of the five lanes.
      for (int j = 0; j <= 4; j++) {
        // Starting one period above the top lets a dash slide in from off screen as the offset
        // grows.
        for (int i = -(dottedLineLength + dottedGapLength); i < h;
             i += dottedLineLength + dottedGapLength) {
          // One dash plus one gap is 10 * l, and (distance % 10) * l runs from 0 up to that
          // period, so the dashes scroll with the road and wrap with no jump; at l = 12 the offset
          // cycles through 0 to 119 px.
          rect(lane * 1 / 2 + lineX1 + lane * j, i + (distance % 10) * l, (thickStroke * 3) / 4,
               dottedLineLength);
        }
      }
    }
    /**
     * Draws both joypads, the left one at joypadX and the right one mirrored at w - joypadX, with
     * each knob moved half a pad toward the current input.
     */
    public void drawTouchPoints() {
      noStroke();
      fill(255, 75);
      ellipse(touchInput.joypadX, touchInput.joypadY, touchInput.joypadSize, touchInput.joypadSize);
      ellipse(w - touchInput.joypadX, touchInput.joypadY, touchInput.joypadSize,
              touchInput.joypadSize);
      strokeWeight(thickStroke / 5);
      stroke(255, 125);
      fill(50, 75);
      pushMatrix();
      // The speed knob moves vertically and the steering knob horizontally; leftSpeed picks which
      // pad gets which.
      if (player.accelerate) {
        translate(0, -touchInput.joypadSize / 2);
      } else if (player.decelerate) {
        translate(0, touchInput.joypadSize / 2);
      }
      if (leftSpeed) {
        ellipse(touchInput.joypadX, touchInput.joypadY, touchInput.joystickSize,
                touchInput.joystickSize);
      } else {
        ellipse(w - touchInput.joypadX, touchInput.joypadY, touchInput.joystickSize,
                touchInput.joystickSize);
      }
      popMatrix();
      pushMatrix();
      if (player.left) {
        translate(-touchInput.joypadSize / 2, 0);
      } else if (player.right) {
        translate(touchInput.joypadSize / 2, 0);
      }
      if (!leftSpeed) {
        ellipse(touchInput.joypadX, touchInput.joypadY, touchInput.joystickSize,
                touchInput.joystickSize);
      } else {
        ellipse(w - touchInput.joypadX, touchInput.joypadY, touchInput.joystickSize,
                touchInput.joystickSize);
      }
      popMatrix();
    }

    /**
     * Rotating around the car's center keeps the sprite lined up with the collision box, which
     * uses the same center and angle.
     */
    public void drawVehicle() {
      pushMatrix();
      translate(vehXPos, vehYPos);
      rotate(rotationAngle);
      image(player.selVeh.img, 0, 0);
      popMatrix();
    }

    /**
     * Moves the wheel toward -π/4 for left, π/4 for right and 0 for straight at
     * steeringWheelTurnSpeed (2π rad/s), then limits it so it stops at the target instead of
     * passing it.
     */
    public void updateSteeringWheel() {
      int turnSign = 0;
      switch (direction) {
      case LEFT:
        if (steeringWheelRotation < -PI / 4) {
          turnSign = 1;
        } else if (steeringWheelRotation == -PI / 4) {
          turnSign = 0;
        } else {
          turnSign = -1;
        }
        break;
      case RIGHT:
        if (steeringWheelRotation < PI / 4) {
          turnSign = 1;
        } else if (steeringWheelRotation == PI / 4) {
          turnSign = 0;
        } else {
          turnSign = -1;
        }
        break;
      case FORWARD:
        if (steeringWheelRotation < 0) {
          turnSign = 1;
        } else if (steeringWheelRotation == 0) {
          turnSign = 0;
        } else {
          turnSign = -1;
        }
        break;
      }
      // The step is scaled by the time since the last update; at 60 fps it is about 2π / 60 ≈
      // 0.105 rad.
      steeringWheelRotation +=
          steeringWheelTurnSpeed * turnSign * (millis() - steeringWheelMillis) / 1000;
      steeringWheelMillis = millis();
      switch (direction) {
      case LEFT:
        if (steeringWheelRotation < -PI / 4) {
          steeringWheelRotation = -PI / 4;
        }
        break;
      case RIGHT:
        if (steeringWheelRotation > PI / 4) {
          steeringWheelRotation = PI / 4;
        }
        break;
      case FORWARD:
        // Snaps to 0 inside ±π/16, wider than one frame's step, so the wheel settles on center
        // instead of stepping back and forth across it.
        if (steeringWheelRotation < PI / 16 && steeringWheelRotation > -PI / 16) {
          steeringWheelRotation = 0;
        }
        break;
      }
    }
  }
  class Sedan extends Vehicle {
    Sedan() {
      // Starting car: lockScore -1 is below any stored high score, so it is always unlocked.
      super(30, 30, 10, 40, PI * 0.75f, 10, 1500, -1, "SEDAN", 8);
      img = loadImage("Sedan.png");
      img.resize(l * 6, l * 12);
      bigImg = loadImage("Sedan.png");
      bigImg.resize(l * 12, l * 24);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize((l * 6 * 14) / 16, (l * 12 * 30) / 32);
    }
  }
  class SportsCar extends Vehicle {
    SportsCar() {
      // Unlocked once the high score reaches 2500; its turn speed of π rad/s shows as 180 DEG on
      // the selection screen.
      super(40, 40, 10, 50, PI, 13, 2500, 2500, "SPORTS CAR", 9);
      img = loadImage("SportsCar.png");
      img.resize(l * 6, l * 12);
      bigImg = loadImage("SportsCar.png");
      bigImg.resize(l * 12, l * 24);
      setImage(img);
      setBigImage(bigImg);
      setCollisionBoxSize((l * 6 * 14) / 16, (l * 12 * 30) / 32);
    }
  }
  /**
   * Pauses the race on a 5 x 2 grid of purchases. The left column sells hearts and the right
   * column sells fuel, priced 2, 3, 5, 9 and 17 coins down the rows. The grid geometry is computed
   * while drawing and read by clicked.
   */
  class StoreUI {
    int noOfRows = 5;
    int noOfColumns = 2;
    float gridTop;
    float gridBottom;
    float rowHeight;
    float gridLeft;
    float gridRight;
    float colWidth;
    /**
     * Scratch center of the cell being drawn, shared by drawStoreGrid and storeEntry.
     */
    float cellX;
    float cellY;
    PImage storeScreen;
    PImage fuelIcon;
    PImage heart0Icon;
    PImage heart1Icon;
    PImage heart2Icon;
    PImage heart3Icon;
    PImage heart4Icon;
    PImage heart5Icon;
    PImage heart6Icon;

    PImage coin;
    PImage fuelCan;
    PImage heart;

    StoreUI() {
      storeScreen = loadImage("Store.png");
      storeScreen.resize(w, h);
      fuelIcon = loadImage("FuelIcon.png");
      fuelIcon.resize(l * 2, l * 2);
      heart6Icon = loadImage("Heart.png");
      heart6Icon.resize(l * 2, l * 2);
      heart5Icon = loadImage("Heart1.png");
      heart5Icon.resize(l * 2, l * 2);
      heart4Icon = loadImage("Heart2.png");
      heart4Icon.resize(l * 2, l * 2);
      heart3Icon = loadImage("Heart3.png");
      heart3Icon.resize(l * 2, l * 2);
      heart2Icon = loadImage("Heart4.png");
      heart2Icon.resize(l * 2, l * 2);
      heart1Icon = loadImage("Heart5.png");
      heart1Icon.resize(l * 2, l * 2);
      heart0Icon = loadImage("HeartE.png");
      heart0Icon.resize(l * 2, l * 2);
      coin = loadImage("Coin.png");
      coin.resize(l * 4, l * 4);
      fuelCan = loadImage("FuelCan.png");
      fuelCan.resize(l * 4, l * 4);
      heart = loadImage("Heart.png");
      heart.resize(l * 3, l * 3);
    }
    /**
     * Returns true when the touch lands inside the grid, even if the purchase is refused for lack
     * of coins, so the store stays open; a touch outside returns false and the caller resumes the
     * race. The grid fields come from drawStoreGrid, so they hold the last drawn layout.
     */
    public boolean clicked() {
      int row = -1;
      int column = -1;
      boolean returnValue = false;

      if (isWithin(mouseX, mouseY, PApplet.parseInt(gridLeft), PApplet.parseInt(gridTop),
                PApplet.parseInt(gridRight), PApplet.parseInt(gridBottom))) {
        row = -1;
        // The row is the last line the touch lies below. isWithin is strict, so mouseY stays below
        // gridBottom and the row ends in 0 to 4; the column likewise ends in 0 or 1.
        for (int i = 0; i <= noOfRows; i++) {
          if (mouseY > gridTop + rowHeight * i) {
            row = i;
          }
        }
        column = -1;
        for (int i = 0; i <= noOfColumns; i++) {
          if (mouseX > gridLeft + colWidth * i) {
            column = i;
          }
        }
      }

      if (column == 0 && row == 0) { // Plus2 heart
        // Each purchase needs enough coins, deducts the price, adds the amount and clamps to the
        // vehicle's maximum, so extra hearts or fuel beyond it are lost.
        if (coins >= 2) {
          coins -= 2;
          health += 2;
          if (health > player.selVeh.maxHealth) {
            health = player.selVeh.maxHealth;
          }
        }
      } else if (column == 1 && row == 0) { // Plus750 fuel
        if (coins >= 2) {
          coins -= 2;
          fuel += 750;
          if (fuel > player.selVeh.maxFuel) {
            fuel = player.selVeh.maxFuel;
          }
        }
      } else if (column == 0 && row == 1) { // Plus4 heart
        if (coins >= 3) {
          coins -= 3;
          health += 4;
          if (health > player.selVeh.maxHealth) {
            health = player.selVeh.maxHealth;
          }
        }
      } else if (column == 1 && row == 1) { // Plus1500 fuel
        if (coins >= 3) {
          coins -= 3;
          fuel += 1500;
          if (fuel > player.selVeh.maxFuel) {
            fuel = player.selVeh.maxFuel;
          }
        }
      } else if (column == 0 && row == 2) { // Plus8 heart
        if (coins >= 5) {
          coins -= 5;
          health += 8;
          if (health > player.selVeh.maxHealth) {
            health = player.selVeh.maxHealth;
          }
        }
      } else if (column == 1 && row == 2) { // Plus 3000 fuel
        if (coins >= 5) {
          coins -= 5;
          fuel += 3000;
          if (fuel > player.selVeh.maxFuel) {
            fuel = player.selVeh.maxFuel;
          }
        }
      } else if (column == 0 && row == 3) { // Plus16 heart
        if (coins >= 9) {
          coins -= 9;
          health += 16;
          if (health > player.selVeh.maxHealth) {
            health = player.selVeh.maxHealth;
          }
        }
      } else if (column == 1 && row == 3) { // Plus6000 fuel
        if (coins >= 9) {
          coins -= 9;
          fuel += 6000;
          if (fuel > player.selVeh.maxFuel) {
            fuel = player.selVeh.maxFuel;
          }
        }
      } else if (column == 0 && row == 4) { // Plus32 heart
        if (coins >= 17) {
          coins -= 17;
          health += 32;
          if (health > player.selVeh.maxHealth) {
            health = player.selVeh.maxHealth;
          }
        }
      } else if (column == 1 && row == 4) { // Plus 12000 fuel
        if (coins >= 17) {
          coins -= 17;
          fuel += 12000;
          if (fuel > player.selVeh.maxFuel) {
            fuel = player.selVeh.maxFuel;
          }
        }
      }
      // Both indices stay -1 only when the touch was outside the grid.
      if (row != -1 || column != -1) {
        returnValue = true;
      }
      return returnValue;
    }
    /**
     * Store version of the dashboard's fuel gauge, drawn at the top right; the blue block covers
     * the lower half of the dial to match the store background.
     */
    public void drawFuelIndicator() {
      int sMS = speedometerSize;
      int thin = thickStroke * 5 / 4;
      stroke(colorLib.LIGHT_GRAY);
      strokeWeight(thickStroke / 3);
      fill(0, 0, 0);
      pushMatrix();
      translate((w * 15) / 18, (h * 19) / 80);

      ellipse(0, 0, sMS * 3 / 2, sMS * 3 / 2);
      pushMatrix();
      rotate(-PI / 2);
      rotate(PI * 0.6f * fuel / player.selVeh.maxFuel);
      stroke(colorLib.RED);
      strokeWeight(thin * 1 / 3);
      line(0, 0, 0, -sMS * 6 / 10 + thin);
      popMatrix();
      textFont(fontQM20);
      fill(255, 255, 255);
      text("F", thickStroke * 3 / 2, -sMS * 6 / 10);
      text("E", -sMS * 6 / 10, 0);
      stroke(colorLib.DARK_GRAY);
      strokeWeight(thin * 3 / 4);
      noFill();
      ellipse(0, 0, thin * 3 / 4, thin * 3 / 4);
      image(fuelIcon, 0, 0);
      noStroke();
      fill(0, 137, 227);
      rect(0, sMS * 2 / 5 + thin, thin + (sMS * 3) / 2, sMS * 4 / 5);
      popMatrix();
    }

    /**
     * Same slot logic as RaceUI.drawHealthBar, laid out horizontally: slots run along x at l * 2
     * steps, and hearts beyond 15 go in a second row at y = l * 4.
     */
    public void drawHealthBar() {
      pushMatrix();
      translate((w * 32) / 90, (h * 13) / 80);
      float decimal = health - floor(health);
      float nextNo = floor(health) + 1;
      if (player.selVeh.maxHealth <= 15) {
        for (int i = 1; i <= floor(health); i++) {
          image(heart6Icon, l * 2 * i, l * 2);
        }
        if (floor(health) + 1 <= player.selVeh.maxHealth) {
          if (decimal < 1 / 6.0f) {
            image(heart0Icon, l * 2 * nextNo, l * 2);
          } else if (decimal < 2 / 6.0f) {
            image(heart1Icon, l * 2 * nextNo, l * 2);
          } else if (decimal < 3 / 6.0f) {
            image(heart2Icon, l * 2 * nextNo, l * 2);
          } else if (decimal < 4 / 6.0f) {
            image(heart3Icon, l * 2 * nextNo, l * 2);
          } else if (decimal < 5 / 6.0f) {
            image(heart4Icon, l * 2 * nextNo, l * 2);
          } else if (decimal < 6 / 6.0f) {
            image(heart5Icon, l * 2 * nextNo, l * 2);
          } else {
            image(heart6Icon, l * 2 * nextNo, l * 2);
          }
        }
        if (floor(health) + 2 <= player.selVeh.maxHealth) {
          for (int i = floor(health) + 2; i <= player.selVeh.maxHealth; i++) {
            image(heart0Icon, l * 2 * i, l * 2);
          }
        }
      } else {
        if (ceil(health) > 15) {
          for (int i = 1; i <= 15; i++) {
            image(heart6Icon, l * 2 * i, l * 2);
          }
          for (int i = 1; i <= floor(health) - 15; i++) {
            image(heart6Icon, l * 2 * i, l * 4);
          }
          if (floor(health) + 1 <= player.selVeh.maxHealth) {
            if (decimal < 1 / 6.0f) {
              image(heart0Icon, l * 2 * (nextNo - 15), l * 4);
            } else if (decimal < 2 / 6.0f) {
              image(heart1Icon, l * 2 * (nextNo - 15), l * 4);
            } else if (decimal < 3 / 6.0f) {
              image(heart2Icon, l * 2 * (nextNo - 15), l * 4);
            } else if (decimal < 4 / 6.0f) {
              image(heart3Icon, l * 2 * (nextNo - 15), l * 4);
            } else if (decimal < 5 / 6.0f) {
              image(heart4Icon, l * 2 * (nextNo - 15), l * 4);
            } else if (decimal < 6 / 6.0f) {
              image(heart5Icon, l * 2 * (nextNo - 15), l * 4);
            } else {
              image(heart6Icon, l * 2 * (nextNo - 15), l * 4);
            }
          }
          if (floor(health) + 2 <= player.selVeh.maxHealth) {
            for (int i = floor(health) + 2; i <= player.selVeh.maxHealth; i++) {
              image(heart0Icon, l * 2 * (i - 15), l * 4);
            }
          }
        } else {
          for (int i = 1; i <= floor(health); i++) {
            image(heart6Icon, l * 2 * i, l * 2);
          }
          if (floor(health) + 1 <= 15) {
            if (decimal < 1 / 6.0f) {
              image(heart0Icon, l * 2 * nextNo, l * 2);
            } else if (decimal < 2 / 6.0f) {
              image(heart1Icon, l * 2 * nextNo, l * 2);
            } else if (decimal < 3 / 6.0f) {
              image(heart2Icon, l * 2 * nextNo, l * 2);
            } else if (decimal < 4 / 6.0f) {
              image(heart3Icon, l * 2 * nextNo, l * 2);
            } else if (decimal < 5 / 6.0f) {
              image(heart4Icon, l * 2 * nextNo, l * 2);
            } else if (decimal < 6 / 6.0f) {
              image(heart5Icon, l * 2 * nextNo, l * 2);
            } else {
              image(heart6Icon, l * 2 * nextNo, l * 2);
            }
          }
          if (floor(health) + 2 <= 15) {
            for (int i = floor(health) + 2; i <= 15; i++) {
              image(heart0Icon, l * 2 * i, l * 2);
            }
          }
          for (int i = 1; i <= player.selVeh.maxHealth - 15; i++) {
            image(heart0Icon, l * 2 * i, l * 4);
          }
        }
      }
      popMatrix();
    }
    /**
     * Computes the grid bounds, draws the lines, a coin beside each price, and then the entries.
     * Example at w = 1200, h = 675, l = 12: top 337 + 84 - 168 = 253, bottom 589, rowHeight 67.2,
     * and columns 450 px wide from 150 to 1050.
     */
    public void drawStoreGrid() {
      noFill();
      stroke(0);
      strokeWeight(thickStroke / 3);
      gridTop = h / 2 + l * 7 - (h * 1) / 4;
      gridBottom = h / 2 + l * 7 + (h * 1) / 4;
      rowHeight = (gridBottom - gridTop) / noOfRows;
      gridLeft = w / 2 - (w * 3) / 8;
      gridRight = w / 2 + (w * 3) / 8;
      colWidth = (gridRight - gridLeft) / noOfColumns;

      for (int i = 0; i <= noOfRows; i++) {
        line(gridLeft, gridTop + rowHeight * i, gridRight, gridTop + rowHeight * i);
      }
      for (int j = 0; j <= noOfColumns; j++) {
        line(gridLeft + colWidth * j, gridTop, gridLeft + colWidth * j, gridBottom);
      }
      for (int i = 0; i < noOfRows; i++) {
        for (int j = 0; j < noOfColumns; j++) {
          cellX = gridLeft + colWidth * j + colWidth / 2.0f;
          cellY = gridTop + rowHeight * i + rowHeight / 2.0f;
          // The coin sits in the right quarter of each cell, next to the price storeEntry writes.
          image(coin, cellX + colWidth / 4.0f, cellY);
        }
      }

      textFont(fontQM30);
      fill(0);
      storeEntry(2, heart, 2, 0, 0);
      // Fuel counts are in units of 750: 1, 2, 4, 8 and 16 match the 750, 1500, 3000, 6000 and
      // 12000 that clicked adds.
      storeEntry(1, fuelCan, 2, 1, 0);

      storeEntry(4, heart, 3, 0, 1);
      storeEntry(2, fuelCan, 3, 1, 1);

      storeEntry(8, heart, 5, 0, 2);
      storeEntry(4, fuelCan, 5, 1, 2);

      storeEntry(16, heart, 9, 0, 3);
      storeEntry(8, fuelCan, 9, 1, 3);

      storeEntry(32, heart, 17, 0, 4);
      storeEntry(16, fuelCan, 17, 1, 4);
    }

    /**
     * Layers the background, fuel gauge, grid and hearts, then the coin balance at the bottom
     * right.
     */
    public void drawStoreScreen() {
      image(storeScreen, w / 2, h / 2);
      drawFuelIndicator();
      drawStoreGrid();
      drawHealthBar();
      image(coin, w - l * 12, h - l * 3);
      textFont(fontQM30);
      fill(0);
      text(str(coins), w - l * 6, h - l * 3);
    }

    /**
     * amount is printed with an "x" before the item icon. Cell centers follow the same grid fields
     * as clicked().
     */
    public void storeEntry(int amount, PImage img, int price, int column, int row) {
      // The amount goes in the left eighth of the cell, the item picture at the left quarter, and
      // the price in the right eighth, beside the coin drawn by drawStoreGrid.
      cellX = gridLeft + colWidth * column + colWidth / 2.0f;
      cellY = gridTop + rowHeight * row + rowHeight / 2.0f;
      text(str(amount) + "x", cellX - colWidth * 3.0f / 8, cellY - l / 2);
      image(img, cellX - colWidth / 4.0f, cellY);
      text(str(price), cellX + colWidth * 3.0f / 8, cellY - l / 2);
    }
  }
  /**
   * Handles touch input: one-shot touches switch screens, and during a race held fingers are
   * tracked by id on the two joypads.
   */
  class TouchInput {
    /**
     * Example at w = 1200, h = 675: knob 66 px, pad 133 px, left pad center (199, 337), right pad
     * center (1001, 337).
     */
    int joystickSize = w / 18;
    int joypadSize = w / 9;
    int joypadX = PApplet.parseInt(joypadSize * 1.5f);
    int joypadY = h / 2;
    /**
     * Touch ids holding each joypad; they are only meaningful while the matching pad is not free.
     */
    int leftId;
    int rightId;

    public void myTouchStarted() {
      // Buttons are tested in order and the first hit wins.
      if (gstate == GAME_STATE.HOME) {
        if (homeUI.playButton.isOver()) {
          gstate = GAME_STATE.VEH_SEL;
        } else if (homeUI.helpButton.isOver()) {
          gstate = GAME_STATE.HELP;
        } else if (homeUI.ctrlButton.isOver()) {
          gstate = GAME_STATE.CONTROLS;
        }
      } else if (gstate == GAME_STATE.VEH_SEL) {
        if (vehSelUI.leftButton.isOver()) {
          player.selIndex--;
          if (player.selIndex < 0) {
            player.selIndex = 0;
          }
        } else if (vehSelUI.rightButton.isOver()) {
          player.selIndex++;
          if (player.selIndex > player.vehList.size() - 1) {
            player.selIndex = player.vehList.size() - 1;
          }
        } else if (vehSelUI.okButton.isOver()) {
          // OK starts a race only when the stored high score reaches the vehicle's lockScore;
          // otherwise the touch does nothing.
          if (PApplet.parseInt(loadStrings("properties.txt")[0]) >=
              player.vehList.get(player.selIndex).lockScore) {
            player.startRace();
            gstate = GAME_STATE.RACE;
          }
        } else if (mouseX < cvrtW(285) && mouseY < cvrtH(150)) {
          gstate = GAME_STATE.HOME;
        }
      } else if (gstate == GAME_STATE.GAME_OVER) {
        // Play again keeps the same selIndex, so the same vehicle races.
        if (gameOverUI.playButton.isOver()) {
          player.startRace();
          gstate = GAME_STATE.RACE;
        } else if (gameOverUI.changeButton.isOver()) {
          gstate = GAME_STATE.VEH_SEL;
        }
      } else if (gstate == GAME_STATE.STORE) {
        // A touch outside the grid resumes the race; replay first shifts the timestamps so the
        // time spent in the store is not counted.
        if (!storeUI.clicked()) {
          player.replay();
          gstate = GAME_STATE.RACE;
        }
      } else if (gstate == GAME_STATE.HELP) {
        // Navigation sits in the bottom strip: the left edge goes back a page, the right edge goes
        // forward, and the middle returns home.
        if (mouseY > cvrtH(600)) {
          if (mouseX < cvrtW(140)) {
            helpUI.page--;
            if (helpUI.page < 1) {
              helpUI.page = 1;
            }
          } else if (mouseX > w - cvrtW(140)) {
            helpUI.page++;
            if (helpUI.page > helpUI.noOfPages) {
              helpUI.page = helpUI.noOfPages;
            }
          } else if (mouseX > cvrtW(500) && mouseX < cvrtW(700)) {
            gstate = GAME_STATE.HOME;
          }
        }
      } else if (gstate == GAME_STATE.CONTROLS) {
        if (ctrlUI.swapButton.isOver()) {
          // The branch below sets leftSpeed from the saved value rather than keeping this toggle:
          // stored 0 becomes false and 1 is saved, stored 1 becomes true and 0 is saved, so the
          // screen and file stay in step.
          leftSpeed = !leftSpeed;
          if (PApplet.parseInt(loadStrings("controls.txt")[0]) == 0) {
            leftSpeed = false;
            saveStrings("controls.txt", new String[] {str(1)});
          } else {
            leftSpeed = true;
            saveStrings("controls.txt", new String[] {str(0)});
          }
        } else if (ctrlUI.exitButton.isOver()) {
          gstate = GAME_STATE.HOME;
        }
      }
    }

    /**
     * Runs once per frame in a race, in four steps: free pads whose finger is gone, claim free
     * pads for touches inside them, turn each tracked finger's position into control flags, and
     * open the store for an untracked touch in the middle of the screen.
     */
    public void raceTouch() {
      // The race clock starts with the first frame that has any touch.
      if (raceStartMillis == 0 && touches.length != 0) {
        raceStartMillis = millis();
      }
      // raceUI.leftPadFree and raceUI.rightPadFree are true while that joypad has no finger. When
      // the tracked id is gone from touches, the pad is freed and its controls released, so the car
      // stops accelerating or turning.
      if (!raceUI.leftPadFree) {
        boolean lifted = true;
        // The pad stays held while its recorded id still appears among the current touches.
        for (int i = 0; i < touches.length; i++) {
          if (touches[i].id == leftId) {
            lifted = false;
          }
        }
        raceUI.leftPadFree = lifted;
        if (lifted) {
          if (leftSpeed) {
            player.accelerate = false;
            player.decelerate = false;
          } else {
            player.left = false;
            player.right = false;
          }
        }
      }
      if (!raceUI.rightPadFree) {
        boolean lifted = true;
        for (int i = 0; i < touches.length; i++) {
          if (touches[i].id == rightId) {
            lifted = false;
          }
        }
        raceUI.rightPadFree = lifted;
        if (lifted) {
          if (!leftSpeed) {
            player.accelerate = false;
            player.decelerate = false;
          } else {
            player.left = false;
            player.right = false;
          }
        }
      }
      if (raceUI.leftPadFree) {
        for (int i = 0; i < touches.length; i++) {
          float tempTouchX = touches[i].x;
          float tempTouchY = touches[i].y;
          // A touch claims a pad only if it starts within joystickSize of the center on both axes
          // (x 133 to 265 for the left pad at w = 1200); after that the finger is tracked by id,
          // even outside this square.
          if (joypadX - joystickSize < tempTouchX && tempTouchX < joypadX + joystickSize &&
              joypadY - joystickSize < tempTouchY && tempTouchY < joypadY + joystickSize) {
            leftId = touches[i].id;
            raceUI.leftPadFree = false;
          }
        }
      }
      if (raceUI.rightPadFree) {
        for (int i = 0; i < touches.length; i++) {
          float tempTouchX = touches[i].x;
          float tempTouchY = touches[i].y;
          if (w - joypadX - joystickSize < tempTouchX &&
              tempTouchX < w - joypadX + joystickSize && joypadY - joystickSize < tempTouchY &&
              tempTouchY < joypadY + joystickSize) {
            rightId = touches[i].id;
            raceUI.rightPadFree = false;
          }
        }
      }
      // Each held pad is split into thirds around its center with a dead zone of ±joystickSize /
      // 2: at w = 1200 a speed finger above y 304 accelerates, one below 370 is neutral, and one
      // lower still decelerates.
      for (int i = 0; i < touches.length; i++) {
        float tempTouchX = touches[i].x;
        float tempTouchY = touches[i].y;
        if (touches[i].id == leftId && !raceUI.leftPadFree) {
          if (leftSpeed) {
            if (tempTouchY < joypadY - joystickSize / 2) {
              player.accelerate = true;
              player.decelerate = false;
            } else if (tempTouchY < joypadY + joystickSize / 2) {
              player.accelerate = false;
              player.decelerate = false;
            } else {
              player.accelerate = false;
              player.decelerate = true;
            }
          } else {
            if (tempTouchX < joypadX - joystickSize / 2) {
              player.left = true;
              player.right = false;
            } else if (tempTouchX < joypadX + joystickSize / 2) {
              player.left = false;
              player.right = false;
            } else {
              player.left = false;
              player.right = true;
            }
          }
        } else if (touches[i].id == rightId && !raceUI.rightPadFree) {
          if (leftSpeed) {
            if (tempTouchX < w - joypadX - joystickSize / 2) {
              player.left = true;
              player.right = false;
            } else if (tempTouchX < w - joypadX + joystickSize / 2) {
              player.left = false;
              player.right = false;
            } else {
              player.left = false;
              player.right = true;
            }
          } else {
            if (tempTouchY < joypadY - joystickSize / 2) {
              player.accelerate = true;
              player.decelerate = false;
            } else if (tempTouchY < joypadY + joystickSize / 2) {
              player.accelerate = false;
              player.decelerate = false;
            } else {
              player.accelerate = false;
              player.decelerate = true;
            }
          }
        } else if (w * 2 / 5 < tempTouchX && tempTouchX < w * 3 / 5) {
          time = millis() - raceStartMillis;
          collisionHandler.offRoadTime = millis() - collisionHandler.offRoadMillis;
          gstate = GAME_STATE.STORE;
        }
      }
    }
  }
  /**
   * Shows the selected vehicle's card: locked vehicles are grayed out with the unlock score, and
   * unlocked ones list their stats.
   */
  class VehSelUI {
    Button leftButton;
    Button okButton;
    Button rightButton;
    PImage vehSel;
    VehSelUI() {
      // Left and right step through vehList, clamped at both ends by myTouchStarted; OK sits
      // between them.
      leftButton = new Button(cvrtW(180), cvrtH(450), cvrtW(255), cvrtH(530));
      okButton = new Button(cvrtW(330), cvrtH(450), cvrtW(415), cvrtH(530));
      rightButton = new Button(cvrtW(480), cvrtH(450), cvrtW(555), cvrtH(530));
      vehSel = loadImage("VehSel.png");
      vehSel.resize(w, h);
    }
    public void drawSelVeh() {
      textFont(fontQM30);
      fill(0);
      // The stored high score is read each frame and compared with lockScore to decide which card
      // to draw.
      if (PApplet.parseInt(loadStrings("properties.txt")[0]) <
          player.vehList.get(player.selIndex).lockScore) {
        // The tint grays out the locked vehicle's image and is cleared with noTint below, so later
        // images are unaffected.
        tint(150, 150, 150);
        noStroke();
        fill(0);
        rect(w * 3 / 4, h * 1 / 2,
             player.vehList.get(player.selIndex).bigImg.width + thickStroke * 6,
             (player.vehList.get(player.selIndex).bigImg.height) + thickStroke * 12,
             thickStroke * 1 / 4);
        fill(255);
        text(player.vehList.get(player.selIndex).name, w * 3 / 4,
             h * 1 / 2 -
                 ((player.vehList.get(player.selIndex).bigImg.height) + thickStroke * 6) / 2,
             player.vehList.get(player.selIndex).bigImg.width + thickStroke * 6, thickStroke * 6);
        image(player.vehList.get(player.selIndex).bigImg, w * 3 / 4, h * 1 / 2);
        // Text switches to left alignment for the lines below the image and goes back to CENTER,
        // which the rest of the sketch assumes.
        textAlign(LEFT, CENTER);
        float tempX = w * 3 / 4 -
                      ((player.vehList.get(player.selIndex).bigImg.width) + thickStroke * 3) / 2;
        int tempY = h * 1 / 2;
        float tempM =
            ((player.vehList.get(player.selIndex).bigImg.height) + thickStroke * 6) / 2 + tempY;
        textFont(fontQM20);
        text("GET A HIGH SCORE OF", tempX, tempM - thickStroke * 0.7f);
        text(str(round(player.vehList.get(player.selIndex).lockScore)) + " TO UNLOCK", tempX,
             tempM + thickStroke * 0.7f);
        textAlign(CENTER, CENTER);
        noTint();
      } else {
        noStroke();
        fill(0);
        rect(w * 3 / 4, h * 1 / 2,
             player.vehList.get(player.selIndex).bigImg.width + thickStroke * 6,
             (player.vehList.get(player.selIndex).bigImg.height) + thickStroke * 15,
             thickStroke * 1 / 4);
        fill(255);
        text(player.vehList.get(player.selIndex).name, w * 3 / 4,
             h * 1 / 2 -
                 ((player.vehList.get(player.selIndex).bigImg.height) + thickStroke * 7.5f) / 2,
             player.vehList.get(player.selIndex).bigImg.width + thickStroke * 6,
             thickStroke * 7.5f);
        image(player.vehList.get(player.selIndex).bigImg, w * 3 / 4, h * 1 / 2);
        textAlign(LEFT, CENTER);
        float tempX = w * 3 / 4 -
                      ((player.vehList.get(player.selIndex).bigImg.width) + thickStroke * 3) / 2;
        float tempM =
            h * 1 / 2 + ((player.vehList.get(player.selIndex).bigImg.height) + thickStroke * 7.5f) / 2;
        textFont(fontQM15);
        text("MAX SPEED = " + str(round(player.vehList.get(player.selIndex).maxSpeed)), tempX,
             tempM - thickStroke * 2.2f);
        text("ACCELERATION = " + str(round(player.vehList.get(player.selIndex).acceleration)),
             tempX, tempM - thickStroke * 1.1f);
        text("HEALTH = " + str(round(player.vehList.get(player.selIndex).maxHealth)), tempX, tempM);
        text("FUEL = " + str(round(player.vehList.get(player.selIndex).maxFuel)), tempX,
             tempM + thickStroke * 1.1f);
        // turnSpeed is in radians per second and shown in degrees, e.g. π becomes 180.
        text("TURN SPEED = " +
                 str(round(degrees((float)(player.vehList.get(player.selIndex).turnSpeed)))) + " DEG",
             tempX, tempM + thickStroke * 2.2f);
        textAlign(CENTER, CENTER);
      }
    }

    public void drawVehSel() {
      image(vehSel, w / 2, h / 2);
    }
  }
  /**
   * Stats shared by all vehicles; subclasses pass them to the constructor and then load their
   * images and set the collision size.
   */
  class Vehicle {
    /**
     * The car's collision box size at heading 0: collisionBoxW across the car and collisionBoxH
     * along it.
     */
    int collisionBoxW;
    int collisionBoxH;
    PImage img;
    PImage bigImg;
    float maxSpeed;
    float acceleration;
    float passiveDeceleration;
    float activeDeceleration;
    /**
     * Radians per second reached at full speed; updateDirection scales it by speed / maxSpeed.
     */
    double turnSpeed;
    float maxHealth;
    float maxFuel;
    /**
     * A roll threshold out of 150 in generateCollectible: higher values spawn coins more often.
     */
    int collectibleChance;
    /**
     * The high score needed to select the vehicle.
     */
    int lockScore;
    String name;

    Vehicle(float maxSpeed, float acceleration, float passiveDeceleration, float activeDeceleration,
            double turnSpeed, float maxHealth, float maxFuel, int lockScore, String name,
            int collectibleChance) {
      this.maxSpeed = maxSpeed;
      this.acceleration = acceleration;
      this.passiveDeceleration = passiveDeceleration;
      this.activeDeceleration = activeDeceleration;
      this.turnSpeed = turnSpeed;
      this.maxHealth = maxHealth;
      this.maxFuel = maxFuel;
      this.lockScore = lockScore;
      this.name = name;
      this.collectibleChance = collectibleChance;
    }

    public void setBigImage(PImage in) {
      bigImg = in;
    }

    public void setCollisionBoxSize(int collisionBoxW, int collisionBoxH) {
      this.collisionBoxW = collisionBoxW;
      this.collisionBoxH = collisionBoxH;
    }

    public void setImage(PImage in) {
      img = in;
    }
  }
}
