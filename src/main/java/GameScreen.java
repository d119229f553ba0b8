/*
 * Runs one play session: render draws whatever game.subState calls for (intro, round, result
 * animation, score history with countdown, pause menu and help, reward effect, closing logos), and
 * onKey handles keys for the same subStates. The current minigame lives in state, a KeyStage built
 * by the constructor, chooseState or finishTurn. render paints it and asks isDone, while onKey
 * hands it keys through acceptKey. A round is timed from the static phaseStart, and the pause menu
 * stores pauseStartMillis so resuming can push phaseStart later by the paused time. Moves between
 * screens go through game.loadSceneAssets, whose arguments use the same numbers as the subState
 * cases here, and scores, hearts, coins and progress live in arrays on game indexed by
 * game.currentIndex.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
 // moment the current round's countdown started
 public static long phaseStart;
 public static long now;
 // moment the pause menu was opened
 public static long pauseStartMillis;
 GameCanvas game;
 int width;
 int height;
 /**
  * Highlighted pause menu entry, 0..5; onKey wraps it at both ends and render draws the bar behind
  * the matching entry.
  */
 int selection = 0;
 /**
  * Checked by drawAnimals: 4 and 6 are the only values that add animated figures over the
  * background.
  */
 public static int screenId = 0;
 
  /**
   * Source rectangles as x, y, width, height in image 0x3e, one per digit, passed to
   * SpriteUtil.drawNumber by drawStats for the score and coin counts.
   */
  int[][] smallDigitRects = new int[][]{
  //'0','1','2','3','4','5','6','7','8','9'
{0,  0,9, 9},  
{9,  0,8, 9},  
{17, 0,9, 9},  
{26, 0,9, 9},  
{35, 0,9, 9},  
{44, 0,9, 9},  
{53, 0,9, 9},  
{62, 0,9, 9},  
{71, 0,9, 9},  
{80, 0,9, 9},  
  };
  
  /**
   * Rectangles in image 0x40 passed to drawNumber for the intro number and the countdown digit;
   * rows 0 to 9 follow the digit order in the comment, and six more rows of other sizes come after
   * them.
   */
  int[][] numRegions = new int[][]{
  //'0','1','2','3','4','5','6','7','8','9'
{0,  3,12,18},  
{12, 3,11,18},  
{23, 3,13,18},  
{36, 3,13,18},  
{49, 3,13,18},  
{62, 3,12,18},  
{74, 3,12,18},  
{86, 3,12,18},  
{98, 3,12,18},  
{110,3,12,18},  
{122,0, 21,  21},
{143,1, 17,  21},
{160,0, 14,  21},
{174,0, 14,  21},
{188,3, 21,  14},
{210,3, 21,  14},
          };
          
  int[][][] characterPoses = new int[][][]{
{{0, 0, 21, 21}, {21, 4, 18, 16}, {39, 8, 12, 13}},
{{2, 25, 20, 20}, {26, 31, 14, 14}, {40, 33, 11, 11}},
{{1, 47, 21, 22}, {22, 47, 22, 22}},
{{0, 70, 20, 21}, {21, 70, 20, 20}},
{{0, 92, 22, 22}, {22, 91, 24, 23}},
{{0, 115, 22, 26}, {22, 116, 23, 25}},
{{26, 142, 25, 25}, {0, 142, 25, 25}},
  };
  
     /**
      * Four frames of the reward sprite in image 0x4a, each larger than the one before; render's
      * reward case picks one with frameCounter % 4.
      */
     int[][] animRects = new int[][]{
{98,31,23,23},
{98,0, 27,31},
{58,0, 40,41},
{0, 0, 58,55},
  };
     
  // spots where the reward animation is drawn, shuffled before each reward
      int[][] tilePositions = {
{268, 55}, {222, 55}, {311, 52}, {281, 18}, {311, 4}, {243, 18}, {193, 39}, {199, 4}, {154, 12},
{159, 55}, {107, 12}, {122, 45}, {60, 11}, {120, 219}, {83, 218}, {95, 177}, {45, 224}, {55, 180},
{298, 88}, {268, 138}, {297, 116}, {279, 180}, {238, 85}, {203, 115}, {243, 116}, {213, 144}, {235, 168},
{184, 160}, {234, 196}, {258, 224}, {213, 236}, {305, 144}, {317, 184}, {298, 219}, {253, 90}, {205, 85},
{170, 95}, {161, 132}, {195, 202}, {165, 235}, {152, 194}, {133, 166}, {116, 125}, {78, 135}, {1, 224},
{16, 187}, {40, 139}, {1, 146}, {80, 70}, {129, 90}, {98, 85}, {60, 95}, {16, 102}, {40, 60}, {78, 46},
{0, 60}, {21, 18},
 };
  
    /**
     * Set on each frame of the loss animation while image 75 is still sliding in, so the later
     * steps count their frames from the moment it stopped.
     */
    int slideEndFrame; 
    /**
     * Frame on which the last heart finished shrinking; the flying sprite's x offset grows by 7 px
     * for every frame after it.
     */
    int flyStartFrame;

    /**
     * Frames of image 75 for the loss animation: 0 to 3 cycle while it slides, 4 is shown on the
     * frame after it stops, and 5 to 8 cycle while the last heart shrinks.
     */
    int[][] slotRects = new int[][]{
{0, 0, 5, 14}, {5, 0, 9, 14}, {14, 0, 10, 14}, {24, 0, 9, 14}, {33, 0, 16, 14}, {49, 0, 26, 14},
{75, 0, 26, 14}, {101, 0, 26, 14}, {127, 0, 27, 14},
    };

    int[][][] walkFrames = new int[][][]{
{{0, 9, 20, 26}, {22, 2, 18, 33}, {42, 0, 18, 35}, {61, 3, 20, 31}, {83, 2, 18, 33}, {102, 2, 27, 33}},
{{108, 0, 21, 26}, {89, 0, 18, 33}, {69, 0, 19, 35}, {48, 0, 20, 32}, {28, 0, 18, 33}, {0, 0, 27, 33}},
{{0, 0, 26, 21}, {0, 22, 33, 18}, {0, 42, 34, 18}, {0, 61, 32, 20}, {0, 82, 33, 19}, {0, 102, 33, 27}},
    };

    int[][][] largeFrames = new int[][][]{
{{80, 0, 32, 72}, {0, 17, 40, 55}, {40, 13, 40, 59}},
{{0, 0, 32, 72}, {72, 0, 40, 55}, {32, 0, 40, 59}},
{{0, 80, 72, 32}, {0, 0, 55, 40}, {0, 40, 54, 40}},
    };

    // small digits for dates, then the marker glyphs at 10 and 11
    int[][] dateGlyphRects = new int[][]{
{0, 0, 3, 5}, {3, 0, 3, 5}, {6, 0, 4, 5}, {10, 0, 3, 5}, {13, 0, 4, 5}, {17, 0, 4, 5}, {21, 0, 3, 5},
{24, 0, 3, 5}, {27, 0, 3, 5}, {30, 0, 3, 5}, {33, 0, 4, 5}, {37, 0, 19, 5},
    };

    /**
     * subState and frameCounter as they were when the pause menu opened; resuming writes
     * savedState back, and the no answer in either confirmation dialog writes savedFrame back.
     */
    int savedState;
    int savedFrame;
    /**
     * Countdown step on the history screen; the digit drawn is 9 - stepCount, and step 9 is the
     * one whose digit slides off and ends the screen.
     */
    int stepCount;
    /**
     * x of the countdown digit, set to 240 on entry and moved left on every frame of subState 4;
     * on step 9, dropping below -40 calls restore.
     */
    int countdownX;
    /**
     * Doubles the countdown speed and makes onKey ignore keys on the history screen.
     */
    boolean fastCountdown;
    // cleared when the game was paused during a round, so that round does not count
    boolean roundValid;
    /**
     * Help page 0..5, wrapping in both directions in onKey's help case.
     */
    int pageIndex;
    /**
     * Whether the last finished round was solved; picks the win or loss animation in subState 3
     * and decides whether the shared menu bar is drawn there.
     */
    boolean lastWin;
    /**
     * The active minigame, painted in subState 1 and consulted through isDone and acceptKey in
     * subState 2.
     */
    KeyStage state;

  /**
   * Starts every counter at its first-round value and picks the minigame from game.currentIndex:
   * 0, 1 and 2 map to one kind each, 3 draws one of the three at random, and 4 clears that index's
   * score and begins with FlyingFigureScreen. Any other index leaves state at its default null.
   */
  public GameScreen(GameCanvas game, int width, int height) {
    stepCount = 0;
    countdownX = 240;
    fastCountdown = false;
    roundValid = true;
    lastWin = false;
    this.width = width;
    this.height = height;
    this.game = game;
    switch (this.game.currentIndex) {
    case 0:
     state = new FlyingFigureScreen(game, this);
      break;
    case 1:
      
      state = new CardMatchScreen(game, this);
      break;
      case 2:
 
      state = new AnimScene(game, this);
      break;
      case 3:
     
      // Index 3 mixes the three kinds; finishTurn rolls again after each reward.
      switch (this.game.randomRange(0,2)) {
      case 0:
        state = new FlyingFigureScreen(game, this);
        break;
      case 1:
        state = new CardMatchScreen(game, this);
        break;
      case 2:
        state = new AnimScene(game, this);
        break;
      }
      break;
      case 4:
        this.game.scores[this.game.currentIndex] = 0;
       state = new FlyingFigureScreen(game, this);
      break;
    }
  }

  /**
   * Paints the full-screen image 52 and then any unlocked animal overlay on top of it.
   */
  private void drawBackground(Graphics g)
  {
      SpriteUtil.drawImageAt(g,GameCanvas.images[52] , 52, 0,0, Graphics.LEFT | Graphics.TOP);
      this.drawAnimals(g);
  }
  
  /**
   * Adds two-frame overlays only when screenId is 4 with unlocks[0] set, or 6 with unlocks[1] set.
   * Each image is loaded from resources the first time it is needed and kept in GameCanvas.images;
   * a load failure is printed and drawing goes ahead.
   */
  private void drawAnimals(Graphics g)
  {
      if(screenId == 4 && this.game.unlocks[0] == 1)
      {
          try
          {
              if(GameCanvas.images[53] == null)
              {
                  GameCanvas.images[53] = Image.createImage("/res/img/bear0.png");
              }
              if(GameCanvas.images[54] == null)
              {
                  GameCanvas.images[54] = Image.createImage("/res/img/bear1.png");
              }
          }
          catch(IOException e)
          {
              e.printStackTrace();
          }
          // % binds tighter than /, so this is (frameCounter % 10) / 5: 0 when the remainder is
          // 0..4 and 1 when it is 5..9, swapping frames every five ticks. Counter 13 gives 3 / 5 =
          // 0, the first frame.
          if((this.game.frameCounter % 10/5) == 0)
          {
              SpriteUtil.drawImageAt(g,GameCanvas.images[53] , 53, 194,177, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
              SpriteUtil.drawImageAt(g,GameCanvas.images[54] , 53, 194,177, Graphics.LEFT | Graphics.TOP);
          }
      }
      else if(screenId == 6 && this.game.unlocks[1] == 1)
      {
          try
          {
              if(GameCanvas.images[55] == null)
              {
                  GameCanvas.images[55] = Image.createImage("/res/img/milk0.png");
              }
              if(GameCanvas.images[56] == null)
              {
                  GameCanvas.images[56] = Image.createImage("/res/img/milk1.png");
              }
          }
          catch(IOException e)
          {
              e.printStackTrace();
          }
          if((this.game.frameCounter % 10/5) == 0)
          {
              SpriteUtil.drawImageAt(g,GameCanvas.images[55] , 55, 225,0, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
              SpriteUtil.drawImageAt(g,GameCanvas.images[56] , 56, 224,0, Graphics.LEFT | Graphics.TOP);
          }
          
          // The second figure on screen 6 is loaded and flipped with the same five-tick rhythm.
          try
          {
              if(GameCanvas.images[57] == null)
              {
                  GameCanvas.images[57] = Image.createImage("/res/img/cow0.png");
              }
              if(GameCanvas.images[58] == null)
              {
                  GameCanvas.images[58] = Image.createImage("/res/img/cow1.png");
              }
          }
          catch(IOException e)
          {
              e.printStackTrace();
          }
          if((this.game.frameCounter % 10/5) == 0)
          {
              SpriteUtil.drawImageAt(g,GameCanvas.images[57] , 57, 36,171, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
              SpriteUtil.drawImageAt(g,GameCanvas.images[58] , 58, 38,170, Graphics.LEFT | Graphics.TOP);
          }
      }
  }
  
  /**
   * Draws the dial image 31 centred on x, y and a black hand from a pivot 3 px above that centre.
   * Angle 0 points straight up and the hand turns clockwise as the angle grows, capped at 360.
   * Traced: angle 90 becomes ag 0 and takes the else branch with gid 180; cos(180) is -1000, so tx
   * = pivotX + len, and sin(180) is 0, so ty stays at pivotY and the hand points right.
   */
  private static void drawAngleHand(Graphics g, int x, int y, int len, int angle) {
		 
	    SpriteUtil.drawImageAt(g, GameCanvas.images[31], 31, x, y, Graphics.HCENTER | Graphics.VCENTER);
	   
	    int ag = angle;
	    
	    if(ag > 360)
	    	ag = 360;
	    int pivotX = x;
	    int pivotY = y - 3;
	    int tx = pivotX;
		int ty = pivotY;
		// Subtracting 90 makes 0 the top of the dial. The first branch covers ag 90..270 directly
		// and the else branch mirrors the rest through 180 - ag, which, for inputs 0..360, keeps
		// every sine and cosine argument inside the 0..360 that sinThousandths folds.
		ag = ag-90;
		if(90 <= ag && ag<= 270){
			tx = pivotX + cosThousandths(ag) * len / 1000;
			ty = pivotY + sinThousandths(ag) * len / 1000;
		}else{
			int gid = 180-ag;
			tx = pivotX - cosThousandths(gid) * len / 1000;
			ty = pivotY + sinThousandths(gid) * len / 1000;
		}
	    g.setColor(0);
	    g.drawLine(pivotX, pivotY, tx, ty);
	}
  
  /**
   * Marks the current minigame kind as played: phase 0 and 1 use playedOnce slots 0 and 1, and
   * phase 2 uses slot 2 + mode for modes 0..5. Each slot stops at 1, and render shows the matching
   * hint only while its slot is below 1, so a hint disappears after the first finished round of
   * that kind.
   */
  private void countAchievement()
  {
      switch(KeyStage.phase)
      {
          case 0:
          {
              if(GameCanvas.playedOnce[0] < 1)
              {
                  GameCanvas.playedOnce[0]++;
              }
          }
          break;
          
           case 1:
          {
              if(GameCanvas.playedOnce[1] < 1)
              {
                  GameCanvas.playedOnce[1]++;
              }
          }
          break;
          
          case 2:
          {
              switch(KeyStage.mode)
              {
                  case 0:
                  {
                      if(GameCanvas.playedOnce[2] < 1)
                      {
                          GameCanvas.playedOnce[2]++;
                      }
                  }
                  break;
                  case 1:
                  {
                      if(GameCanvas.playedOnce[3] < 1)
                      {
                          GameCanvas.playedOnce[3]++;
                      }
                  }
                  break;
                  case 2:
                  {
                      if(GameCanvas.playedOnce[4] < 1)
                      {
                          GameCanvas.playedOnce[4]++;
                      }
                  }
                  break;
                  case 3:
                  {
                      if(GameCanvas.playedOnce[5] < 1)
                      {
                          GameCanvas.playedOnce[5]++;
                      }
                  }
                  break;
                  case 4:
                  {
                      if(GameCanvas.playedOnce[6] < 1)
                      {
                          GameCanvas.playedOnce[6]++;
                      }
                  }
                  break;
                  case 5:
                  {
                      if(GameCanvas.playedOnce[7] < 1)
                      {
                          GameCanvas.playedOnce[7]++;
                      }
                  }
                  break;
              }
          }
        
          break;
      }
      
  }
  
  /**
   * Draws one frame for the current game.subState, then adds overlays shared by several states:
   * the first-time hint, the voided-round notice, the pause notice and the menu bar. Several
   * branches also change scores, hearts or the screen, so the outcome of a round is decided here
   * as well as in onKey.
   */
  public final void render(Graphics g) {
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, width, height);

    switch (game.subState) {
    case 0:
      // The intro shows for 45 frames; at frame 31 the icons are reset, scene 1 is loaded and the
      // minigame is chosen and prepared.
      if (game.frameCounter < 45) {
         SpriteUtil.drawImageRegion(g, GameCanvas.images[30], 30, 0, 0, 72, 240,
                0, 0,3,0);
         SpriteUtil.drawImageRegion(g, GameCanvas.images[30], 30, 72,
                 0, 72,240, width,
                 0,2,0);
        SpriteUtil.drawImageAt(g, GameCanvas.images[51], 51, width/2,height, Graphics.HCENTER | Graphics.BOTTOM);
         SpriteUtil.drawImageAt(g,GameCanvas.images[0x59 +(game.frameCounter/0x8)], 0x59 + game.frameCounter/4, width/2,height/2,Graphics.HCENTER | Graphics.VCENTER);
        SpriteUtil.drawImageAt(g, GameCanvas.images[0x3c], 0x3c, width/2,0x28, Graphics.HCENTER | Graphics.VCENTER);
        // Index 4 shows animTimer where the other indices show their progress level.
        if (game.currentIndex == 4) {
          SpriteUtil.drawNumber(g, GameCanvas.images[0x40], 0x40, numRegions, width/2, 
              0x28, 4, game.animTimer);
        } else {
          SpriteUtil.drawNumber(g, GameCanvas.images[0x40], 0x40, numRegions, width/2,
               0x28, 4, game.progress[game.currentIndex]);
        }
        
        if (game.frameCounter == 31) {
          GameCanvas.setSelectedIcon(0, 0);
          GameCanvas.setSelectedIcon(1, 9999);
          this.game.loadSceneAssets(1);
          this.chooseState();
          this.state.prepare();
        }
      }
      break;
    // Substate 8 draws the same scene without the minigame; the win branch renders it into
    // game.backGraphics as the still background for the reward effect.
    case 1:
    case 8:
      drawBackground(g);
      drawStats(g);
      if (game.subState == 1) {
        state.paint(g);
      }
      break;
    case 2:
    {
      drawBackground(g);
      
      // The dial completes in 2000 ms for index 3 and 3600 ms otherwise. With 1800 ms elapsed on a
      // 3600 ms round the angle is 1800 * 360 / 3600 = 180, the hand pointing down.
      long c = System.currentTimeMillis();
      long angle;
      if (game.currentIndex == 3) {
        angle = (c - phaseStart) * 360L / 2000L;
      } else {
        angle = (c - phaseStart) * 360L / 3600L;
      }
      
      drawAngleHand(g, (width - 50) / 2, height / 2 - 10, 20, (int)angle);

      drawStats(g); 
      // Time out: the score drops by 2 but not below 0, a heart is spent, the score is recorded
      // and scene 3 runs the loss animation.
      if(angle >= 360){
        lastWin = false;
        roundValid = true;
        game.scores[game.currentIndex] -= 2;
        if(game.scores[game.currentIndex] < 0){
          game.scores[game.currentIndex] = 0;
        }
        if(roundValid){
          game.heartCount--;
        }else{
          roundValid  = true;
        }
        game.recordScore();
        this.game.loadSceneAssets(3);
        countAchievement();  
      }
      
      // Solved: modePoints grows by progress + 1, so progress 2 adds 3. The point is given only if
      // the round was not paused; a paused round just sets roundValid back for the next one.
      if (angle < 360 && state.isDone()) {
        lastWin = true;
        game.modePoints[game.currentIndex] += game.progress[game.currentIndex] + 1;
        if (roundValid) {
          game.scores[game.currentIndex]++;
        } else {
          roundValid = true;
        }
        
        countAchievement();
        this.game.loadSceneAssets(3);
        game.recordScore();
      }
      break;
    }
    case 3:
      drawBackground(g);
      
      // Win animation: three poses of image 0x45 over frames 1 to 9, then the next round is set up
      // from frame 10.
      if (lastWin) {
                if (game.frameCounter == 1) {
                 SpriteUtil.drawImageRegion(g, GameCanvas.images[0x45], 0x45, 0, 20,37, 21,
                 (width/2) - 50, (height/2) + 13,3,4);
                } else if (game.frameCounter == 2) {
                  SpriteUtil.drawImageRegion(g, GameCanvas.images[0x45], 0x45, 0, 0,37,41,
                      (width/2) - 50, height/2,3,4);
                } else if (game.frameCounter < 10){
                 SpriteUtil.drawImageRegion(g, GameCanvas.images[0x45], 0x45, 38, 0,42,41, 
                    (width/2) - 50, height/2,3,4);
                }
          if (game.frameCounter >= 10) {
            // every fourth point grants a reward round
            if (game.scores[game.currentIndex] % 4 == 0 && game.scores[game.currentIndex] != 0 && game.progress[game.currentIndex] < game.scores[game.currentIndex] / 4) {
              
            // Example: score 8 with progress 1 passes, since 1 < 8 / 4 = 2; after the reward
            // progress is 2 and score 8 no longer qualifies. Before the reward starts, the scene
            // is drawn once as subState 8 into the back buffer, and 30 random swaps reorder
            // tilePositions.
            game.subState = 8;
            render(game.backGraphics);
            for (int i = 0; i < 30; i++) {
                int a = game.randomRange(0, 56);
                int b = game.randomRange(0, 56);
                int n[] = tilePositions[a];
                tilePositions[a] = tilePositions[b];
                tilePositions[b] = n;
            }
            GameCanvas.setSelectedIcon(0, 3);
            GameCanvas.setSelectedIcon(1, 9999);
            this.game.loadSceneAssets(6);
            // A reward round pays 16 coins per progress level and a plain win pays 8, using the
            // level before any increment.
            game.coins += game.progress[game.currentIndex] * 16;
            if (game.currentIndex == 4) {
                game.animTimer++;
            } else {
                game.progress[game.currentIndex]++;
            }
        } else {
                game.coins += game.progress[game.currentIndex] * 8;
                 game.loadSceneAssets(1);
            }
                   // The next minigame is chosen and prepared on both paths; chooseState only
                   // replaces state for index 4, so other indices reuse the current object.
                   chooseState();
          state.prepare();
                   
                }
      } else {
        // Loss animation; image 0x45 is drawn 1 px further right on odd frames, making it shake.
        int padding = (width / 30);
          SpriteUtil.drawImageRegion(g, GameCanvas.images[0x45], 0x45, 80, 0, 35,34,
          ((width/2)+game.frameCounter % 2) - 50, 
          height/2,3,4);
        // The menu bar is drawn here, under the hearts, because the shared menu bar call at the
        // end of render skips this branch after frame 1.
        game.drawMenuBar(g, height - game.layout[6][3]);
        if (roundValid) {
        // Hearts start so that four slots are centred: startX is half the width minus two slot
        // widths, each slot being the heart width layout[3][2] plus padding.
        int startX = ((width/2) - ((game.layout[3][2] + padding) * 2));
        
        int counter = 0;

        // Step 1: image 75 enters at the right edge and moves left 5 px per frame while it is
        // still right of the end of the heart row. heartCount + 1 hearts are drawn because
        // heartCount was already lowered, and slideEndFrame follows the current frame.
        if (startX + (game.heartCount + 1) * (game.layout[3][2] + padding) < width - (game.layout[6][2]/2) - (game.frameCounter * 5))
        {
             SpriteUtil.drawSprite(g, GameCanvas.images[75], 75,
        		 slotRects[game.frameCounter % 4], 
                     width - (game.layout[6][2]/2) - (game.frameCounter * 5),
                     height - game.layout[6][3] + 2,4,0);
             slideEndFrame = game.frameCounter;
            for(counter = 0; counter < game.heartCount + 1; counter++) {
                SpriteUtil.drawSprite(g, GameCanvas.images[0x56], 0x56, game.layout[3],
                        startX + counter * (game.layout[3][2] + padding),
                        height - (game.layout[6][3]),3,0);
            }  
        }
         else if (slideEndFrame + 1 == game.frameCounter)
        {
              SpriteUtil.drawSprite(g, GameCanvas.images[75], 75,
        		 slotRects[4], 
                     startX + ((game.heartCount + 1) * (game.layout[3][2] + padding)),
                     height - game.layout[6][3] + 2,4,0);
            for(counter = 0; counter < game.heartCount + 1; counter++) {
                SpriteUtil.drawSprite(g, GameCanvas.images[0x56], 0x56, game.layout[3],
                        startX + counter * (game.layout[3][2] + padding),
                        height - (game.layout[6][3]),3,0);
            }  
        }
        else if (slideEndFrame + 13 > game.frameCounter)
        {
            if (slideEndFrame + 1 != game.frameCounter && !game.dirty)
            {
                game.sound.play(5, false);
                game.dirty = true;
            }
          for(counter = 0; counter < game.heartCount + 1; counter++) {
              
                if (counter == game.heartCount)
                {
                    SpriteUtil.drawImageRegion(g, GameCanvas.images[0x56], 0x56, game.layout[3][0],
                            game.layout[3][1] + (game.frameCounter - slideEndFrame) * 2,  game.layout[3][2],
                            game.layout[3][3] - (game.frameCounter - slideEndFrame) * 2, 
                            startX + counter * (game.layout[3][2] + padding),
                            height - (game.layout[6][3]) + (game.frameCounter - slideEndFrame) * 2,3,0);
                }
                else
                {
                    SpriteUtil.drawSprite(g, GameCanvas.images[0x56], 0x56, game.layout[3],
                            startX + counter * (game.layout[3][2] + padding),
                            height - (game.layout[6][3]),3,0);
                }
            } 
            SpriteUtil.drawSprite(g, GameCanvas.images[75], 75,
            		slotRects[game.frameCounter % 4 + 5], 
                    startX + ((game.heartCount + 1) * (game.layout[3][2] + padding)) - padding / 2,
                    height - game.layout[6][3] + 2,4,0);
        // Updated on every frame of this step, so it ends holding the last one.
        flyStartFrame = game.frameCounter;
        }
        else if (210 > 90 + (game.heartCount + 1) * 30 - 13 + (game.frameCounter - flyStartFrame) * 7)
        {
            SpriteUtil.drawSprite(g, GameCanvas.images[0x57], 0x57,  
            game.glyphRects[2 + (game.frameCounter % 4)],
             startX + (game.heartCount + 1) * (game.layout[3][2] + padding) + (game.frameCounter - flyStartFrame) * 7,
                    height - game.layout[6][3] + 2,4,0);
            for(counter = 0; counter < game.heartCount; counter++) {
                SpriteUtil.drawSprite(g, GameCanvas.images[0x56], 0x56, game.layout[3],
                        startX + counter * (game.layout[3][2] + padding),
                        height - (game.layout[6][3]),3,0);
            }
        }
         else
        {
            if(game.heartCount <= 0)
            {
                game.loadSceneAssets(4);
                stepCount = 0;
                countdownX = 240;
                fastCountdown = false;
            }
            else
            {
                           game.loadSceneAssets(1);
                          
            chooseState();
          state.prepare();
            }
            game.dirty = false;
        }
       }
       else if (game.frameCounter - flyStartFrame > 8) {
           if(game.heartCount <= 0)
            {
                game.loadSceneAssets(4);
                stepCount = 0;
                countdownX = 240;
                fastCountdown = false;
            }
            else{
           game.loadSceneAssets(1);
          
            chooseState();
          state.prepare();
            }
      }
    }  
    
    // Stats are drawn over both the win and the loss animation.
    drawStats(g);
      break;
    case 4:
      {
        // The history screen clears a fixed 240 by 320 area rather than width by height.
        g.setColor(255,255,255);
        g.fillRect(0,0,240,320);
        // Slides the countdown digit left 20 px per frame, or 40 px when fastCountdown is
        // set.
        if (fastCountdown) {
          countdownX -= 40;
        } else {
          countdownX -= 20;
        }
        // Last step: once the digit is left of x 120 only the digit, sound 4 near the centre and
        // the two glyphs are drawn, skipping the chart; restore ends the screen when x drops below
        // -40.
        if (stepCount == 9 && countdownX < 120) {
          SpriteUtil.drawNumber(g, GameCanvas.images[0x40], 0x40, numRegions, countdownX, height/2, 4, 9 - stepCount);
            if (countdownX < 140 && countdownX > 110) {
                game.sound.play(0x4, false);
            } 
            if (countdownX < 140 && countdownX > 60) {
            SpriteUtil.drawSprite(g, GameCanvas.images[0x57], 0x57,  game.glyphRects[7], 
            		countdownX - 12, height/2 - 14,4,0);
            }
          SpriteUtil.drawSprite(g, GameCanvas.images[0x57], 0x57,  game.glyphRects[0], 
          countdownX - 8, height/2,4,0);
          if (countdownX < -40) {
            restore();
          }
          break;
        }
         g.setColor(255,0,0);
         // graph of the last five results
         int max = 0, min = 999999999;
          for (int i=0; i<5; i++) {
            if (max < game.history[game.currentIndex][i][2]) {
              max = game.history[game.currentIndex][i][2];
            }
            if (min > game.history[game.currentIndex][i][2]) {
              min = game.history[game.currentIndex][i][2];
            }
          }
          // The chart area is 165 px wide and centred; points are 33 px apart starting 21 px in.
          // With width 240, startX is 37 and the points land at x 58, 91, 124, 157 and 190.
          int startX = (width - 165)/2;
          int startY = (height - 15 - 40  - game.layout[6][3]) - 5;
          // Maps the min..max spread onto about 60 px. The offset is (v - min)*1000/yScale,
          // roughly (v - min)*60/(max - min). With min 0 and max 30, yScale is 500 and a value
          // of 15 sits 30 px above the lowest point. Equal values give 0, which is forced to 1 so
          // the division below cannot fail.
          int yScale = (max - min) * 1000 / 60;
          int chartPoints[][] = new int[5][2];
            if (yScale == 0) {
              yScale = 1;
            } 
            for (int i=0; i<5; i++) {
              chartPoints[i][0] =11 + startX + 10 + i*11+i * 11 * 2;
              // Higher values sit higher: the lowest value sits 46 px above startY and the scaled
              // offset is subtracted from that.
              chartPoints[i][1] =-11 + (startY- 35) -((game.history[game.currentIndex][i][2] - min) * 1000 / yScale);
              g.drawRect(chartPoints[i][0] - 1, chartPoints[i][1] - 1, 2, 2);
              int date[] = new int[2];
              game.getDate(date);
              // Entries whose first two fields equal the two values getDate fills in get glyph 11
              // alone; the others get glyph 10 with those two fields drawn as small numbers on
              // either side of the point.
              if (game.history[game.currentIndex][i][0] == date[0]  && 
                  game.history[game.currentIndex][i][1] == date[1]) {
                SpriteUtil.drawSprite(g, GameCanvas.images[0x26], 38, dateGlyphRects[11], 
                    chartPoints[i][0],  
                    chartPoints[i][1] + 5, 4,0);
              } else {
                SpriteUtil.drawSprite(g, GameCanvas.images[0x26], 38, dateGlyphRects[10], 
                chartPoints[i][0],  
                chartPoints[i][1] + 5, 4,0);
                SpriteUtil.drawNumber(g, GameCanvas.images[0x26], 38,
                    dateGlyphRects, 
                    chartPoints[i][0] - 4,  
                    chartPoints[i][1] + 5, 2, game.history[game.currentIndex][i][0]);
                SpriteUtil.drawNumber(g, GameCanvas.images[0x26], 38, 
                    dateGlyphRects,
                    chartPoints[i][0] + 4,  
                    chartPoints[i][1] + 5, 3, game.history[game.currentIndex][i][1]);
              }
            }
           // Four segments join the five points in order.
           for (int i=0;i<4; i++) {
             g.drawLine(chartPoints[i][0], chartPoints[i][1], chartPoints[i + 1][0], chartPoints[i + 1][1]);
           }
          g.setColor(0, 0, 0);
          game.drawTextCentered(game.getText(Texts.historyTitle), width/2, 20, Texts.font);
          String a = game.getText(Texts.scoreLabel) + 
              game.scores[game.currentIndex];
          
          game.drawTextCentered(a, width/2, height - 60, Texts.font);
          SpriteUtil.drawSprite(g, GameCanvas.images[0x57], 0x57,  
          game.glyphRects[2 + (game.frameCounter % 4)], 
          width/2, height/2 + 12,4,0);
          
        // Before the last step the digit alternates between 40 px above and 30 px below the
        // centre, above on even steps; on step 9 it is centred.
        if(stepCount == 9) {
          
          SpriteUtil.drawNumber(g, GameCanvas.images[0x40], 0x40, numRegions, countdownX, height/2, 4, 9 - stepCount);
         } else {
          
          SpriteUtil.drawNumber(g, GameCanvas.images[0x40], 0x40, numRegions,countdownX, height/2 - 40 + ((stepCount % 2) * 70), 4, 9 - stepCount);
        
        }
      }
      break;
    case 5:
    case 9:
    case 10:
    case 38:
      drawBackground(g);
      // Help view: paints white over the background and leaves the case before the menu is drawn.
      if (game.subState == 38) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        game.drawPanel(g, 0, 1, width - 1, 16, true);
        drawText(game.getText(Texts.gameTitle), width >> 1, 6, 1);
        // Pages 0 to 3 take text helpPage + pageIndex under category 0, page 4 takes helpExtraPage
        // + 2 under category 1, and page 5 shows helpLastPage under category 2.
        if (pageIndex < 4) {
          drawText("[" + game.getText(Texts.helpCategory) + "]", width >> 1, 25, 1);
          drawText(game.getText(Texts.helpPage + pageIndex), width >> 1, 42, 1);
        } else if (pageIndex == 4) {
          drawText("[" + game.getText(Texts.helpCategory + 1) + "]", width >> 1, 25, 1);
          drawText(game.getText(Texts.helpExtraPage + (pageIndex - 2)), width >> 1, 42, 1);
        } else {
          drawText("[" + game.getText(Texts.helpCategory + 2) + "]", width >> 1, 25, 1);
          drawText(game.getText(Texts.helpLastPage), width >> 1, 42, 1);
        }
        drawText("<<      " + (pageIndex + 1) + "/6      >>", width >> 1, height - 30, 1);
        break;
      }
      // Pause menu, shared by 5, 9 and 10; 9 and 10 add their confirmation panel on top of it.
      game.drawPanel(g, 0, 1, width - 1, 16, true);
      drawText(game.getText(Texts.gameTitle), width >> 1, 6, 1);
      game.drawPanel(g, (width - 140) / 2 - 2, (height - 140) / 2 - 2, 144, 144, true);
      // With cheatEnabled the top line shows whether SpriteUtil.enabled is on, which key 109
      // toggles in onKey.
      if (game.cheatEnabled) {
        if (SpriteUtil.enabled) {
          drawText("0 CHEAT!", width / 2, (height - 130) / 2 + 10 - 12, 1);
        } else {
          drawText("0 NOT CHEAT!", width / 2, (height - 130) / 2 + 10 - 12, 1);
        }
      }
      // Six entries matching selection 0..5 in onKey. Entry 1 shows OFF when soundLevel is 0, and
      // entry 2 shows the vibration setting.
      for (int i = 0; i < 6; i++) {
        if (selection == i) {
          // The selected entry gets a filled bar across the 140 px panel interior, starting 3 px
          // above its text.
          g.fillRect((width - 140) / 2, (height - 124) / 2 + 10 + i * 20 - 1, 140, 14);
        }
        String s = game.getText(Texts.menuItem + i);
        if (i == 1) {
          if (GameCanvas.soundLevel == 0) {
            s = s + ":OFF ";
          } else {
            s = s + ":ON";
          }
        }
        if (i == 2) {
          if (game.vibrateEnabled) {
            s = s + ":ON";
          } else {
            s = s + ":OFF";
          }
        }
        drawText(s, width / 2, (height - 124) / 2 + 12 + i * 20, 1);
      }
      if (game.subState == 10) {
        game.drawPanel(g, (width - 240) / 2, height / 2 - 20, 240, 40, true);
        g.setColor(0);
        drawText(game.getText(Texts.exitConfirm), width / 2, height / 2 - 6, 1);
      }
      if (game.subState == 9) {
        game.drawPanel(g, (width - 240) / 2, height / 2 - 20, 240, 40, true);
        g.setColor(0);
        drawText(game.getText(Texts.menuConfirm), width / 2, height / 2 - 10, 1);
      }
      break;
    case 6:
      // Reward effect: for 60 frames it draws into game.backBuffer, which nothing here clears, so
      // the sprites build up over the scene captured as subState 8. Each block of four frames
      // places four sprites on four consecutive tilePositions, cycling animRects by frame. Frames
      // 0 to 3 use spots 0 to 3, and frames 56 to 59 use 56, 57, 58 and 59 mod 57, that is 56, 0,
      // 1 and 2.
      if (game.frameCounter < 60)
      {
        // The animal overlay is added to the back buffer once, on frame 1.
        if (game.frameCounter == 1) {
          drawAnimals(game.backGraphics); 
        }
          SpriteUtil.drawSprite(game.backGraphics, GameCanvas.images[0x4a], 0x4a, 
              animRects[game.frameCounter % 4], 
              tilePositions[((game.frameCounter/4)*4) % 57][0], 
              tilePositions[((game.frameCounter/4)*4) % 57][1], 4, 4);
       SpriteUtil.drawSprite(game.backGraphics, GameCanvas.images[0x4a], 0x4a, 
            animRects[game.frameCounter % 4], 
              tilePositions[((game.frameCounter/4)*4 + 1) % 57][0], 
              tilePositions[((game.frameCounter/4)*4 + 1) % 57][1], 4, 4);
       SpriteUtil.drawSprite(game.backGraphics, GameCanvas.images[0x4a], 0x4a, 
            animRects[game.frameCounter % 4], 
              tilePositions[((game.frameCounter/4)*4 + 2) % 57][0], 
              tilePositions[((game.frameCounter/4)*4 + 2) % 57][1], 4, 4);
       SpriteUtil.drawSprite(game.backGraphics, GameCanvas.images[0x4a], 0x4a, 
            animRects[game.frameCounter % 4], 
              tilePositions[((game.frameCounter/4)*4 + 3) % 57][0], 
              tilePositions[((game.frameCounter/4)*4 + 3) % 57][1], 4, 4);
      }
      else
        {
      // From frame 60 finishTurn ends the reward; the buffer is still copied to the screen on that
      // frame.
      finishTurn();
        }
      SpriteUtil.drawImageAt(g, game.backBuffer, 9999, 0, 0, Graphics.LEFT | Graphics.TOP);
      break;
    // Closing screen: two centred images on black for 20 frames, then the MIDlet is destroyed.
    case 37:
      g.setColor(0x000000);
      g.fillRect(0, 0, width, height);
      SpriteUtil.drawImageAt(g, GameCanvas.images[0x00], 
              0x00, width/2, height/2 - 20, Graphics.HCENTER | Graphics.TOP);
          
          SpriteUtil.drawImageAt(g,GameCanvas.images[0x01],0x01, width/2, height - 5, Graphics.HCENTER | Graphics.BOTTOM);
      if(game.frameCounter >= 20){
        game.midlet.notifyDestroyed();
      }
      break;
    }
    
    // First-time hints: subState 1 shows the intro text and subState 2 the play text for the
    // current phase or mode, only until countAchievement raises the matching playedOnce slot to 1.
    // All six modes share one play text.
    String str = null;
    if(game.subState == 1)
    {
        switch(KeyStage.phase)
        {
            case 0:
            {
                if(GameCanvas.playedOnce[0] < 1)
                {
                    str = game.getText(Texts.introHintType0);
                }
            }
        
            break;
            case 1:
            {
                if(GameCanvas.playedOnce[1] < 1)
                {
                    str = game.getText(Texts.introHintType1);
                }
            }
        
            break;
            case 2:
            {
                switch(KeyStage.mode)
                {
                    case 0:
                    {
                        if(GameCanvas.playedOnce[2] < 1)
                        {
                            str = game.getText(Texts.introHintMode0);
                        }
                    }
                    break;
                    case 1:
                    {
                        if(GameCanvas.playedOnce[3] < 1)
                        {
                            str = game.getText(Texts.introHintMode1);
                        }
                    }
                    break;
                    case 2:
                    {
                        if(GameCanvas.playedOnce[4] < 1)
                        {
                            str = game.getText(Texts.introHintMode2);
                        }
                    }
                    break;
                    case 3:
                    {
                        if(GameCanvas.playedOnce[5] < 1)
                        {
                            str = game.getText(Texts.introHintMode3);
                        }
                    }
                    break;
                    case 4:
                    {
                        if(GameCanvas.playedOnce[6] < 1)
                        {
                            str = game.getText(Texts.introHintMode4);
                        }
                    }
                    break;
                    case 5:
                    {
                        if(GameCanvas.playedOnce[7] < 1)
                        {
                            str = game.getText(Texts.introHintMode5);
                        }
                    }
                    break;
                }
            }
            break;
        }
    }
    
    if(game.subState == 2)
    {
        switch(KeyStage.phase)
        {
            case 0:
            {
                if(GameCanvas.playedOnce[0] < 1)
                {
                    str = game.getText(Texts.playHintType0);
                }
            }
        
            break;
            case 1:
            {
                if(GameCanvas.playedOnce[1] < 1)
                {
                    str = game.getText(Texts.playHintType1);
                }
            }
        
            break;
            case 2:
            {
                switch(KeyStage.mode)
                {
                    case 0:
                    {
                        if(GameCanvas.playedOnce[2] < 1)
                        {
                            str = game.getText(Texts.playHintMode);
                        }
                    }
                    break;
                    case 1:
                    {
                        if(GameCanvas.playedOnce[3] < 1)
                        {
                            str = game.getText(Texts.playHintMode);
                        }
                    }
                    break;
                    case 2:
                    {
                        if(GameCanvas.playedOnce[4] < 1)
                        {
                            str = game.getText(Texts.playHintMode);
                        }
                    }
                    break;
                    case 3:
                    {
                        if(GameCanvas.playedOnce[5] < 1)
                        {
                            str = game.getText(Texts.playHintMode);
                        }
                    }
                    break;
                    case 4:
                    {
                        if(GameCanvas.playedOnce[6] < 1)
                        {
                            str = game.getText(Texts.playHintMode);
                        }
                    }
                    break;
                    case 5:
                    {
                        if(GameCanvas.playedOnce[7] < 1)
                        {
                            str = game.getText(Texts.playHintMode);
                        }
                    }
                    break;
                }
            }
            break;
        }
    }
    
    // The hint sits in a 32 px panel just above the menu bar.
    if(str != null)
    {
        drawPanel(g, 5, (height - game.layout[6][3]) - 32, width - 10, 32, true);
        drawText(str, width/2, (height - game.layout[6][3]) - 27, 1);
    }
    
    // A voided round keeps a notice above the menu bar on every screen except the pause menu and
    // its two dialogs.
    if(!roundValid && game.subState != 5 && 
    		game.subState != 9 && game.subState != 10)
    {
        drawPanel(g, 5, (height - game.layout[6][3]) - 15, width - 10, 15, true);
        drawText(game.getText(Texts.pauseNotice), width/2, ((height - game.layout[6][3]) - 15) + 2, 1);
    }
    
    // Pausing during subState 1 or 2 voids the current round by clearing roundValid, so a later
    // win adds no score point and only resets roundValid for the next round.
    if(game.paused)
    {
        if(game.subState == 1 || game.subState == 2)
        {
            drawPanel(g, 5, height - 61, width - 10, 40, true);
            g.setColor(0);
            drawText(game.getText(Texts.pauseNotice), width/2, height - 50, 1);
            
            roundValid = false;
        }
        
        g.setColor(255, 0, 0);
        game.drawTextCentered(game.getText(Texts.gameTitle), width/2, height/2, Texts.font);
    }
    
    // The menu bar is skipped on the closing screen and, after frame 1 of the loss animation,
    // where that branch draws it under the hearts itself.
    if(game.subState != 37 && 
    		(game.subState != 3 || lastWin || game.frameCounter < 2))
    {
        game.drawMenuBar(g, height - game.layout[6][3]);
    }
    
  }

  /**
   * Only index 4 changes minigames here, by score: up to 7 FlyingFigureScreen, 8 and 9
   * CardMatchScreen, 10 to 17 AnimScene, 18 and 19 FlyingFigureScreen. Above 19, and for every
   * other index, the existing object is reused.
   */
  private void chooseState() {
    if (game.currentIndex == 4) {
      if ( game.scores[game.currentIndex] <= 3) {
        state = new FlyingFigureScreen(game, this);
      } else  if ( game.scores[game.currentIndex] <= 7) {
        state = new FlyingFigureScreen(game, this);
      } else if ( game.scores[game.currentIndex] <= 9) {
        state = new CardMatchScreen(game, this);
      } else if ( game.scores[game.currentIndex] <= 17) {
        state = new AnimScene(game, this);
      } else if ( game.scores[game.currentIndex] <= 19) {
        state = new FlyingFigureScreen(game, this);
      } 
    }
  }

  /**
   * Fills the rectangle with tiles of image 0x58 when flag is set, clipped to the panel, then
   * draws a two-colour border. One extra tile per row and column covers the remainder: w 100 with
   * a 16 px tile gives 100 / 16 = 6, so 7 tiles span 112 px and the clip trims them. The clip is
   * then set to the whole screen, replacing any clip set before the call.
   */
  private void drawPanel(Graphics g, int x,int y,int w,int h,
      boolean flag) {
    if (flag) {
      g.setClip(x, y, w, h);
      int imgW = w / GameCanvas.images[0x58].getWidth();
      int imgH = h / GameCanvas.images[0x58].getHeight();
      
      for (int i=0; i<(imgW + 1); i++) {
        for (int j=0; j<(imgH + 1); j++) {
          SpriteUtil.drawImageAt(g, GameCanvas.images[0x58], 0x58,
                  x + i * GameCanvas.images[0x58].getWidth(),
                  y + j * GameCanvas.images[0x58].getHeight(), Graphics.LEFT | Graphics.TOP);
        }
      }
    }
    g.setClip(0, 0, width,height);
    g.setColor(0x986848);
    g.drawRect(x, y, w, h);
    g.setColor(0xe8c000);
    g.drawRect(x + 1, y + 1, w -2, h -2);
  }
  
  /**
   * Handles one key for the current subState; most branches return once they have acted, and the
   * pause check comes first so it works from any playing screen.
   */
  public final void onKey(int key)
  {
      // Select with the left soft key opens the pause menu from any state not listed. subState and
      // frameCounter are saved so the menu can return to them, and pauseStartMillis lets resume shift
      // phaseStart.
      if(key == -5 && GameCanvas.leftSoftKey && game.subState != 4 && 
    		  game.subState != 0 && game.subState != 6 && 
    		  game.subState != 5 && game.subState != 9 &&
    		  game.subState != 10 && game.subState != 38)
      {
          // Playback stays stopped while the menu is open; resuming into a round restarts looping
          // sound 0.
          game.sound.stopPlayback(false);
          
          savedState = game.subState;
          savedFrame = game.frameCounter;
          selection = 0;
          pauseStartMillis = System.currentTimeMillis();
          game.loadSceneAssets(5);
          GameCanvas.setSelectedIcon(0, 5);
          GameCanvas.setSelectedIcon(1, 2);
          
          return;
      }
      else if(game.subState == 2)
      {
          switch(key)
          {
              case 109:
              case 114:
              case 116:
              case 121:
              case 102:
              case 103:
              case 104:
              case 118:
              case 98:
              case 110:
              case -1:
              case -2:
              case -3:
              case -4:
              case -5:
              case 117:
              case 106:
              case -6:
              break;
              default:
              return;
          }
      }
      
      switch(game.subState)
      {
          case 0:
          {
              return;
          }
          
          case 2:
          {
              // A false result counts as a wrong answer with the same cost as a time-out: 2
              // points, clamped at 0, and one heart, then scene 3. A true result resets
              // frameCounter to 0.
              if(!this.state.acceptKey(key))
              {
                  lastWin = false;
                  roundValid = true;
                  
                  game.scores[game.currentIndex] -= 2;
                  
                  if(game.scores[game.currentIndex] < 0)
                  {
                      game.scores[game.currentIndex] = 0;
                  }
                  
                  if(roundValid)
                  {
                      game.heartCount--;
                  }
                  this.game.loadSceneAssets(3);
                  
                  countAchievement();
                  game.recordScore();
              }
              else
              {
                  game.frameCounter = 0;
              }
          }
          break;
          case 3:
          {
              // A win is not skipped here; only game over or a lost round with hearts left moves
              // on at once.
              if (game.frameCounter > 5) {
                // A skip passes the animation's end, which clears the heart sound's flag.
                game.dirty = false;
                if (game.heartCount <= 0) 
                  {
                      game.loadSceneAssets(4);
                      stepCount = 0;
                      countdownX = 240;
                      fastCountdown = false;
                      return;
                  }
                if (!lastWin) {
                  game.loadSceneAssets(1);
                   chooseState();
                   state.prepare();
                  return;
                } 
              }
          }
          break;
          
          case 4:
          {
              // Keys are ignored here while fastCountdown is set. Select with the left soft
              // key restarts from the intro with 4 hearts, and index 4 also resets its score.
              // Select without it moves x past the -40 exit threshold.
              if(!fastCountdown && key == -5)
              {
                  if(GameCanvas.leftSoftKey)
                  {
                       if (game.currentIndex == 4) {
                          game.scores[game.currentIndex] = 0;
                        }
                     game.heartCount = 4;
                      game.loadSceneAssets(0);
                      return;
                  }
                  countdownX = -41;
                  return;
              }
              // The right soft key leaves the history screen at once through restore.
              if (!fastCountdown && key == -8 && GameCanvas.rightSoftKey) {
                  restore();
                  return;
              }
          }
          break;
          
          case 5:
          {
              // Pause menu. With cheatEnabled, key 109 flips SpriteUtil.enabled, shown on the
              // menu's top line.
              if(game.cheatEnabled && key == 109)
              {
                  SpriteUtil.enabled = !SpriteUtil.enabled;
              }
              
              // Keys 116, 98, 102, 104 and 103 are turned into -1 to -5 in that order, so the
              // switch below treats them as those codes.
              if(key == 116)
              {
                  key = -1;
              }
              else if(key == 98)
              {
                  key = -2;
              }
              else if(key == 102)
              {
                  key = -3;
              }
              else if(key == 104)
              {
                  key = -4;
              }
              else if(key == 103)
              {
                  key = -5;
              }
              
              switch(key)
              {
                  case -8:
                  {//resume
                      // Resume: saves data, returns to the saved subState and restarts looping
                      // sound 0 if a round was under way.
                      GameCanvas.setSelectedIcon(0, 0);
                      GameCanvas.setSelectedIcon(1, 9999);
                      game.saveData();
                      game.subState = savedState;
                      // Moves the start later by the paused time. A 5000 ms pause shifts phaseStart
                      // by 5000, so the dial resumes where it stopped.
                      phaseStart += System.currentTimeMillis() - pauseStartMillis;
                      if(game.subState == 2)
                      {
                          game.sound.play(0, true);
                      }
                  }
                  break;
                  
                  case -5:
                  
                  switch(selection)
                  {
                      
                      case 0:
                      {//resume
                          GameCanvas.setSelectedIcon(0, 0);
                          GameCanvas.setSelectedIcon(1, 9999);
                          game.saveData();
                          game.subState = savedState;
                          
                          // Same shift of phaseStart as the -8 resume.
                          phaseStart += System.currentTimeMillis() - pauseStartMillis;
                          
                          if(game.subState == 2)
                          {
                              game.sound.play(0, true);
                          }
                      }
                      break;
                      
                      case 1:
                      {//sound on/off
                          // Sound toggles between level 0 and 1; switching on plays sound 7,
                          // switching off stops playback.
                          if (GameCanvas.soundLevel == 0) {
                             GameCanvas.soundLevel = 1;
                              game.sound.play(7, false);
                          } else {
                             GameCanvas.soundLevel = 0;
                              game.sound.stopPlayback(false);
                          }
                      }
                      break;
                      
                      case 2:
                      {//vibration on/off
                          // Turning vibration on gives a 500 ms pulse.
                          game.vibrateEnabled = !game.vibrateEnabled;
                          
                          if(game.vibrateEnabled)
                          {
                              game.vibrate(500);
                          }
                      }
                      break;
                      
                      case 3:
                      {//help
                          // Help always opens on its first page.
                          pageIndex = 0;
                          game.loadSceneAssets(38);
                          GameCanvas.setSelectedIcon(0, 1);
                          GameCanvas.setSelectedIcon(1, 2);
                      }
                      break;
                      
                      case 4:
                      {
                    	  // Entries 4 and 5 open the confirmation dialogs handled as subStates 9
                    	  // and 10.
                    	  game.loadSceneAssets(9);
                    	  GameCanvas.setSelectedIcon(0, 6);
                          GameCanvas.setSelectedIcon(1, 7);
                      }
                      
                      break;
                      
                      case 5:
                      {//exit
                    	  game.loadSceneAssets(10);
                    	  GameCanvas.setSelectedIcon(0, 6);
                          GameCanvas.setSelectedIcon(1, 7);
                      }
                      
                      break;
                  }
                  
                  break;
                  
                  case -4:
                  case -3:
                  {
                      // -3 and -4 change the sound or vibration entry in place; on other entries
                      // they do nothing.
                      if(selection == 1)
                      {
                          if (GameCanvas.soundLevel == 0) {
                             GameCanvas.soundLevel = 1;
                              game.sound.play(7, false);
                          } else {
                             GameCanvas.soundLevel = 0;
                              game.sound.stopPlayback(false);
                          }
                      }
                      if(selection == 2)
                      {
                          game.vibrateEnabled = !game.vibrateEnabled;
                          
                          if(game.vibrateEnabled)
                          {
                              game.vibrate(500);
                          }
                      }
                  }
                  break;
                  
                  case -2:
                  {
                      // -2 moves to the next of six entries and -1 to the previous, wrapping from
                      // 5 to 0 and from 0 to 5.
                      if(selection == 5)
                      {
                          selection = 0;
                      }
                      else
                      {
                          selection++;
                      }
                  }
                  
                  break;
                  
                  case -1:
                  {
                      if(selection == 0)
                      {
                          selection = 5;
                      }
                      else
                      {
                          selection--;
                      }
                  }
                  
                  break;
              }
          }
          
          // Every key in the pause menu stops here, so none falls through to the other cases.
          return;
          
          case 6:
          {
              // Select skips the rest of the reward effect.
              if(key == -5)
              {
                  finishTurn();
              }
          }
          break;
          
          case 9:
          {
              // -5 leaves the session through restore; -8 goes back to the menu and puts back the
              // frame counter saved when the menu opened.
              if(key == -5)
              {//yes
                  restore();
                  return;
              }
              
              if(key == -8)
              {//no
                  GameCanvas.setSelectedIcon(0, 5);
                  GameCanvas.setSelectedIcon(1, 2);
                  game.loadSceneAssets(5);
                  game.frameCounter = savedFrame;
                  return;
              }
          }
          break;
          
          case 10:
          {
              // -5 starts the closing screen with frameCounter at 0, so it runs its full 20 frames
              // before the MIDlet ends.
              if(key == -5)
              {//yes
                  game.loadSceneAssets(37);
                  game.frameCounter = 0;
              }
              
              if(key == -8)
              {//no
                  GameCanvas.setSelectedIcon(0, 5);
                  GameCanvas.setSelectedIcon(1, 2);
                  game.loadSceneAssets(5);
                  game.frameCounter = savedFrame;
                  return;
              }
          }
          break;
          
          case 38:
          {
              // -8 returns to the pause menu; -3 turns back a page and -4 or -5 forward, both
              // wrapping over six pages; other keys are ignored.
              if(key == -8)
              {
                  GameCanvas.setSelectedIcon(0, 5);
                  GameCanvas.setSelectedIcon(1, 2);
                  game.loadSceneAssets(5);
                  return;
              }
              
              if(key == -3)
              {
                  if(pageIndex == 0)
                  {
                      pageIndex = 5;
                  }
                  else
                  {
                      pageIndex--;
                  }
                  return;
              }
              
              if(key != -4 && key != -5)
              {
                  break;
              }
              
              if(pageIndex == 5)
              {
                  pageIndex = 0;
              }
              else
              {
                  pageIndex++;
              }
          }
          break;
      }
  }

  /**
   * Ends a reward. Index 3 picks a fresh random minigame, and index 4 picks one by score; once
   * that score passes 19 it marks the final mode cleared, clears and unloads images, and returns
   * to screen 0 with 4 hearts and data saved. Otherwise scene 0 runs the intro again, whose frame
   * 31 chooses and prepares the next minigame.
   */
  private void finishTurn()
  {
      if(game.currentIndex == 3)
      {
          switch(game.randomRange(0,2))
          {
              case 0:
              state = new FlyingFigureScreen(game, this);
              break;
              
              case 1:
              state = new CardMatchScreen(game, this);
              break;
              
              case 2:
              state = new AnimScene(game, this);
              break;
          }
      }
      
      if(game.currentIndex == 4)
      {
          chooseState();
      
          if(game.scores[game.currentIndex] > 19)
          {
              GameCanvas.finalModeCleared = 1;
              GameCanvas.clearImagePaths();
              
              GameCanvas.unloadUnusedImages();
              game.setScreen(0);
              
              game.loadSceneAssets(1);
              game.frameCounter = 18;
              game.heartCount = 4;
              game.saveData();
              return;
          }
      }
      
      game.loadSceneAssets(0);
  }

  /**
   * Draws the score, the coins and a vertical gauge. game.topScore must not be zero, since lerp
   * divides by it.
   */
  private void drawStats(Graphics g)
  {
	     // Top right: a six-frame icon stepped by frameCounter % 6 with the score beside it; top
	     // left: a coin icon with the coin count.
	     SpriteUtil.drawImageRegion(g, GameCanvas.images[0x3d], 0x3d, (game.frameCounter % 6) * 37, 0, 37, 31,width - 20, 20, 4, 4);
	       SpriteUtil.drawNumber(g, GameCanvas.images[0x3e], 0x3e, this.smallDigitRects, width - 20, 15, 4, game.scores[game.currentIndex]);
	       SpriteUtil.drawImageAt(g, GameCanvas.images[0x2a], 0x2a, 5, 5, Graphics.LEFT | Graphics.TOP);
	       SpriteUtil.drawNumber(g, GameCanvas.images[0x3e], 0x3e, this.smallDigitRects, 12, 6, 3, game.coins);
	       // The gauge adds up modePoints of indices 0 to 3 only.
	       int eff = game.modePoints[0] + game.modePoints[1] + game.modePoints[2] + game.modePoints[3];
	       
	       int barTarget;
	       int barLevel;
	       int iconY;
	       
	       // Below topScore, the target marker moves from 130 down toward 104 and the fill rises to
	       // it. topScore 100 with eff 50 gives barTarget 117 and barLevel 58. At or above topScore
	       // the fill is full at 104.
	       if (eff < game.topScore) {
	         barTarget = lerp(130, 104, eff, game.topScore);
	         barLevel = lerp(0, barTarget, eff, game.topScore);
	         iconY = barTarget;
	       } else {
	         barLevel = 104;
	         // lerp caps eff at topScore here, so the target also lands at about 104, give or take
	         // integer rounding.
	         barTarget = lerp(0, 104, eff, game.topScore);
	         iconY = 104;
	       }
	       
	       // Rows 7, 8 and 9 give the gauge's bottom cap, body segment and top cap.
	       int[][] gaugeRects = new int[][]{
	              {0, 0,22, 54},
	              {22,0,22, 54},
	              {44,0,22, 54},
	              {66,0,22, 54},
	              {88,0,22, 54},
	              {110,0,22,54},
	              {132,0,22,54},
	              {154,0,22,11},
	              {154,22,22,10},
	              {154,11,22,11}
	      };
	
	       // empty gauge: bottom cap, body segments and top cap
	       SpriteUtil.drawSprite(g, GameCanvas.images[0x41], 0x41,
	            gaugeRects[7], width - gaugeRects[7][2] - 5, (height - game.layout[6][3]) - 20,3,0);
	       // Body segments are stacked at 9 px steps up to 126 px above the cap, where the top cap
	       // is drawn, so a full barLevel of 104 fits inside.
	       for (int i=1; i<15 ; i++) {
	           SpriteUtil.drawSprite(g, GameCanvas.images[0x41], 0x41, 
	             gaugeRects[8], width - gaugeRects[7][2] - 5, (height - game.layout[6][3]) - 20 - i * 9,3,0);
	       }
	       SpriteUtil.drawSprite(g, GameCanvas.images[0x41], 0x41,
	         gaugeRects[9], width - gaugeRects[7][2] - 5, (height - game.layout[6][3]) - 20 - (14 * 9),3,1);
	       
	       int segment;
	       // The fill is barLevel / 9 whole segments plus a partial one of barLevel % 9 px.
	       // barLevel 58 gives 6 full segments and a 4 px piece in the seventh. The source column
	       // changes with frameCounter % 7 to animate, and the source rows repeat every six
	       // segments.
	       for (segment=0; segment<(barLevel/9); segment++) {
	         SpriteUtil.drawImageRegion(g, GameCanvas.images[0x41], 0x41,
	             (game.frameCounter % 7) * 22, 45 - ((segment % 6) * 9), 22, 9, 
	            width - gaugeRects[7][2] - 5, 
	                      (height - game.layout[6][3]) - 20 - segment * 9,3,1);
	       }
	       SpriteUtil.drawImageRegion(g, GameCanvas.images[0x41], 0x41, 
	            (game.frameCounter % 7) * 22, 45 - ((segment % 6) * 9), 22, (barLevel % 9),
	           width - gaugeRects[7][2] - 5,
	                (height - game.layout[6][3]) - 20 - segment * 9,3,1);
	       // Two 3 px markers: the first at the top of the fill, the second at barTarget, each
	       // flickering through three rows by frameCounter % 3.
	       SpriteUtil.drawImageRegion(g, GameCanvas.images[0x41], 0x41,
	            155, 32 + ((game.frameCounter % 3) * 3), 22, 3,width - gaugeRects[7][2] - 5, 
	           (height - game.layout[6][3]) - 20 - barLevel ,3,0);
	       SpriteUtil.drawImageRegion(g, GameCanvas.images[0x41], 0x41,
	           155, 45 + ((game.frameCounter % 3) * 3), 22, 3, width - gaugeRects[7][2] - 5, 
	           (height - game.layout[6][3]) - 20 - barTarget,3,0);
	       // The icon is anchored by its bottom right, 11 px below the height iconY on the gauge.
	       SpriteUtil.drawImageAt(g, GameCanvas.images[0x42], 0x42, width - gaugeRects[7][2] - 5, 
	           (height - game.layout[6][3]) - 20 - iconY + 11,Graphics.RIGHT | Graphics.BOTTOM);
	 } 

 
    /**
     * Moves from a toward b by step / maxStep, with step capped at maxStep, working in whole
     * percents. lerp(0, 10, 1, 3) computes 10 * 100 / 3 = 333, times 1 is 333, divided by 100 is
     * 3. maxStep must not be 0.
     */
    private int lerp(int a, int b, int step, int maxStep)  
    {  
        return a + (b - a) * 100 / maxStep * clamp(step, maxStep) / 100;
    }  
      
    /**
     * Caps x at max; there is no lower bound.
     */
    private static int clamp(int x, int max)  
    {  
        if(x >max) return max;  
        return x;  
    }  
      
    /**
     * Grows more slowly as progress rises. 0 gives 1, 1..5 give progress, 6..12 give 5..8, and
     * 13..25 give 8..12. Past 25 one more per 5, from 12 at 26.
     */
    public final int maxCount()
    {
        if(game.progress[game.currentIndex] == 0)
        {
            return 1;
        }
        else if(game.progress[game.currentIndex] <= 5)
        {
            return game.progress[game.currentIndex];
        }
        else if(game.progress[game.currentIndex] <= 12)
        {
            return 5 + ((game.progress[game.currentIndex] - 6)/2);
        }
        else if(game.progress[game.currentIndex] <= 25)
        {
            return 8 + ((game.progress[game.currentIndex] - 13)/3);
        }
        
        return 12 + ((game.progress[game.currentIndex] - 26)/5);
    }
    
    /**
     * Returns a random number whose range widens with the score. Below 24, randomRange(0, 1)
     * chooses between 1 plus three times randomRange(0, 2) and three times randomRange(1, 3); from
     * 24, 44 and 64 it is randomRange from 0 with upper bounds 9, 11 and 15.
     */
    public final int rollDrop()
    {
        if(game.scores[game.currentIndex] < 24)
        {
            if(game.randomRange(0, 1) == 0)
            {
                return 1 + (game.randomRange(0, 2) * 3);
            }
            
            return game.randomRange(1, 3) * 3;
        }
        else if(game.scores[game.currentIndex] < 44)
        {
            return game.randomRange(0, 9);
        }
        else if(game.scores[game.currentIndex] < 64)
        {
            return game.randomRange(0, 11);
        }
        
        return game.randomRange(0, 15);
    }

  /**
   * Returns cur moved toward dest by the fraction dt / total of the gap, with dt capped at total
   * so the result stops at dest. cur 100, dest 40, dt 1, total 4: delta is 1 * 60 / 4 = 15, giving
   * 85. total must not be 0.
   */
  public static int moveToward(int cur, int dest, int dt, int total) {
    if (dt > total) {
      dt = total;
    }
    int delta = dt * Math.abs(cur - dest) / total;
    return cur > dest ? cur - delta : cur + delta;
  }

 // sine of a whole-degree angle, scaled by 1000
 private static int sinThousandths(int angle) {
	    int x = angle;
	    // sineTable[d] holds the sine of d degrees times 1000 for d from 0 to 90.
	    int[] sineTable = {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000    };
	    int folded = x;
	    int sign = 1;
	    // Folds the angle into 0..90 by quadrant, with sign holding the result's sign. 150 reads
	    // sineTable[30] = 500, 200 reads sineTable[20] negated = -342, and 300 reads sineTable[60]
	    // negated = -866.
	    if (folded < 91) {
	      sign = 1;
	    } else if (folded < 181) {
	      sign = 1;
	      folded = Math.abs(folded - 180);
	    } else if (folded < 271) {
	      sign = -1;
	      folded -= 180;
	    } else {
	      sign = -1;
	      folded = Math.abs(folded - 360);
	    }
	    // For inputs 0..360, folded is already within 0..90, so this leaves it unchanged; a
	    // negative angle stays in -359..0 and the check below returns 0.
	    x = folded - (folded / 360) * 360;
	    int result = 0;
	    if (x >= 0 && x < 91) {
	       result = sineTable[x];
	    }
	
	    if (sign == 1)return result;
	    return -result;
	}

  /**
   * Uses cos(a) = sin(a + 90), so angle must stay within 0..270 for the folding above; cos(180)
   * reads sin(270) = -1000.
   */
  private static int cosThousandths(int angle) {
    return sinThousandths(angle + 90);
  }
  
  /**
   * Type 0 draws from x, 1 centres on x, and 2 passes the text to game.measureText; other types
   * draw nothing.
   */
  private void drawText(String s, int x, int y, int type)
  {
      if(type == 0)
      {
          game.drawText(s, x, y, Texts.font);
      }
      else if(type == 1)
      {
          game.drawTextCentered(s, x, y, Texts.font);
      }
      else if(type == 2)
      {
          game.measureText(s, x, y, Texts.font);
      }
  }
  
  /**
   * Leaves the session for screen 0 with 4 hearts: clears and unloads images, sets frameCounter to
   * 18, loads scene 1 and saves. Called when the countdown ends, when the right soft key leaves
   * it, and on yes in the menu dialog.
   */
  private void restore() {
      game.heartCount = 4;
      GameCanvas.clearImagePaths();
      GameCanvas.unloadUnusedImages();
      game.frameCounter = 18;
      game.setScreen(0);
      game.loadSceneAssets(1);
      game.saveData();
  }
  
}
