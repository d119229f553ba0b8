import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's ranking server, which is not rebuilt: it lets NetClient's login,
 * registration, score and leaderboard calls run against this machine (127.0.0.1:11014) and keeps
 * the players in memory. Frames as NetClient writes and reads them: a 16-bit little-endian length
 * that counts itself, the command (16-bit LE), the payload; a reply carries command + 1 and a
 * status byte (1 = ok) before its payload.
 */
public final class RankingServer implements Runnable
{
	public static final int PORT = 11014;

	private final ServerSocket server;
	/** Names and scores, kept in the order the players were registered. */
	private final List<String> names = new ArrayList<String>();
	private final List<Long> scores = new ArrayList<Long>();

	public RankingServer(ServerSocket server)
	{
		this.server = server;
	}

	public static void main(String[] args) throws IOException
	{
		new RankingServer(new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"))).run();
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket client = server.accept();
				new Thread()
				{
					public void run()
					{
						serve(client);
					}
				}.start();
			} catch (IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket client)
	{
		String player = null;
		try
		{
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			while (true)
			{
				byte[] frame = new byte[readShort(in)];
				if (frame.length < 4) return;
				in.readFully(frame, 2, frame.length - 2);
				int command = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				switch (command)
				{
				case 256: // login: name (12), a short, version (4)
					player = text(frame, 4, 12);
					break;
				case 338: // register: a byte, name (12)
					String name = text(frame, 5, 12);
					synchronized (this)
					{
						if (names.contains(name)) reply.write(1);
						else
						{
							names.add(name);
							scores.add(Long.valueOf(0));
							reply.write(0);
						}
					}
					break;
				case 258: // 30 bytes, two bytes, n, then n times a key and a 64-bit value
					for (int i = 0, at = 37; i < frame[36]; i++, at += 9)
						if (frame[at] == 0 && player != null) setScore(player, readLong(frame, at + 1));
					break;
				case 272: // pairs, codes, first, two more, how many
					int at = 5 + 2 * frame[4];
					int codes = frame[at];
					at += 1 + codes;
					leaderboard(reply, player, frame[at], frame[at + 3], codes);
					break;
				default:
					return;
				}
				send(out, command + 1, reply.toByteArray());
			}
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				client.close();
			} catch (IOException e)
			{
			}
		}
	}

	private synchronized void setScore(String name, long score)
	{
		int i = names.indexOf(name);
		if (i < 0)
		{
			names.add(name);
			scores.add(Long.valueOf(score));
		} else scores.set(i, Long.valueOf(score));
	}

	/**
	 * The player's rank, a zero byte, the record count, then per record the name (30 bytes), a
	 * zero byte, the rank and one score per code. first 0 lists from the top, -1 around the player.
	 */
	private synchronized void leaderboard(ByteArrayOutputStream reply, String player, int first, int howMany, int codes)
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < names.size(); i++)
		{
			int at = 0;
			while (at < order.size() && scores.get(order.get(at)).longValue() >= scores.get(i).longValue())
				at++;
			order.add(at, Integer.valueOf(i));
		}
		int mine = order.indexOf(Integer.valueOf(names.indexOf(player)));
		int start = 0;
		if (first == -1 && mine >= 0) start = Math.max(0, Math.min(mine - howMany / 2, order.size() - howMany));
		int end = Math.min(order.size(), start + howMany);
		writeLong(reply, mine + 1, 4);
		reply.write(0);
		reply.write(end - start);
		for (int r = start; r < end; r++)
		{
			byte[] name = names.get(order.get(r)).getBytes();
			reply.write(name, 0, Math.min(30, name.length));
			for (int k = name.length; k < 31; k++)
				reply.write(0);
			writeLong(reply, r + 1, 4);
			for (int c = 0; c < codes; c++)
				writeLong(reply, scores.get(order.get(r)).longValue(), 8);
		}
	}

	private static void send(OutputStream out, int command, byte[] payload) throws IOException
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		writeLong(frame, payload.length + 5, 2);
		writeLong(frame, command, 2);
		frame.write(1);
		frame.write(payload, 0, payload.length);
		out.write(frame.toByteArray());
		out.flush();
	}

	private static int readShort(InputStream in) throws IOException
	{
		int lo = in.read(), hi = in.read();
		if (hi < 0) throw new IOException("closed");
		return lo | hi << 8;
	}

	private static long readLong(byte[] b, int at)
	{
		long v = 0;
		for (int i = 7; i >= 0; i--)
			v = v << 8 | (b[at + i] & 0xFF);
		return v;
	}

	/** Writes the low n bytes of v, little-endian. */
	private static void writeLong(ByteArrayOutputStream out, long v, int n)
	{
		for (int i = 0; i < n; i++)
			out.write((int) (v >>> (8 * i)) & 0xFF);
	}

	private static String text(byte[] b, int at, int n)
	{
		return new String(b, at, n).trim();
	}
}
