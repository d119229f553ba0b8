/*
 * Shows a sequence of count figures, each a region of image slot 64 picked by a row of
 * scene.numRegions, and asks the canvas to load scene assets 2 once the last is done. prepare
 * builds the sequence and picks mode from the player's progress. Modes 0 and 1 show each figure
 * for a timed spell in a centred box, and mode 1 uncovers it from the top down. Modes 2 and 3 send
 * each figure in from a screen edge across a path bounded by minX, maxX, maxY and minY. In those
 * moving modes, setupMotion places each figure and sets its step, paint moves it by that step each
 * call, hasMotion reports when it has left the path, and mode 3 may turn it once through
 * reverseDirection.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene that shows a sequence of figures, either in a box or moving across the screen.
public final class FlyingFigureScreen extends KeyStage {

    GameCanvas canvas;
    GameScreen scene;

    // Screen size
    int screenWidth, screenHeight;
    // Index of the figure being shown
    int index;
    // Phase of the box animation
    int state;
    // Position of the moving figure
    int posX = 0, posY = 0;
    // Movement direction (0 - upwards, 1 - downwards, 3 - to the left)
    int direction;
    // Horizontal step per frame
    int stepX;
    // Vertical step per frame
    int stepY;
    // Whether the figure has already changed direction
    boolean turned = false;
    // Left edge of the path
    int minX = 10;
    // Top edge of the path
    int maxY = 10;
    // Right edge of the path
    int maxX = 80;
    // Bottom edge of the path
    int minY = 0;


    /**
     * Sets the path edges from the screen size: minX and maxY are 0, and maxX and minY leave
     * margins at the right and bottom. The phase set here is the inherited field; this class
     * tracks its own animation in state.
     */
    public FlyingFigureScreen(GameCanvas canvas, GameScreen scene) {
        this.canvas = canvas;
        this.scene = scene;

        screenWidth = this.canvas.screenWidth;
        screenHeight = this.canvas.screenHeight;
        minX = 0;
        maxY = 0;
        // Leaves a 50-pixel right margin plus numRegions[0][3]; with a 240-pixel screen and 40
        // there, maxX is 240 - 50 - 40 = 150.
        maxX = screenWidth - 50 - this.scene.numRegions[0][3];
        minY = screenHeight - this.canvas.layout[6][3] - this.scene.numRegions[0][3];
        phase = 0;
    }


    public final void prepare() {
        count = scene.maxCount();
        // Scene 4 scales the count with score: 3 or less gives 1, 4 to 7 gives 3, 8 to 19 gives 6,
        // and above 19 keeps maxCount; a score of 5 gives 3 figures.
        if (canvas.currentIndex == 4) {
            if (canvas.scores[canvas.currentIndex] <= 3) {
				count = 1;
			}
            else if (canvas.scores[canvas.currentIndex] <= 7) {
				count = 3;
			}
            else if (canvas.scores[canvas.currentIndex] <= 19) {
				count = 6;
			}
        }
        order = new int[count];

        for (int i = 0; i < count; ++i) {
            // Each roll is used directly as a row of scene.numRegions.
            order[i] = scene.rollDrop();
        }
        // Both the inherited index and this class's own index are reset; only the own index picks
        // figures in this class.
        super.index = 0;
        state = 0;
        GameScreen.phaseStart = 0;
        index = 0;
        turned = false;

        // mode is 0 to 3 for a non-negative progress value, matching the four cases in paint.
        mode = canvas.progress[canvas.currentIndex] % 4;

        try {
            switch (mode) {
                case 0:
                case 1:
                    // Only the box modes load the box image into slot 67; the moving modes never
                    // draw it.
                    GameCanvas.images[67] = Image.createImage("/res/img/figureBox.png");
                    break;
                case 2:
                case 3:
                    setupMotion();
                    break;
            }
        } catch(IOException exc) {
            // A failed load is printed and the slot keeps its old value; SpriteUtil skips slot 67
            // while it is null.
            exc.printStackTrace();
        }

    }

    // Places the next figure at an edge of the screen and sets its speed from the current score
    private void setupMotion() {
        int dx = 0, dy = 0;

		// Case 0 enters at the top edge maxY moving down, case 1 at the bottom edge minY moving
		// up, and case 2 at the right edge maxX moving left, each at a random spot along that
		// edge.
		switch (canvas.randomRange(0, 2)) {
            case 0:
                posX = canvas.randomRange(minX, maxX);
                posY = maxY;
                direction = 1;
                stepX = 0;
                if (canvas.currentIndex == 3) {
                    // Speed bounds scale by (screenWidth + screenHeight) against 560, kept in
                    // thousandths for integer precision. A 176x208 screen gives 384 * 1000 / 560 =
                    // 685, so scene 3 passes 20 * 685 / 1000 = 13 and 54. Other scenes pass 15 *
                    // 685 / 1500 = 6 and 80 * 685 / 1500 = 36.
                    stepY = GameScreen.moveToward(
                        20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        canvas.scores[canvas.currentIndex],
                        80);
				}
                else {
                    stepY = GameScreen.moveToward
                        (15 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        canvas.scores[canvas.currentIndex],
                        120);
				}
            break;
            case 1:
                posX = canvas.randomRange(minX, maxX);
                posY = minY;
                direction = 0;
                stepX = 0;
                if (canvas.currentIndex == 3) {
                    // Negated so the figure climbs toward maxY.
                    stepY = -GameScreen.moveToward(
                        20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        canvas.scores[canvas.currentIndex],
                        80);
				}
                else {
                    stepY = -GameScreen.moveToward(
                        15 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        canvas.scores[canvas.currentIndex],
                        120);
				}
            break;
            case 2:
                posX = maxX;
                posY = canvas.randomRange(maxY, minY);
                direction = 3;
                if (canvas.currentIndex == 3) {
                    // A negative stepX moves the figure left toward minX, with no vertical
                    // movement.
                    stepX = -GameScreen.moveToward(
                        20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        canvas.scores[canvas.currentIndex],
                        80);
				}
                else {
                    stepX = -GameScreen.moveToward(
                        15 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1500, canvas.scores[canvas.currentIndex],
                        120);
				}
                stepY = 0;
            break;
        }
    }

    /**
     * Dispatches on the mode chosen in prepare; a mode outside 0 to 3 draws nothing.
     */
    public final void paint(Graphics graphics) {
        switch (mode) {
            case 0:
                paintBox(graphics);
            break;
            case 1:
                paintFly(graphics);
            break;
            case 2:
                paintSlide(graphics);
            break;
            case 3:
                paintSlideBounce(graphics);
            break;
        }
    }

    // Draws the figure inside its box
    private void paintBox(Graphics graphics) {
        // State 0 starts the clock and draws, state 1 redraws until the moveToward(900, 100, ...)
        // millisecond spell ends, and state 2 moves on to the next figure without drawing for that
        // call.
        switch(state) {
            case 0:
                GameScreen.phaseStart = System.currentTimeMillis();

                // Box and figure share the centre ((screenWidth - 50) / 2, screenHeight / 2), the
                // middle of the area left of the 50-pixel margin; alignment 4, 4 centres the
                // figure region there.
                SpriteUtil.drawImageAt(
                    graphics,
                    GameCanvas.images[67],
                    67,
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
                SpriteUtil.drawSprite(graphics,
                    GameCanvas.images[64],
                    64,
                    scene.numRegions[order[index]],
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    4,
                    4);
                state = 1;
            break;
            case 1: {
                SpriteUtil.drawImageAt(
                    graphics,
                    GameCanvas.images[67],
                    67,
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
                SpriteUtil.drawSprite(graphics,
                    GameCanvas.images[64],
                    64,
                    scene.numRegions[order[index]],
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    4,
                    4);

                long phase, phaseEnd, currentTime;
                phase = GameScreen.moveToward(
                    900,
                    100,
                    canvas.scores[canvas.currentIndex],
                    100);
                phaseEnd = GameScreen.phaseStart + phase;
                currentTime = System.currentTimeMillis();
                if (phaseEnd < currentTime) {
                    state = 2;
                }
            }
            break;
            case 2:
                // After the last figure, index equals count and the canvas is told to load scene
                // assets 2.
                ++index;
                state = 0;
                if (index == count) {
                    canvas.loadSceneAssets(2);
                }
            break;
        }
    }

    // Draws the figure uncovered as the box cover slides away
    private void paintFly(Graphics graphics) {
        switch (state) {
            case 0:
                GameScreen.phaseStart = System.currentTimeMillis();
                SpriteUtil.drawImageAt(
                    graphics,
                    GameCanvas.images[67],
                    67,
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
                // Only the box is drawn on this first call, so the figure appears from the next
                // call.
                state = 1;
            return;
            case 1: {
                long phase, phaseEnd, currentTime, percent;

                phase = GameScreen.moveToward(
                        900,
                        100,
                        canvas.scores[canvas.currentIndex],
                        100);
                phaseEnd = GameScreen.phaseStart + phase;
                GameScreen.now = System.currentTimeMillis();
                // percent is a pixel count: the elapsed share of the spell times the box height.
                // With a 60-pixel box, a 600 ms spell and 300 ms elapsed, it is 300 * 60 / 600 =
                // 30.
                percent = (GameScreen.now - GameScreen.phaseStart) * GameCanvas.images[67].getHeight()/ phase;
                SpriteUtil.drawImageAt(
                    graphics,
                    GameCanvas.images[67],
                    67,
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
                SpriteUtil.drawSprite(graphics,
                    GameCanvas.images[64],
                    64,
                    scene.numRegions[order[index]],
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    4,
                    4);
                int eachheight = GameCanvas.images[67].getHeight() - (int)percent;
                // The box is drawn again, clipped to the part from percent pixels below its top
                // down to its bottom, so it covers the figure there while the uncovered band grows
                // from the top.
                graphics.setClip(
                    (screenWidth - 50) / 2 - GameCanvas.images[67].getWidth() / 2,
                    screenHeight / 2 - GameCanvas.images[67].getHeight() / 2 + (int)percent,
                    GameCanvas.images[67].getWidth(),
                    eachheight);
                SpriteUtil.drawImageAt(
                    graphics,
                    GameCanvas.images[67],
                    67,
                    (screenWidth - 50) / 2,
                    screenHeight / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
                // Resets the clip to the full screen rather than to the clip the method started
                // with.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Tests against GameScreen.now read before drawing, so the end check matches the
                // frame just drawn.
                if (phaseEnd < GameScreen.now) {
                    state = 2;
                }
            }
            break;
            case 2:
                ++index;
                state = 0;
                if (index == count) {
                    canvas.loadSceneAssets(2);
                }
            return;
        }
    }

    // Returns whether the figure has left its path
    private boolean hasMotion() {
        // True once the figure is above maxY moving up (direction 0), below minY moving down (1),
        // or left of minX moving left (3); any other direction gives false.
        switch(direction) {
            case 0:
                if (posY < maxY) {
					return true;
				}
            break;
            case 1:
                if (posY > minY) {
					return true;
				}
            break;
            case 3:
                if (posX < minX) {
					return true;
				}
            break;
        }
        return false;
    }

    // Turns the figure onto a new direction
    private void reverseDirection() {
        int dx = 0, dy = 0;

        // A vertical mover turns left at the speed setupMotion would give, and a left mover turns
        // up or down at random; the position is kept, so the figure carries on from where it
        // turned.
        switch (direction) {
            case 0:
            case 1:
                direction = 3;

                if (canvas.currentIndex == 3) {
                    stepX = -GameScreen.moveToward(
                        20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                        canvas.scores[canvas.currentIndex],
                        80);
				}
                else {
                    stepX = -GameScreen.moveToward(
                        15 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        80 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                        canvas.scores[canvas.currentIndex],
                        120);
				}
                stepY = 0;
            break;
            case 3:
                if (canvas.randomRange(0, 1) == 1) {
                    direction = 0;
                    stepX = 0;
                    if (canvas.currentIndex == 3) {
                        stepY = -GameScreen.moveToward(
                            20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                            80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                            canvas.scores[canvas.currentIndex],
                            80);
					}
                    else {
                        stepY = -GameScreen.moveToward(15 * ((screenWidth + 
                            screenHeight) * 1000 / 560) / 1500,
                            80 * ((screenWidth + screenHeight) * 1000 / 560) / 1500, canvas.scores[canvas.currentIndex],
                            120);
					}
                }
                else {
                    direction = 1;
                    stepX = 0;
                    if (canvas.currentIndex == 3) {
                        stepY = GameScreen.moveToward(
                            20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                            80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000,
                            canvas.scores[canvas.currentIndex],
                            80);
					}
                    else {
                        stepY = GameScreen.moveToward(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                            80 * ((screenWidth + screenHeight) * 1000 / 560) / 1500,
                            canvas.scores[canvas.currentIndex],
                            120);
					}
                }
            break;
        }
    }

    // Draws the moving figure
    private void paintSlide(Graphics graphics) {
        // Left and top alignment (3, 0) makes posX, posY the figure's top-left corner.
        SpriteUtil.drawSprite(graphics,
            GameCanvas.images[64],
            64,
            scene.numRegions[order[index]],
            posX,
            posY,
            3,
            0);
        // The step is added after this test, so a figure is drawn once just past its edge before
        // being replaced. A new figure placed by setupMotion has already moved one step before it
        // is first drawn.
        if (this.hasMotion()) {
            ++index;
            setupMotion();
            if (index == count) {
                canvas.loadSceneAssets(2);
            }
        }
        posX += stepX;
        posY += stepY;
    }

    // Draws the moving figure, which may change direction once
    private void paintSlideBounce(Graphics graphics) {
        SpriteUtil.drawSprite(graphics,
            GameCanvas.images[64],
            64,
            scene.numRegions[order[index]],
            posX,
            posY,
            3,
            0);
        if (this.hasMotion()) {
            ++index;
            setupMotion();
            if (index == count) {
                canvas.loadSceneAssets(2);
            }
        }
        posX += stepX;
        posY += stepY;
        // turned is cleared only in prepare, so at most one figure in the whole sequence turns, on
        // a call where randomRange(0, 10) returns 1; the new step applies from the next call.
        if (!turned && canvas.randomRange(0, 10) == 1) {
            turned = true;
            reverseDirection();
        }
    }
}
