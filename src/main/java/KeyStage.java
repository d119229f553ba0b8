import javax.microedition.lcdui.Graphics;

public class KeyStage
{
	/**
	 * order entries index this table: 0-9 give the keypad letters for the digits (m r t y f g h v b
	 * n, the keys GameScreen.onKey lets through), 10 and 11 give u and j for '*' and '#', and
	 * 12-15 give -1 to -4.
	 */
	int keys[] =
	{ 'm', 'r', 't', 'y', 'f', 'g', 'h', 'v', 'b', 'n', 'u', 'j',
					-1, -2, -3, -4 };

	public static final int LANDMARK = 0, NUMBER = 1, OPERATOR = 2,
					PAIR = 3, MAZE = 4, HAND = 5;
					
	public static int mode = 0;
	public static int phase = 0;
	int count;
	int order[];
	int index;

	public void prepare()
	{

	}

	public void paint(Graphics g)
	{

	}

	public final boolean acceptKey(int key)
	{
		// While SpriteUtil.enabled is set, every key counts as correct, and phaseStart is moved
		// without the cap at the current time.
		if(SpriteUtil.enabled)
		{
			index++;
			if(index < count)
			{
				GameScreen.phaseStart += 240;
			}
			return true;
		}
		if (index < count)
		{
			if (keys[order[index]] == key)
			{
				long n = System.currentTimeMillis();
				index++;
				if (index < count)
				{
					GameScreen.phaseStart += 240;
					// Each correct key except the last adds 240 ms, but phaseStart never moves past
					// now.
					if (GameScreen.phaseStart > n) GameScreen.phaseStart = n;
				}
				return true;
			}
			// A wrong key still uses up its slot, so isDone turns true after count keys whatever
			// was pressed.
			index++;
			return false;
		}
		index++;
		return false;
	}

	public final boolean isDone()
	{
		if (count <= index)
			return true;
		return false;
	}

}
