/*
 * Runs a small pool-style table game on a MIDP Canvas, with every position and velocity held as
 * fixed-point longs that have 24 fraction bits. A game thread in run() drives a state machine:
 * REPORT places balls and picks the next state, AIM redraws the aimer until FIRE, START_SHOT
 * simulates the whole shot into each Ball's trail arrays, ANIMATE replays those trails, and SETTLE
 * scores the shot and returns to REPORT. AimThread polls the shared keyAction field during AIM to
 * change aimAngle and shotPower, and otherwise waits until setState wakes it. All drawing goes to
 * an off-screen image that paint() copies to the screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so the constructor can start run() on its own thread; the canvas object is
 * also the monitor that setState and run() share.
 */
public class SnookerCanvas extends Canvas implements Runnable {

       /**
        * Held in keyAction when no key is down or a state change has cleared the last key; its
        * value lies outside the Canvas game action codes, so no case for a game action matches it.
        */
       static final int NO_KEY_ACTION = -223555;

       /**
        * Caps a shot at 300 simulation ticks and sizes every Ball's trail arrays, so the tick
        * index written in simulateShot stays below the array length.
        */
       static final int MAX_STEPS = 300;
       /**
        * States of the game loop; gameState is written only in setState, which also clears
        * keyAction so a key from one state does not carry into the next.
        */
       static final byte

               STATE_IDLE = 0,
               STATE_START_SHOT = 1,
               STATE_ANIMATE = 2,
               STATE_SETTLE = 3,
               STATE_AIM = 4,
               STATE_CUE_RESET = 5,
               STATE_REPORT = 6,
               STATE_GAME_OVER = 7;

       // First ball touched by the cue ball: white or black, or a striped (red) ball
       static final byte CONTACT_BW = 1, CONTACT_STRIPED = 2;


       // -------------------------------------------------------------------------
       // VARIABLES
   
       // -------------------------------------------------------------------------
   
       // Constants
       final long RADIANS_PER_DEGREE = fixedDiv(PI_FIXED, toFixed(180));

       /**
        * Fixed-point radius; cushion and collision checks add it to or subtract it from centre
        * positions.
        */
       final long BALL_RADIUS = parseFixed("2.5");

       /**
        * Distance between the centres of two touching balls: two radii, 5 units.
        */
       final long CONTACT_DIST = BALL_RADIUS + BALL_RADIUS;

       /**
        * Table size in world units; toPixels maps one unit to one pixel, so these are also the
        * pixel bounds used to clip the aim line and centre messages.
        */
       final int TABLE_WIDTH = 100, TABLE_HEIGHT = 60;
       final int BORDER_MARGIN = 4;

       /**
        * A ball is potted when its centre is within 7 units of either end or between 46 and 53
        * across, and at the same time within 9 units of the top or bottom edge.
        */
       final long POCKET_EDGE_X = parseFixed("7.0"), POCKET_EDGE_Y = toFixed(9);
       final long POCKET_MID_LEFT = toFixed(46), POCKET_MID_RIGHT = toFixed(53);

       final int RACK_START_X = 50, RACK_ROW_GAP = 10;
       final int CUE_START_X = 70, CUE_START_Y = 32;

       final int SCORE_ROW_Y = 26;

       static final int ZERO_FRAME = 0, NO_BALL_INDEX = -1;

       static final int ZERO_X = 0, ZERO_Y = 0;

       final int PANEL_MARGIN = 4;

       /**
        * Cushion lines: a ball's edge, its centre plus or minus BALL_RADIUS, is kept between 4 and
        * 96 across and between 4 and 56 down.
        */
       final int CUSHION_RIGHT = 96;
       final int CUSHION_GAP = 4, CUSHION_BOTTOM = 56;

       final int AIM_LINE_LEN = 30;
       final int AIM_OFFSET = TABLE_WIDTH / 2;

       final int HUD_TOP = 24;
       final int HUD_LEFT = TABLE_WIDTH / 2 - 14; // 36

       /**
        * FRICTION scales each velocity once per tick, MAX_SPEED caps speed in setVelocity, and
        * MIN_MOVE_SPEED is the speed at or below which a ball counts as stopped. A cue ball shot
        * at 9.1 units per tick that hits nothing drops near 0.25 after about 70 ticks, since 9.1
        * times 0.95 to the 70th is about 0.25.
        */
       final long IMPULSE_SCALE = parseFixed("1.5"), FRICTION = parseFixed("0.95"), MAX_SPEED = toFixed(14), MIN_MOVE_SPEED = parseFixed("0.25");
       final long POCKET_DEPTH = parseFixed("15.0"), STOP_THRESHOLD = parseFixed("0.15"), RESTITUTION = parseFixed("0.95");

       // Messages
       static final String MSG_MISS = "Miss";
       static final String MSG_SCORE = "Score : ";
       static final String MSG_SHOT = "Shot";
       static final String MSG_POT_STRIPED = "Pot Striped";
       static final String MSG_POT_BW = "Pot B/W";
       static final String MSG_FOUL = "Foul";
       static final String MSG_SUCCESSIVE_MISS = "Successive Miss";
       static final String MSG_RESETTING_CUE = "Resetting Cue";
       static final String MSG_AIMING = "Aiming";
       static final String MSG_GAME_OVER = "Game Over";
       static final String MSG_TITLE = "Snooker";
       static final String MSG_DEMO = "Demo";

       // Objects
       MIDlet midlet;

       Image logoImage, boardImage, backBuffer;
       Ball redBall1, redBall2, redBall3, whiteBall, blackBall, cueBall;
       public Thread thread;
       Random random;

       // Flags
       public boolean bGameStarted, bAppThread;

       // Counters
       int screenWidth, screenHeight;
       /**
        * keyAction is written by the key callbacks on the UI thread and read by both the game loop
        * and AimThread without a lock; it holds a Canvas game action or NO_KEY_ACTION.
        */
       int scratchCounter, keyAction;
       /**
        * aimAngle is in whole degrees, kept in 0 to 359 by AimThread, with 0 pointing right and
        * larger angles turning counter-clockwise on screen; shotPower is a percentage of
        * MAX_SPEED, stepped by 5 between 10 and 100.
        */
       long aimAngle = 0, shotPower = 50;

       /**
        * Read by run() under the canvas monitor and by AimThread without it.
        */
       byte gameState;

       // Fonts
       Font smallFont = null, largeFont = null;

       /**
        * animFrames is the tick count returned by simulateShot; animFrame is the replay position,
        * advanced by one each ANIMATE frame.
        */
       int animFrames = 0, animFrame = 0;

       /**
        * Graphics of backBuffer; the drawing methods write here and only paint() draws to the
        * screen.
        */
       Graphics offscreenGraphics;

       AimThread inputThread;

       /**
        * Running score; fouls can make it negative, which drawScore shows with a leading minus
        * sign.
        */
       int score;
       /**
        * stripedTurn is true while the player must hit a red first; stripesCleared is true once
        * all three reds are off the table, and is recomputed in STATE_SETTLE and computeNextState.
        */
       boolean stripedTurn, stripesCleared;
       /**
        * Shot outcome counts, zeroed at the start of each simulateShot and read in STATE_SETTLE;
        * firstContact stays -1 until the cue ball first touches or is touched by another ball.
        */
       byte potCount, bwPotCount, firstContact, missStreak;
       /**
        * frameReady is true only while run() sleeps between frames, which lets stopGameLoop wait
        * until no frame is in progress.
        */
       boolean cueBallPotted, frameReady;

       /**
        * Holds the "Score : " prefix followed by the digits drawScore writes; scoreLength is the
        * prefix length, the index where digits start.
        */
       char[] scoreChars;
       int scoreLength = 0;

       // Frame delay while replaying a shot
       public int delay;

       // -------------------------------------------------------------------------
       // INTERFACE AND OVERRIDES
   
       // -------------------------------------------------------------------------
   
       // Constructor
       public SnookerCanvas(MIDlet midlet) {
          // Any exception, including the resolution check below, jumps to the empty handler, so
          // the steps after it, such as loading images and starting both threads, do not run.
          try {

             this.midlet = midlet;

             // Initialise application
             bGameStarted = bAppThread = false;
             frameReady = true;

             // Find screen width and height
             screenWidth = getWidth();
             screenHeight = getHeight();

             smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
             largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

             // Check if screen width and height are supported
             if (screenWidth < TABLE_WIDTH || screenHeight < TABLE_HEIGHT + smallFont.getHeight() + 6) {
                throw new Exception("Unsupported Screen Resolution");
             }

             random = new Random(System.currentTimeMillis());

             // Create image in back buffer
             backBuffer = Image.createImage(screenWidth, screenHeight);
             offscreenGraphics = backBuffer.getGraphics();

             // Load images
             logoImage = Image.createImage("/res/softex_bw.png");
             boardImage = Image.createImage("/res/board.png");

             Image blackBallImg = Image.createImage("/res/blackball.png");
             Image redBallImg = Image.createImage("/res/redball.png");
             Image whiteBallImg = Image.createImage("/res/whiteball.png");
             Image cueBallImg = Image.createImage("/res/cueball.png");

             // Room for the 8-character prefix plus the digits, sign and trailing blanks drawScore
             // appends.
             scoreChars = new char[15];
             scoreLength = MSG_SCORE.length();
             MSG_SCORE.getChars(0, scoreLength, scoreChars, 0);

             // Ball init
             redBall1 = new Ball(MAX_STEPS, redBallImg);
             redBall2 = new Ball(MAX_STEPS, redBallImg);
             redBall3 = new Ball(MAX_STEPS, redBallImg);
             blackBall = new Ball(MAX_STEPS, blackBallImg);
             whiteBall = new Ball(MAX_STEPS, whiteBallImg);
             cueBall = new Ball(MAX_STEPS, cueBallImg);

             // Stop any game, then start the game loop
             stopGameLoop();
             bAppThread = true;
             thread = new Thread(this);
             thread.start();

             // Started after the game thread; it waits on its own monitor until the game reaches
             // STATE_AIM.
             inputThread = new AimThread(this);
             inputThread.start();

             // Drops the local references; each Ball keeps its own image.
             redBallImg = blackBallImg = whiteBallImg = cueBallImg = null;

             System.gc();

             // Exception handler
          } catch (Exception e) {

          }
       }

       /**
        * Synchronized with the read in run(), so the game thread sees each change whole. Clearing
        * keyAction means the FIRE that started a shot, or any earlier key, is not acted on in the
        * new state.
        */
       synchronized void setState(byte state) {
          gameState = state;
          keyAction = NO_KEY_ACTION;

          // Only entry to STATE_AIM wakes AimThread, which otherwise waits in pauseOrResume; every
          // other state leaves it parked.
          switch (state) {
             default:
                if (gameState == STATE_AIM) {
                   inputThread.pauseOrResume(false);
                }
          }
       }

       /**
        * Stops the loop, resets aim, power, score and turn, racks only the reds, then enters
        * STATE_REPORT, whose computeNextState places the white, black and cue balls because they
        * start off the table.
        */
       public void newGame() {
          keyAction = NO_KEY_ACTION;
          try {
             stopGameLoop();
             // 180 degrees aims the cue ball straight left, toward the reds racked on the left.
             aimAngle = 180;
             shotPower = 65;
             score = 0;
             missStreak = 0;

             stripedTurn = true;
             stripesCleared = false;

             setupRack();

             // Draw a white color window
             offscreenGraphics.setColor(0xffffff);
             offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);

             setState(STATE_REPORT);
             bGameStarted = true;
             // Exception handler
          } catch (Exception e) {

          }
       }

       /**
        * Repeats until the game thread is asleep between frames, so the caller's changes to shared
        * state do not land in the middle of a frame; Thread.yield gives that thread time to
        * finish. With bAppThread false, as in the constructor, it runs once.
        */
       void stopGameLoop() {
          do {
             bGameStarted = false;
             setState(STATE_IDLE);
             Thread.yield();
          } while (!frameReady && bAppThread);
       }

       /**
        * Each pass handles one state step if a game is running, then repaints, marks frameReady
        * and sleeps for frameDelay. Most steps use 150 ms; showMessage returns 700 so a message
        * stays up, and ANIMATE uses the public delay field. An exception from any step ends the
        * loop through the outer catch.
        */
       public void run() {
          try {

             // Game loop
             while (bAppThread) {

                int frameDelay = 150;

                if (bGameStarted) {

                   // Switch between game states
                   byte currentState;

                   // Copies gameState under the monitor setState holds, so the switch works on one
                   // consistent value.
                   synchronized (this) {
                      currentState = gameState;
                   }
                   switch (currentState) {

                      // -----------------------------------------------------------------------------------------------
                   case STATE_START_SHOT:

                      // Record this shot
                      animFrames = simulateShot();
                      animFrame =  ZERO_FRAME;
                      setState(STATE_ANIMATE);

                      break;
                      // -----------------------------------------------------------------------------------------------

                      // -----------------------------------------------------------------------------------------------
                   case STATE_ANIMATE:

                      // For smooth running
                      frameDelay = delay;

                      // Draw board
                      offscreenGraphics.drawImage(boardImage, ZERO_X, ZERO_Y, Graphics.TOP | Graphics.LEFT);

                      // Replay shot
                      redBall1.drawTrail(animFrame, offscreenGraphics);
                      redBall2.drawTrail(animFrame, offscreenGraphics);
                      redBall3.drawTrail(animFrame, offscreenGraphics);
                      cueBall.drawTrail(animFrame, offscreenGraphics);
                      whiteBall.drawTrail(animFrame, offscreenGraphics);
                      blackBall.drawTrail(animFrame, offscreenGraphics);

                      if (++animFrame >= animFrames) {
                         setState(STATE_SETTLE);
                      }

                      break;
                      // -----------------------------------------------------------------------------------------------

                      // -----------------------------------------------------------------------------------------------
                   case STATE_SETTLE:

                      // Zeroes all velocities so the balls rest at their final positions before
                      // scoring and the next shot.
                      resetAllBalls();
                      // Each potted red adds one point before the foul rules run, so potting one
                      // red and the cue ball on a red turn gives 1 minus 4, a net of -3.
                      score += potCount;
                      int message = 0;

                      // On a red turn it is a foul to pot the cue ball, hit white or black first,
                      // or pot white or black; otherwise any red potted is a good shot and the
                      // turn passes to white and black. Touching nothing and potting nothing is a
                      // miss, not a foul.
                      if (stripedTurn) {
                         if (cueBallPotted || firstContact == CONTACT_BW || bwPotCount > 0) {
                            message = 1;
                            score -= 4;
                         } else if (potCount > 0) {
                            message = 2;
                            stripedTurn = false;
                         }
                      } else {
                         // On a white and black turn it is a foul to pot the cue ball, touch a red
                         // first, pot a red, or pot both white and black while reds remain;
                         // precedence groups the last test as bwPotCount > 1 && !stripesCleared.
                         if (cueBallPotted || firstContact == CONTACT_STRIPED || potCount > 0 || bwPotCount > 1 && !stripesCleared) {
                            message = 1;
                            score -= 4;
                         } else if (bwPotCount > 0 && stripesCleared || bwPotCount == 1 && !stripesCleared) {
                            score += bwPotCount * 4;
                            message = 2;
                         }
                         stripedTurn = true;
                      }

                      // A negative coordinate marks a ball off the table; potting moves a ball to
                      // (-10, -10).
                      stripesCleared = (redBall1.posX < 0 || redBall1.posY < 0) && (redBall2.posX < 0 || redBall2.posY < 0) && (redBall3.posX < 0
                              || redBall3.posY < 0);

                      // Once all reds are gone every turn stays on white and black.
                      if (stripedTurn) {
                         stripedTurn = !stripesCleared;
                      }

                      // Any foul or good shot ends a miss streak; the second miss in a row costs
                      // one point and resets the count, so a third miss starts a new streak.
                      if (message > 0) {
                         missStreak = 0;
                      } else if (++missStreak >= 2) {
                         message = 3;
                         missStreak = 0;
                         score--;
                      }

                      frameDelay = showMessage(message == 0 ? MSG_MISS : message == 1 ? MSG_FOUL : message == 2 ? MSG_SHOT : MSG_SUCCESSIVE_MISS);
                      setState(STATE_REPORT);
                      break;
                      // -----------------------------------------------------------------------------------------------

                      // -----------------------------------------------------------------------------------------------
                   case STATE_AIM:

                      // Take the shot or keep aiming
                      if (keyAction == Canvas.FIRE) {
                         showMessage(MSG_AIMING);
                         setState(STATE_START_SHOT);
                      } else {
                         drawTable(true);
                      }
                      break;
                      // -----------------------------------------------------------------------------------------------

                      // -----------------------------------------------------------------------------------------------
                   case STATE_CUE_RESET:

                      // Cue ball was put back on the table
                      setState(STATE_AIM);
                      drawTable(false);
                      frameDelay = showMessage(stripedTurn ? MSG_POT_STRIPED : MSG_POT_BW);
                      break;
                      // -----------------------------------------------------------------------------------------------

                      // -----------------------------------------------------------------------------------------------
                   case STATE_REPORT:
                      drawScore();
                      setState(computeNextState());
                      drawTable(false);

                      if (gameState == STATE_AIM) {
                         frameDelay = showMessage(stripedTurn ? MSG_POT_STRIPED : MSG_POT_BW);
                      } else if (gameState == STATE_CUE_RESET)
                         frameDelay = showMessage(MSG_RESETTING_CUE);
                      break;

                      // -----------------------------------------------------------------------------------------------
                   case STATE_GAME_OVER:

                      // Game over
                      showMessage(MSG_GAME_OVER);

                      setState(STATE_IDLE);
                      break;
                      // -----------------------------------------------------------------------------------------------

                   }

                }

                // serviceRepaints makes the pending paint run before the next frame starts drawing
                // into the back buffer; frameReady is true only during the sleep.
                repaint();
                serviceRepaints();
                frameReady = true;
                Thread.sleep(frameDelay);
                frameReady = false;

             }

             // After bAppThread goes false, wakes AimThread in case it is waiting, then waits for
             // it to leave its loop.
             inputThread.pauseOrResume(false);
             inputThread.join();

          } catch (Exception ex) {
          }
       }

       /**
        * Before a game starts it draws a title screen with the logo and two text lines; afterwards
        * it only copies the back buffer.
        */
       public void paint(Graphics g) {

          if (bGameStarted) {
             g.drawImage(backBuffer, ZERO_X, ZERO_Y, Graphics.TOP | Graphics.LEFT);
          } else {
             g.setColor(0xffffff);
             g.fillRect(0, 0, screenWidth, screenHeight);
             g.drawImage(logoImage, screenWidth / 2, screenHeight / 2 + 5, Graphics.HCENTER | Graphics.VCENTER);

             g.setFont(largeFont);
             g.setColor(0, 0, 0);
             g.drawString(MSG_TITLE, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);

             g.drawString(MSG_DEMO, screenWidth / 2, 2 + largeFont.getHeight() + 1, Graphics.HCENTER | Graphics.TOP);
          }
       }

       /**
        * Draws the board image, optionally the aim line and power bar, and each ball at its
        * current position; the score strip is drawn separately by drawScore.
        */
       private void drawTable(boolean bAimer) throws Exception {

          offscreenGraphics.drawImage(boardImage, ZERO_X, ZERO_Y, Graphics.TOP | Graphics.LEFT);

          // Draw angle line
          if (bAimer) {
             // Degrees times RADIANS_PER_DEGREE. fixedSin multiplies by 180 / PI_FIXED, which
             // undoes this, so fixedSin gets the aim back in degrees.
             long iAim = fixedMul(toFixed(aimAngle), RADIANS_PER_DEGREE);
             // Direction vector 100 units long; for aimAngle 180 it is about (-100, 0). The y part
             // is negated because screen y grows downward.
             long iAimX = fixedMul(toFixed(100), fixedCos(iAim));
             long iAimY = fixedMul(-toFixed(100), fixedSin(iAim));

             offscreenGraphics.setClip(ZERO_X, ZERO_Y, TABLE_WIDTH, TABLE_HEIGHT);
             offscreenGraphics.setStrokeStyle(Graphics.DOTTED);
             offscreenGraphics.setColor(0x000000);

             // Dotted line from 10 units behind the cue ball centre to 100 units ahead, clipped to
             // the table so it stays off the power bar and score strip.
             offscreenGraphics.drawLine((int) toPixels(cueBall.posX - (iAimX / 10)), (int) toPixels(cueBall.posY - (iAimY / 10)),
                     (int) toPixels(cueBall.posX + iAimX), (int) toPixels(cueBall.posY + iAimY));

             offscreenGraphics.setStrokeStyle(Graphics.SOLID);
             offscreenGraphics.setClip(ZERO_X, ZERO_Y, screenWidth, screenHeight);

             // Draw power level
             offscreenGraphics.setColor(0xffffff);
             // Power bar at y 62, just below the 60-unit table: a white strip is cleared, then a
             // black bar shotPower pixels wide is filled.
             offscreenGraphics.fillRect(ZERO_X, 62, screenWidth, 3);
             offscreenGraphics.setColor(0x000000);
             offscreenGraphics.fillRect(ZERO_X, 62, (int) shotPower, 3);
          }

          // Draw balls
          redBall1.draw(offscreenGraphics);
          redBall2.draw(offscreenGraphics);
          redBall3.draw(offscreenGraphics);
          cueBall.draw(offscreenGraphics);
          whiteBall.draw(offscreenGraphics);
          blackBall.draw(offscreenGraphics);
       }

       /**
        * Rebuilds the digits after the prefix on every call. Digits come out least significant
        * first, so each one is inserted at the start of the number by shifting the earlier ones
        * right. For -12: "2", then "12", then "-12", with scoreLen going from 8 to 11.
        */
       void drawScore() {

          int scoreLen = scoreLength;

          int absScore = Math.abs(score);
          while (absScore > 0) {
             for (int i = scoreLen; i > scoreLength; i--) {
                scoreChars[i] = scoreChars[i - 1];
             }

             int q = absScore / 10;
             scoreChars[scoreLength] = (char) ('0' + (absScore - q * 10));
             absScore = q;
             scoreLen++;
          }

          if (score < 0) {
             for (int i = scoreLen; i > scoreLength; i--) {
                scoreChars[i] = scoreChars[i - 1];
             }

             scoreChars[scoreLength] = '-';
             scoreLen++;
          } else if (score == 0) {
             // The loop writes no digits for zero, so "0" is written directly.
             scoreChars[scoreLen++] = '0';
          }

          offscreenGraphics.setColor(0xffffff);
          offscreenGraphics.fillRect(0, 67, screenWidth, smallFont.getHeight() + 1);

          offscreenGraphics.setColor(0x000000);
          offscreenGraphics.setFont(smallFont);

          // Two blanks follow the number and one is drawn with it.
          scoreChars[scoreLen] = ' ';
          scoreChars[scoreLen + 1] = ' ';
          offscreenGraphics.drawChars(scoreChars, 0, scoreLen + 1, TABLE_WIDTH / 2, 68, Graphics.HCENTER | Graphics.TOP);
       }

       /**
        * Draws the message in a white box centred on the table, over what is already in the back
        * buffer, and returns 700 for the caller to use as the next frame delay in milliseconds.
        */
       private int showMessage(String message) {

          int msg_width = smallFont.stringWidth(message);
          int msg_x = (TABLE_WIDTH - msg_width) / 2 - 3;
          int msg_y = (TABLE_HEIGHT - smallFont.getHeight()) / 2 - 2;

          offscreenGraphics.setFont(smallFont);
          offscreenGraphics.setColor(0xffffff);

          offscreenGraphics.fillRect(msg_x, msg_y, msg_width + 6, smallFont.getHeight() + 4);

          offscreenGraphics.setColor(0x000000);
          offscreenGraphics.drawString(message, TABLE_WIDTH / 2, msg_y + 2, Graphics.HCENTER | Graphics.TOP);

          return 700;
       }

       /**
        * Key callbacks only store the current game action; AimThread and the AIM state read it.
        * Releasing any key clears it, so holding LEFT keeps turning and releasing stops it.
        */
       public void keyPressed(int keyCode) {
          keyAction = getGameAction(keyCode);
       }

       public void keyRepeated(int keyCode) {
          keyAction = getGameAction(keyCode);
       }

       public void keyReleased(int keyCode) {
          keyAction = NO_KEY_ACTION;
       }

       /**
        * Fixed index order used by simulateShot: 0 cue, 1 to 3 the reds, 4 white, anything else
        * black, so 0 to 5 covers all six balls.
        */
       Ball getBall(int i) {
          switch (i) {
          case 0:
             return cueBall;
          case 1:
             return redBall1;
          case 2:
             return redBall2;
          case 3:
             return redBall3;
          case 4:
             return whiteBall;
          default:
             return blackBall;
          }
       }

       /**
        * Simulates the shot to completion and returns the number of ticks recorded. Each tick
        * handles every on-table ball in index order: pocket test, cushion clipping of the step,
        * search for the nearest ball along the path, collision or free move, friction, then
        * recording its pixel position. The loop ends when no ball still moves, the tick cap is
        * hit, or the game or app stops.
        */
       int simulateShot() throws Exception {
          int ms = 0;
          long minDist, dirX = 0, dirY = 0, diff = 0;

          try {

             boolean bStopped = false;

             bwPotCount = potCount = 0;
             firstContact = -1;

             cueBallPotted = false;

             // Impart initial ball velocity
             long iAim = fixedMul(toFixed(aimAngle), RADIANS_PER_DEGREE);
             // MAX_SPEED 14 times 65 over 100 gives 9.1 units per tick. The operands here have no
             // fraction bits, so fixedMul and fixedDiv take their whole-number paths.
             long iSpeed = fixedDiv(fixedMul(MAX_SPEED, toFixed(shotPower)), toFixed(100));

             // For aimAngle 180 the cosine is about -1 and the sine about 0, so the cue ball
             // starts near (-9.1, 0).
             setVelocity(cueBall, fixedMul(iSpeed, fixedCos(iAim)), fixedMul(-iSpeed, fixedSin(iAim)), true);

             // bStopped starts true each tick and is cleared by any ball still above
             // MIN_MOVE_SPEED after friction, or by a struck ball that already had its turn.
             while (!bStopped && bGameStarted && bAppThread) {

                bStopped = true;

                // For each ball on the table
                for (int i = 0; i < 6; i++) {
                   Ball ball = getBall(i);

                   // Off-table balls skip all physics but still get a trail entry below, which the
                   // replay uses to hide them.
                   if (ball.posX >= 0 && ball.posY >= 0) {
                      // If ball hits a pocket, crash out!
                      if ((ball.posX < POCKET_EDGE_X || ball.posX > toFixed(TABLE_WIDTH) - POCKET_EDGE_X || ball.posX > POCKET_MID_LEFT
                              && ball.posX < POCKET_MID_RIGHT) && (ball.posY < POCKET_EDGE_Y || ball.posY > toFixed(TABLE_HEIGHT) - POCKET_EDGE_Y)) {
                         // Parking at (-10, -10) and stopping the ball is what every on-table test
                         // in this code checks for.
                         ball.posY = ball.posX = -toFixed(10);
                         setVelocity(ball, 0, 0, true);

                         if (ball == blackBall || ball == whiteBall) {
                            bwPotCount++;
                         } else if (ball != cueBall) {
                            potCount++;
                         } else {
                            cueBallPotted = true;
                         }
                      }

                      // Checked again because the pocket test above may just have removed this
                      // ball.
                      if (ball.posX >= 0 && ball.posY >= 0 && ball.speed > 0) {

                         // Where is it actually going?
                         long newX = ball.velX;
                         long newY = ball.velY;
                         long currX = ball.posX + newX;

                         // Check for collision with table sides
                         long fullStepX = newX;

                         if (currX + BALL_RADIUS > toFixed(CUSHION_RIGHT)) {
                            newX = toFixed(CUSHION_RIGHT) - (ball.posX + BALL_RADIUS);
                            newY = fixedMulDiv(newX, fullStepX, newY);
                            ball.velX = -ball.velX;
                         } else if (currX - BALL_RADIUS < toFixed(CUSHION_GAP)) {
                            newX = toFixed(CUSHION_GAP) - (ball.posX - BALL_RADIUS);
                            newY = fixedMulDiv(newX, fullStepX, newY);
                            ball.velX = -ball.velX;
                         }

                         // Add Y destination
                         long fullStepY = newY;
                         long currY = ball.posY + newY;

                         if (currY + BALL_RADIUS > toFixed(CUSHION_BOTTOM)) {
                            newY = toFixed(CUSHION_BOTTOM) - (ball.posY + BALL_RADIUS);
                            newX = fixedMulDiv(newY, fullStepY, newX);
                            ball.velY = -ball.velY;
                         } else if (currY - BALL_RADIUS < toFixed(CUSHION_GAP)) {
                            newY = toFixed(CUSHION_GAP) - (ball.posY - BALL_RADIUS);
                            newX = fixedMulDiv(newY, fullStepY, newX);
                            ball.velY = -ball.velY;
                         }

                         // Line of travel
                         long cDist = fixedDistance(newX, newY);

                         // For each other ball...
                         int obstacleIdx = NO_BALL_INDEX;
                         // Starts far beyond any step on the table, so the first ball found on the
                         // path becomes the nearest.
                         minDist = toFixed(TABLE_WIDTH * 100);
                         long projection = 0;

                         if (cDist > 0) {
                            dirX = fixedDiv(newX, cDist);
                            dirY = fixedDiv(newY, cDist);
                         }

                         for (int i2 = 0; i2 < 6; i2++) {
                            if (i == i2) {
                               continue;
                            }

                            // Check against this one
                            Ball ball2 = getBall(i2);
                            if (ball2.posX < 0 || ball2.posY < 0) {
                               continue;
                            }

                            // Offset to the other centre, and its squared length
                            long dx = ball2.posX - ball.posX;
                            long dy = ball2.posY - ball.posY;

                            long distSq = fixedMul(dx, dx) + fixedMul(dy, dy);

                            // If it's outside the new position...don't bother!
                            if (cDist >= fixedSqrt(distSq) - CONTACT_DIST) {
                               // Projection of the offset onto the travel direction; zero or less
                               // means the other ball is beside or behind and cannot be hit moving
                               // forward.
                               projection = fixedMul(dirX, dx) + fixedMul(dirY, dy);

                               if (projection > 0) {

                                  // Is path clear?
                                  long contactDistSq = fixedMul(CONTACT_DIST, CONTACT_DIST);
                                  // Squared distance from the other centre to the line of travel,
                                  // by Pythagoras; under the contact distance squared, the path
                                  // passes close enough to touch.
                                  long lineDistSq = distSq - fixedMul(projection, projection);

                                  if (lineDistSq < contactDistSq) {
                                     diff = contactDistSq - lineDistSq;

                                     if (diff >= 0) {
                                        // Backing off along the path by the square root of the
                                        // difference gives where the centres are exactly
                                        // CONTACT_DIST apart. Offset (8, 3) with travel along +x:
                                        // projection 8, line distance squared 9, contact squared
                                        // 25, so contact comes 8 minus 4, 4 units along.
                                        projection -= fixedSqrt(diff);
                                        if (cDist >= projection && projection < minDist) {
                                           // Among balls reached within this step the nearest
                                           // contact wins; the stored distance is 95 percent of
                                           // it, so the ball stops just short of touching.
                                           minDist = fixedMul(projection, RESTITUTION);
                                           obstacleIdx = i2;
                                        }
                                     }

                                  }
                               }
                            }
                         }

                         // A hit moves the ball only up to the contact point and exchanges
                         // velocity along the line of centres; with no hit the whole clipped step
                         // is taken.
                         if (obstacleIdx >= 0) {

                            // Running into something...
                            Ball collidedObject = getBall(obstacleIdx);
                            // Only the first ball pair of the shot that includes the cue ball sets
                            // firstContact, whichever of the two was the mover.
                            if (firstContact < 0 && (ball == cueBall || collidedObject == cueBall)) {
                               firstContact = (ball == whiteBall || collidedObject == whiteBall || ball == blackBall || collidedObject == blackBall) ? CONTACT_BW : CONTACT_STRIPED;
                            }

                            long currDiffX = fixedMul(dirX, minDist);
                            long currDiffY = fixedMul(dirY, minDist);

                            ball.posX += currDiffX;
                            ball.posY += currDiffY;

                            // Unit normal from the struck ball's centre to this ball's centre,
                            // taken after the move.
                            long normalX = ball.posX - collidedObject.posX;
                            long normalY = ball.posY - collidedObject.posY;
                            long centreDist = fixedDistance(normalX, normalY);

                            if (centreDist > 0) {
                               normalX = fixedDiv(normalX, centreDist);
                               normalY = fixedDiv(normalY, centreDist);
                            }

                            long proj1 = fixedMul(normalX, ball.velX) + fixedMul(normalY, ball.velY);
                            long proj2 = fixedMul(normalX, collidedObject.velX) + fixedMul(normalY, collidedObject.velY);
                            // Closing speed along the normal, negative when the balls approach.
                            long closingSpeed = proj1 - proj2;

                            // IMPULSE_SCALE cancels: forceModulus is 2c over twice IMPULSE_SCALE,
                            // and the mass factors multiply it back, so this ball loses c along
                            // the normal and the other gains it. If this ball moves at -3 along
                            // the normal and the other is at rest, this ball ends at 0 and the
                            // other at -3, moving away.
                            long massFactor1 = fixedMul(IMPULSE_SCALE, normalX);
                            long massFactor2 = fixedMul(IMPULSE_SCALE, normalY);
                            long forceModulus = fixedMul(toFixed(2), closingSpeed);

                            forceModulus = fixedDiv(forceModulus, IMPULSE_SCALE + IMPULSE_SCALE);

                            // With bStop false a result at or below MIN_MOVE_SPEED is not stored,
                            // so the ball keeps its previous velocity into the friction step
                            // below.
                            setVelocity(ball, ball.velX - fixedMul(forceModulus, massFactor1), ball.velY - fixedMul(forceModulus, massFactor2), false);

                            dirX = collidedObject.velX + fixedMul(forceModulus, massFactor1);
                            dirY = collidedObject.velY + fixedMul(forceModulus, massFactor2);

                            setVelocity(collidedObject, dirX, dirY, false);
                            // A struck ball whose turn in this tick has passed keeps the shot going
                            // while it moves.
                            if (obstacleIdx < i && collidedObject.speed > 0) {
                               bStopped = false;
                            }

                         } else {
                            ball.posX += newX;
                            ball.posY += newY;
                         }

                         // Apply dampening
                         if (setVelocity(ball, fixedMul(ball.velX, FRICTION), fixedMul(ball.velY, FRICTION), true)) {
                            bStopped = false;
                         }
                      }
                   }

                   // Record the position for the replay
                   ball.trailX[ms] = (short) toPixels(ball.posX);
                   ball.trailY[ms] = (short) toPixels(ball.posY);

                }

                // Stop at MAX_STEPS ticks
                if (++ms >= MAX_STEPS) { // Just a little safety
                   return ms;
                }
             }

             // Number of ticks
             return ms;

             // Exception handler
          } catch (
          Exception e) {
             throw e;
          }
       }

       /**
        * Computes x times z divided by y; the cushion code uses it to shorten one step component
        * by the ratio of the other's clipped to full length.
        */
       long fixedMulDiv(long x, long y, long z) {
          return fixedDiv(fixedMul(x, z), y);
       }

       /**
        * Stores a ball's velocity and speed and reports whether it still moves. Above MAX_SPEED
        * the vector is scaled down keeping its direction: (12, 9) has length 15 and becomes about
        * (11.2, 8.4). At or below MIN_MOVE_SPEED it returns false and zeroes the ball only when
        * bStop is true.
        */
       boolean setVelocity(Ball ball, long X, long Y, boolean bStop) {
          long total = fixedDistance(X, Y);

          if (total > MIN_MOVE_SPEED) {
             if (total > MAX_SPEED) {
                X = fixedDiv(fixedMul(MAX_SPEED, X), total);
                Y = fixedDiv(fixedMul(MAX_SPEED, Y), total);
                total = fixedDistance(X, Y);
             }

             ball.velX = X;
             ball.velY = Y;
             ball.speed = total;
             return true;
          } else {
             if (bStop) {
                ball.speed = ball.velY = ball.velX = 0;
             }

             return false;
          }
       }

       /**
        * Length of the vector (x, y) through the fixed-point square root.
        */
       long fixedDistance(long x, long y) {
          return fixedSqrt(fixedMul(x, x) + fixedMul(y, y));
       }

       /**
        * Parks every ball at (-10, -10) first so placeAt ignores them, then sets the three reds in
        * a triangle at (26, 24), (32, 30) and (26, 36); white, black and cue stay off for
        * computeNextState to place.
        */
       void setupRack() {
          resetAllBalls();

          blackBall.posX = blackBall.posY = -toFixed(10);
          whiteBall.posX = whiteBall.posY = blackBall.posY;
          cueBall.posX = cueBall.posY = blackBall.posY;

          redBall1.posX = redBall1.posY = blackBall.posY;
          redBall2.posX = redBall2.posY = blackBall.posY;
          redBall3.posX = redBall3.posY = blackBall.posY;

          redBall2.placeAt(toFixed(26), toFixed(24));
          redBall1.placeAt(toFixed(32), toFixed(30));

          redBall3.placeAt(toFixed(26), toFixed(36));
       }

       /**
        * Picks the state after a shot or a new rack and re-spots balls. With all reds gone and
        * both white and black off, the game ends; while reds remain a potted white returns to (50,
        * 30) and a potted black to (10, 30). After the reds are gone, a single potted white or
        * black stays off.
        */
       byte computeNextState() {
          stripesCleared = (redBall1.posX < 0 || redBall1.posY < 0) && (redBall2.posX < 0 || redBall2.posY < 0) && (redBall3.posX < 0 || redBall3.posY < 0);

          boolean bWhiteOff = whiteBall.posX < 0 || whiteBall.posY < 0, bCueOff = cueBall.posX < 0 || cueBall.posY < 0;

          boolean bBlackOff = blackBall.posX < 0 || blackBall.posY < 0;

          if (stripesCleared) {
             if (bWhiteOff && bBlackOff) {
                return STATE_GAME_OVER;
             }
          } else {
             // Restore fouled ball
             if (bWhiteOff) {
                whiteBall.placeAt(toFixed(50), toFixed(30));
             }
             if (bBlackOff) {
                blackBall.placeAt(toFixed(10), toFixed(30));
             }
          }

          if (bCueOff) {
             // A potted cue ball always returns to x 70, and STATE_CUE_RESET shows a message
             // before aiming.
             cueBall.placeAt(toFixed(CUE_START_X), toFixed(30));
             return STATE_CUE_RESET;
          }

          return STATE_AIM;
       }

       /**
        * Zeroes every ball; setVelocity with (0, 0) and bStop true clears velX, velY and speed.
        */
       void resetAllBalls() {
          setVelocity(redBall1, 0, 0, true);
          setVelocity(redBall2, 0, 0, true);
          setVelocity(redBall3, 0, 0, true);

          setVelocity(whiteBall, 0, 0, true);
          setVelocity(blackBall, 0, 0, true);
          setVelocity(cueBall, 0, 0, true);
       }

       // -------------------------------------------------------------------------
       // FIXED-POINT FUNCTIONS
   
       // -------------------------------------------------------------------------

       // Precision control variables
       static int FIXED_SHIFT = 24, DECIMAL_DIGITS = 8;

       /**
        * ONE is 1.0 in fixed point; FRACTION_MASK is 2 to the 24 minus 1, the fraction bits, and
        * DECIMAL_SCALE is 10 to the power DECIMAL_DIGITS, used by parseFixed.
        */
       static long ONE = 1L << FIXED_SHIFT,
       FRACTION_MASK = 16777215L, DECIMAL_SCALE = 100000000L, SHIFT_ADJUST = 0L;

       // Predefined values used for sine and cosine of angle

       // Define PI
       static long PI_RAW = 52707178L;

       // Powers of e, e^0 to e^4
       static long[] E_POWERS = {
               ONE, 45605201L, 123967790L, 336979391L, 916004956L
       };

       static long PI_FIXED = PI_RAW,
       E_FIXED = E_POWERS[1];

       // Largest and smallest fixed point values
       static final long MAX_FIXED = 9223372036854775807L;
       static final long MIN_FIXED = -9223372036854775807L;

       // Convert to in pixel value
       static long toPixels(long fixedValue) {
          // Adds a half away from zero, then shifts out the fraction: 2.6 becomes 3.1 and then 3,
          // and -10 becomes -10.5 and then -11, because the arithmetic shift rounds down.
          return roundToDecimals(fixedValue, 0) >> FIXED_SHIFT;
       }

       // Convert to fixed point value
       static long toFixed(long intValue) {
          // Shifting left by FIXED_SHIFT multiplies a whole number by ONE.
          return intValue << FIXED_SHIFT;
       }

       // Convert decimal value to fixed point value (limit accuracy to DECIMAL_DIGITS)
       static long parseFixed(String num) {

          // Set sign, fraction, and decimal variables
          int sign = 0, decimalPos = num.indexOf('.');

          // Have negative number?
          if (num.charAt(0) == '-') {
             sign = 1;
          }

          // Without a decimal point the fraction stays "-1", which the +1 below turns into 0.
          String fraction = "-1";

          // Have decimal point?
          if (decimalPos >= 0) {

             // Get all the fractions of the number
             fraction = num.substring(decimalPos + 1, num.length());

             // Add more precision?
             while (fraction.length() < DECIMAL_DIGITS) {
                // Pads or cuts the digits after the point to exactly eight so they can be divided
                // by DECIMAL_SCALE; "2.5" gives "50000000".
                fraction = fraction + "0";
             }

             // Remove precision?
             if (fraction.length() > DECIMAL_DIGITS) {
                fraction = fraction.substring(0, DECIMAL_DIGITS);
             }
          }
          // No decimal point
          else {
             // With no point the integer part is the whole string after any sign.
             decimalPos = num.length();
          }

          long intValue = 0;

          // Get all the unit values of the number
          if (sign != decimalPos) {
             // Skipped when there are no integer digits, as in ".5" or "-.5", where the start
             // index equals the point position.
             intValue = Long.parseLong(num.substring(sign, decimalPos));
          }

          // Convert fraction
          long fractional = Long.parseLong(fraction) + 1;

          // Put back together
          long result = toFixed(intValue) + toFixed(fractional) / DECIMAL_SCALE;

          // Negative number?
          if (sign == 1) {
             result = -result;
          }

          // Return result
          return result;
       }

       // Larger of two values
       static long maxFixed(long a, long b) {
          // Used by fixedMul and fixedDiv to test both operands against the overflow bound in one
          // comparison.
          return a >= b ? a : b;
       }

       // Round to the given number of decimals
       static long roundToDecimals(long fxd, int decimals) {

          // Generate half
          long dec_length = 10;
          // dec_length ends as 10 to the power decimals plus one, so the half is 0.5 for 0
          // decimals and 0.05 for 1.
          for (int i = 0; i < decimals; i++) {
             dec_length *= 10;
          }

          // Get half
          long half = fixedDiv(5L << FIXED_SHIFT, dec_length << FIXED_SHIFT);

          // Add/subtract half
          if (fxd < 0) {
             half = -half;
          }

          // Return result
          return fxd + half;
       }

       // Integer fixed multiplication
       static long fixedMul(long a, long b) {

          // Prepare result and sign
          int resultNegative = 0, shiftCopy = FIXED_SHIFT;
          // A factor with no fraction bits is a whole number, so one plain multiply suffices;
          // otherwise both are made positive, reduced until they fit, and multiplied in integer
          // and fraction parts.
          long fractionMask = FRACTION_MASK;

          // No fraction in A?
          if ((a & fractionMask) == 0) {
             return (a >> shiftCopy) * b;
          } // No fraction in B?
          else if ((b & fractionMask) == 0) {
             return a * (b >> shiftCopy);
          }

          // Found negative number?
          if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
             resultNegative = 1;
          }

          // Convert to absolute values
          if (a < 0) {
             a = -a;
          }
          if (b < 0) {
             b = -b;
          }

          // Reduce to ensure we don't overflow
          while (maxFixed(a, b) >= (1L << (63 - shiftCopy))) {
             // Each halving of both operands drops one fraction bit from shiftCopy and the mask;
             // the result is shifted back up at the end without those low bits.
             a >>= 1;
             b >>= 1;

             fractionMask >>= 1;
             shiftCopy--;
          }

          // Calculate integer and fraction
          long result = ((((a >> shiftCopy) * (b >> shiftCopy)) << shiftCopy) + (((a & fractionMask) * (b & fractionMask)) >> shiftCopy)
                  + (((a & ~fractionMask) * (b & fractionMask)) >> shiftCopy) + (((a & fractionMask) * (b & ~fractionMask))
                  >> shiftCopy)) << (FIXED_SHIFT - shiftCopy);

          // Both operands are non-negative here, so a negative sum can only come from wrapping
          // past the long range.
          if (result < 0) {
             throw new ArithmeticException("Overflow");
          }

          // Negative result?
          if (resultNegative != 0) {
             return -result;
          }
          // Positive result
          else {
             return result;
          }
       }

       // Integer fixed division
       static long fixedDiv(long a, long b) {

          // Prepare result and sign
          int resultNegative = 0, shiftCopy = FIXED_SHIFT;

          // Find shortcuts!
          if (b == ONE) {
             // Dividing by ONE returns a as is, and a whole-number divisor uses plain long
             // division: 910 units over toFixed(100) is a divided by 100, giving 9.1.
             return a;
          } // Simple int as denominator?
          else if ((b & FRACTION_MASK) == 0) {
             return a / (b >> shiftCopy);
          }

          // Found negative number?
          if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
             resultNegative = 1;
          }

          // Convert to absolute values
          if (a < 0) {
             a = -a;
          }
          if (b < 0) {
             b = -b;
          }

          // Reduce to ensure we don't overflow
          while (maxFixed(a, b) >= (1L << (63 - shiftCopy))) {
             // Halving both keeps the ratio while making room for the left shift by shiftCopy; the
             // result is shifted back by the bits dropped.
             a >>= 1;
             b >>= 1;

             shiftCopy--;
          }

          // Shifting a left before dividing keeps shiftCopy fraction bits in the quotient. For 3
          // over 1.5 with no reduction: (3 × 2^48) ÷ (1.5 × 2^24) = 2 × 2^24, which is 2.
          long result = ((a << shiftCopy) / b) << (FIXED_SHIFT - shiftCopy);

          // Negative result?
          if (resultNegative != 0) {
             return -result;
          }
          // Positive result
          else {
             return result;
          }
       }

       // Square root using Newton-Raphson, in integer arithmetic
       static long fixedSqrtIter(long fxd, int guesses) {
          // Negative input throws; zero returns at once.
          if (fxd < 0) {
             throw new ArithmeticException("Bad Input");
          }

          if (fxd == 0) {
             return 0L;
          }

          // Initial guess
          long x = (fxd + ONE) >> 1;

          // Improve guess a few times
          for (int i = 0; i < guesses; i++) {
             // Newton step averaging the guess with fxd over the guess. For 25 the guesses run 13,
             // about 7.46, about 5.41, about 5.02, and settle at 5.
             x = (x + fixedDiv(fxd, x)) >> 1;
          }

          if (x < 0) {
             throw new ArithmeticException("Overflow");
          }

          return x;
       }

       /**
        * Always runs 24 Newton steps, with no early exit once the guess settles.
        */
       static long fixedSqrt(long fxd) {
          return fixedSqrtIter(fxd, 24);
       }

       // Sine of an angle in radians, by polynomial approximation
       static long fixedSin(long x) {

          // Convert to degrees
          x = fixedMul(x, fixedDiv(toFixed(180), PI_FIXED));
          // Java's % keeps the dividend's sign, so a negative remainder is moved up by 360: -90
          // becomes 270.
          x = x % toFixed(360);

          if (x < 0) {
             x = toFixed(360) + x;
          }

          // Adjust angle to be between -90 and 90
          if (x >= toFixed(90) && x < toFixed(270)) {
             // Folds into -90 to 90 using sin(180 - x) = sin x and sin(x - 360) = sin x: 200
             // becomes -20 and 300 becomes -60.
             x = toFixed(180) - x;
          } else if (x >= toFixed(270) && x < toFixed(360)) {
             x = -(toFixed(360) - x);
          }

          // Map [-90, 90] to [-1, 1]
          x = x / 90;

          // Taylor series of sin(x * PI / 2)
          long xSquared = fixedMul(x, x);

          // Odd polynomial evaluated by Horner's rule on x squared and multiplied by x, where x is
          // the folded angle as a fraction of 90 degrees.
          return fixedMul(fixedMul(fixedMul(fixedMul(-73190L >> SHIFT_ADJUST, xSquared)
                  + (1333581L >> SHIFT_ADJUST), xSquared) - (10836755L >> SHIFT_ADJUST), xSquared) + (26353564 >> SHIFT_ADJUST), x);
       }

       // Cosine, as the sine of PI / 2 - x
       static long fixedCos(long x) {
          // PI_FIXED / 2 times 180 / PI_FIXED is 90, so this is the sine of 90 degrees
          // minus the angle.
          return fixedSin((PI_FIXED / 2) - x);
       }

       /**
        * Aiming input thread: during STATE_AIM it polls keyAction every 50 ms and changes aimAngle
        * and shotPower on the canvas; in any other state it waits on its own monitor until
        * setState or run() calls pauseOrResume(false).
        */
       static class AimThread extends Thread {
          private final SnookerCanvas controller;

          public AimThread(SnookerCanvas controller) {
             this.controller = controller;
          }

          public void run() {
             try {

                // Step for the default case: 15 degrees with the sign of the last LEFT or RIGHT,
                // and 30 before either key has been seen.
                int angle = 30;
                int delay;

                while (controller.bAppThread) {
                   // After a wait ends, the thread still sleeps this long before its next poll.
                   delay = 250;

                   if (controller.bGameStarted) {
                      if (controller.gameState == STATE_AIM) {
                         delay = 50;
                         // LEFT and RIGHT turn the aim one degree per poll while held; UP and DOWN
                         // step power by 5 within 10 to 100. FIRE and no key do nothing here, FIRE
                         // being handled by run().
                         switch (controller.keyAction) {
                         case Canvas.LEFT:
                            angle = 15;
                            if (++controller.aimAngle >= 360) {
                               controller.aimAngle -= 360;
                            }
                            break;
                         case Canvas.RIGHT:
                            angle = -15;
                            if (--controller.aimAngle < 0) {
                               controller.aimAngle += 360;
                            }
                            break;
                         case Canvas.FIRE:
                         case NO_KEY_ACTION:
                            break;
                         case Canvas.DOWN:
                            if (controller.shotPower - 5 >= 10) {
                               controller.shotPower -= 5;
                            }
                            break;
                         case Canvas.UP:
                            if (controller.shotPower + 5 <= 100) {
                               controller.shotPower += 5;
                            }
                            break;
                         // Any other value, including 0 from a key with no game action, turns the
                         // aim by angle and wraps it back into 0 to 359.
                         default:
                            controller.aimAngle += angle;
                            if (controller.aimAngle >= 360) {
                               controller.aimAngle -= 360;
                            } else if (controller.aimAngle < 0) {
                               controller.aimAngle += 360;
                            }

                         }

                      } else {
                         // Parks the thread until the game reaches STATE_AIM; the branch below
                         // does the same before a game starts.
                         pauseOrResume(true);
                      }
                   } else {
                      pauseOrResume(true);
                   }
                   sleep(delay);
                }

                // Exception handler
             } catch (Exception e) {
             }
          }

          /**
           * Waits or notifies on this thread object; setState and run() call it with false to wake
           * the thread.
           */
          synchronized void pauseOrResume(boolean wait) {
             try {
                if (wait) {
                   // The state is checked again under this monitor, so a wake that came after
                   // the caller's check is not lost.
                   if (controller.bAppThread && !(controller.bGameStarted && controller.gameState == STATE_AIM)) {
                      wait();
                   }
                } else {
                   notify();
                }
             } catch (Exception e) {
             }
          }
       }

       /**
        * One ball: fixed-point position and per-tick velocity, the speed setVelocity stored, and
        * the per-tick pixel trail the replay draws.
        */
       class Ball {
          public Ball(int maxSteps, Image img) throws Exception {
             this.trailX = new short[maxSteps];
             this.trailY = new short[maxSteps];

             image = img;
          }

          /**
           * Puts the ball at the spot and, while it overlaps a ball on the table, tries x offsets
           * of 1, 2, 3 and more units, left side first: nX-1, nX+1, nX-2, nX+2, with y unchanged.
           */
          void placeAt(long nX, long nY) {

             long diff = 0;
             posY = nY;
             posX = nX;

             // Try and get clear space
             boolean bAlt = false;
             while (overlapsBall(redBall1) || overlapsBall(redBall2) || overlapsBall(redBall3) || overlapsBall(cueBall) || overlapsBall(whiteBall)
                     || overlapsBall(blackBall)) {
                if (bAlt = !bAlt) {
                   posX = nX - (++diff << FIXED_SHIFT);
                } else {
                   posX = nX + (diff << FIXED_SHIFT);
                }

             }
          }

          /**
           * The ball itself and any off-table ball never count, so parked balls do not block
           * placement.
           */
          private boolean overlapsBall(Ball b) {
             if (b == this || posX < 0 || posY < 0 || b.posX < 0 || b.posY < 0) {
                return false;
             } else {
                long x = posX - b.posX;
                long y = posY - b.posY;
                // Counts as overlapping when the centres are closer than the contact distance.
                return fixedMul(x, x) + fixedMul(y, y) < fixedMul(CONTACT_DIST, CONTACT_DIST);
             }
          }

          /**
           * Draws the ball at its recorded pixel position for one replay frame, skipping frames
           * where it was off the table; run() passes animFrame, the same index used for the drawn
           * position.
           */
          public void drawTrail(int i, Graphics g) {
             // Skip if outside
             if (trailX[i] >= 0 && trailY[i] >= 0) {
                g.drawImage(image, trailX[animFrame], trailY[animFrame], Graphics.VCENTER | Graphics.HCENTER);
             }
          }

          public void draw(Graphics g) {
             // Skip if outside
             if (posX < 0 || posY < 0) {
                return;
             }

             g.drawImage(image, (int) toPixels(posX), (int) toPixels(posY), Graphics.VCENTER | Graphics.HCENTER);
          }

          /**
           * posX and posY are fixed point, negative when off the table; velX and velY are the
           * per-tick step; speed is their length as last stored by setVelocity.
           */
          long posX, posY, velX, velY, speed;
          short[] trailX, trailY;
          Image image;
       }

   }
