/**
 * The intro of engine state 25. It has no scene of its own: the map backdrop stays on screen
 * until a key press, a command or a tap skips it, and getResult then reports 1 so the engine
 * goes on to the map (state 2).
 */
public final class IntroScreen
{
	private static IntroScreen instance;

	private boolean finished;

	public static IntroScreen getInstance()
	{
		if (instance == null)
		{
			instance = new IntroScreen();
		}
		return instance;
	}

	public static void release()
	{
		instance = null;
	}

	public void start()
	{
		finished = false;
	}

	/**
	 * 1 once the intro is finished or skipped, 0 before.
	 */
	public int getResult()
	{
		return finished ? 1 : 0;
	}

	public void paint(Canvas canvas)
	{
	}

	// type 0 is a key press and type 3 a command; both skip the intro
	public void handleKey(int keyCode, int type)
	{
		if (type == 0 || type == 3)
		{
			finished = true;
		}
	}

	// pointer type 0 is a press
	public void handlePointer(int x, int y, int type)
	{
		if (type == 0)
		{
			finished = true;
		}
	}

	/**
	 * One soft key, the same continue key the summary screen shows.
	 */
	public void updateSoftKeys()
	{
		Screen.setSoftkeys(1, 0);
	}
}
