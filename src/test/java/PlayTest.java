/*
 * Plays rounds of every mode through a running LBrain. Each test reaches the carousel, starts a
 * round with Emu.round, and then answers it from the live scene state (keys and order) or presses
 * wrongKey. It checks the game's scores, progress, modePoints, coins, heartCount and subState. The
 * int arrays that Emu returns are the game's own, so both the seeding and the asserts work on them
 * in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rounds of every mode and the in-round pause menu, played through the running LBrain. */
public class PlayTest
{
	Emu e;

	/**
	 * Polls, since a heart can go on a later frame, after a wrong key or when the time runs out.
	 */
	private void waitHearts(final int hearts) throws Exception
	{
		Emu.waitFor(hearts + " hearts", new Emu.Check()
		{
			public boolean ok() throws Exception
			{
				return (Integer) e.get("heartCount") == hearts;
			}
		});
	}

	/**
	 * The class of the game screen's current state object tells which puzzle is shown.
	 */
	private String sceneClass() throws Exception
	{
		return e.scene2().getClass().getName();
	}

	@Test
	public void figureRoundScoresRewardsAndCostsHeartsUntilTheChart() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		int[] scores = e.ints("scores"), progress = e.ints("progress"), points = e.ints("modePoints");
		// Progress 1 with score 6 sets up the worked numbers: a right answer gives score 7 and
		// modePoints 0 + (1 + 1) = 2.
		progress[0] = 1;
		scores[0] = 6;
		e.round(0);
		assertEquals("FlyingFigureScreen", sceneClass());
		e.answer();
		e.waitScene(3);
		assertEquals(7, scores[0]);
		assertEquals("mode points grow by progress + 1", 2, points[0]);
		e.waitScene(1);
		// The first win pays progress 1 × 8 = 8 coins.
		assertEquals("a plain win gives progress x 8 coins", 8, e.get("coins"));
		e.waitScene(2);
		e.answer();
		e.waitScene(6);
		// The second win brings modePoints to 4, and that fourth point pays the reward of 1 × 16
		// coins (8 + 16 = 24) and raises progress to 2.
		assertEquals("the fourth point gives the reward with progress x 16 coins", 24, e.get("coins"));
		assertEquals(2, progress[0]);
		e.key(Emu.FIRE);
		e.waitScene(2);
		// A wrong key takes a point (7 back to 6) and a heart (4 to 3).
		e.key(e.wrongKey());
		e.waitScene(3);
		assertEquals(6, scores[0]);
		assertEquals(3, e.get("heartCount"));
		e.waitScene(2);
		scores[0] = 1;
		// Moving phaseStart 4 seconds into the past makes the round time out; that costs a heart
		// and takes the score from 1 to 0, not below it.
		e.setStat("GameScreen", "phaseStart", System.currentTimeMillis() - 4000);
		waitHearts(2);
		assertEquals("never below 0", 0, scores[0]);
		e.waitScene(2);
		// With one heart left, a wrong key ends the run on scene 4, the chart; the right soft key
		// leaves it to the carousel.
		e.set("heartCount", 1);
		e.key(e.wrongKey());
		e.waitScene(4);
		e.key(Emu.SOFT_RIGHT);
		e.menuReady();
	}

	@Test
	public void gridRoundIsAnsweredOnTheThreeByThreeKeys() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		e.round(1);
		assertEquals("CardMatchScreen", sceneClass());
		int[] keys = (int[]) Emu.get(e.scene2(), "keys");
		for (int cell : (int[]) Emu.get(e.scene2(), "order"))
			assertTrue("rtyfghvbn".indexOf(keys[cell]) == cell - 1);
		e.answer();
		e.waitScene(3);
		assertEquals(1, e.ints("scores")[1]);
		e.waitScene(2);
		e.key(e.wrongKey());
		waitHearts(3);
	}

	@Test
	public void cueRoundScoresAndSkipsTheVibrationCueWithVibrationOff() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		e.round(2);
		assertEquals("AnimScene", sceneClass());
		e.answer();
		e.waitScene(3);
		assertEquals(1, e.ints("scores")[2]);
		// With vibration off, score 64 and progress 5, sixty calls to prepare must never pick
		// stage mode 0, the vibration cue. In a maze cue (mode 4) every lit cell must lie below
		// 10.
		e.set("vibrateEnabled", false);
		e.ints("scores")[2] = 64;
		e.ints("progress")[2] = 5;
		for (int i = 0; i < 60; i++)
		{
			Emu.call(e.scene2(), "prepare");
			assertNotEquals("the vibration cue", 0, e.stat("KeyStage", "mode"));
			if ((Integer) e.stat("KeyStage", "mode") == 4)
				for (int o : (int[]) Emu.get(e.scene2(), "order"))
					assertTrue("a maze cue lights at most 9 cells", o < 10);
		}
	}

	@Test
	public void mixedModeWaitsForFiveRewardsEachAndChallengePicksScenesByScore() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		e.open(0);
		for (int i = 0; i < 3; i++)
			e.key(Emu.RIGHT);
		e.key(Emu.FIRE);
		// The mixed mode (carousel index 3) holds confirmTick at 999999, meaning no start, while
		// any of modes 0 to 2 has progress below 5; one mode at 4 still blocks it.
		assertEquals(999999, Emu.get(e.menu(), "confirmTick"));
		int[] progress = e.ints("progress");
		progress[0] = progress[1] = 5;
		progress[2] = 4;
		e.key(Emu.FIRE);
		assertEquals(999999, Emu.get(e.menu(), "confirmTick"));
		progress[2] = 5;
		// A short wait after the last progress edit before the FIRE that starts the round.
		Thread.sleep(100);
		e.key(Emu.FIRE);
		Emu.waitFor("the mixed round", new Emu.Check()
		{
			public boolean ok() throws Exception
			{
				return (Integer) e.get("screenMode") == 1;
			}
		});

		e = Emu.launch(Emu.JAD).toMenu();
		e.round(4);
		int[] scores = e.ints("scores");
		String[] scenes = { "CardMatchScreen", "AnimScene" };
		// The challenge round picks its next puzzle from the score: after an answer from score 7
		// the grid comes next, from score 11 the cue scene, and from score 19 the run ends on the
		// carousel.
		int[] before = { 7, 11 };
		for (int i = 0; i < 2; i++)
		{
			scores[4] = before[i];
			e.answer();
			e.waitScene(6);
			e.key(Emu.FIRE);
			e.waitScene(2);
			assertEquals(scenes[i], sceneClass());
		}
		scores[4] = 19;
		e.answer();
		e.waitScene(6);
		e.key(Emu.FIRE);
		e.menuReady();
	}

	@Test
	public void pauseMenuResumesTogglesHelpsAndLeavesAfterConfirming() throws Exception
	{
		e = Emu.launch(Emu.JAD).toMenu();
		e.round(0);
		// Kept so that the resume can be checked to have moved the round's clock forward by the
		// pause.
		long start = (Long) e.stat("GameScreen", "phaseStart");
		e.key(Emu.SOFT_LEFT);
		e.waitScene(5);
		Thread.sleep(400);
		// The pause menu draws its six items in order, so the last text drawn is item 5.
		assertEquals(e.text(e.id("Texts", "menuItem") + 5), e.lastText());
		e.key(Emu.FIRE);
		e.waitScene(2);
		// phaseStart moves forward by at least the 400 ms spent paused, so the pause does not
		// count against the round.
		assertTrue("the pause is not counted", (Long) e.stat("GameScreen", "phaseStart") >= start + 400);

		e.key(Emu.SOFT_LEFT);
		// Each time the pause menu opens, the cursor starts on resume: DOWN reaches sound, then
		// vibration, then help (scene 38), then the main menu (scene 9, which asks to confirm).
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		assertEquals(0, e.stat("GameCanvas", "soundLevel"));
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		assertEquals(false, e.get("vibrateEnabled"));
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		e.waitScene(38);
		e.key(Emu.RIGHT);
		e.waitShows(e.text(e.id("Texts", "helpPage") + 1));
		e.key(Emu.SOFT_RIGHT);
		e.waitScene(5);
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		e.waitScene(9);
		e.key(Emu.FIRE);
		e.menuReady();

		e.round(0);
		e.key(Emu.SOFT_LEFT);
		// UP from resume wraps to exit; its confirmation (scene 10) leads to the outro (scene 37)
		// and then the destroy notice.
		e.key(Emu.UP);
		e.key(Emu.FIRE);
		e.waitScene(10);
		e.key(Emu.FIRE);
		e.waitScene(37);
		e.waitDestroyed();
	}

	@Test
	public void cheatModeCountsAnyKeyUntilThePauseMenuTurnsItOff() throws Exception
	{
		// This descriptor turns on SpriteUtil.enabled, under which acceptKey takes any key.
		e = Emu.launch("src/test/resources/cheat.jad").toMenu();
		assertEquals(true, e.stat("SpriteUtil", "enabled"));
		e.round(0);
		int count = ((int[]) Emu.get(e.scene2(), "order")).length;
		for (int i = 0; i < count; i++)
			e.key(e.wrongKey());
		e.waitScene(3);
		assertEquals(1, e.ints("scores")[0]);
		e.waitScene(2);
		e.key(Emu.SOFT_LEFT);
		// Key 'm' in the pause menu turns cheats off; after the pause is left, a wrong key costs a
		// heart again.
		e.key('m');
		assertEquals(false, e.stat("SpriteUtil", "enabled"));
		e.key(Emu.SOFT_RIGHT);
		e.waitScene(2);
		e.key(e.wrongKey());
		waitHearts(3);
	}
}
