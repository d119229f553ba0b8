/*
 * Plays the cue animation for one round. prepare picks a mode, randomly or from the score when
 * currentIndex is 4. It rolls count cue values with scene.rollDrop into the inherited order array
 * and builds the layout data that mode needs. paint is called each frame and dispatches on the
 * static mode to one of six painters. Each painter runs the same state machine on item and state:
 * state 0 stamps GameScreen.phaseStart, state 1 (and state 3 where there is a second stage) draws
 * until a score-dependent time passes, and state 2 moves on, calling canvas.loadSceneAssets(2)
 * after the last cue.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimScene extends KeyStage
{
	GameCanvas canvas;
	GameScreen scene;
	int width, height;

	/**
	 * Index into order, colors, positions and the other per-cue arrays for the cue now being
	 * drawn.
	 */
	int item;
	/**
	 * Painter stage: 0 starts the timer, 1 and 3 draw, 4 is the pause after the phone buzzes, 2
	 * advances item.
	 */
	int state;
	boolean twoHanded = false;

	int[] kinds;
	/**
	 * OPERATOR only: one direction (0, 1 or 2) per bar of each cue.
	 */
	int[][] subKinds;
	int[] colors;
	/**
	 * MAZE only: 11 cell flags per cue, where 1 draws a peak in paintLines and 0 a flat line.
	 */
	int[][] pressed;

	/**
	 * NUMBER holds x, y per cue; OPERATOR holds four ints per bar: x, y, colour, thickness.
	 */
	int[][] positions;
	Image phoneImage;
	Image[] fingerImages = new Image[3];
	Image[] fingerXImages = new Image[3];
	/**
	 * Counts the one-second buzzes already given for the current LANDMARK cue.
	 */
	int frame;

	static int left = 0;
	static int center = 0;
	static int right = 1;
	static int bottom = 0;
	
	public AnimScene(GameCanvas canvas, GameScreen scene)
	{
		phase = 2;
		this.canvas = canvas;
		this.scene = scene;
		width = this.canvas.screenWidth;
		height = this.canvas.screenHeight;
		left = 0;
		center = 0;
		// These bounds are static and shared: x runs from 0 to width - 65, the top is 0, and
		// bottom is height less layout[6][3].
		right = width - 65;
		bottom = height - this.canvas.layout[6][3];
	}

	public final void prepare()
	{
		count = scene.maxCount();
		mode = canvas.randomRange(0, 5);
		// At currentIndex 4 the round has three cues. A score of at most 13 gives NUMBER, up to 15
		// gives PAIR and up to 17 gives LANDMARK; above 17 the random mode stays.
		if (canvas.currentIndex == 4)
		{
			count = 3;
			if (canvas.scores[canvas.currentIndex] <= 13)
				mode = NUMBER;
			else if (canvas.scores[canvas.currentIndex] <= 15)
				mode = PAIR;
			else if (canvas.scores[canvas.currentIndex] <= 17)
				mode = LANDMARK;
		}
		// LANDMARK cues are shown by vibrating. With vibration off, MAZE replaces it at
		// currentIndex 4; otherwise a new pick starts at 1, which leaves out LANDMARK (0).
		if (!canvas.vibrateEnabled && mode == LANDMARK)
		{
			if (canvas.currentIndex == 4)
				mode = MAZE;
			else
				mode = canvas.randomRange(1, 5);
		}

		// Only the images the chosen mode draws are loaded. On IOException the trace is printed
		// and preparation carries on with any failed image left as it was.
		try
		{
			switch (mode)
			{
			case LANDMARK:
				frame = 0;
				phoneImage = Image.createImage("/res/img/phone"
								+ canvas.randomRange(0, 2) + ".png");
				break;

			case NUMBER:
				for (int i = 0; i < 3; i++)
				{
					fingerImages[i] = Image.createImage("/res/img/fing"
									+ i + ".png");
				}
				for (int i = 0; i < 3; i++)
				{
					fingerXImages[i] = Image.createImage("/res/img/fingX"
									+ i + ".png");
				}
				break;

			case MAZE:
				GameCanvas.images[70] = Image
								.createImage("/res/img/twincle.png");
				break;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// pressed is allocated in every mode, but positions and subKinds only for NUMBER and
		// OPERATOR; other modes keep an earlier round's arrays.
		order = new int[count];
		pressed = new int[count][11];
		// twoHanded can only be set when unlocks[5] is 1, and it only changes which frames
		// paintFinger uses.
		if(canvas.unlocks[5] == 1)
		{
			if(canvas.randomRange(0, 4) == 1)
				twoHanded = true;
			else
				twoHanded = false;
		}
		else twoHanded = false;
		
		if(mode == NUMBER)
		{
			positions = new int[count][2];
		}
		else if(mode == OPERATOR)
		{
			positions = new int[count][];
			subKinds = new int[count][];
		}
		colors = new int[count];
		for (int i = 0; i < count; i++)
		{
			order[i] = scene.rollDrop();
			if(mode == MAZE)
			{
				// Values drop to 0-9, and that many cells are then marked outward from cell 5,
				// alternating sides. k = 1, 2, 3 mark cells 5, 6 and 4, so an order of 3 sets
				// cells 4 to 6 and 9 sets cells 1 to 9.
				order[i] = order[i] % 10;
				for (int j = 0; j < 11; j++)
					pressed[i][j] = 0;
				int u = order[i] + 1;
				for (int k = 1; k <= u; k++) 
				{
					if(u>k)
					{
						if(k % 2 == 1) pressed[i][5-k/2] = 1;
						else pressed[i][5+k/2] = 1;
					}
				}
			}
			colors[i] = canvas.randomRange(0, 0xEEEEEE);
			if (mode == OPERATOR)
			{
				// The arrays are sized before the cap at 9, so they always hold at least the
				// capped number of bars.
				subKinds[i] = new int[order[i]];
				positions[i] = new int[order[i] * 4];
				if (order[i] > 9)
					order[i] = 9;
				for (int j = 0; j < order[i]; j++)
				{
					// The direction's upper limit comes from moveToward(0, 2, score, 40), so which
					// directions occur depends on the score.
					subKinds[i][j] = canvas.randomRange(0, GameScreen.moveToward(0, 2,
									canvas.scores[canvas.currentIndex], 40));

					switch (subKinds[i][j])
					{
					// Direction 0 sits on the bottom edge and grows upward in paintGrowBars.
					// Direction 1 starts at center, set to 0 in the constructor, and grows down.
					// Direction 2 starts at x 0 and a random height and grows right.
					case 0:
						positions[i][j * 4] = canvas.randomRange(left, right);
						positions[i][j * 4 + 1] = bottom;
						positions[i][j * 4 + 2] = canvas.randomRange(0, 0xEEEEEE);
						positions[i][j * 4 + 3] = canvas.randomRange(1, 6);
						break;
					case 1:
						positions[i][j * 4] = canvas.randomRange(left, right);
						positions[i][j * 4 + 1] = center;
						positions[i][j * 4 + 2] = canvas.randomRange(0, 0xEEEEEE);
						positions[i][j * 4 + 3] = canvas.randomRange(1, 6);
						break;
					case 2:
						positions[i][j * 4] = 0;
						positions[i][j * 4 + 1] = canvas.randomRange(center, bottom-30);
						positions[i][j * 4 + 2] = canvas.randomRange(0, 0xEEEEEE);
						positions[i][j * 4 + 3] = canvas.randomRange(1, 6);
						break;
					}
				}
			} else if (mode == NUMBER)
			{
				if (i == 0)
					kinds = new int[count];
				// Reduced to 0-5 to index a walkFrames column.
				order[i] = order[i] % 6;
				kinds[i] = canvas.randomRange(0, 
								GameScreen.moveToward(0, 2, canvas.scores[canvas.currentIndex], 40));
				// Same three directions for paintFinger: 0 rises from the bottom, 1 comes down
				// from the top, 2 slides in from the left.
				switch (kinds[i])
				{
				case 0:
					positions[i][0] = canvas.randomRange(left, right);
					// Kind 0 rises from below, and while playedOnce[3] is below 1 it starts 25 px
					// higher.
					positions[i][1] = (GameCanvas.playedOnce[3] 
					                         < 1) ? 
					                        		 bottom-25 :
					                        		 bottom;
					break;
				case 1:
					positions[i][0] = canvas.randomRange(left, right);
					positions[i][1] = center;
					break;
				case 2:
					positions[i][0] = 0;
					positions[i][1] = canvas.randomRange(center, bottom-30);
					break;
				}
			}
		}
		// Restarts both the drawing at cue 0 and the key check in acceptKey at order[0].
		index = 0;
		state = 0;
		GameScreen.phaseStart = 0;
		item = 0;
	}

	public final void paint(Graphics g)
	{
		switch (mode)
		{
		case LANDMARK:
			paintPhone(g);
			break;
		case OPERATOR:
			paintGrowBars(g);
			break;
		case NUMBER:
			paintFinger(g);
			break;
		case PAIR:
			paintSquares(g);
			break;
		case MAZE:
			paintLines(g);
			break;
		case HAND:
			paintBars(g);
			break;
		}
	}
	
	/**
	 * HAND mode: shows order[item] coloured bars on a black strip for moveToward(2000, 500, score,
	 * 100) ms, with a one-pixel jitter from frameCounter.
	 */
	private void paintBars(Graphics g)
	{
		switch (state)
		{
		case 0:
			GameScreen.phaseStart = System.currentTimeMillis();
			state = 1;
			break;
		case 1:
			long duration = GameScreen.moveToward(2000, 500, canvas.scores[canvas.currentIndex], 100);
			long end = GameScreen.phaseStart + duration;
			
			int spacing = 0;
			// The strip has order*2+1 slots and the bars fill the odd ones. With order 4 there are
			// 9 slots of 9000/9/100 = 10 px in a 90 px strip, and bars at 10, 30, 50 and 70 px.
			// This local width hides the field, so the screen width is read as this.width.
			int width = 9000 / (order[item]*2+1) / 100, 
				gap = width * (order[item]*2+1), 
				startX = this.width / 2 - gap / 2 + canvas.frameCounter%2-20, startY = height / 2 - canvas.layout[6][3] - 7 + canvas.frameCounter%2;
			g.setColor(0x000000);
			g.fillRect(startX, startY, gap, 15);
			for (int j = 0; j < order[item]; j++)
			{
				g.setColor(colors[item]);
				g.fillRect(startX+width+spacing + j*(spacing+width*2), startY, width, 15);
			}
			
			if (end < System.currentTimeMillis())
			{
				state = 2;
			}
			break;
		case 2:
			// Next frame starts the next cue; once item equals count, loadSceneAssets(2) takes
			// over.
			item++;
			state = 0;
			if (item == count)
			{
				canvas.loadSceneAssets(2);
			}
			break;
		}
	}

	/**
	 * MAZE mode: draws a line across 11 cells, half a cell at a time, with each pressed cell as a
	 * peak vGap high; the twinkle image marks the drawing head.
	 */
	private void paintLines(Graphics g)
	{
		switch (state)
		{
		case 0:
			GameScreen.phaseStart = System.currentTimeMillis();
			state = 1;
			break;
		case 1:
			long duration = GameScreen.moveToward(3000, 1000, canvas.scores[canvas.currentIndex]
							, 100);
			long end = GameScreen.phaseStart + duration;
			GameScreen.now = System.currentTimeMillis();
			// u counts the half-cells drawn: elapsed * 24 / duration, capped at 22, which is 11
			// cells of two halves. With a 2000 ms duration, 1000 ms in gives u = 12, or six cells.
			int u = (int) ((GameScreen.now - GameScreen.phaseStart) * 24
							/ duration);
			if (u > 22)
				u = 22;
			g.setColor(0xFC00);
			int y = height / 2;
			// vGap is the cell width, made even so the two halves meet; right 175 gives 175 / 11 =
			// 15, which becomes 16.
			int vGap = (right-left) / 11;
			
			if (vGap%2 == 1) vGap++;
			
			for (int i = 0; i < u; i++)
			{
				// i / 2 picks the cell and i % 2 the half. A flat cell draws two dashes; a pressed
				// cell draws one line up to the apex and one back down.
				if (pressed[item][i/2] == 0)
				{
					if (i % 2 == 0) g.fillRect(1 + i/2 * vGap, y, vGap/2, 2);
					else g.fillRect(1 + i/2 * vGap + vGap/2, y, vGap/2, 2);
					if (i == u - 1)
						SpriteRenderer.drawImage(g, GameCanvas.images[70]
								, 70, 1+u/2*vGap + vGap/2 + u%2*vGap/2, y,
										Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					if (i % 2 == 0)
					{
						g.drawLine(1 + i/2 * vGap, y, 1 + i/2 * vGap + vGap/2,
										y - vGap);
						if (i == u - 1)
							SpriteRenderer.drawImage(g, GameCanvas.images[70]
									, 70, 1+u/2*vGap + vGap/2 + u%2*(vGap/2), y-vGap,
											Graphics.HCENTER | Graphics.VCENTER);
					}
					else
					{
						g.drawLine(1 + i/2 * vGap + vGap/2, 
										y - vGap, 1 + i/2 * vGap + vGap, y);
						if (i == u - 1)
							SpriteRenderer.drawImage(g, GameCanvas.images[70]
									, 70, 1+u/2*vGap + vGap/2 + u%2*(vGap/2), y,
											Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}

			if (end < GameScreen.now)
			{
				state = 2;
			}
			break;
		case 2:
			item++;
			state = 0;
			if (item == count)
			{
				canvas.loadSceneAssets(2);
			}
			break;
		}
	}

	/**
	 * PAIR mode: one 60 px square in the cue colour, then, on a second timer, a 3x3 grid of 20 px
	 * squares.
	 */
	private void paintSquares(Graphics g)
	{
		switch (state)
		{
		case 0:
			GameScreen.phaseStart = System.currentTimeMillis();
			state = 1;
			break;
		case 1:
		case 3:
			long duration = GameScreen.moveToward(1150, 360, canvas.scores[canvas.currentIndex]
							, 40);
			long end = GameScreen.phaseStart + duration;
			GameScreen.now = System.currentTimeMillis();
			int r;
			// Lists the grid cells corners first, then edges, then the centre. The first order-1
			// of them are pushed 10 px per step from the middle, so order 3 moves cells 0 and 2
			// outward; cell 4 has no offset.
			int[] map =
			{ 0, 2, 6, 8, 1, 3, 5, 7, 4 };
			if (state == 1)
			{
				g.setColor(colors[item]);
				g.fillRect(35, 50, 60, 60);
			}
			else
			{
				for (int i = 0; i < 9; i++)
				{
					r = 0;
					int q = 0;
					if (i < order[item] - 1)
					{
						r = (map[i] / 3 - 1) * 10;
						q = (map[i] % 3 - 1) * 10;
					}
					g.setColor(colors[item]);
					g.fillRect(35 + (map[i] / 3) * 20 + r, 50 + (map[i] % 3)
									* 20 + q, 20, 20);
				}
			}

			if (end < System.currentTimeMillis())
			{
				// Ending state 1 restarts the timer so the grid gets a full duration of its own;
				// ending state 3 finishes the cue.
				if (state == 1)
				{
					GameScreen.phaseStart = System.currentTimeMillis();
					state = 3;
				}
				else
					state = 2;
			}
			break;
		case 2:
			item++;
			state = 0;
			if (item == count)
			{
				canvas.loadSceneAssets(2);
			}
			break;
		}
	}
	

	/**
	 * OPERATOR mode: each bar starts 200 ms after the one before and grows in proportion to its
	 * own elapsed time.
	 */
	private void paintGrowBars(Graphics g)
	{
		switch (state)
		{
		case 0:
			GameScreen.phaseStart = System.currentTimeMillis();
			state = 1;
			break;
		case 1:
			long r = 0;
			long t = 0;
			int n;
			// v is the cue's length in ms: the moveToward term plus 200 per bar. A bar reaches the
			// full bottom (or right) length after v ms of its own time. With height 320 the
			// moveToward bounds are 4571 and 1280.
			long v = GameScreen.moveToward(this.height * 1000 / 70, this.height * 1000 / 250,
							canvas.scores[canvas.currentIndex],
							320) + order[item]*200;
			long end = GameScreen.phaseStart + v;
			GameScreen.now = System.currentTimeMillis();
			n = order[item];

			// n is the number of bars started so far, elapsed / 200 but no more than order[item];
			// 650 ms in gives 3.
			if ((GameScreen.now - GameScreen.phaseStart)/200 < order[item])
				n = (int) (GameScreen.now - GameScreen.phaseStart)/200;
			
			for (int i = 0; i < n; i++)
			{
				switch (subKinds[item][i])
				{
				case 0:
					// Upward bars are drawn from y - r with height r, so their base stays on the
					// bottom edge.
					r = (GameScreen.now - i * 200 - GameScreen.phaseStart) * bottom;
					r /= v;
					g.setColor(positions[item][i * 4 + 2]);
					g.fillRect(positions[item][i * 4 + 0],
									positions[item][i * 4 + 1] - (int) r,
									positions[item][i * 4 + 3],
									(int) r);
					break;
				case 1:
					r = (GameScreen.now - i * 200 - GameScreen.phaseStart) * bottom;
					r /= v;
					g.setColor(positions[item][i * 4 + 2]);
					g.fillRect(positions[item][i * 4 + 0],
									positions[item][i * 4 + 1],
									positions[item][i * 4 + 3],
									(int) r);
					break;
				case 2:
					r = (GameScreen.now - i * 200 - GameScreen.phaseStart) * right;
					r /= v;
					g.setColor(positions[item][i * 4 + 2]);
					g.fillRect(positions[item][i * 4 + 0],
									positions[item][i * 4 + 1],
									(int) r,
									positions[item][i * 4 + 3]);
					break;
				}
			}

			if (end < System.currentTimeMillis())
			{
				state = 2;
			}
			break;
		case 2:
			item++;
			state = 0;
			if (item == count)
			{
				canvas.loadSceneAssets(2);
			}
			break;
		}
	}
	
	/**
	 * LANDMARK mode: vibrates once a second while shaking the phone image, then pauses 300 ms
	 * before the next cue.
	 */
	private void paintPhone(Graphics g)
	{
		long end = 0;
		switch (state)
		{
		case 0:
			GameScreen.phaseStart = System.currentTimeMillis();
			state = 1;
			canvas.vibrate(500);
			break;
		case 1:
			end = 1000 + GameScreen.phaseStart;
			
			//phone
			if(GameScreen.phaseStart < System.currentTimeMillis())
				SpriteRenderer.drawImage(g, phoneImage, 997,
							(this.width-50) / 2 - canvas.frameCounter % 2, this.height / 2, Graphics.HCENTER
											| Graphics.VCENTER);
			else
			SpriteRenderer.drawImage(g, phoneImage, 997,
					(this.width-50) / 2, this.height / 2, Graphics.HCENTER
									| Graphics.VCENTER);
			
			// frame counts finished seconds. With order 3, buzzes come at 0, 1 and 2 s and state 4
			// begins at 3 s; an order of 0 or 1 still gives one buzz.
			if (end < System.currentTimeMillis())
			{
				frame++;
				if(frame >= order[item])
				{
					GameScreen.phaseStart = System.currentTimeMillis();
					state = 4;
					frame = 0;
				}
				else
				{
					GameScreen.phaseStart = System.currentTimeMillis();
					canvas.vibrate(500);
				}
			}
			break;
			
		case 4:
			long h = GameScreen.phaseStart;
			if(h + 300 < System.currentTimeMillis()) state = 2;
			break;
		case 2:
			item++;
			state = 0;
			if (item == count)
			{
				canvas.loadSceneAssets(2);
			}
			break;
		}
	}
	
	/**
	 * NUMBER mode: moves a finger frame in over one duration and back out over a second one, with
	 * direction from kinds[item].
	 */
	private void paintFinger(Graphics g)
	{
		long duration = 0;
		long end = 0;
		
		int[] rect = null;
		Image[] images = null;
		
		// Two-handed cues with an order of 1, 3 or 5 use largeFrames entry order / 2 and the X
		// images; other values use walkFrames column order.
		if(twoHanded)
		{
			if(order[item] == 1)
			{
				rect = scene.largeFrames[kinds[item]][0];
				images = fingerXImages;
			}
			else if(order[item] == 3)
			{
				rect = scene.largeFrames[kinds[item]][1];
				images = fingerXImages;
			}
			else if(order[item] == 5)
			{
				rect = scene.largeFrames[kinds[item]][2];
				images = fingerXImages;
			}
			else 
			{
				rect = scene.walkFrames[kinds[item]][order[item]];
				images = fingerImages;
			}
		}
		else
		{
			rect = scene.walkFrames[kinds[item]][order[item]];
			images = fingerImages;
		}
		
		switch (state)
		{
		case 0:
			GameScreen.phaseStart = System.currentTimeMillis();
			state = 1;
			break;
		case 1:
		case 3:
			duration = GameScreen.moveToward(1150, 360, canvas.scores[canvas.currentIndex], 40);
			end = GameScreen.phaseStart + duration;
			GameScreen.now = System.currentTimeMillis();
			
			long progress = 0;
			switch (kinds[item])
			{
			case 0:
				// progress goes from 0 to rect[3] in state 1 and back in state 3; duration 1000
				// and rect[3] 40 give 10 at 250 ms. Kind 0 passes it where the other kinds pass
				// rect[3] and raises y by the same amount, so the finger grows up from its start.
				progress = (GameScreen.now - GameScreen.phaseStart) * rect[3] / duration;
				if(state == 3)
					progress = rect[3] - progress;
				SpriteRenderer.drawSprite(g, images[0], 
					9998, rect[0], rect[1], 
					rect[2], (int)progress, positions[item][0], positions[item][1] - (int)progress, 
					Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_NONE);
				break;
			case 1:
				// Kind 1 is flipped by TRANS_MIRROR_ROT180 and placed at y = progress, so it comes
				// down from the top edge.
				progress = (GameScreen.now - GameScreen.phaseStart) * rect[3] / duration;
				if(state == 3)
					progress = rect[3] - progress;
				SpriteRenderer.drawSprite(g, images[1], 
					9998, rect[0], rect[1], 
					rect[2], rect[3], positions[item][0], (int)progress, 
					Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR_ROT180);
				break;
			case 2:
				// Kind 2 travels rect[2] and is placed at x = progress, anchored only by VCENTER,
				// so it slides in from the left edge.
				progress = (GameScreen.now - GameScreen.phaseStart) * rect[2] / duration;
				if(state == 3)
					progress = rect[2] - progress;
				SpriteRenderer.drawSprite(g, images[2], 
					9998, rect[0], rect[1], 
					rect[2], rect[3], (int)progress, positions[item][1], 
					Graphics.VCENTER, Sprite.TRANS_NONE);
				break;
			}

			if (end < System.currentTimeMillis())
			{
				if(state == 1)
				{
					GameScreen.phaseStart = System.currentTimeMillis();
					state = 3;
				}
				else
				{
					state = 2;
				}
			}
			break;
		case 2:
			item++;
			state = 0;
			if (item == count)
			{
				canvas.loadSceneAssets(2);
			}
			break;
		}
	}
}
