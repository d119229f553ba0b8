import javax.microedition.lcdui.Graphics;

public class KeyStage
{
	/**
	 * order entries index this table: 0-9 give the digit characters, 10 and 11 give '*' and '#',
	 * and 12-15 give -1 to -4.
	 */
	int keys[] =
	{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#',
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
		// While SpriteRenderer.enabled is set, every key counts as correct, and startTime is moved
		// without the cap at the current time.
		if(SpriteRenderer.enabled)
		{
			index++;
			if(index < count)
			{
				GameScene.startTime += 240;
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
					GameScene.startTime += 240;
					// Each correct key except the last adds 240 ms, but startTime never moves past
					// now.
					if (GameScene.startTime > n) GameScene.startTime = n;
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
