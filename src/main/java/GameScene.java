/*
 * Runs one game session as a state machine: paint draws a frame and handleKey reacts to a key, and
 * both switch on game.subScreenId. The constructor, selectPhase and nextStage choose which
 * KeyStage mini-game sits in state. An intro (0) leads to play (1). The timed input window (2)
 * ends in an outcome animation (3). That returns to play or goes to the results chart (4), or
 * after enough points to a reward (6). The pause menu (5) opens the confirm dialogs (9, 10) and
 * the help pages (38), and sub-screen 37 closes the MIDlet. Shared state lives mostly on the
 * GameCanvas: scores, stars, lives, tick, stagePoints and totalScore, plus the static
 * KeyStage.phase, KeyStage.mode and GameCanvas.progress. The static startTime and pauseTime time
 * the input window across pauses.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene
{
    /**
     * Start of the current input window in System.currentTimeMillis milliseconds. Sub-screen 2
     * turns the time since then into a dial angle, and leaving the pause menu moves it forward by
     * the paused span so paused time is not counted.
     */
    public static long startTime;
    public static long lastTime;
    /**
     * Set when the pause menu opens. On resume, the difference between now and this value is added
     * to startTime.
     */
    public static long pauseTime;
    GameCanvas game;
    int width;
    int height;
    /**
     * Highlighted pause-menu row, 0 to 5. It is reset to 0 each time the game pauses, and the up
     * and down keys wrap it at both ends.
     */
    int menuIndex = 0;
    /**
     * Static selector read by drawAnimals: value 4 draws the first unlockable pair of sprites and
     * value 6 draws the second set, each only if its unlock flag is 1.
     */
    public static int screenId;
    /**
     * Ten glyph rectangles, each {x, y, width, height}. Every x equals the previous x plus its
     * width, so together they tile one row of the strip. drawHud passes them to Painter.drawNumber
     * for both score counters.
     */
    int[][] digitRects = { { 0, 0, 9, 9 }, { 9, 0, 8, 9 }, { 17, 0, 9, 9 }, { 26, 0, 9, 9 }, { 35, 0, 9, 9 }, { 44, 0, 9, 9 }, { 53, 0, 9, 9 }, { 62, 0, 9, 9 }, { 71, 0, 9, 9 }, { 80, 0, 9, 9 } };
    /**
     * Sixteen source rectangles in the same {x, y, width, height} layout. They are used with image
     * 64 for the large counters on the intro and results screens.
     */
    int[][] iconRects = { { 0, 3, 12, 18 }, { 12, 3, 11, 18 }, { 23, 3, 13, 18 }, { 36, 3, 13, 18 }, { 49, 3, 13, 18 }, { 62, 3, 12, 18 }, { 74, 3, 12, 18 }, { 86, 3, 12, 18 }, { 98, 3, 12, 18 }, { 110, 3, 12, 18 }, { 122, 0, 21, 21 }, { 143, 1, 17, 21 }, { 187, 0, 14, 21 }, { 201, 0, 14, 21 }, { 215, 0, 21, 21 }, { 237, 0, 21, 21 } };
    /**
     * Seven groups of source rectangles: the first two groups hold three entries each and the
     * other five hold two.
     */
    int[][][] bubbleRects = new int[][][] { new int[][] { new int[] { 0, 0, 21, 21 }, new int[] { 21, 4, 18, 16 }, new int[] { 39, 8, 12, 13 } }, { new int[] { 2, 25, 20, 20 }, new int[] { 26, 31, 14, 14 }, new int[] { 40, 33, 11, 11 } }, { new int[] { 1, 47, 21, 22 }, new int[] { 22, 47, 22, 22 } }, { new int[] { 0, 70, 20, 21 }, new int[] { 21, 70, 20, 20 } }, { new int[] { 0, 92, 22, 22 }, new int[] { 22, 91, 24, 23 } }, { new int[] { 0, 115, 22, 26 }, new int[] { 22, 116, 23, 25 } }, { new int[] { 26, 142, 25, 25 }, new int[] { 0, 142, 25, 25 } } };
    /**
     * Four source frames for the reward animation, picked with tick % 4 so the sprite cycles
     * through them every four ticks.
     */
    int[][] foodRects = { { 95, 14, 17, 18 }, { 74, 13, 21, 23 }, { 43, 8, 31, 30 }, { 0, 0, 43, 42 } };
    /**
     * Sixty positions for the reward animation. Entry [1] is passed as the x argument and entry
     * [0] as the y argument. The array is shuffled in place before each reward, so the order
     * carries over from one reward to the next.
     */
    int[][] circlePoints = { { 13, 11 }, { 0, 39 }, { 15, 63 }, { 6, 87 }, { 8, 116 }, { 0, 153 }, { 5, 180 }, { 14, 176 }, { 47, 176 }, { 162, 100 }, { 33, 164 }, { 24, 142 }, { 37, 114 }, { 32, 82 }, { 40, 5 }, { 44, 46 }, { 29, 33 }, { 58, 74 }, { 64, 103 }, { 53, 136 }, { 65, 185 }, { 68, 174 }, { 160, 76 }, { 94, 163 }, { 110, 162 }, { 114, 175 }, { 107, 172 }, { 91, 160 }, { 80, 132 }, { 77, 0 }, { 60, 20 }, { 77, 48 }, { 85, 76 }, { 98, 105 }, { 105, 133 }, { 139, 160 }, { 152, 174 }, { 127, 146 }, { 130, 120 }, { 132, 95 }, { 115, 76 }, { 105, 48 }, { 119, 17 }, { 103, 8 }, { 92, 20 }, { 144, 6 }, 
        { 176, 10 }, { 150, 24 }, { 184, 42 }, { 132, 46 }, { 145, 69 }, { 166, 106 }, { 180, 98 }, { 178, 123 }, { 171, 147 }, { 187, 177 }, { 198, 16 }, { 197, 60 }, { 194, 120 }, { 192, 166 } };
    /**
     * Tick at which the miss animation's travelling marker was last still moving. The arrival
     * frame and the shrinking phase that follow are timed against it.
     */
    int startStep;
    /**
     * Last tick of the shrinking phase of the miss animation. The outgoing marker's travel
     * distance, 7 pixels per tick, and the fallback wait are measured from it.
     */
    int markStep;
    /**
     * Nine frames: 0 to 3 are cycled with tick % 4 while the marker travels, 4 is the arrival
     * frame, and 5 to 8 are cycled with tick % 4 + 5 while the last life icon shrinks.
     */
    int[][] slotRects = { { 0, 0, 5, 14 }, { 5, 0, 9, 14 }, { 14, 0, 10, 14 }, { 24, 0, 9, 14 }, { 33, 0, 16, 14 }, { 49, 0, 26, 14 }, { 75, 0, 26, 14 }, { 101, 0, 26, 14 }, { 127, 0, 27, 14 } };
    /**
     * Three groups of six source rectangles in {x, y, width, height} form.
     */
    int[][][] cardRects = new int[][][] { new int[][] { new int[] { 0, 9, 20, 26 }, new int[] { 22, 2, 18, 33 }, new int[] { 42, 0, 18, 35 }, new int[] { 61, 3, 20, 31 }, new int[] { 83, 2, 18, 33 }, new int[] { 102, 2, 27, 33 } }, { new int[] { 108, 0, 21, 26 }, new int[] { 89, 0, 18, 33 }, new int[] { 69, 0, 19, 35 }, new int[] { 48, 0, 20, 32 }, new int[] { 28, 0, 18, 33 }, new int[] { 0, 0, 27, 33 } }, { new int[] { 0, 0, 26, 21 }, new int[] { 0, 22, 33, 18 }, new int[] { 0, 42, 34, 18 }, new int[] { 0, 61, 32, 20 }, new int[] { 0, 82, 33, 19 }, new int[] { 0, 102, 33, 27 } } };
    /**
     * Three groups of three rectangles. The first two entries of the third group are the sizes of
     * the first group turned on their side, 72x32 against 32x72 and 55x40 against 40x55.
     */
    int[][][] bigRects = new int[][][] { new int[][] { new int[] { 80, 0, 32, 72 }, new int[] { 0, 17, 40, 55 }, new int[] { 40, 13, 40, 59 } }, { new int[] { 0, 0, 32, 72 }, new int[] { 72, 0, 40, 55 }, new int[] { 32, 0, 40, 59 } }, { new int[] { 0, 80, 72, 32 }, new int[] { 0, 0, 55, 40 }, new int[] { 0, 40, 54, 40 } } };
    /**
     * Small-font rectangles filled in by the constructor. Entries 0 to 9 go to drawNumber for the
     * chart labels, and entries 10 and 11 are drawn as single frames under each chart point.
     */
    int[][] fontRects;
    /**
     * Sub-screen that was active when the pause menu opened. Resuming writes it straight back into
     * game.subScreenId.
     */
    int returnScreen;
    /**
     * Tick at the moment of pausing. Backing out of the confirm dialogs restores game.tick from
     * it.
     */
    int returnStep;
    /**
     * Results-screen slide state, separate from the static KeyStage.phase. Whenever the results
     * screen is entered, phase is 0, slideX is 240 and lifted is false. Each results frame moves
     * slideX left by 20, or by 40 when lifted is set.
     */
    int phase;
    int slideX;
    boolean lifted;
    /**
     * Set to true on every outcome path in this class. When true, a hit adds one point and a miss
     * runs the full life-loss animation. When false, a miss only waits 8 ticks after markStep.
     */
    boolean ready;
    /**
     * Help page shown on sub-screen 38, 0 to 5. It wraps in both directions, and the page
     * indicator prints it plus one.
     */
    int pageIndex;
    /**
     * Outcome of the last input window. On sub-screen 3 it chooses between the hit and miss
     * animations, and it decides whether the top bar is drawn at the end of paint.
     */
    boolean hit;
    /**
     * Current mini-game. It gets prepare() when play is about to start, datalen(g) each play
     * frame, doInput() each input-window frame and doKey(key) for accepted keys.
     */
    KeyStage state;
    
    public GameScene(final GameCanvas game, final int w, final int h) {
        // Entries 0 to 9 are 3 or 4 pixels wide and 5 high and sit side by side (each x is the
        // previous x plus its width). Entry 11 is a single 19-pixel-wide label.
        this.fontRects = new int[][] { new int[] { 0, 0, 3, 5 }, new int[] { 3, 0, 3, 5 }, new int[] { 6, 0, 4, 5 }, new int[] { 10, 0, 3, 5 }, new int[] { 13, 0, 4, 5 }, new int[] { 17, 0, 4, 5 }, new int[] { 21, 0, 3, 5 }, new int[] { 24, 0, 3, 5 }, new int[] { 27, 0, 3, 5 }, new int[] { 30, 0, 3, 5 }, new int[] { 33, 0, 4, 5 }, new int[] { 37, 0, 19, 5 } };
        this.phase = 0;
        // 240 is where the results-screen slide starts; paint counts it down 20 per frame.
        this.slideX = 240;
        this.lifted = false;
        // ready starts true, so the first miss already runs the life-loss animation.
        this.ready = true;
        this.hit = false;
        this.width = w;
        this.height = h;
        this.game = game;
        // Stages 0 to 2 each map to one fixed mini-game. Stage 3 picks one at random and stage 4
        // climbs by score. Any other stage value leaves state unset.
        switch (this.game.currentStage) {
            case 0: {
                this.state = new SlidingFigureScreen(game, this);
                break;
            }
            case 1: {
                this.state = new MemoryBoardScreen(game, this);
                break;
            }
            case 2: {
                this.state = new AnimScene(game, this);
                break;
            }
            case 3: {
                // Cases 0, 1 and 2 match the three mini-games, so a random value outside them
                // leaves state unset.
                switch (this.game.nextInt(0, 2)) {
                    case 0: {
                        this.state = new SlidingFigureScreen(game, this);
                        break;
                    }
                    case 1: {
                        this.state = new MemoryBoardScreen(game, this);
                        break;
                    }
                    case 2: {
                        this.state = new AnimScene(game, this);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: {
                // Stage 4 restarts its score from 0 because selectPhase picks its mini-game from
                // score thresholds, and a score of 0 maps to the sliding-figure screen created on
                // the next line.
                this.game.scores[this.game.currentStage] = 0;
                this.state = new SlidingFigureScreen(game, this);
                break;
            }
            default:
                break;
        }
    }
    
    private void drawBackground(final Graphics graphics) {
        // The back buffer is copied in whole first and the animals are drawn over it every frame,
        // which lets them animate without redrawing the static scene.
        Painter.drawImage(graphics, this.game.backBuffer, 9999, 0, 0, 20);
        this.drawAnimals(graphics);
    }
    
    private void drawAnimals(final Graphics g) {
        // Only screenId 4 with unlocks[0] equal to 1, or screenId 6 with unlocks[1] equal to 1,
        // draws anything. Every other combination leaves the background as it is.
        if (GameScene.screenId == 4 && this.game.unlocks[0] == 1) {
            try {
                // Images load on first need and are cached in the shared GameCanvas.images slots,
                // so later frames skip the load. An IOException is printed and drawing goes on
                // with whatever the slot holds.
                if (GameCanvas.images[53] == null) {
                    GameCanvas.images[53] = Image.createImage("/res/img/bear0.png");
                }
                if (GameCanvas.images[54] == null) {
                    GameCanvas.images[54] = Image.createImage("/res/img/bear1.png");
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // tick % 10 / 5 is 0 for ticks ending in 0 to 4 and 1 for ticks ending in 5 to 9. For
            // example tick 23 gives 3 / 5 = 0 and tick 27 gives 7 / 5 = 1, so the two frames swap
            // every five ticks.
            if (this.game.tick % 10 / 5 == 0) {
                Painter.drawImage(g, GameCanvas.images[53], 53, 90, 156, 20);
            }
            else {
                Painter.drawImage(g, GameCanvas.images[54], 53, 90, 156, 20);
            }
        }
        else if (GameScene.screenId == 6 && this.game.unlocks[1] == 1) {
            try {
                if (GameCanvas.images[55] == null) {
                    GameCanvas.images[55] = Image.createImage("/res/img/milk0.png");
                }
                if (GameCanvas.images[56] == null) {
                    GameCanvas.images[56] = Image.createImage("/res/img/milk1.png");
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // Uses the same five-tick alternation as the first pair, so all animated pairs stay in
            // step.
            if (this.game.tick % 10 / 5 == 0) {
                Painter.drawImage(g, GameCanvas.images[55], 55, 97, 0, 20);
            }
            else {
                Painter.drawImage(g, GameCanvas.images[56], 56, 97, 0, 20);
            }
            try {
                if (GameCanvas.images[57] == null) {
                    GameCanvas.images[57] = Image.createImage("/res/img/cow0.png");
                }
                if (GameCanvas.images[58] == null) {
                    GameCanvas.images[58] = Image.createImage("/res/img/cow1.png");
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            // The second frame of this pair is drawn one pixel further right (x 18 instead of 17),
            // unlike the other pairs, which share one position.
            if (this.game.tick % 10 / 5 == 0) {
                Painter.drawImage(g, GameCanvas.images[57], 57, 17, 158, 20);
            }
            else {
                Painter.drawImage(g, GameCanvas.images[58], 58, 18, 158, 20);
            }
        }
    }
    
    /**
     * Draws the dial face centred at (x0, y0) and a black hand of the given radius that turns
     * clockwise from straight up as angle goes from 0 to 360. For radius 20: angle 0 puts the tip
     * at (x0, y0 - 23), 90 at (x0 + 20, y0 - 3), 180 at (x0, y0 + 17) and 360 straight up again.
     */
    private static void drawDial(final Graphics g, final int x0, final int y0, final int radius, int angle) {
        Painter.drawImage(g, GameCanvas.images[30], 30, x0, y0, 3);
        int x = 0;
        int y = 0;
        // Only the top is clamped: paint stops the window at 360 but can still pass 360 or more on
        // the frame where it runs out.
        if (angle > 360) {
            angle = 360;
        }
        // Shifting by 90 makes input 0 land on the table angle whose sine is -1000, so the hand
        // starts pointing up; screen y grows downward.
        angle -= 90;
        // The hand pivots 3 pixels above the given centre.
        final int y2 = y0 - 3;
        // After the shift, angle runs from -90 to 270 and 270 is never exceeded. Angles below 90
        // are mirrored to 180 - angle, which keeps the table input in 91 to 270. For input 0
        // (angle -90, mirrored 270), cosine1000(270) is 0 and sine1000(270) is -1000, so the tip
        // is at (x0, y2 - 20).
        if (angle < 90 || angle > 270) {
            final int mirrored = 180 - angle;
            x = x0 - GameScene.cosine1000(mirrored) * radius / 1000;
            y = GameScene.sine1000(mirrored) * radius / 1000 + y2;
        }
        else {
            // Direct branch for angles 90 to 270. For input 180 (angle 90), cosine1000(90) is 0
            // and sine1000(90) is 1000, so the tip is at (x0, y2 + 20).
            x = GameScene.cosine1000(angle) * radius / 1000 + x0;
            y = GameScene.sine1000(angle) * radius / 1000 + y2;
        }
        g.setColor(0);
        g.drawLine(x0, y2, x, y);
    }
    
    /**
     * Marks the current mini-game kind as seen by raising its GameCanvas.progress counter to 1.
     * Counters already at 1 or above are left alone, and a phase or mode not listed changes
     * nothing. The hint code in paint reads the same counters, so a hint shows only until the
     * first round of its kind ends.
     */
    private void markAchieved() {
        // KeyStage.phase 0 and 1 use progress[0] and progress[1]. Phase 2 uses progress[2 + mode]
        // for KeyStage.mode 0 to 5.
        switch (KeyStage.phase) {
            case 0: {
                if (GameCanvas.progress[0] < 1) {
                    GameCanvas.progress[0]++;
                    break;
                }
                break;
            }
            case 1: {
                if (GameCanvas.progress[1] < 1) {
                    GameCanvas.progress[1]++;
                    break;
                }
                break;
            }
            case 2: {
                switch (KeyStage.mode) {
                    case 0: {
                        if (GameCanvas.progress[2] < 1) {
                            GameCanvas.progress[2]++;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (GameCanvas.progress[3] < 1) {
                            GameCanvas.progress[3]++;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (GameCanvas.progress[4] < 1) {
                            GameCanvas.progress[4]++;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (GameCanvas.progress[5] < 1) {
                            GameCanvas.progress[5]++;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (GameCanvas.progress[6] < 1) {
                            GameCanvas.progress[6]++;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (GameCanvas.progress[7] < 1) {
                            GameCanvas.progress[7]++;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    public final void paint(final Graphics g) {
        // Clearing to white first lets every branch below assume an empty frame, and sub-screen 37
        // paints over it in black.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.width, this.height);
        switch (this.game.subScreenId) {
            case 0: {
                // Intro runs until tick 44. It switches to play at tick 31, so later frames come
                // from the play branch instead.
                if (this.game.tick < 45) {
                    Painter.drawImage(g, GameCanvas.images[51], 51, this.width / 2, this.height, 33);
                    // The picture slot advances every 8 ticks, from images[89] at tick 0 to
                    // images[92] by tick 24.
                    Painter.drawImage(g, GameCanvas.images[89 + this.game.tick / 8], 89 + this.game.tick / 4, this.width / 2, this.height / 2, 3);
                    Painter.drawImage(g, GameCanvas.images[60], 60, this.width / 2, 40, 3);
                    // Stage 4 shows screenTimer, the counter its rewards raise, while the other
                    // stages show their star count.
                    if (this.game.currentStage == 4) {
                        Painter.drawNumber(g, GameCanvas.images[64], 64, this.iconRects, this.width / 2, 40, 4, this.game.screenTimer);
                    }
                    else {
                        Painter.drawNumber(g, GameCanvas.images[64], 64, this.iconRects, this.width / 2, 40, 4, this.game.stars[this.game.currentStage]);
                    }
                    // Play begins at tick 31: the soft-key icons are set for play, the mini-game
                    // for the next round is chosen, and prepare() is called before the first play
                    // frame draws it.
                    if (this.game.tick == 31) {
                        GameCanvas.setIconId(0, 0);
                        GameCanvas.setIconId(1, 9999);
                        this.game.setSubScreen(1);
                        this.selectPhase();
                        this.state.prepare();
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 1:
            case 8: {
                try {
                    this.drawBackground(g);
                    this.drawHud(g);
                    // Only sub-screen 1 lets the mini-game draw. Sub-screen 8 draws just the
                    // background and HUD.
                    if (this.game.subScreenId == 1) {
                        this.state.datalen(g);
                        break;
                    }
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 2: {
                try {
                    this.drawBackground(g);
                    // The dial angle grows with time: 360 degrees in 2000 ms for stage 3 and in
                    // 3600 ms otherwise. For example, 1000 ms into a stage-3 window gives 1000 *
                    // 360 / 2000 = 180.
                    final long now = System.currentTimeMillis();
                    long elapsedAngle = 0L;
                    if (this.game.currentStage == 3) {
                        elapsedAngle = (now - GameScene.startTime) * 360L / 2000L;
                    }
                    else {
                        elapsedAngle = (now - GameScene.startTime) * 360L / 3600L;
                    }
                    // When time runs out: the stage score drops by 2 but not below 0, a life is
                    // lost because ready is true, and play stops. The round is recorded and marked
                    // as seen, sound stops, and the outcome screen shows a miss.
                    if (elapsedAngle >= 360L) {
                        this.hit = false;
                        this.ready = true;
                        this.game.scores[this.game.currentStage] -= 2;
                        if (this.game.scores[this.game.currentStage] < 0) {
                            this.game.scores[this.game.currentStage] = 0;
                        }
                        if (this.ready) {
                            this.game.lives--;
                        }
                        else {
                            this.ready = true;
                        }
                        this.game.playing = false;
                        this.game.recordPlay();
                        this.markAchieved();
                        this.game.sound.stop(false);
                        this.game.setSubScreen(3);
                    }
                    // The elapsedAngle < 360 check keeps a frame that just timed out from also
                    // counting as a hit. doInput() is asked only while time remains.
                    if (elapsedAngle < 360L && this.state.doInput()) {
                        this.hit = true;
                        // A hit adds stars + 1 to the stage's points that fill the HUD bar; with 2
                        // stars that adds 3. Because ready is true, the stage score also rises by
                        // 1.
                        this.game.stagePoints[this.game.currentStage] += this.game.stars[this.game.currentStage] + 1;
                        if (this.ready) {
                            this.game.scores[this.game.currentStage]++;
                        }
                        else {
                            this.ready = true;
                        }
                        this.game.recordPlay();
                        this.markAchieved();
                        this.game.sound.stop(false);
                        this.game.setSubScreen(3);
                    }
                    // Drawn after the outcome checks, so the last frame still shows the final hand
                    // position before the outcome screen takes over.
                    drawDial(g, (this.width - 50) / 2, this.height / 2 - 10, 20, (int)elapsedAngle);
                    this.drawHud(g);
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 3: {
                try {
                    this.drawBackground(g);
                    // Hit animation: tick 1 and tick 2 show growing parts of the sprite sheet,
                    // ticks 3 to 9 hold the full frame, and from tick 10 the next step is decided.
                    if (this.hit) {
                        if (this.game.tick == 1) {
                            Painter.drawRegion(g, GameCanvas.images[69], 69, 0, 20, 37, 21, this.width / 2 - 50, this.height / 2 + 13, 3, 4);
                        }
                        else if (this.game.tick == 2) {
                            Painter.drawRegion(g, GameCanvas.images[69], 69, 0, 0, 37, 41, this.width / 2 - 50, this.height / 2, 3, 4);
                        }
                        else if (this.game.tick > 2 && this.game.tick < 10) {
                            Painter.drawRegion(g, GameCanvas.images[69], 69, 34, 0, 45, 41, this.width / 2 - 50, this.height / 2, 3, 4);
                        }
                        else if (this.game.tick >= 10) {
                            // A reward fires when the stage score is a non-zero multiple of 4
                            // above four times the star count. For example, score 8 with 1 star
                            // gives 1 < 8 / 4 = 2, so it rewards; score 8 with 2 stars does not.
                            if (this.game.scores[this.game.currentStage] % 4 == 0 && this.game.scores[this.game.currentStage] != 0 && this.game.stars[this.game.currentStage] < this.game.scores[this.game.currentStage] / 4) {
                                // The HUD and top bar are drawn into the back buffer because the
                                // reward animation draws onto that buffer and copies it to the
                                // screen each frame.
                                this.game.subScreenId = 8;
                                this.drawHud(this.game.backGraphics);
                                this.game.drawTopBar(this.game.backGraphics, this.height - this.game.menuRects[6][3]);
                                // shuffle the positions used by the reward animation
                                for (int i = 0; i < 30; ++i) {
                                    final int first = this.game.nextInt(0, 59);
                                    final int second = this.game.nextInt(0, 59);
                                    final int[] swap = this.circlePoints[first];
                                    this.circlePoints[first] = this.circlePoints[second];
                                    this.circlePoints[second] = swap;
                                }
                                GameCanvas.setIconId(0, 3);
                                GameCanvas.setIconId(1, 9999);
                                this.game.setSubScreen(6);
                                // The bonus uses the star count before it is raised: with 2 stars
                                // this adds 32, then stars becomes 3. Stage 4 raises screenTimer
                                // instead of stars.
                                this.game.totalScore += this.game.stars[this.game.currentStage] * 16;
                                if (this.game.currentStage == 4) {
                                    this.game.screenTimer++;
                                }
                                else {
                                    this.game.stars[this.game.currentStage]++;
                                }
                            }
                            else {
                                // A hit without a reward adds half the reward rate (2 stars give
                                // 16) and goes straight back to play.
                                this.game.totalScore += this.game.stars[this.game.currentStage] * 8;
                                this.game.setSubScreen(1);
                            }
                            // Both branches choose and prepare the next round here. For a reward
                            // this happens before the reward animation starts.
                            this.selectPhase();
                            this.state.prepare();
                        }
                    }
                    else {
                        // Miss sprite, shaken one pixel left and right with tick % 2.
                        Painter.drawRegion(g, GameCanvas.images[69], 69, 80, 0, 35, 34, this.width / 2 + this.game.tick % 2 - 50, this.height / 2, 3, 4);
                        // The top bar is drawn here, under the life icons that follow. The call at
                        // the end of paint skips misses after tick 1 so it does not cover them.
                        this.game.drawTopBar(g, this.height - this.game.menuRects[6][3]);
                        if (this.ready) {
                            // Life icons start two icon slots left of centre; a slot is the icon
                            // width menuRects[3][2] plus 2 pixels. Lives has already been lowered
                            // for this miss, so lives + 1 icons still include the one being lost.
                            final int baseX = this.width / 2 - 2 * (this.game.menuRects[3][2] + 2);
                            // Stage one: a marker enters from the right edge at 5 pixels per tick,
                            // cycling frames 0 to 3. It runs while it is still right of the slot
                            // after the last icon. startStep follows each of these ticks, so it
                            // ends at the last tick of travel.
                            if (baseX + (this.game.lives + 1) * (this.game.menuRects[3][2] + 2) < this.width - this.game.menuRects[6][2] / 2 - this.game.tick * 5) {
                                Painter.drawFrame(g, GameCanvas.images[75], 75, this.slotRects[this.game.tick % 4], this.width - this.game.menuRects[6][2] / 2 - this.game.tick * 5, this.height - this.game.menuRects[6][3] + 2, 4, 0);
                                this.startStep = this.game.tick;
                                for (int i = 0; i < this.game.lives + 1; ++i) {
                                    Painter.drawFrame(g, GameCanvas.images[86], 86, this.game.menuRects[3], baseX + i * (this.game.menuRects[3][2] + 2), this.height - this.game.menuRects[6][3], 3, 0);
                                }
                            }
                            else if (this.startStep + 1 == this.game.tick) {
                                Painter.drawFrame(g, GameCanvas.images[75], 75, this.slotRects[4], baseX + (this.game.lives + 1) * (this.game.menuRects[3][2] + 2), this.height - this.game.menuRects[6][3] + 2, 4, 0);
                                for (int i = 0; i < this.game.lives + 1; ++i) {
                                    Painter.drawFrame(g, GameCanvas.images[86], 86, this.game.menuRects[3], baseX + i * (this.game.menuRects[3][2] + 2), this.height - this.game.menuRects[6][3], 3, 0);
                                }
                            }
                            else if (this.startStep + 13 > this.game.tick) {
                                if (this.startStep + 1 != this.game.tick) {
                                    this.game.soundPending = true;
                                }
                                for (int i = 0; i < this.game.lives + 1; ++i) {
                                    if (i == this.game.lives) {
                                        // With d = tick - startStep, the source rectangle and the
                                        // drawing position move down 2d pixels and the height
                                        // shrinks by 2d. At d = 3 that is 6 pixels lower and 6
                                        // shorter, so the icon seems to sink into the bar.
                                        Painter.drawRegion(g, GameCanvas.images[86], 86, this.game.menuRects[3][0], this.game.menuRects[3][1] + (this.game.tick - this.startStep) * 2, this.game.menuRects[3][2], this.game.menuRects[3][3] - (this.game.tick - this.startStep) * 2, baseX + i * (this.game.menuRects[3][2] + 2), this.height - this.game.menuRects[6][3] + (this.game.tick - this.startStep) * 2, 3, 0);
                                    }
                                    else {
                                        Painter.drawFrame(g, GameCanvas.images[86], 86, this.game.menuRects[3], baseX + i * (this.game.menuRects[3][2] + 2), this.height - this.game.menuRects[6][3], 3, 0);
                                    }
                                }
                                Painter.drawFrame(g, GameCanvas.images[75], 75, this.slotRects[this.game.tick % 4 + 5], baseX + (this.game.lives + 1) * (this.game.menuRects[3][2] + 2) + 4, this.height - this.game.menuRects[6][3] + 2, 4, 0);
                                // markStep keeps the last tick of the shrink, and the outgoing
                                // marker's travel below is counted from it.
                                this.markStep = this.game.tick;
                            }
                            else if (210 > 90 + (this.game.lives + 1) * 30 - 13 + (this.game.tick - this.markStep) * 7) {
                                Painter.drawFrame(g, GameCanvas.images[87], 87, this.game.digitRects[2 + this.game.tick % 4], baseX + (this.game.lives + 1) * (this.game.menuRects[3][2] + 2) + (this.game.tick - this.markStep) * 7, this.height - this.game.menuRects[6][3] + 2, 4, 0);
                                for (int i = 0; i < this.game.lives; ++i) {
                                    Painter.drawFrame(g, GameCanvas.images[86], 86, this.game.menuRects[3], baseX + i * (this.game.menuRects[3][2] + 2), this.height - this.game.menuRects[6][3], 3, 0);
                                }
                            }
                            else if (this.game.lives <= 0) {
                                this.game.setSubScreen(4);
                                this.phase = 0;
                                this.slideX = 240;
                                this.lifted = false;
                            }
                            else {
                                this.game.setSubScreen(1);
                                this.selectPhase();
                                this.state.prepare();
                            }
                        }
                        else if (this.game.tick - this.markStep > 8) {
                            if (this.game.lives <= 0) {
                                this.game.setSubScreen(4);
                                this.phase = 0;
                                this.slideX = 240;
                                this.lifted = false;
                            }
                            else {
                                this.game.setSubScreen(1);
                                this.selectPhase();
                                this.state.prepare();
                            }
                        }
                    }
                    this.drawHud(g);
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 4: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.width, this.height);
                // The results slide moves 20 pixels per frame, or 40 when lifted, and is redrawn
                // from scratch because the frame was cleared again just above.
                if (this.lifted) {
                    this.slideX -= 40;
                }
                else {
                    this.slideX -= 20;
                }
                // When phase is 9 and the slide has passed 120: the sound plays once the slide is
                // between 110 and 140 and a frame shows between 60 and 140. The game resets once
                // slideX drops below -40.
                if (this.phase == 9 && this.slideX < 120) {
                    this.game.drawTopBar(g, this.height - this.game.menuRects[6][3]);
                    Painter.drawNumber(g, GameCanvas.images[64], 64, this.iconRects, this.slideX, this.height / 2, 4, 9 - this.phase);
                    if (this.slideX < 140 && this.slideX > 110) {
                        this.game.sound.play(4, false);
                    }
                    if (this.slideX < 140 && this.slideX > 60) {
                        Painter.drawFrame(g, GameCanvas.images[87], 87, this.game.digitRects[7], this.slideX - 12, this.height / 2 - 14, 4, 0);
                    }
                    Painter.drawFrame(g, GameCanvas.images[87], 87, this.game.digitRects[0], this.slideX - 8, this.height / 2, 4, 0);
                    if (this.slideX < -40) {
                        this.resetGame();
                    }
                    break;
                }
                g.setColor(255, 0, 0);
                // Finds the range of field [2] over the stage's first five history entries, to
                // scale the chart.
                int maxValue = 0;
                int minValue = 999999999;
                for (int i = 0; i < 5; ++i) {
                    if (maxValue < this.game.history[this.game.currentStage][0 + i][2]) {
                        maxValue = this.game.history[this.game.currentStage][0 + i][2];
                    }
                    if (minValue > this.game.history[this.game.currentStage][0 + i][2]) {
                        minValue = this.game.history[this.game.currentStage][0 + i][2];
                    }
                }
                // The chart is 165 pixels wide (five points 33 pixels apart) and centred. Its base
                // sits above the top bar with 50 more pixels of margin.
                final int left = (this.width - 165) / 2;
                final int bottom = this.height - 15 - 30 - this.game.menuRects[6][3] - 5;
                // Values are scaled so the full min-to-max span rises about 60 pixels. For
                // example, min 10 and max 40 give range 30 * 1000 / 60 = 500, so 40 plots 60
                // pixels up and 25 plots 30 pixels up.
                final int range = (maxValue - minValue) * 1000 / 60;
                final int[][] points = new int[5][2];
                // If all five values are equal the range is 0. Dividing by 1 then puts every point
                // on the base line and avoids dividing by zero.
                final int scale = (range == 0) ? 1 : range;
                for (int i = 0; i < 5; ++i) {
                    points[i][0] = 11 + left + 10 + i * 11 + i * 22;
                    points[i][1] = -11 + bottom - 35 - (this.game.history[this.game.currentStage][0 + i][2] - minValue) * 1000 / scale;
                    g.drawRect(points[i][0] - 1, points[i][1] - 1, 2, 2);
                    final int[] today = new int[2];
                    // getDate fills today with two fields that are compared against the first two
                    // fields of each history entry.
                    this.game.getDate(today);
                    // An entry whose first two fields match today's is labelled with the single
                    // frame fontRects[11]. Any other entry shows its two fields as numbers either
                    // side of the fontRects[10] frame.
                    if (this.game.history[this.game.currentStage][0 + i][0] == today[0] && this.game.history[this.game.currentStage][0 + i][1] == today[1]) {
                        Painter.drawFrame(g, GameCanvas.images[38], 38, this.fontRects[11], points[i][0], points[i][1] + 5, 4, 0);
                    }
                    else {
                        Painter.drawFrame(g, GameCanvas.images[38], 38, this.fontRects[10], points[i][0], points[i][1] + 5, 4, 0);
                        Painter.drawNumber(g, GameCanvas.images[38], 38, this.fontRects, points[i][0] - 4, points[i][1] + 5, 2, this.game.history[this.game.currentStage][i + 0][0]);
                        Painter.drawNumber(g, GameCanvas.images[38], 38, this.fontRects, points[i][0] + 4, points[i][1] + 5, 3, this.game.history[this.game.currentStage][i + 0][1]);
                    }
                }
                // Joins the five points with four line segments.
                for (int i = 0; i < 4; ++i) {
                    g.drawLine(points[i][0], points[i][1], points[i + 1][0], points[i + 1][1]);
                }
                g.setColor(0, 0, 0);
                this.game.drawTextRight(this.game.getText(TextIds.RESULT_TITLE), this.width / 2, 20, TextIds.TEXT_STYLE);
                this.game.drawTextRight(this.game.getText(TextIds.RESULT_COUNT_LABEL) + this.game.scores[this.game.currentStage], this.width / 2, this.height - 60, TextIds.TEXT_STYLE);
                Painter.drawFrame(g, GameCanvas.images[87], 87, this.game.digitRects[2 + this.game.tick % 4], this.width / 2, this.height / 2, 4, 0);
                // With phase 9 the count sits at mid-height. Otherwise even phases draw it 40
                // pixels above centre and odd phases 30 below.
                if (this.phase == 9) {
                    Painter.drawNumber(g, GameCanvas.images[64], 64, this.iconRects, this.slideX, this.height / 2, 4, 9 - this.phase);
                    break;
                }
                Painter.drawNumber(g, GameCanvas.images[64], 64, this.iconRects, this.slideX, this.height / 2 - 40 + this.phase % 2 * 70, 4, 9 - this.phase);
                break;
            }
            case 5:
            case 9:
            case 10:
            case 38: {
                // The help screen draws on plain white with its own title and page text, without
                // the frozen game behind it.
                if (this.game.subScreenId == 38) {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, this.width, this.height);
                    this.game.drawPanel(g, 0, 1, this.width - 1, 16, true);
                    this.drawText(this.game.getText(TextIds.PAUSE_TITLE), this.width >> 1, 6, 1);
                    // Pages 0 to 3 use the first category and HELP_PAGE plus the page. Page 4 uses
                    // the second category and HELP_PAGE_EXTRA + 2. Page 5 uses the third category
                    // and HELP_PAGE_LAST.
                    if (this.pageIndex < 4) {
                        this.drawText("[" + this.game.getText(TextIds.HELP_CATEGORY) + "]", this.width >> 1, 23, 1);
                        this.drawText(this.game.getText(TextIds.HELP_PAGE + this.pageIndex), this.width >> 1, 35, 1);
                    }
                    else if (this.pageIndex == 4) {
                        this.drawText("[" + this.game.getText(TextIds.HELP_CATEGORY + 1) + "]", this.width >> 1, 23, 1);
                        this.drawText(this.game.getText(TextIds.HELP_PAGE_EXTRA + (this.pageIndex - 2)), this.width >> 1, 55, 1);
                    }
                    else {
                        this.drawText("[" + this.game.getText(TextIds.HELP_CATEGORY + 2) + "]", this.width >> 1, 23, 1);
                        this.drawText(this.game.getText(TextIds.HELP_PAGE_LAST), this.width >> 1, 35, 1);
                    }
                    this.drawText("<<      " + (this.pageIndex + 1) + "/6      >>", this.width >> 1, this.height - 27, 1);
                    break;
                }
                // The pause menu and both confirm dialogs draw over the frozen back buffer, then
                // the title bar and the menu box.
                Painter.drawImage(g, this.game.backBuffer, 9999, 0, 0, 20);
                this.game.drawPanel(g, 0, 1, this.width - 1, 16, true);
                this.drawText(this.game.getText(TextIds.PAUSE_TITLE), this.width >> 1, 6, 1);
                this.game.drawPanel(g, (this.width - 80) / 2 - 2, (this.height - 80) / 2 - 2, 84, 88, true);
                // The cheat status line appears only when cheatEnabled is set. It reports
                // Painter.cheatActive, which key 48 toggles in the menu.
                if (this.game.cheatEnabled) {
                    if (Painter.cheatActive) {
                        this.drawText("0 : CHEAT!", this.width / 2, (this.height - 80) / 2 + 10 - 12, 1);
                    }
                    else {
                        this.drawText("0 : NOT CHEAT!", this.width / 2, (this.height - 80) / 2 + 10 - 12, 1);
                    }
                }
                for (int i = 0; i < 6; ++i) {
                    g.setColor(16684293);
                    if (this.menuIndex == i) {
                        // The highlight bar sits one pixel above its row's text and is 14 pixels
                        // tall, a little more than the 12-pixel row pitch.
                        g.fillRect((this.width - 80) / 2, (this.height - 84) / 2 + 10 + i * 12 - 1, 81, 14);
                    }
                    String label = this.game.getText(TextIds.PAUSE_ITEM + i);
                    if (i == 1) {
                        // Row 1 shows the playCount flag as ON or OFF. Row 2 shows the vibration
                        // setting.
                        if (GameCanvas.playCount == 0) {
                            label = label + ":OFF ";
                        }
                        else {
                            label += ":ON";
                        }
                    }
                    if (i == 2) {
                        if (this.game.vibrationOn) {
                            label += ":ON";
                        }
                        else {
                            label += ":OFF";
                        }
                    }
                    this.drawText(label, this.width / 2, (this.height - 84) / 2 + 12 + i * 12, 1);
                }
                // Sub-screens 9 and 10 add a confirm panel across the middle, so the menu stays
                // visible around it.
                if (this.game.subScreenId == 10) {
                    this.game.drawPanel(g, 0, this.height / 2 - 20, this.width - 1, 40, true);
                    g.setColor(0);
                    this.drawText(this.game.getText(TextIds.QUIT_CONFIRM), this.width / 2, this.height / 2 - 10, 1);
                }
                if (this.game.subScreenId == 9) {
                    this.game.drawPanel(g, 0, this.height / 2 - 20, this.width - 1, 40, true);
                    g.setColor(0);
                    this.drawText(this.game.getText(TextIds.MENU_CONFIRM), this.width / 2, this.height / 2 - 10, 1);
                    break;
                }
                break;
            }
            case 6: {
                if (this.game.tick < 60) {
                    // On the first tick the animals are drawn into the back buffer, because this
                    // screen draws from that buffer instead of calling drawBackground.
                    if (this.game.tick == 1) {
                        this.drawAnimals(this.game.backGraphics);
                    }
                    // Each block of four ticks draws the same four points, starting at tick / 4 *
                    // 4, onto the back buffer; the sprite frame changes with tick % 4. Ticks 0 to
                    // 3 draw points 0 to 3 and ticks 56 to 59 draw points 56 to 59, so by tick 59
                    // all sixty marks have built up.
                    Painter.drawFrame(this.game.backGraphics, GameCanvas.images[74], 74, this.foodRects[this.game.tick % 4], this.circlePoints[this.game.tick / 4 * 4 % 60][1], this.circlePoints[this.game.tick / 4 * 4 % 60][0], 4, 4);
                    Painter.drawFrame(this.game.backGraphics, GameCanvas.images[74], 74, this.foodRects[this.game.tick % 4], this.circlePoints[(this.game.tick / 4 * 4 + 1) % 60][1], this.circlePoints[(this.game.tick / 4 * 4 + 1) % 60][0], 4, 4);
                    Painter.drawFrame(this.game.backGraphics, GameCanvas.images[74], 74, this.foodRects[this.game.tick % 4], this.circlePoints[(this.game.tick / 4 * 4 + 2) % 60][1], this.circlePoints[(this.game.tick / 4 * 4 + 2) % 60][0], 4, 4);
                    Painter.drawFrame(this.game.backGraphics, GameCanvas.images[74], 74, this.foodRects[this.game.tick % 4], this.circlePoints[(this.game.tick / 4 * 4 + 3) % 60][1], this.circlePoints[(this.game.tick / 4 * 4 + 3) % 60][0], 4, 4);
                }
                else {
                    // At tick 60 the reward ends and nextStage picks what follows. A fire key can
                    // end it earlier through handleKey.
                    this.nextStage();
                }
                // The accumulated buffer is copied to the screen every frame, including the frame
                // that calls nextStage.
                Painter.drawImage(g, this.game.backBuffer, 9999, 0, 0, 20);
                break;
            }
            case 37: {
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                Painter.drawImage(g, GameCanvas.images[0], 0, this.width / 2, this.height / 2 - 20, 17);
                Painter.drawImage(g, GameCanvas.images[1], 1, this.width / 2, this.height - 5, 33);
                // Two images show for 20 ticks before the MIDlet asks to be destroyed.
                if (this.game.tick >= 20) {
                    ((MIDlet) this.game.midlet).notifyDestroyed();
                    break;
                }
                break;
            }
        }
        // A hint is chosen only on play and input-window frames. It shows while the progress
        // counter for the current KeyStage.phase and mode is still below 1.
        String hint = null;
        if (this.game.subScreenId == 1) {
            // Uses the same counter mapping as markAchieved: progress[phase] for phases 0 and 1,
            // and progress[2 + mode] for phase 2.
            switch (KeyStage.phase) {
                case 0: {
                    if (GameCanvas.progress[0] < 1) {
                        hint = this.game.getText(TextIds.HINT_PLAY_0);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (GameCanvas.progress[1] < 1) {
                        hint = this.game.getText(TextIds.HINT_PLAY_1);
                        break;
                    }
                    break;
                }
                case 2: {
                    switch (KeyStage.mode) {
                        case 0: {
                            if (GameCanvas.progress[2] < 1) {
                                hint = this.game.getText(TextIds.HINT_PLAY_MODE_0);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (GameCanvas.progress[3] < 1) {
                                hint = this.game.getText(TextIds.HINT_PLAY_MODE_1);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (GameCanvas.progress[4] < 1) {
                                hint = this.game.getText(TextIds.HINT_PLAY_MODE_2);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (GameCanvas.progress[5] < 1) {
                                hint = this.game.getText(TextIds.HINT_PLAY_MODE_3);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (GameCanvas.progress[6] < 1) {
                                hint = this.game.getText(TextIds.HINT_PLAY_MODE_4);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (GameCanvas.progress[7] < 1) {
                                hint = this.game.getText(TextIds.HINT_PLAY_MODE_5);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // In the input window phase 2 uses one shared hint for every mode, but each mode still
        // checks its own counter.
        if (this.game.subScreenId == 2) {
            switch (KeyStage.phase) {
                case 0: {
                    if (GameCanvas.progress[0] < 1) {
                        hint = this.game.getText(TextIds.HINT_INPUT_0);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (GameCanvas.progress[1] < 1) {
                        hint = this.game.getText(TextIds.HINT_INPUT_1);
                        break;
                    }
                    break;
                }
                case 2: {
                    switch (KeyStage.mode) {
                        case 0: {
                            if (GameCanvas.progress[2] < 1) {
                                hint = this.game.getText(TextIds.HINT_INPUT_MODE);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (GameCanvas.progress[3] < 1) {
                                hint = this.game.getText(TextIds.HINT_INPUT_MODE);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (GameCanvas.progress[4] < 1) {
                                hint = this.game.getText(TextIds.HINT_INPUT_MODE);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (GameCanvas.progress[5] < 1) {
                                hint = this.game.getText(TextIds.HINT_INPUT_MODE);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (GameCanvas.progress[6] < 1) {
                                hint = this.game.getText(TextIds.HINT_INPUT_MODE);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (GameCanvas.progress[7] < 1) {
                                hint = this.game.getText(TextIds.HINT_INPUT_MODE);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        if (hint != null) {
            // The hint box sits 25 pixels above the top bar and spans the width less 5 pixels on
            // each side. It uses this class's drawPanel.
            this.drawPanel(g, 5, this.height - this.game.menuRects[6][3] - 25, this.width - 10, 25, true);
            this.drawText(hint, this.width / 2, this.height - this.game.menuRects[6][3] - 25 + 4, 1);
        }
        // The top bar is drawn last so it lies over everything. It is skipped on the exit screen
        // and, on a miss outcome from tick 2 on, because the miss animation draws it under the
        // life icons.
        if (this.game.subScreenId != 37 && (this.game.subScreenId != 3 || this.hit || this.game.tick < 2)) {
            this.game.drawTopBar(g, this.height - this.game.menuRects[6][3]);
        }
    }
    
    /**
     * Only stage 4 changes the mini-game here, by stage score: up to 7 the sliding figure, 8 and 9
     * the memory board, 10 to 17 AnimScene, 18 and 19 the sliding figure again. Above 19, or in
     * any other stage, state is left as it is.
     */
    private void selectPhase() {
        if (this.game.currentStage == 4) {
            if (this.game.scores[this.game.currentStage] <= 3) {
                this.state = new SlidingFigureScreen(this.game, this);
                return;
            }
            if (this.game.scores[this.game.currentStage] <= 7) {
                this.state = new SlidingFigureScreen(this.game, this);
                return;
            }
            if (this.game.scores[this.game.currentStage] <= 9) {
                this.state = new MemoryBoardScreen(this.game, this);
                return;
            }
            if (this.game.scores[this.game.currentStage] <= 17) {
                this.state = new AnimScene(this.game, this);
                return;
            }
            if (this.game.scores[this.game.currentStage] <= 19) {
                this.state = new SlidingFigureScreen(this.game, this);
            }
        }
    }
    
    /**
     * Tiles images[88] over the box with the clip set to the box, then draws a two-colour border,
     * the inner line one pixel inside the outer.
     */
    private void drawPanel(final Graphics g, final int x, final int y, final int w, final int h, final boolean filled) {
        if (filled) {
            g.setClip(x, y, w, h);
            // One extra column and row cover the remainder, and the clip trims the overflow. For
            // example, width 84 with 16-pixel tiles gives 5 + 1 = 6 columns covering 96 pixels.
            for (int columns = w / GameCanvas.images[88].getWidth(), rows = h / GameCanvas.images[88].getHeight(), i = 0; i < columns + 1; ++i) {
                for (int j = 0; j < rows + 1; ++j) {
                    Painter.drawImage(g, GameCanvas.images[88], 88, x + i * GameCanvas.images[88].getWidth(), y + j * GameCanvas.images[88].getHeight(), 20);
                }
            }
        }
        // The clip goes back to the full screen even when the box is not filled, so drawing after
        // this call is not cut to the panel.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(9988168);
        g.drawRect(x, y, w, h);
        g.setColor(15253504);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }
    
    /**
     * Applies one key press to the current sub-screen. A pause request is checked before the
     * sub-screen dispatch.
     */
    public final void handleKey(int key) {
        // Key -5 with GameCanvas.leftSoftKey set opens the pause menu from any sub-screen except
        // intro, results, reward, the menu itself, its dialogs and help. So in play screens this
        // press never reaches the mini-game. The current sub-screen, tick and time are saved for
        // resume.
        if (key == -5 && GameCanvas.leftSoftKey && this.game.subScreenId != 4 && this.game.subScreenId != 0 && this.game.subScreenId != 6 && this.game.subScreenId != 5 && this.game.subScreenId != 9 && this.game.subScreenId != 10 && this.game.subScreenId != 38) {
            this.game.sound.stop(false);
            this.returnScreen = this.game.subScreenId;
            this.returnStep = this.game.tick;
            this.menuIndex = 0;
            GameScene.pauseTime = System.currentTimeMillis();
            this.game.setSubScreen(5);
            GameCanvas.setIconId(0, 5);
            GameCanvas.setIconId(1, 2);
            return;
        }
        // During the input window, -7 and -10 are dropped. So is any code outside the digits '0'
        // to '9' unless it is -1 to -6, '*' (42) or '#' (35).
        if (this.game.subScreenId == 2 && (key == -7 || key == -10 || ((key < 48 || key > 57) && key != -1 && key != -2 && key != -3 && key != -4 && key != -5 && key != 42 && key != 35 && key != -6))) {
            return;
        }
        switch (this.game.subScreenId) {
            case 2: {
                // doKey returning true means the input is still going: only tick resets, so the
                // sub-screen does not change.
                if (this.state.doKey(key)) {
                    this.game.tick = 0;
                    return;
                }
                // A rejected key counts as a miss: the stage score drops by 2 but not below 0, a
                // life is lost, and the round is recorded and marked as seen before the outcome
                // screen.
                this.hit = false;
                this.ready = true;
                this.game.scores[this.game.currentStage] -= 2;
                if (this.game.scores[this.game.currentStage] < 0) {
                    this.game.scores[this.game.currentStage] = 0;
                }
                if (this.ready) {
                    this.game.lives--;
                }
                this.game.recordPlay();
                this.markAchieved();
                this.game.setSubScreen(3);
                break;
            }
            case 3: {
                // After 5 ticks a key skips a miss outcome. With no lives left it goes to results,
                // otherwise it starts the next round.
                if (this.game.tick > 5) {
                    if (this.game.lives <= 0) {
                        this.game.setSubScreen(4);
                        this.phase = 0;
                        this.slideX = 240;
                        this.lifted = false;
                        break;
                    }
                    // A hit outcome cannot be skipped; it waits for paint to act at tick 10.
                    if (!this.hit) {
                        this.game.setSubScreen(1);
                        this.selectPhase();
                        this.state.prepare();
                        break;
                    }
                    break;
                }
                break;
            }
            case 9: {
                // Fire confirms and resets to the start of the game. -8 returns to the pause menu
                // with the tick it had when paused.
                if (key == -5) {
                    this.resetGame();
                    break;
                }
                if (key == -8) {
                    GameCanvas.setIconId(0, 5);
                    GameCanvas.setIconId(1, 2);
                    this.game.setSubScreen(5);
                    this.game.tick = this.returnStep;
                    break;
                }
                break;
            }
            case 10: {
                // Fire leads to the exit screen with tick 0, so its 20-tick countdown starts
                // fresh. -8 returns to the pause menu.
                if (key == -5) {
                    this.game.setSubScreen(37);
                    this.game.tick = 0;
                }
                if (key == -8) {
                    GameCanvas.setIconId(0, 5);
                    GameCanvas.setIconId(1, 2);
                    this.game.setSubScreen(5);
                    this.game.tick = this.returnStep;
                    break;
                }
                break;
            }
            case 38: {
                if (key == -8) {
                    GameCanvas.setIconId(0, 5);
                    GameCanvas.setIconId(1, 2);
                    this.game.setSubScreen(5);
                }
                else if (key == -3) {
                    // -3 goes back a help page and wraps from 0 to 5. -4 and -5 go forward and
                    // wrap from 5 to 0.
                    if (this.pageIndex == 0) {
                        this.pageIndex = 5;
                    }
                    else {
                        --this.pageIndex;
                    }
                }
                else if (key == -4 || key == -5) {
                    if (this.pageIndex == 5) {
                        this.pageIndex = 0;
                    }
                    else {
                        ++this.pageIndex;
                    }
                }
                break;
            }
            case 4: {
                // On results, fire with leftSoftKey set restarts the stage from the intro with 4
                // lives, and in stage 4 with the score reset. Fire without it ends the slide.
                if (!this.lifted && key == -5) {
                    if (GameCanvas.leftSoftKey) {
                        if (this.game.currentStage == 4) {
                            this.game.scores[this.game.currentStage] = 0;
                        }
                        if (GameCanvas.gameMode == 1) {}
                        this.game.lives = 4;
                        this.game.setSubScreen(0);
                        break;
                    }
                    // -41 is past the -40 mark that paint checks on the phase-9 slide before
                    // resetting the game.
                    this.slideX = -41;
                    break;
                }
                else {
                    if (!this.lifted && key == -8 && GameCanvas.rightSoftKey) {
                        this.resetGame();
                        break;
                    }
                    break;
                }
            }
            case 5: {
                // Key 48 is the digit '0'; it toggles the cheat flag only when cheating is
                // enabled.
                if (this.game.cheatEnabled && key == 48) {
                    Painter.cheatActive = !Painter.cheatActive;
                }
                // number keys act as directions and fire
                if (key == 50) {
                    key = -1;
                }
                else if (key == 56) {
                    key = -2;
                }
                else if (key == 52) {
                    key = -3;
                }
                else if (key == 54) {
                    key = -4;
                }
                else if (key == 53) {
                    key = -5;
                }
                // Left and right toggle sound on row 1 and vibration on row 2. Up and down move
                // the highlight and wrap over the six rows.
                switch (key) {
                    case -4: {
                        // Switching sound on sets playCount to 1 and plays sound 7; switching it
                        // off sets 0 and stops playback.
                        if (this.menuIndex == 1) {
                            if (GameCanvas.playCount == 0) {
                                GameCanvas.playCount = 1;
                                this.game.sound.play(7, false);
                            }
                            else {
                                GameCanvas.playCount = 0;
                                this.game.sound.stop(false);
                            }
                        }
                        // Turning vibration on gives a 500 vibration at once as feedback.
                        if (this.menuIndex == 2) {
                            this.game.vibrationOn = !this.game.vibrationOn;
                            if (this.game.vibrationOn) {
                                this.game.vibrate2(500);
                            }
                            break;
                        }
                        break;
                    }
                    case -3: {
                        if (this.menuIndex == 1) {
                            if (GameCanvas.playCount == 0) {
                                GameCanvas.playCount = 1;
                                this.game.sound.play(7, false);
                                break;
                            }
                            GameCanvas.playCount = 0;
                            this.game.sound.stop(false);
                            break;
                        }
                        else {
                            if (this.menuIndex == 2) {
                                this.game.vibrationOn = !this.game.vibrationOn;
                                if (this.game.vibrationOn) {
                                    this.game.vibrate2(500);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    case -2: {
                        if (this.menuIndex == 5) {
                            this.menuIndex = 0;
                            break;
                        }
                        ++this.menuIndex;
                        break;
                    }
                    case -1: {
                        if (this.menuIndex == 0) {
                            this.menuIndex = 5;
                            break;
                        }
                        --this.menuIndex;
                        break;
                    }
                    // Resume writes the saved sub-screen back directly and moves startTime forward
                    // by the pause length. For example, a 1500 ms pause moves startTime 1500 ms
                    // later, so the dial continues where it stopped.
                    case -8: {
                        GameCanvas.setIconId(0, 0);
                        GameCanvas.setIconId(1, 9999);
                        this.game.subScreenId = this.returnScreen;
                        GameScene.startTime += System.currentTimeMillis() - GameScene.pauseTime;
                        break;
                    }
                    case -5: {
                        // Fire acts on the highlighted row: 0 resumes, 1 and 2 toggle like left
                        // and right, 3 opens help at page 0, 4 asks for the menu confirm and 5
                        // asks for the quit confirm.
                        switch (this.menuIndex) {
                            case 0: {
                                GameCanvas.setIconId(0, 0);
                                GameCanvas.setIconId(1, 9999);
                                this.game.subScreenId = this.returnScreen;
                                GameScene.startTime += System.currentTimeMillis() - GameScene.pauseTime;
                                break;
                            }
                            case 1: {
                                if (GameCanvas.playCount == 0) {
                                    GameCanvas.playCount = 1;
                                    this.game.sound.play(7, false);
                                    break;
                                }
                                GameCanvas.playCount = 0;
                                this.game.sound.stop(false);
                                break;
                            }
                            case 2: {
                                this.game.vibrationOn = !this.game.vibrationOn;
                                if (this.game.vibrationOn) {
                                    this.game.vibrate2(500);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                this.pageIndex = 0;
                                this.game.setSubScreen(38);
                                GameCanvas.setIconId(0, 1);
                                GameCanvas.setIconId(1, 2);
                                break;
                            }
                            case 4: {
                                this.game.setSubScreen(9);
                                GameCanvas.setIconId(0, 6);
                                GameCanvas.setIconId(1, 7);
                                break;
                            }
                            case 5: {
                                this.game.setSubScreen(10);
                                GameCanvas.setIconId(0, 6);
                                GameCanvas.setIconId(1, 7);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                // Fire skips the rest of the reward animation.
                if (key == -5) {
                    this.nextStage();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Runs after a reward. Stage 3 draws a new random mini-game. Stage 4 re-chooses by score and,
     * once the score passes 19, leaves play through the same steps resetGame uses. Stages 0 to 2
     * keep their mini-game. All but the stage-4 exit go back to the intro.
     */
    private void nextStage() {
        if (this.game.currentStage == 3) {
            switch (this.game.nextInt(0, 2)) {
                case 0: {
                    this.state = new SlidingFigureScreen(this.game, this);
                    break;
                }
                case 1: {
                    this.state = new MemoryBoardScreen(this.game, this);
                    break;
                }
                case 2: {
                    this.state = new AnimScene(this.game, this);
                    break;
                }
            }
        }
        else if (this.game.currentStage == 4) {
            this.selectPhase();
            // After a reward the stage-4 score is a multiple of 4, so 20 is the first score past
            // 19 that reaches here. The return skips the intro below.
            if (this.game.scores[this.game.currentStage] > 19) {
                GameCanvas.clearImagePaths();
                GameCanvas.freeUnusedImages();
                GameCanvas.gameMode = 1;
                this.game.lives = 4;
                this.game.tick = 18;
                this.game.setScreen(0);
                this.game.setSubScreen(1);
                this.game.saveData();
                return;
            }
        }
        this.game.setSubScreen(0);
    }
    
    /**
     * Draws the animated badge with the stage score at top right, the total score at top left, and
     * a vertical bar at the right. The bar is filled by the sum of stagePoints for stages 0 to 3
     * against game.timeLimit.
     */
    private void drawHud(final Graphics graphics) {
        Painter.drawRegion(graphics, GameCanvas.images[61], 61, 0 + this.game.tick % 3 * 37, 0, 37, 31, this.width - 20, 20, 4, 4);
        Painter.drawNumber(graphics, GameCanvas.images[62], 62, this.digitRects, this.width - 20, 15, 4, this.game.scores[this.game.currentStage]);
        Painter.drawImage(graphics, GameCanvas.images[42], 42, 5, 5, 20);
        Painter.drawNumber(graphics, GameCanvas.images[62], 62, this.digitRects, 12, 6, 3, this.game.totalScore);
        final int total = this.game.stagePoints[0] + this.game.stagePoints[1] + this.game.stagePoints[2] + this.game.stagePoints[3];
        int levelHeight;
        int fillHeight;
        int markerHeight;
        // Below the limit the level line falls from 100 towards 80 and the fill rises to meet it.
        // With limit 100 and total 50: level = 100 - 10 = 90 and fill = 90 * 100 / 100 * 50 / 100
        // = 45.
        if (total < this.game.timeLimit) {
            levelHeight = this.interpolate(100, 80, total, this.game.timeLimit);
            fillHeight = this.interpolate(0, levelHeight, total, this.game.timeLimit);
            markerHeight = levelHeight;
        }
        else {
            fillHeight = 80;
            levelHeight = this.interpolate(0, 80, total, this.game.timeLimit);
            markerHeight = 80;
        }
        final int[][] barRects = { { 0, 0, 22, 54 }, { 22, 0, 22, 54 }, { 44, 0, 22, 54 }, { 66, 0, 22, 54 }, { 88, 0, 22, 54 }, { 110, 0, 22, 54 }, { 132, 0, 22, 54 }, { 154, 0, 22, 12 }, { 154, 19, 22, 10 }, { 154, 12, 22, 7 } };
        final int barX = this.width - barRects[7][2] - 5;
        final int barY = this.height - this.game.menuRects[6][3] - 20;
        Painter.drawFrame(graphics, GameCanvas.images[65], 65, barRects[7], barX, barY, 3, 0);
        // A bottom cap, eleven 9-pixel segments and a top cap 99 pixels up make the empty bar.
        for (int i = 1; i < 12; ++i) {
            Painter.drawFrame(graphics, GameCanvas.images[65], 65, barRects[8], barX, barY - i * 9, 3, 0);
        }
        Painter.drawFrame(graphics, GameCanvas.images[65], 65, barRects[9], barX, barY - 99, 3, 1);
        int row;
        // Full 9-pixel fill rows come first. The source x cycles seven frames with tick % 7 and
        // the source y repeats every six rows.
        for (row = 0; row < fillHeight / 9; ++row) {
            Painter.drawRegion(graphics, GameCanvas.images[65], 65, this.game.tick % 7 * 22, 45 - row % 6 * 9, 22, 9, barX, barY - row * 9, 3, 1);
        }
        // The partial top row is fillHeight % 9 pixels tall. With fill 45 that is 5 full rows and
        // a row of height 0.
        Painter.drawRegion(graphics, GameCanvas.images[65], 65, this.game.tick % 7 * 22, 45 - row % 6 * 9, 22, fillHeight % 9, barX, barY - row * 9, 3, 1);
        // Animated lines mark the fill top and the level; the marker image hangs from
        // markerHeight.
        Painter.drawRegion(graphics, GameCanvas.images[65], 65, 155, 29 + this.game.tick % 3 * 4, 20, 3, barX, barY - fillHeight, 3, 0);
        Painter.drawRegion(graphics, GameCanvas.images[65], 65, 155, 43 + this.game.tick % 3 * 4, 20, 3, barX, barY - levelHeight, 3, 0);
        Painter.drawImage(graphics, GameCanvas.images[66], 66, barX, barY - markerHeight + 11, 40);
    }
    
    /**
     * Linear blend from from to to as value goes from 0 up to limit; values past limit count as
     * limit. Integer steps: with from 0, to 80, value 15 and limit 30, 8000 / 30 = 266, then 266 *
     * 15 / 100 = 39. limit must not be 0, or the division throws ArithmeticException.
     */
    private int interpolate(final int from, final int to, final int value, final int limit) {
        return from + (to - from) * 100 / limit * clamp(value, limit) / 100;
    }
    
    /**
     * Caps only the top; values at or below max come back unchanged.
     */
    private static int clamp(final int value, final int max) {
        if (value > max) {
            return max;
        }
        return value;
    }
    
    /**
     * Grows quickly at first, then more slowly: stars 0 gives 1, 3 gives 3, 7 gives 5, 13 gives 8,
     * 25 and 26 give 12.
     */
    public final int getStrength() {
        // Zero stars still give 1, so callers never get 0.
        if (this.game.stars[this.game.currentStage] == 0) {
            return 1;
        }
        if (this.game.stars[this.game.currentStage] <= 5) {
            return this.game.stars[this.game.currentStage];
        }
        // From 6 to 12 stars, one step per two stars: 6 and 7 give 5 and 12 gives 8, which matches
        // 13 in the next band.
        if (this.game.stars[this.game.currentStage] <= 12) {
            return 5 + (this.game.stars[this.game.currentStage] - 6) / 2;
        }
        if (this.game.stars[this.game.currentStage] <= 25) {
            return 8 + (this.game.stars[this.game.currentStage] - 13) / 3;
        }
        // Beyond 25, one step per five stars: 31 gives 13.
        return 12 + (this.game.stars[this.game.currentStage] - 26) / 5;
    }
    
    /**
     * Below a stage score of 24 the result is either nextInt(0, 2) * 3 + 1 or nextInt(1, 3) * 3,
     * chosen by a coin flip, so it is one more than a multiple of three or a multiple of three.
     * From 24, 44 and 64 the upper bound widens to 9, 11 and 15.
     */
    public final int rollValue() {
        if (this.game.scores[this.game.currentStage] < 24) {
            if (this.game.nextInt(0, 1) == 0) {
                return this.game.nextInt(0, 2) * 3 + 1;
            }
            return this.game.nextInt(1, 3) * 3;
        }
        else {
            if (this.game.scores[this.game.currentStage] < 44) {
                return this.game.nextInt(0, 9);
            }
            if (this.game.scores[this.game.currentStage] < 64) {
                return this.game.nextInt(0, 11);
            }
            return this.game.nextInt(0, 15);
        }
    }
    
    /**
     * Moves from from towards to by step of steps parts, with step capped at steps. For example
     * lerp(10, 0, 3, 4) gives offset 10 * 3 / 4 = 7 and returns 3. steps must not be 0.
     */
    public static int lerp(final int from, final int to, int step, final int steps) {
        if (step > steps) {
            step = steps;
        }
        final int offset = Math.abs(from - to) * step / steps;
        return (from > to) ? (from - offset) : (from + offset);
    }
    
    // sine of a whole-degree angle, scaled by 1000, from a lookup table
    private static int sine1000(int angle) {
        // Folds the angle into 0 to 90 and remembers the sign: 91 to 180 use 180 - angle, 181 to
        // 270 use angle - 180, above 270 use 360 - angle. For example 150 gives 30 and returns
        // 500, while 210 and 330 also give 30 but return -500.
        int quadrant = 0;
        int value = 0;
        if (angle < 91) {
            quadrant = 0;
        }
        else if (angle < 181) {
            quadrant = 1;
            angle = Math.abs(angle - 180);
        }
        else if (angle < 271) {
            quadrant = 2;
            angle -= 180;
        }
        else {
            quadrant = 3;
            angle = Math.abs(angle - 360);
        }
        // For the 0 to 360 inputs used here the fold already lies in 0 to 90, so this reduction
        // changes nothing. A fold left below 1 reads as 0.
        final int degrees = angle - angle / 360 * 360;
        if (degrees < 1) {
            value = 0;
        }
        else if (degrees < 2) {
            value = 17;
        }
        else if (degrees < 3) {
            value = 35;
        }
        else if (degrees < 4) {
            value = 52;
        }
        else if (degrees < 5) {
            value = 70;
        }
        else if (degrees < 6) {
            value = 87;
        }
        else if (degrees < 7) {
            value = 105;
        }
        else if (degrees < 8) {
            value = 122;
        }
        else if (degrees < 9) {
            value = 139;
        }
        else if (degrees < 10) {
            value = 156;
        }
        else if (degrees < 11) {
            value = 174;
        }
        else if (degrees < 12) {
            value = 191;
        }
        else if (degrees < 13) {
            value = 208;
        }
        else if (degrees < 14) {
            value = 225;
        }
        else if (degrees < 15) {
            value = 242;
        }
        else if (degrees < 16) {
            value = 259;
        }
        else if (degrees < 17) {
            value = 276;
        }
        else if (degrees < 18) {
            value = 292;
        }
        else if (degrees < 19) {
            value = 309;
        }
        else if (degrees < 20) {
            value = 326;
        }
        else if (degrees < 21) {
            value = 342;
        }
        else if (degrees < 22) {
            value = 358;
        }
        else if (degrees < 23) {
            value = 375;
        }
        else if (degrees < 24) {
            value = 391;
        }
        else if (degrees < 25) {
            value = 407;
        }
        else if (degrees < 26) {
            value = 423;
        }
        else if (degrees < 27) {
            value = 438;
        }
        else if (degrees < 28) {
            value = 454;
        }
        else if (degrees < 29) {
            value = 469;
        }
        else if (degrees < 30) {
            value = 485;
        }
        else if (degrees < 31) {
            value = 500;
        }
        else if (degrees < 32) {
            value = 515;
        }
        else if (degrees < 33) {
            value = 530;
        }
        else if (degrees < 34) {
            value = 545;
        }
        else if (degrees < 35) {
            value = 559;
        }
        else if (degrees < 36) {
            value = 574;
        }
        else if (degrees < 37) {
            value = 588;
        }
        else if (degrees < 38) {
            value = 602;
        }
        else if (degrees < 39) {
            value = 616;
        }
        else if (degrees < 40) {
            value = 629;
        }
        else if (degrees < 41) {
            value = 643;
        }
        else if (degrees < 42) {
            value = 656;
        }
        else if (degrees < 43) {
            value = 669;
        }
        else if (degrees < 44) {
            value = 682;
        }
        else if (degrees < 45) {
            value = 695;
        }
        else if (degrees < 46) {
            value = 707;
        }
        else if (degrees < 47) {
            value = 719;
        }
        else if (degrees < 48) {
            value = 731;
        }
        else if (degrees < 49) {
            value = 743;
        }
        else if (degrees < 50) {
            value = 755;
        }
        else if (degrees < 51) {
            value = 766;
        }
        else if (degrees < 52) {
            value = 777;
        }
        else if (degrees < 53) {
            value = 788;
        }
        else if (degrees < 54) {
            value = 799;
        }
        else if (degrees < 55) {
            value = 809;
        }
        else if (degrees < 56) {
            value = 819;
        }
        else if (degrees < 57) {
            value = 829;
        }
        else if (degrees < 58) {
            value = 839;
        }
        else if (degrees < 59) {
            value = 848;
        }
        else if (degrees < 60) {
            value = 857;
        }
        else if (degrees < 61) {
            value = 866;
        }
        else if (degrees < 62) {
            value = 875;
        }
        else if (degrees < 63) {
            value = 883;
        }
        else if (degrees < 64) {
            value = 891;
        }
        else if (degrees < 65) {
            value = 899;
        }
        else if (degrees < 66) {
            value = 906;
        }
        else if (degrees < 67) {
            value = 914;
        }
        else if (degrees < 68) {
            value = 921;
        }
        else if (degrees < 69) {
            value = 927;
        }
        else if (degrees < 70) {
            value = 934;
        }
        else if (degrees < 71) {
            value = 940;
        }
        else if (degrees < 72) {
            value = 946;
        }
        else if (degrees < 73) {
            value = 951;
        }
        else if (degrees < 74) {
            value = 956;
        }
        else if (degrees < 75) {
            value = 961;
        }
        else if (degrees < 76) {
            value = 966;
        }
        else if (degrees < 77) {
            value = 970;
        }
        else if (degrees < 78) {
            value = 974;
        }
        else if (degrees < 79) {
            value = 978;
        }
        else if (degrees < 80) {
            value = 982;
        }
        else if (degrees < 81) {
            value = 985;
        }
        else if (degrees < 82) {
            value = 988;
        }
        else if (degrees < 83) {
            value = 990;
        }
        else if (degrees < 84) {
            value = 993;
        }
        else if (degrees < 85) {
            value = 995;
        }
        else if (degrees < 86) {
            value = 996;
        }
        else if (degrees < 87) {
            value = 998;
        }
        else if (degrees < 88) {
            value = 999;
        }
        else if (degrees < 89) {
            value = 999;
        }
        else if (degrees < 90) {
            value = 1000;
        }
        else if (degrees < 91) {
            value = 1000;
        }
        // Quadrants 0 and 1 keep the table value positive; 2 and 3 negate it.
        if (quadrant == 0) {
            return value;
        }
        if (quadrant == 1) {
            return value;
        }
        if (quadrant == 2) {
            return -value;
        }
        return -value;
    }
    
    private static int cosine1000(final int angle) {
        // Shifting by 90 turns the sine table into cosine: cosine1000(90) reads sine1000(180) = 0
        // and cosine1000(180) reads sine1000(270) = -1000.
        return sine1000(angle + 90);
    }
    
    private void drawText(final String s, final int x, final int y, final int align) {
        // align 0 and 1 go to the game's two text drawers and 2 goes to measureText. Any other
        // value draws nothing.
        if (align == 0) {
            this.game.drawTextLeft(s, x, y, TextIds.TEXT_STYLE);
            return;
        }
        if (align == 1) {
            this.game.drawTextRight(s, x, y, TextIds.TEXT_STYLE);
            return;
        }
        if (align == 2) {
            this.game.measureText(s, x, y, TextIds.TEXT_STYLE);
        }
    }
    
    /**
     * Sends the session back to screen 0 with 4 lives, after clearing image paths and freeing
     * unused images. tick is set to 18, sub-screen 1 is selected and the data is saved. Any
     * exception along the way is swallowed, so later steps are skipped silently.
     */
    private void resetGame() {
        try {
            if (GameCanvas.gameMode == 1) {}
            this.game.lives = 4;
            GameCanvas.clearImagePaths();
            GameCanvas.freeUnusedImages();
            this.game.tick = 18;
            this.game.setScreen(0);
            this.game.setSubScreen(1);
            this.game.saveData();
        }
        catch (Exception ex) {}
    }
}
