/*
 * Shows a random sequence of icons one at a time for the player to memorize, then calls
 * game.setSubScreen(2) after the last one. prepare fills order[] with rollValue results, picks one
 * of four display styles from the stage's star count, and either loads the box image or sets up
 * the first moving path. paint dispatches each frame to that style: the flip and slide styles walk
 * animState 0, 1, 2, timed by the shared GameScene.startTime, while the two moving styles add
 * stepX/stepY to posX/posY each frame and start a new path once the icon passes the far bound.
 * index2 counts icons already shown and indexes order[].
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingFigureScreen extends KeyStage {
	GameCanvas game;
	GameScene rand;
	
	int screenWidth, screenHeight;
	/**
	 * index2 is the position in order[] of the icon now on screen; dir is 0 for moving up, 1 for
	 * down and 3 for left, matching the bound checked in hasMoreSteps.
	 */
	int index2, animState, posX = 0, posY = 0, dir, minX, maxX, minY, maxY, stepX, stepY;
	boolean turned = false;
	
	// The memorization screen
	public SlidingFigureScreen(GameCanvas game, GameScene rand) {
		phase = 0;
		this.game = game;
		this.rand = rand;
		
		minX = 10;
		minY = 10;
		maxX = 80;
		maxY = 0;
		
		screenWidth = this.game.width;
		screenHeight = this.game.height;
		// Bounds for the moving styles: x stays left of a 50-pixel strip plus the width given by
		// iconRects[0][3], and y stays above the height given by menuRects[6][3] plus that same
		// icon entry.
		minX = 0;
		minY = 0;
		maxX = screenWidth - 50 - this.rand.iconRects[0][3];
		maxY = screenHeight - this.game.menuRects[6][3] - this.rand.iconRects[0][3];
	}
	
	public final void prepare() {
		count = rand.getStrength(); // set the number of moves in this game
		// On stage 4 the score caps the round: score up to 3 gives 1 icon, up to 7 gives 3, up to
		// 19 gives 6, and above 19 keeps getStrength.
		if(this.game.currentStage == 4) {
			if(this.game.scores[game.currentStage] <= 3) count = 1;
			else if(this.game.scores[game.currentStage] <= 7) count = 3;
			else if(this.game.scores[game.currentStage] <= 19) count = 6;
		}

		order = new int[count]; // order[] contains the actual move sequence for this game
		
		for(int i=0; i<count; i++) order[i] = rand.rollValue();
		
		index = 0;
		animState = 0;
		GameScene.startTime = 0;
		index2 = 0;
		turned = false;
		// Star count modulo 4 selects the style, e.g. 6 stars gives 2 (moving); styles 0 and 1
		// need the box image in images[67], and styles 2 and 3 need a starting path.
		mode = game.stars[game.currentStage] % 4;
		
		try {
			switch(mode) {
				case 0: GameCanvas.images[67] = Image.createImage("/res/img/figureBox.png"); break;
				case 1: GameCanvas.images[67] = Image.createImage("/res/img/figureBox.png"); break;
				case 2: pickStart(); break;
				case 3: pickStart(); break;
			}
		} catch (IOException ex) { ex.printStackTrace(); }
	}
	
	private void pickStart() {
		// The result selects the entry edge: 0 enters at the top moving down, 1 at the bottom
		// moving up, 2 at the right edge moving left.
		int rndn = game.randomRange(0, 2);
		int spd = 0;
		int spd2 = 0;
		switch(rndn) {
			case 0:
				posX = game.randomRange(minX, maxX);
				posY = minY;
				dir = 1;
				stepX = 0;
				// Speed scales with screen size in thousandths of (width + height) / 560, e.g.
				// 176x208 gives 685, so the range becomes 10 to 54 pixels per frame;
				// GameScene.lerp picks within it from the stage score against 80 on stage 3 and
				// 120 elsewhere.
				if(game.currentStage == 3) stepY = GameScene.lerp(20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 80);
				else stepY = GameScene.lerp(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 120);
				break;
			case 1:
				posX = game.randomRange(minX, maxX);
				posY = maxY;
				dir = 0;
				stepX = 0;
				// Same speed as the top entry but negative, so the icon rises from maxY toward
				// minY.
				if(game.currentStage == 3) stepY = -GameScene.lerp(20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 80);
				else stepY = -GameScene.lerp(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 120);
				break;
			case 2:
				posX = maxX;
				posY = game.randomRange(minY, maxY);
				dir = 3;
				// Negative x step so the icon slides left from maxX until it passes minX.
				if(game.currentStage == 3) stepX = -GameScene.lerp(20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 80);
				else stepX = -GameScene.lerp(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 120);
				stepY = 0;
				break;
		}
	}
	
	public final void paint(Graphics g) {
		switch(mode) {
			case 0: drawFlipping(g); break;
			case 1: drawSlideIn(g); break;
			case 2: drawMoving(g); break;
			case 3: drawMovingTurn(g); break;
		}
	}
	
	private void drawFlipping(Graphics g) {
		switch(animState) {
			// reset startTime
			case 0:
				// Stamps the start time and draws the first frame; the display timer in state 1
				// counts from here.
				GameScene.startTime = System.currentTimeMillis();
				SpriteRenderer.drawImage(g, GameCanvas.images[67], 67, (screenWidth - 50) / 2, screenHeight / 2, 3);
				
				SpriteRenderer.drawRegion(g, GameCanvas.images[64], 64, rand.iconRects[order[index2]], (screenWidth - 50) / 2, screenHeight / 2, 4, 4);
				animState = 1;
				break;
			// reveal & hide animation
			case 1:
				int ms = 0;
				// Display time in ms, chosen by GameScene.lerp between 900 and 100 from the stage
				// score.
				ms += GameScene.lerp(900, 100, game.scores[game.currentStage], 100);
				long test41 = (GameScene.startTime + ms);
				
				SpriteRenderer.drawImage(g, GameCanvas.images[67], 67, (screenWidth - 50) / 2, screenHeight / 2, 3);
				SpriteRenderer.drawRegion(g, GameCanvas.images[64], 64, rand.iconRects[order[index2]], (screenWidth - 50) / 2, screenHeight / 2, 4, 4);
				if(test41 < System.currentTimeMillis()) animState = 2;
				break;
			// Move to the subScreen(2)
			case 2:
				// State 2 draws nothing this frame, moves to the next icon and restarts at state
				// 0, or leaves for sub-screen 2 after the count-th icon.
				index2 = index2+1;
				animState = 0;
				if(index2 == count) game.setSubScreen(2);
				break;
		}
	}
	
	private void drawSlideIn(Graphics g) {
		switch(animState) {
			// reset startTime
			case 0:
				// The first frame shows only the closed box; the icon appears from state 1 on.
				GameScene.startTime = System.currentTimeMillis();
				
				SpriteRenderer.drawImage(g, GameCanvas.images[67], 67, (screenWidth - 50) / 2, screenHeight / 2, 3);
				animState = 1;
				break;
			// icon reveal slide effect
			case 1:
				int ms = 0;
				ms += GameScene.lerp(900, 100, game.scores[game.currentStage], 100);
				long test41 = (GameScene.startTime + ms);
				GameScene.lastTime = System.currentTimeMillis();
				
				// Rows uncovered so far, proportional to elapsed time: with a 60-pixel box, ms =
				// 500 and 250 ms elapsed, pixel is 30.
				long pixel = (((GameScene.lastTime - GameScene.startTime) * GameCanvas.images[67].getHeight()) / ms);
				
				SpriteRenderer.drawImage(g, GameCanvas.images[67], 67, (screenWidth - 50) / 2, screenHeight / 2, 3);
				SpriteRenderer.drawRegion(g, GameCanvas.images[64], 64, rand.iconRects[order[index2]], (screenWidth - 50) / 2, screenHeight / 2, 4, 4);
				// Redraws the box clipped to its rows below pixel, so the icon shows through the
				// top part as the cover shrinks.
				g.setClip((screenWidth - 50) / 2 - GameCanvas.images[67].getWidth() / 2, screenHeight / 2 - GameCanvas.images[67].getHeight() / 2 + (int)pixel, GameCanvas.images[67].getWidth(), GameCanvas.images[67].getHeight() - (int)pixel);
				SpriteRenderer.drawImage(g, GameCanvas.images[67], 67, (screenWidth - 50) / 2, screenHeight / 2, 3);
				// Restores the full-screen clip so later drawing in this frame is not cut off.
				g.setClip(0, 0, screenWidth, screenHeight);
				
				// Compares against lastTime captured at the start of this frame, the same time
				// used to size the cover.
				if(test41 < GameScene.lastTime) animState = 2;
				break;
			// Move to the subScreen(2)
			case 2:
				index2 = index2+1;
				animState = 0;
				if(index2 == count) game.setSubScreen(2);
				break;
		}
	}
	
	/**
	 * True once the icon has passed the far bound for its direction, meaning the current path is
	 * done; any other dir value returns false.
	 */
	private boolean hasMoreSteps() {
		switch(dir) {
			case 0: if(posY < minY) return true; break;
			case 1: if(posY > maxY) return true; break;
			case 3: if(posX < minX) return true; break;
		}
		return false;
	}
	
	/**
	 * Turns vertical movement into leftward movement, and leftward movement into up or down at
	 * random, reusing pickStart's speed formulas.
	 */
	private void reverseDirection() {
		int spd = 0;
		int spd2 = 0;
		switch(dir) {
			case 0:
			case 1: dir = 3;
				if(game.currentStage == 3) stepX = -GameScene.lerp(20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 80);
				else stepX = -GameScene.lerp(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 120);
				stepY = 0;
				break;
			case 3: int rndn = game.randomRange(0, 1);
				if(rndn == 1) { // choose directions 1 : 0
					dir = 0;
					stepX = 0;
					if(game.currentStage == 3) stepY = -GameScene.lerp(20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 80);
					else stepY = -GameScene.lerp(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 120);
				} else {
					dir = 1;
					stepX = 0;
					if(game.currentStage == 3) stepY = GameScene.lerp(20 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 80);
					else stepY = GameScene.lerp(15 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, 80 * ((screenWidth + screenHeight) * 1000 / 560) / 1000, game.scores[game.currentStage], 120);
				}
				break;
		}
	}
	
	private void drawMoving(Graphics g) {
		// Draw happens before the bound check and the step, so a fresh path from pickStart is
		// advanced one step before its first drawn frame.
		SpriteRenderer.drawRegion(g, GameCanvas.images[64], 64, rand.iconRects[order[index2]], posX, posY, 3, 0);
		
		if(hasMoreSteps()) {
			index2 = index2+1;
			pickStart();
			// After the last icon the screen switches, but the step below still moves the freshly
			// picked path.
			if(index2 == count) game.setSubScreen(2);
		}
		
		posX += stepX;
		posY += stepY;
	}
	
	private void drawMovingTurn(Graphics g) {
		SpriteRenderer.drawRegion(g, GameCanvas.images[64], 64, rand.iconRects[order[index2]], posX, posY, 3, 0);
		
		if(hasMoreSteps()) {
			index2 = index2+1;
			pickStart();
			if(index2 == count) game.setSubScreen(2);
		}
		
		posX += stepX;
		posY += stepY;
		
		// turned is cleared only in prepare, so at most one turn happens per round, not per icon;
		// each frame before that has the chance given by randomRange(0, 10) returning 1.
		if(!turned) {
			if(game.randomRange(0, 10) == 1) {
				turned = true;
				reverseDirection();
			}
		}
	}
}
