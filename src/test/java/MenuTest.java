/*
 * Drives each main-menu tile through a running LBrain as a user would. Every test launches its own
 * host with Emu, walks to the carousel with toMenu, seeds canvas fields by reflection where a
 * state is needed, and then presses keys through Emu.key. Because Emu.key returns only after the
 * frame loop has taken the key, the asserts that follow see its effect. Each test then checks the
 * canvas scene (subState), fields of the menu screen, the last text the font drew, or the calls
 * the host recorded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menus, each driven through the running LBrain as a user does. */
public class MenuTest
{
	/**
	 * Back on the menu screens these tests visit is the right soft key.
	 */
	static final int BACK = Emu.SOFT_RIGHT;
	/**
	 * Set by each test to its own host; waitTile and assertShows read it, so they only work after
	 * the launch.
	 */
	Emu e;

	@Test
	public void purchaseCheckShowsNotPurchasedScreenAndNoCanvas() throws Exception
	{
		e = Emu.launch(Emu.JAD);
		// Nothing can be awaited when the check is that nothing more appears, so a fixed half
		// second gives a canvas time to show up if one were started.
		Thread.sleep(500);
		assertEquals("javax.microedition.lcdui.Form", e.current().getClass().getName());
		assertFalse((Boolean) Emu.get(e.midlet, "started"));
		assertNull(Emu.get(e.midlet, "game"));
	}

	@Test
	public void startGoesFromLogoThroughSoundQuestionAndIntroToTheCarousel() throws Exception
	{
		e = Emu.launch(Emu.JAD).begin();
		// Right after begin the canvas is on scene 29, the logo; 31 is the sound question.
		assertEquals(29, e.scene());
		e.waitScene(31);
		// Sound is forced off first so the change is visible: select at the question sets level 2
		// whatever was stored.
		e.setStat("GameCanvas", "soundLevel", 0); // sound was off when last saved
		e.key(Emu.FIRE);
		assertEquals(2, e.stat("GameCanvas", "soundLevel"));
		e.waitScene(0);
		e.waitFrame(18);
		e.key(Emu.FIRE);
		e.menuReady();
		e.key(Emu.RIGHT);
		waitTile(1);
		e.key(Emu.LEFT);
		waitTile(0);
		// A second LEFT from tile 0 lands on tile 8, so the carousel wraps round its nine tiles.
		e.key(Emu.LEFT);
		waitTile(8);

		// A fresh host starts at the logo again; launch stops the first game, so only this one
		// paints.
		Emu off = Emu.launch(Emu.JAD).begin();
		off.waitScene(31);
		// Back at the question leaves sound at level 0.
		off.key(BACK);
		assertEquals(0, off.stat("GameCanvas", "soundLevel"));
		off.waitScene(0);
	}

	/**
	 * A tile counts as reached only once pendingMove is back to 9999, which these tests read as no
	 * move left in flight.
	 */
	private void waitTile(final int tile) throws Exception
	{
		Emu.waitFor("tile " + tile, new Emu.Check()
		{
			public boolean ok() throws Exception
			{
				return (Integer) Emu.get(e.menu(), "tileIndex") == tile && (Integer) Emu.get(e.menu(), "pendingMove") == 9999;
			}
		});
	}

	@Test
	public void statisticsChartDrawsTheModesStoredFiveDays() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		int[][][] history = (int[][][]) e.get("history");
		for (int day = 0; day < 5; day++)
			history[1][day] = new int[] { 1, day + 2, day == 4 ? 60 : 0, 0 };
		e.open(1);
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		e.waitScene(13);
		assertEquals(1, Emu.get(e.menu(), "colorIndex"));
		// The screen is painted into an off-screen image of the screen's size so its pixels can be
		// read back.
		Image chart = Image.createImage(240, 320);
		Emu.call(e.menu(), "paint", chart.getGraphics());
		// The chart spans the smallest to the largest value over 60 px: day 5 (60) sits 60 px
		// above day 1 (0).
		assertEquals(redPointY(chart, 51) - 60, redPointY(chart, 51 + 4 * 22));
		// Two presses of LEFT take colorIndex from 1 to 3.
		e.key(Emu.LEFT);
		e.key(Emu.LEFT);
		assertEquals(3, Emu.get(e.menu(), "colorIndex"));
		e.key(BACK);
		e.waitScene(12);
	}

	/**
	 * Reads one column of the image and returns the first pure-red pixel's y, ignoring alpha; the
	 * scan starts at y 80, and -1 means the column has no red.
	 */
	private static int redPointY(Image image, int x)
	{
		int[] column = new int[320];
		image.getRGB(column, 0, 1, x, 0, 1, 320);
		for (int y = 80; y < 320; y++)
			if ((column[y] & 0xFFFFFF) == 0xFF0000) return y;
		return -1;
	}

	@Test
	public void coinDrawTakesTheCostAndUnlocksOrAddsPoints() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		// One draw costs 300 coins: 1000 becomes 700.
		e.set("coins", 1000);
		e.open(2);
		e.key(Emu.FIRE);
		e.waitScene(16);
		e.key(Emu.FIRE);
		e.waitScene(19);
		// Waits two frames so the draw's result has been applied before it is read.
		e.waitFrame(2);
		assertEquals(700, e.get("coins"));
		int[] unlocks = e.ints("unlocks");
		int[] records = e.ints("records");
		assertTrue("either the first item is unlocked or points are added", unlocks[0] == 1 ^ records[0] == 10);
		for (int i = 1; i < 6; i++)
			assertEquals(0, unlocks[i]);

		e.key(Emu.FIRE);
		e.waitScene(16);
		// With exactly 300 coins the draw is refused on scene 18 and nothing is taken.
		e.set("coins", 300);
		e.key(Emu.FIRE);
		e.waitScene(18);
		assertEquals(300, e.get("coins"));
		// Gives the refusal screen time to draw its text before lastText is read.
		Thread.sleep(100);
		assertEquals(e.text(e.id("Strings", "NOT_ENOUGH_COINS")), e.lastText());

		e.key(Emu.FIRE);
		e.key(BACK);
		e.waitScene(14);
		// unlocks is the game's own array, so this edit shows in the item list: item 0 locked,
		// item 2 unlocked. The list opens on item 0 with the locked text, and two RIGHTs reach
		// item 2's name.
		unlocks[0] = 0;
		unlocks[2] = 1;
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		e.waitScene(15);
		int names = e.id("Strings", "ITEM_NAMES");
		e.waitShows(e.text(e.id("Strings", "ITEM_LOCKED")));
		e.key(Emu.RIGHT);
		e.key(Emu.RIGHT);
		e.waitShows(e.text(names + 2));
	}

	@Test
	public void settingsToggleSoundAndVibrationAndResetWipesAndSaves() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		// Every saved field is seeded so that the reset can be seen to clear each one.
		e.set("coins", 500);
		e.set("registration", (byte) 1);
		((byte[]) e.get("savedName"))[0] = 'A';
		e.ints("unlocks")[3] = 1;
		e.ints("scores")[2] = 7;
		e.ints("progress")[1] = 4;
		((int[][][]) e.get("history"))[0][4][2] = 9;
		e.open(4);
		// From level 2, the level the sound question left, FIRE steps to 0 and then to 1.
		e.key(Emu.FIRE);
		assertEquals(0, e.stat("GameCanvas", "soundLevel"));
		e.key(Emu.FIRE);
		assertEquals(1, e.stat("GameCanvas", "soundLevel"));
		e.key(Emu.RIGHT);
		e.key(Emu.FIRE);
		assertEquals(false, e.get("vibrateEnabled"));
		e.key(Emu.RIGHT);
		e.key(Emu.FIRE);
		e.waitScene(23);
		e.key(Emu.FIRE);
		e.waitScene(2);
		// The coins are dirtied after the wipe so loadData has to overwrite them from the record
		// store; reading 0 proves that the wipe was saved, not merely held in memory.
		e.set("coins", 77);
		Emu.call(e.canvas, "loadData");
		assertEquals("the wipe was saved", 0, e.get("coins"));
		assertEquals((byte) 0, e.get("registration"));
		assertEquals(0, ((byte[]) e.get("savedName"))[0]);
		assertEquals(0, e.ints("unlocks")[3]);
		assertEquals(0, e.ints("scores")[2]);
		assertEquals(0, e.ints("progress")[1]);
		assertEquals(0, ((int[][][]) e.get("history"))[0][4][2]);
	}

	@Test
	public void helpTopicsAndTheirSlides() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		int help = e.id("Strings", "HELP");
		e.open(5);
		e.key(Emu.FIRE);
		e.waitScene(4);
		for (int slide = 1; slide <= 4; slide++)
		{
			// Four RIGHTs walk slidePage through 1, 2, 3 and back to 0, and one LEFT from 0 wraps
			// to 3.
			e.key(Emu.RIGHT);
			assertEquals(slide % 4, Emu.get(e.menu(), "slidePage"));
		}
		e.key(Emu.LEFT);
		assertEquals(3, Emu.get(e.menu(), "slidePage"));
		assertShows(help + 3);
		e.key(BACK);
		e.waitScene(3);
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		e.waitScene(5);
		assertShows(e.id("Strings", "CONTROLS"));
		e.key(BACK);
		// After back, two UPs and FIRE land on the info topic.
		e.key(Emu.UP);
		e.key(Emu.UP);
		e.key(Emu.FIRE);
		e.waitScene(6);
		assertShows(e.id("Strings", "INFO"));
	}

	/**
	 * Polls until the font has drawn the text, since a page can take some frames to draw.
	 */
	private void assertShows(int id) throws Exception
	{
		e.waitShows(e.text(id));
	}

	@Test
	public void aboutPagesShowTheDescriptionAndVersion() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		int about = e.id("Strings", "ABOUT");
		// Cleared so that only the lookups the about screen makes are counted.
		e.propertiesAsked.clear();
		e.open(6);
		assertShows(about);
		assertTrue(e.propertiesAsked.contains("MIDlet-Description"));
		assertTrue(e.propertiesAsked.contains("MIDlet-Version"));
		for (int page = 1; page <= 3; page++)
		{
			e.key(Emu.RIGHT);
			assertShows(about + page);
		}
		// A fourth RIGHT wraps pageIndex from the last page back to 0.
		e.key(Emu.RIGHT);
		assertEquals(0, Emu.get(e.menu(), "pageIndex"));
	}

	@Test
	public void moreGamesAsksThePlatformForTheUrlAndCloses() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		e.open(7);
		e.key(Emu.FIRE);
		// Select on the tile alone sends no request; the left soft key sends it, and the host then
		// gets a destroy notice.
		assertTrue(e.platformRequests.isEmpty());
		e.key(Emu.SOFT_LEFT);
		assertEquals("http://127.0.0.1:8080/", e.platformRequests.get(0));
		assertTrue(e.destroyed);
	}

	@Test
	public void exitAfterConfirmingPlaysTheOutroThenDestroys() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		e.open(8);
		// The exit tile opens on scene 32, the confirmation; back returns to the carousel.
		assertEquals(32, e.scene());
		e.key(BACK);
		e.menuReady();
		e.open(8);
		e.key(Emu.FIRE);
		e.waitScene(35);
		// The outro (scene 35) plays before the destroy notice, which arrives only afterwards.
		assertFalse(e.destroyed);
		e.waitDestroyed();
	}

	@Test
	public void systemPauseShowsTheOverlayAndTheLeftSoftKeyResumes() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		// hideNotify then showNotify, as the platform calls them around an interruption, bring up
		// the pause overlay.
		Emu.call(e.canvas, "hideNotify");
		Emu.call(e.canvas, "showNotify");
		assertShows(e.id("Strings", "pauseText"));
		int frame = (Integer) e.get("frameCounter");
		e.key(Emu.RIGHT);
		// While paused no frames pass and RIGHT is dropped, so the tile stays 0; the left soft key
		// clears visible and frames run again.
		assertEquals("frames stop and keys are dropped", frame, e.get("frameCounter"));
		assertEquals(0, Emu.get(e.menu(), "tileIndex"));
		e.key(Emu.SOFT_LEFT);
		assertEquals(false, e.get("visible"));
		e.waitFrame(frame + 1);
	}
}
