/*
 * Calls the game's classes directly in the test JVM, without the host. bare allocates an object
 * without running its constructor, and screen builds a GameScreen over a GameCanvas with only the
 * fields these rules read. Its Random is seeded with 7, so runs repeat. SpriteUtil.enabled and
 * GameScreen.phaseStart are static and shared between tests, so a test that changes them sets them
 * itself before use. The checks cover key acceptance, the difficulty curve, drops, movement, index
 * wrapping, the score history, the string table, line wrapping and number alignment.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the screens rest on, called on the game's classes directly. */
public class RulesTest
{
	/** An object of a game class whose constructor needs the host; fields are set by hand. */
	static <T> T bare(Class<T> c) throws Exception
	{
		// allocateInstance on the JVM's sun.misc.Unsafe creates the object without a constructor,
		// so every field starts at zero, false or null.
		Class<?> unsafe = Class.forName("sun.misc.Unsafe");
		Field f = unsafe.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Method allocate = unsafe.getMethod("allocateInstance", Class.class);
		return c.cast(allocate.invoke(f.get(null), c));
	}

	static GameScreen screen(int index) throws Exception
	{
		GameCanvas game = bare(GameCanvas.class);
		game.progress = new int[5];
		game.scores = new int[5];
		game.currentIndex = index;
		game.random = new Random(7);
		GameScreen screen = bare(GameScreen.class);
		screen.game = game;
		return screen;
	}

	@Test
	public void acceptKeyUsesASlotForAWrongKeyAndMovesTheClockForRightOnes() throws Exception
	{
		// Cheats off, so only the expected key is accepted; they are set back to off at the end.
		SpriteUtil.enabled = false;
		KeyStage stage = new KeyStage();
		stage.count = 3;
		stage.order = new int[] { 1, 12, 11 };
		GameScreen.phaseStart = 1000;
		// Cell 1 is 'r' on the grid keys. A right key moves the clock forward by 240 ms, here 1000
		// to 1240.
		assertTrue(stage.acceptKey('r'));
		assertEquals(1240, GameScreen.phaseStart);
		// A wrong key still uses its slot: index moves to 2 and the next expected cell is 11
		// ('j').
		assertFalse(stage.acceptKey('r'));
		assertEquals(2, stage.index);
		assertFalse(stage.isDone());
		assertTrue(stage.acceptKey('j'));
		assertEquals("the last key does not move the clock", 1240, GameScreen.phaseStart);
		assertTrue(stage.isDone());

		stage.index = 0;
		// With the clock a minute ahead, a right key clamps it to now at the latest.
		GameScreen.phaseStart = System.currentTimeMillis() + 60000;
		assertTrue(stage.acceptKey('r'));
		assertTrue("never past now", GameScreen.phaseStart <= System.currentTimeMillis());

		SpriteUtil.enabled = true;
		stage.index = 0;
		assertTrue("cheats: any key", stage.acceptKey('x'));
		SpriteUtil.enabled = false;
	}

	@Test
	public void maxCountGrowsMoreSlowlyAsProgressRises() throws Exception
	{
		GameScreen screen = screen(2);
		// Pairs of progress and expected maxCount: the count keeps its value over ever longer runs
		// of progress, for example 8 for progress 12 and 13 and 12 for progress 25 and 26.
		int[][] expected = { { 0, 1 }, { 1, 1 }, { 5, 5 }, { 6, 5 }, { 12, 8 }, { 13, 8 }, { 25, 12 }, { 26, 12 }, { 31, 13 } };
		for (int[] row : expected)
		{
			screen.game.progress[2] = row[0];
			assertEquals("progress " + row[0], row[1], screen.maxCount());
		}
	}

	@Test
	public void rollDropStaysWithinEachScoreBand() throws Exception
	{
		GameScreen screen = screen(0);
		// For each score band the drop stays in 0 to the band's top, and 400 rolls must hit that
		// top. Below score 24 a value is either 1 + 3k up to 7 or a positive multiple of 3.
		int[][] bands = { { 23, 9 }, { 24, 9 }, { 44, 11 }, { 64, 15 } };
		for (int[] band : bands)
		{
			screen.game.scores[0] = band[0];
			boolean top = false;
			for (int i = 0; i < 400; i++)
			{
				int v = screen.rollDrop();
				assertTrue(v >= 0 && v <= band[1]);
				if (band[0] < 24) assertTrue("1 + 3k or 3k", v % 3 == 1 ? v <= 7 : v % 3 == 0 && v > 0);
				top |= v == band[1];
			}
			assertTrue("reaches " + band[1], top);
		}
	}

	@Test
	public void moveTowardNeverPassesTheDestination()
	{
		// Moves step sixths of the way from 100 to 40: 3/6 of 60 is 30, giving 70 either way
		// round. A step of 9 stops at the destination, and a step of 0 stays put.
		assertEquals(70, GameScreen.moveToward(100, 40, 3, 6));
		assertEquals(70, GameScreen.moveToward(40, 100, 3, 6));
		assertEquals(40, GameScreen.moveToward(100, 40, 9, 6));
		assertEquals(100, GameScreen.moveToward(100, 40, 0, 6));
	}

	@Test
	public void wrapIndexWrapsInModeZeroAndClampsOtherwise()
	{
		// In mode 0 the range 0 to 4 wraps (5 gives 0, -1 gives 4); in mode 1 it clamps (5 gives
		// 4, -1 gives 0).
		assertEquals(0, GameCanvas.wrapIndex(5, 0, 4, 0));
		assertEquals(4, GameCanvas.wrapIndex(-1, 0, 4, 0));
		assertEquals(3, GameCanvas.wrapIndex(3, 0, 4, 0));
		assertEquals(4, GameCanvas.wrapIndex(5, 0, 4, 1));
		assertEquals(0, GameCanvas.wrapIndex(-1, 0, 4, 1));
	}

	@Test
	public void recordScoreReplacesTheSameDayAndShiftsOnANewDay() throws Exception
	{
		GameCanvas game = screen(1).game;
		game.calendar = Calendar.getInstance();
		game.history = new int[5][5][4];
		game.scores[1] = 3;
		game.recordScore();
		int[] today = new int[2];
		game.getDate(today);
		// Slot 4 of the mode's five days is today: index 0 and index 1 come from getDate, then the
		// score and 0. A second score on the same day replaces it in place.
		assertArrayEquals(new int[] { today[0], today[1], 3, 0 }, game.history[1][4]);
		game.scores[1] = 5;
		game.recordScore();
		assertEquals(5, game.history[1][4][2]);
		assertEquals(0, game.history[1][3][2]);

		// Changing the day makes today look new, so the old entry (day 40, score 5) shifts to slot
		// 3 and slot 4 gets a fresh array.
		game.history[1][4][1] = 40; // another day
		game.scores[1] = 7;
		game.recordScore();
		assertArrayEquals(new int[] { today[0], 40, 5, 0 }, game.history[1][3]);
		assertArrayEquals(new int[] { today[0], today[1], 7, 0 }, game.history[1][4]);
		assertNotSame(game.history[1][3], game.history[1][4]);
	}

	@Test
	public void stringTableReadsEachEntryBetweenItsOffsetsAndTheShippedTableHoldsEveryId() throws Exception
	{
		StringTable table = bare(StringTable.class);
		Field data = StringTable.class.getDeclaredField("data");
		data.setAccessible(true);
		// A little-endian count of 3 is followed by offsets 10, 12, 12 and 15 into the whole
		// array; entry i runs from offset i to offset i + 1, giving "ab", "" and "xyz".
		data.set(table, new byte[] { 3, 0, 10, 0, 12, 0, 12, 0, 15, 0, 'a', 'b', 'x', 'y', 'z' });
		assertEquals("ab", table.getString(0));
		assertEquals("", table.getString(1));
		assertEquals("xyz", table.getString(2));

		File file = new File("src/main/resources/res/text.scr");
		byte[] scr = new byte[(int) file.length()];
		new DataInputStream(new FileInputStream(file)).readFully(scr);
		data.set(table, scr);
		// The shipped table's count, read the same way, must be the last text id plus one, with no
		// entry empty.
		int count = (scr[0] & 0xFF) | (scr[1] & 0xFF) << 8;
		assertEquals(Texts.pauseNotice + 1, count);
		for (int i = 0; i < count; i++)
			assertTrue("entry " + i, table.getString(i).length() > 0);
		assertEquals("A", table.getString(Strings.CHARSET));
		assertEquals("9", table.getString(Strings.CHARSET + 35));
		assertEquals("Resume", table.getString(Texts.menuItem));
		assertEquals("Exit", table.getString(Texts.menuItem + 5));
	}

	@Test
	public void bitmapFontBreaksLinesAtBarsAndAtTheWidth() throws Exception
	{
		BitmapFont font = bare(BitmapFont.class);
		Field lines = BitmapFont.class.getDeclaredField("lines"), last = BitmapFont.class.getDeclaredField("lastText");
		lines.setAccessible(true);
		last.setAccessible(true);
		lines.set(null, new Vector());
		last.set(null, "");
		// "ab" is 11 px wide and "a b" is 15 px, so a space adds 4 px.
		assertEquals(11, font.measureWidth("ab"));
		assertEquals(15, font.measureWidth("a b"));
		// drawWrappedText returns the number of lines: a bar breaks a line, and two bars give an
		// empty line between them.
		assertEquals(2, font.drawWrappedText("ab|cd", 0, 0, 200, 12, 16));
		assertEquals("an empty line between bars", 3, font.drawWrappedText("ab||cd", 0, 0, 200, 12, 16));
		assertEquals(1, font.drawWrappedText("aaaa bbbb cccc", 0, 0, 200, 12, 16));
		// At 55 px, "aaaa bbbb" fits and "cccc" goes to a second line; the trailing space adds
		// none.
		assertEquals(2, font.drawWrappedText("aaaa bbbb cccc ", 0, 0, 55, 12, 16));
		assertEquals("aaaa bbbb", ((Vector) lines.get(null)).elementAt(0));
		// A word wider than the width is not split: it takes a line of its own, and the word after
		// it starts the next line.
		assertEquals("a word wider than the line stands alone", 1, font.drawWrappedText("aaaaaaaaaa", 0, 0, 30, 12, 16));
		assertEquals("aaaaaaaaaa", ((Vector) lines.get(null)).elementAt(0));
		assertEquals(2, font.drawWrappedText("aaaaaaaaaa bb", 0, 0, 30, 12, 16));
		assertEquals(3, font.drawWrappedText("ab|aaaaaaaaaa bb", 0, 0, 30, 12, 16));
		assertEquals("[ab, aaaaaaaaaa, bb]", lines.get(null).toString());
	}

	@Test
	public void numbersAreAlignedByTheWidthsOfTheirOwnDigits()
	{
		final List<Integer> lefts = new ArrayList<Integer>();
		// Records only the x of each drawImage, which is all the alignment check needs.
		Graphics g = new Graphics()
		{
			public void drawImage(Image img, int x, int y, int anchor)
			{
				lefts.add(x);
			}
		};
		int[][] rects = new int[10][];
		for (int d = 0; d < 10; d++)
			rects[d] = new int[] { 0, 0, d == 0 ? 3 : d == 4 ? 5 : 7, 5 };
		// Drawing 47 right-aligned at 100 lays the digits out from the right: 7 at 100 - 7 = 93,
		// then 4 at 93 - 5 = 88.
		SpriteUtil.drawNumber(g, null, 93, rects, 100, 0, 2, 47);
		assertEquals("right-aligned: 7 then 4, leftwards", Arrays.asList(93, 88), lefts);
		lefts.clear();
		// Centred on 100, the width of 12 puts the left edge at 100 - 6 = 94, so 4 is drawn at 94
		// and 7 at 99.
		SpriteUtil.drawNumber(g, null, 93, rects, 100, 0, 4, 47);
		assertEquals("centred on 100", Arrays.asList(99, 94), lefts);
	}
}
