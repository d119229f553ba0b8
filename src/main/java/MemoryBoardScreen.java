import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Memorization screen: a 3-by-4 grid of 12 randomly coloured cells. The cells named in order[] are
 * animated one after another, then the game switches to subscreen 2.
 */
public final class MemoryBoardScreen extends KeyStage {
	GameCanvas game;
	
	GameScene rand;
	int revealed, phase2;
	int[] colors = new int[12];
	boolean showAll = false;
	
	// The memorization screen
	public MemoryBoardScreen(GameCanvas game, GameScene rand) {
		phase = 1;
		this.game = game;
		this.rand = rand;
	}

	public final void prepare() {
		// Image 73 holds the bubble frames used by every mode except 0. A load failure is only
		// printed.
		try { GameCanvas.images[73] = Image.createImage("/res/img/signum.png"); } catch (IOException ex) { ex.printStackTrace(); }
		count = rand.getStrength(); // set the number of moves in this game
		// Stage 4 always plays 3 moves, whatever the strength.
		if(this.game.currentStage == 4) count = 3;
		
		order = new int[count]; // order[] contains the actual move sequence for this game
		
		// chooseShowAll returns true whenever strength exceeds 12. This keeps the distinct-value
		// draw below within the 12 cells that exist.
		showAll = chooseShowAll(); // show all squares until the end of game ?
		
		// Generate random colors for each square
		for(int i=0; i<12; i++) colors[i] = this.game.randomRange(0, 0x00FFFFFF);
		
		if(showAll) { // Generate a random value for each move in this match between [0,11]
			for(int i=0; i<count; i++) order[i] = rand.rollValue() % 12;
		} else { // Generate a random unique value for each move in this match between [0,11]
			// acceptedValue is true while the drawn value repeats an earlier move, so the loop
			// redraws until the value is new.
			for(int i=0; i<count; i++) {
				boolean acceptedValue = true;
				int temp = 0;
				while(acceptedValue) {
					acceptedValue = false;
					// get a random value between 0 and 11
					temp = rand.rollValue() % 12;
					for(int j=0; j<i; j++) {
						// if the new random value exists
						if(order[j] == temp) acceptedValue = true;
					}
				}
				order[i] = temp;
			}
		}
		
		index = 0;
		phase2 = 0; // animation state
		// Zero here makes phase 0 stamp the real start time on the first paint.
		GameScene.startTime = 0;
		revealed = 0;
		
		// Mode 0 draws plain rectangles. Any other mode draws frames from bubbleRects[mode - 1],
		// and unlock 4 widens the range by one.
		if(this.game.unlocks[4] == 1) mode = this.game.randomRange(0, 7);
		else mode = this.game.randomRange(0, 6);
	}
	
	public final void paint(Graphics g) {
		updateAnimation(g);
	}
	
	private void drawGrid(Graphics g, int syze) {
		for(int i=0; i<12; i++) {
			// set the color for each square
			g.setColor(colors[i]);
			
			boolean seen = true;
			for(int j=0; j<revealed; j++) {
				// Maps a move value to a cell. Values 1..9 go to cells 0..8, 10 to cell 9, 0 to
				// cell 10 and 11 to cell 11. Example: value 5 lights cell 4, the middle of row 1.
				if(
					(((order[j]-1) == i) && (i >= 0 && i <= 8) ) ||
					((order[j] == 10) && (i == 9) ) ||
					((order[j] == 0) && (i == 10) ) ||
					((order[j] == 11) && (i == 11) ) ) {
					
					// An already revealed cell stays visible only when showAll is set; otherwise
					// it is hidden from then on.
					if(showAll) seen = true;
					else seen = false;
				}
			}
			
			if(seen) {
				if(
					(((order[revealed]-1) == i) && (i >= 0 && i <= 8) ) ||
					((order[revealed] == 10) && (i == 9) ) ||
					((order[revealed] == 0) && (i == 10) ) ||
					((order[revealed] == 11) && (i == 11) ) ) {
					
					// Shrinks the cell about its centre. Example: syze 13 gives an inset of
					// (27-13)/2 = 7 px. The frame index is (27-syze)*100/27 divided by 34 or 51,
					// so syze 0 gives frame 2 in modes 1 and 2 and frame 1 otherwise.
					if(mode == 0) g.fillRect(35 + ((27 - syze) / 2) + ((i % 3) * 27), 50 + ((27 - syze) / 2) + ((i / 3) * 27), syze, syze);
					else SpriteRenderer.drawRegion(g, GameCanvas.images[73], 73, rand.bubbleRects[mode - 1][((27 - syze) * 100 / 27) / (mode == 1 || mode == 2 ? 34 : 51)], 35 + ((i % 3) * 27), 50 + ((i / 3) * 27), 4, 4);
				} else {
					if(mode == 0) g.fillRect(35 + ((i % 3) * 27), 50 + ((i / 3) * 27), 27, 27);
					else SpriteRenderer.drawRegion(g, GameCanvas.images[73], 73, rand.bubbleRects[mode - 1][0], 35 + ((i % 3) * 27), 50 + ((i / 3) * 27), 4, 4);
				}
			} else {
				// A hidden cell draws nothing in mode 0. Other modes draw the last bubble frame.
				if(mode != 0) SpriteRenderer.drawRegion(g, GameCanvas.images[73], 73, rand.bubbleRects[mode - 1][rand.bubbleRects[mode - 1].length - 1], 35 + ((i % 3) * 27), 50 + ((i / 3) * 27), 4, 4);
			}
		}
	}
	
	/**
	 * Phase sequence: 0 → 3 (hold full grid) → 1 (shrink the current cell) → 5 (grow back, only
	 * with showAll) → 4 (pause) → 2 (advance) → 0.
	 */
	private void updateAnimation(Graphics g) {
		switch(phase2) {
			// reset startTime
			case 0:
				GameScene.startTime = System.currentTimeMillis();
				drawGrid(g, 27);
				phase2 = 3;
				break;
			// the reveal & hide animation
			case 1: case 5:
				GameScene.lerp(500, 10, game.scores[game.currentStage], 100);
				
				long wait = 0;
				wait += GameScene.lerp(900, 100, game.scores[game.currentStage], 100);

				long endTime = GameScene.startTime + wait;
				GameScene.lastTime = System.currentTimeMillis();
				
				int size = 0;
				
				if(phase2 == 1) { // hide
					// Example: wait 500 ms and 250 ms elapsed gives 27*250/500 = 13, so size 14.
					// The value is clamped at 0 once time runs past the end.
					size = 27 - (int)((27 * (GameScene.lastTime - GameScene.startTime)) / wait);
					if(size < 0) size = 0;
				} else { // reveal
					size = (int)((27 * (GameScene.lastTime - GameScene.startTime)) / wait);
					if(size > 27) size = 27;
				}
				
				drawGrid(g, size);
				if(endTime < System.currentTimeMillis()) {
					// Restarting the clock here makes the next phase time itself from this moment.
					GameScene.startTime = System.currentTimeMillis();
					
					if((showAll) && (phase2 == 1)) phase2 = 5;
					else phase2 = 4;
				}
				break;
			// Move to the subScreen(2)
			case 2:
				if(showAll) drawGrid(g, 27);
				else drawGrid(g, 0);
				revealed = revealed+1;
				phase2 = 0;
				
				// Once every move has been shown, the screen hands over to subscreen 2.
				if(revealed == count) game.setSubScreen(2);
				break;
			// The memorization screen wait period
			case 3:
				long wait3 = 0;
				wait3 += GameScene.lerp(500, 10, game.scores[game.currentStage], 100);

				drawGrid(g, 27);
				if((GameScene.startTime + wait3) < System.currentTimeMillis()) {
					GameScene.startTime = System.currentTimeMillis();
					phase2 = 1;
				}
				break;
			// pause after the animation
			case 4:
				long wait4 = 0;
				wait4 += GameScene.lerp(500, 300, game.scores[game.currentStage], 100);
				
				if(showAll) drawGrid(g, 27);
				else drawGrid(g, 0);
				
				if((GameScene.startTime + wait4) < System.currentTimeMillis()) phase2 = 2;
				break;
		}
	}
	
	/**
	 * Returns true only when strength exceeds 12; every other path returns false.
	 */
	private boolean chooseShowAll() {
		int chance = 0;
		
		// Move count wins
		if(rand.getStrength() > 12) return true;
		if(game.scores[game.currentStage] >= 24) {
			// Random chance factor for high scoring games
			chance = game.randomRange(0, 1);
			if(chance != 0) return false;
		} else return false;
		
		return false;
	}
}
