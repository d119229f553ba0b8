/*
 * Runs the ranking screen of tile 3 against RankingServer on loopback, and calls NetClient's
 * methods directly. serve binds the port before a test needs it, and stop closes it after each
 * test. The first test seeds two names through NetClient and then drives name entry, both ranking
 * pages, a later visit and a failed connection. It ends with the font's colour images. The second
 * test checks connect and the name query with no server listening and with one.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** The online ranking against the ranking server's stand-in, and NetClient's failures. */
public class RankingTest
{
	Emu e;
	ServerSocket server;

	@After
	public void stop() throws Exception
	{
		// Closing the socket frees the fixed port, so the next test's serve can bind it again.
		if (server != null) server.close();
	}

	private void serve() throws Exception
	{
		// Binds to loopback with a backlog of 50; the server runs on a daemon thread so it never
		// keeps the JVM alive.
		server = new ServerSocket(RankingServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new RankingServer(server));
		t.setDaemon(true);
		t.start();
	}

	private int connect(Object net, String name) throws Exception
	{
		// Returns 1 once connected and 0 when nothing listens, as the second test shows.
		return (Integer) Emu.call(net, "connect", name, 12732, "1.0.", "127.0.0.1", RankingServer.PORT);
	}

	private int stage() throws Exception
	{
		// The ranking screen's own stage, kept apart from the canvas's subState.
		return (Integer) Emu.get(e.menu(), "subState");
	}

	private void waitStage(final int stage) throws Exception
	{
		Emu.waitFor("ranking stage " + stage, new Emu.Check()
		{
			public boolean ok() throws Exception
			{
				return stage() == stage;
			}
		});
	}

	/** Types n letters of the name grid's row, left to right from the cursor. */
	private void typeLetters(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			e.key(Emu.FIRE);
			e.key(Emu.RIGHT);
		}
	}

	@Test
	public void nameEntryRegistersAndShowsBothPagesThenLaterVisitsSkipIt() throws Exception
	{
		serve();
		e = Emu.launch(Emu.JAD).toMenu();
		Object net = e.get("netClient");
		// ZZZZ registers and sends 99 for slot 0, so it ranks first; ABCDE is taken here, before
		// the screen tries to register a name.
		assertEquals(1, connect(net, "ZZZZ"));
		Emu.call(net, "sendQuery", (byte) 1, "ZZZZ");
		Emu.call(Emu.call(net, "addValue", 0, 99L), "sendMessage", "NONE", 0, 0);
		Emu.call(net, "disconnect");
		assertEquals(1, connect(net, "ABCDE"));
		Emu.call(net, "sendQuery", (byte) 1, "ABCDE");
		Emu.call(net, "disconnect");
		int[] points = e.ints("modePoints");
		// The player's total is the sum of the mode points, 1 + 9 = 10, which the ranking then
		// shows.
		points[0] = 1;
		points[3] = 9;

		e.open(3);
		assertEquals(1, stage());
		e.key(Emu.FIRE);
		// FIRE on the first stage opens name entry (stage 0); a typed letter followed by back
		// leaves an empty name.
		assertEquals(0, stage());
		e.key(Emu.FIRE);
		e.key(Emu.SOFT_RIGHT);
		assertEquals("back deletes", "", Emu.get(e.menu(), "inputText"));
		typeLetters(3);
		e.key(Emu.UP);
		// With fewer than four letters, UP skips the confirm row (row 3) and stays on row 2; a
		// fourth letter makes the confirm row reachable.
		assertEquals("no confirm row below four characters", 2, Emu.get(e.menu(), "charRow"));
		e.key(Emu.DOWN);
		e.key(Emu.FIRE);
		e.key(Emu.UP);
		assertEquals(3, Emu.get(e.menu(), "charRow"));
		e.key(Emu.SOFT_RIGHT);
		e.key(Emu.DOWN);
		assertEquals("from the confirm row, left by a deletion, to the top", 0, Emu.get(e.menu(), "charRow"));
		typeLetters(2);
		e.key(Emu.UP);
		e.key(Emu.FIRE);
		// The first name ends on stage 5; FIRE from there returns to the carousel, and the second
		// try, four letters (ABCD), reaches the ranking (stage 4).
		waitStage(5);
		e.key(Emu.FIRE);
		e.menuReady();
		e.open(3);
		e.key(Emu.FIRE);
		typeLetters(4);
		e.key(Emu.UP);
		e.key(Emu.FIRE);
		waitStage(4);

		// Second place behind ZZZZ's 99, with the total 10 on the player's row.
		assertEquals(2, Emu.get(e.menu(), "rank"));
		assertEquals(10, Emu.get(e.menu(), "totalScore"));
		int[][] ranks = (int[][]) e.stat("GameScreen2", "ranks");
		String[][] names = (String[][]) e.stat("GameScreen2", "names");
		long[][] values = (long[][]) e.stat("GameScreen2", "scoreValues");
		assertArrayEquals(new String[] { "ZZZZ", "ABCD" }, new String[] { names[0][0], names[0][1] });
		assertArrayEquals(new int[] { 1, 2, 3, 0 }, new int[] { ranks[0][0], ranks[0][1], ranks[0][2], ranks[0][3] });
		assertEquals(10L, values[0][1]);
		assertEquals("the row drawn red, whose rank is the player's", 2, ranks[0][1]);
		assertArrayEquals("the players around", new String[] { "ZZZZ", "ABCD" }, new String[] { names[1][0], names[1][1] });
		e.key(Emu.RIGHT);
		assertEquals(1, e.stat("GameScreen2", "leaderboardPage"));
		// The name is now saved as registered, so the next visit goes through stage 2 straight to
		// the ranking, without name entry.
		assertEquals((byte) 1, e.get("registration"));

		e.key(Emu.SOFT_RIGHT);
		e.menuReady();
		e.open(3);
		e.key(Emu.FIRE);
		assertEquals("no name entry", 2, stage());
		waitStage(4);

		// With the socket closed the connect fails, and the screen ends on stage 8 with the
		// connection-failed text.
		server.close();
		e.key(Emu.SOFT_RIGHT);
		e.menuReady();
		e.open(3);
		e.key(Emu.FIRE);
		waitStage(8);
		e.waitShows(e.text(e.id("Strings", "CONNECTING") + 2));

		// The frame loop is stopped so that no paint changes the font's colour while the test sets
		// it by hand.
		e.set("running", false);
		Thread.sleep(200);
		Object font = e.get("font");
		Emu.call(font, "setColor", 255, 0, 0);
		Object red = e.stat("BitmapFont", "currentImage");
		Emu.call(font, "setColor", 0, 255, 0);
		assertNotSame("a colour after red gets its own image", red, e.stat("BitmapFont", "currentImage"));
	}

	@Test
	public void netClientGivesZeroWithoutServerAndReportsATakenName() throws Exception
	{
		e = Emu.launch(Emu.JAD).begin();
		Object net = e.get("netClient");
		assertEquals(0, connect(net, "NOBODY"));
		serve();
		// The first registration query for TAKEN answers 0; the same query again answers 1,
		// refused, since the name is now in use.
		assertEquals(1, connect(net, "TAKEN"));
		assertEquals(true, Emu.call(net, "sendQuery", (byte) 1, "TAKEN"));
		assertEquals((byte) 0, Emu.call(net, "readByte"));
		assertEquals(true, Emu.call(net, "sendQuery", (byte) 1, "TAKEN"));
		assertEquals("refused", (byte) 1, Emu.call(net, "readByte"));
	}
}
