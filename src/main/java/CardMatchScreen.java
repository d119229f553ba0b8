/*
 * Runs a memory round on a 3x3 grid of randomly coloured tiles. prepare picks how many tiles to
 * show, builds the order they light up in and picks a drawing mode. Each paint then steps a timed
 * phase machine: tile order[revealed] is highlighted, shrinks, regrows when shuffled, pauses, then
 * revealed advances. Once revealed reaches count, the canvas is asked to load scene assets 2.
 * Tiles are filled rectangles in mode 0 and poses from image slot 73 otherwise. Timings come from
 * GameScreen.moveToward with the current score, measured against the shared GameScreen.phaseStart
 * clock.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Memory scene: tiles of a 3x3 grid are highlighted one after another.
public final class CardMatchScreen extends KeyStage {

    GameCanvas canvas;
    GameScreen scene;

    // Number of tiles already shown
    int revealed;
    // Current phase of the animation
    int phase;
    // Number of tiles in the grid
    int cardTypes;
    // Random color of each tile
    int[] colors;
    // Whether a tile may appear more than once in the sequence
    boolean shuffled = false;


    /**
     * Sets the inherited static KeyStage.phase, not the phase field declared here, and fixes the
     * grid at 9 tiles so colors has one slot per tile.
     */
    public CardMatchScreen(GameCanvas canvas, GameScreen scene) {
        KeyStage.phase = 1;
        this.canvas = canvas;
        this.scene = scene;

        cardTypes = 9;
        colors = new int[cardTypes];
    }


    /**
     * Must run before the first paint: it fills order, colors and mode, and resets revealed, phase
     * and the shared clock so the first paint enters phase 0.
     */
    public final void prepare() {
        try {
            // A failed load is ignored and the slot keeps its old value; SpriteUtil skips drawing
            // slot 73 while it is null.
            GameCanvas.images[73] = Image.createImage("/res/img/signum.png");
        } catch (IOException e) {}

        count = scene.maxCount();
        // Scene index 4 shows exactly three tiles whatever maxCount returns.
        if (canvas.currentIndex == 4) {
            count = 3;
        }

        order = new int[count];
        // The distinct-tile branch below needs count to be at most 9, and chooseShuffle returns
        // false only when maxCount is at most 9.
        shuffled = chooseShuffle();
        for (int i = 0; i < cardTypes; ++i) {
            // Each tile gets a random 24-bit RGB value for Graphics.setColor, drawn afresh on
            // every prepare.
            colors[i] = canvas.randomRange(0, 16777215);
        }

        if (shuffled) {
            // Repeats are allowed here; for a non-negative roll each entry is a tile number from 1
            // to 9, one more than the tile's grid index.
            for (int i = 0; i < count; ++i) {
                order[i] = scene.rollDrop() % cardTypes + 1;
            }
        }
        else {
            // Rejection sampling: a roll that matches any earlier entry is redrawn, so entries are
            // distinct, which can only finish while count is at most 9.
            for (int i = 0; i < count; ++i) {
                boolean busy = true;
                int random = 0;
                while (busy) {
                    busy = false;
                    random = scene.rollDrop() % cardTypes + 1;
                    for (int u = 0; u < i; ++u) {
                        if (order[u] == random) {
							busy = true;
						}
                    }
                }
                order[i] = random;
            }
        }
        index = 0;
        phase = 0;
        GameScreen.phaseStart = 0;
        revealed = 0;

        // Mode 0 draws plain rectangles and higher modes read scene.characterPoses[mode - 1];
        // unlocks[4] equal to 1 raises the bound passed to randomRange from 6 to 7.
        if (canvas.unlocks[4] == 1) {
            mode = canvas.randomRange(0, 7);
        } else {
            mode = canvas.randomRange(0, 6);
        }
    }


    public final void paint(Graphics graphics) {
        updatePhase(graphics);
    }

    // Draws the tile grid; tileSize is the size of the highlighted tile
    private void paintCards(Graphics graphics, int tileSize) {
        // Tile i sits in a 27-pixel cell at x = 105 + (i % 3) * 27, y = 65 + (i / 3) * 27; tile 5,
        // for example, is column 2, row 1, at (159, 92).
        for (int i = 0; i < cardTypes; ++i) {
            graphics.setColor(colors[i]);
            boolean empty = true;
            // A tile that matches an entry already shown is marked not empty unless shuffled is
            // set, so in non-shuffled rounds shown tiles take the last branch below.
            for (int n = 0; n < revealed; ++n) {
                if ((order[n] - 1 == i && i >= 0 && i <= 8)
                    || (order[n] == 10 && i == 9)
                    || (order[n] == 0 && i == 10)
                    || (order[n] == 11 && i == 11)) {
                    if (shuffled)  {
						empty = true;
					}
                    else {
						empty = false;
					}
                }
            }
            if (empty) {
                // Only the current tile, order[revealed], is drawn at tileSize, so revealed has to
                // stay below count while painting.
                if ((order[revealed] - 1 == i && i >= 0 && i <= 8)
                    || (order[revealed] == 10 && i == 9)
                    || (order[revealed] == 0 && i == 10)
                    || (order[revealed] == 11 && i == 11)) {
                    if (mode == 0) {
                        // Centres a square of side tileSize in the 27-pixel cell. A
                        // tileSize of 13 gives an inset of 7.
                        int col = (27 - tileSize) / 2;
                        graphics.fillRect(
                            105 + i % 3 * 27 + col,
                            65 + i / 3 * 27 + col,
                            tileSize,
                            tileSize);
                    }
                    else {
                        // n is how far the tile has shrunk, from 0 to 100. Dividing by 34 picks
                        // frame 0 to 2 for modes 1 and 2, and dividing by 51 picks frame 0 to 1
                        // otherwise, so those rows need at least 3 or 2 frames. A tileSize of
                        // 0 gives n = 100, which is frame 2 or frame 1.
                        int n = (27 - tileSize) * 100 / 27;
                        int col = 0;
						if (mode == 1 || mode == 2) col = 34;
						else col = 51;
                        SpriteUtil.drawSprite(
                            graphics,
                            GameCanvas.images[73],
                            73,
                            scene.characterPoses[mode - 1][n / col],
                            105 + i % 3 * 27,
                            65 + i / 3 * 27,
                            4,
                            4);
                    }
                }
                else {
                    // Every other pending tile is drawn at full cell size: a 27-pixel square in
                    // mode 0, or pose 0 of the mode's row.
                    if (mode == 0) {
						graphics.fillRect(105 + i % 3 * 27, 65 + i / 3 * 27, 27, 27);
					}
                    else {
                        SpriteUtil.drawSprite(
                            graphics,
                            GameCanvas.images[73],
                            73,
                            scene.characterPoses[mode - 1][0],
                            105 + i % 3 * 27,
                            65 + i / 3 * 27,
                            4,
                            4);
                    }
                }
            }
            else {
                // A tile already shown in a non-shuffled round: mode 0 draws nothing, leaving the
                // cell blank, and other modes show the final pose of their row.
                if (mode != 0)
					SpriteUtil.drawSprite(
						graphics,
						GameCanvas.images[73],
						73,
						scene.characterPoses[mode - 1][scene.characterPoses[mode - 1].length - 1],
						105 + i % 3 * 27,
						65 + i / 3 * 27,
						4,
						4);
            }
        }
    }

    // Draws the grid and advances the animation phase
    private void updatePhase(Graphics graphics) {

        // Phases run 0, 3, 1, then 5 when shuffled, then 4 and 2, and back to 0 for the next tile;
        // timed phases compare the time with GameScreen.phaseStart plus a duration from
        // moveToward.
        switch(phase) {
            case 0:
                // Restarts the shared clock that phase 3 measures its pause against.
                GameScreen.phaseStart = System.currentTimeMillis();
                paintCards(graphics, 27);
                phase = 3;
            break;
            case 1:
            case 5: {
                // The local phase holds the duration in milliseconds and shadows the field, so the
                // field is written as this.phase in this block.
                long phase, n, phaseEnd, currentTime;
                int tileSize = 0;

                GameScreen.moveToward(500, 10, canvas.scores[canvas.currentIndex], 100);
                phase = GameScreen.moveToward(900, 100, canvas.scores[canvas.currentIndex], 100);
                phaseEnd = GameScreen.phaseStart + phase;
                GameScreen.now = System.currentTimeMillis();
                
                if (this.phase == 1) {
                    // Phase 1 shrinks the tile linearly: with a 600 ms duration and 300 ms
                    // elapsed, tileSize is 27 - 300 * 27 / 600 = 14, clamped at 0 once time passes
                    // the end.
                    tileSize = 27 - (int)((GameScreen.now - GameScreen.phaseStart) * 27 / phase);
                    if (tileSize < 0)
						tileSize = 0;
                }
                else {
                    // Phase 5 grows the tile back the same way, clamped at 27.
                    tileSize = (int)((GameScreen.now - GameScreen.phaseStart) * 27 / phase);
                    if (tileSize > 27)
						tileSize = 27;
                }
                paintCards(graphics, tileSize);
                currentTime = System.currentTimeMillis();
                if (phaseEnd < currentTime) {
                    // The clock restarts here for phase 4 as well, because phase 4 does not reset
                    // it and so counts its pause from this moment.
                    GameScreen.phaseStart = System.currentTimeMillis();
                    // Only shuffled rounds pass through phase 5 and regrow the tile; non-shuffled
                    // rounds go straight to the pause with the tile at size 0.
                    if (shuffled && this.phase == 1) {
                        this.phase = 5;
                    }
                    else {
                        this.phase = 4;
                    }
                }
            }
            break;
            case 2: {
                // Repeats the final tile size of phase 4 for one more frame before moving to the
                // next tile.
                if (shuffled) {
                    paintCards(graphics, 27);
                }
                else {
                    paintCards(graphics, 0);
                }
                // From the next frame paintCards counts this tile as already shown.
                ++revealed;
                phase = 0;
                // After the last tile, the canvas is told to load scene assets 2.
                if (revealed == count) {
                    canvas.loadSceneAssets(2);
                }
            }
            break;
            case 3: {
                paintCards(graphics, 27);
                long phase, phaseEnd, currentTime;
                // Holds every tile at full size for moveToward(500, 10, ...) milliseconds before
                // the shrink begins.
                phase = GameScreen.moveToward(500, 10, canvas.scores[canvas.currentIndex], 100);
                phaseEnd = GameScreen.phaseStart + phase;
                currentTime = System.currentTimeMillis();
                if (phaseEnd < currentTime) {
                    // The shrink in phase 1 measures its progress from this restart.
                    GameScreen.phaseStart = System.currentTimeMillis();
                    this.phase = 1;
                }
            }
            break;
            case 4: {
                long phase, phaseEnd, currentTime;

                // The pause after the shrink or regrow lasts moveToward(500, 300, ...)
                // milliseconds.
                phase = GameScreen.moveToward(500, 300, canvas.scores[canvas.currentIndex], 100);
                phaseEnd = GameScreen.phaseStart + phase;
                if (shuffled) {
                    paintCards(graphics, 27);
                }
                else {
                    paintCards(graphics, 0);
                }
                currentTime = System.currentTimeMillis();
                if (phaseEnd < currentTime) {
                    this.phase = 2;
                }
            }
            break;
        }
    }

    /**
     * Returns true only when maxCount exceeds the 9 tiles, where distinct tiles would run out;
     * every other path, including the score and random checks, returns false.
     */
    private boolean chooseShuffle() {
        if (scene.maxCount() > cardTypes) {
			return true;
		}
        else if (canvas.scores[canvas.currentIndex] < 24) {
			return false;
		}
        else if (canvas.randomRange(0, 1) == 0) {
			return false;
		}
        return false;
    }
}
