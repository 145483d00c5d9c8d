/**
 * Stand-in for the platform's overlay, which the game only queries (its title, mode, features,
 * and the menu shown by the menu screens 12, 13, 14, 17 and 18; Screen.getHud() holds the one
 * instance). Nothing in the project fills it: it has no title, no menu, no mode and no features,
 * and a Hud screen that is entered has nothing to show and finishes on its first update.
 */
public final class Hud
{
	/**
	 * While true the menu is painted and takes input.
	 */
	boolean visible;

	/**
	 * While true the menu ignores key and pointer input.
	 */
	boolean locked;

	Dialog2 menu;

	public Hud()
	{
	}

	/**
	 * No mode is set; mode 4 would turn saving off.
	 */
	public int getMode()
	{
		return 0;
	}

	/**
	 * No feature is offered.
	 */
	public boolean hasFeature(int feature)
	{
		return false;
	}

	/**
	 * The menu is shown only when there is one.
	 */
	public void refresh()
	{
		visible = menu != null;
	}

	/**
	 * 0 keeps the screen while a menu is shown; with nothing to show it reports done (1).
	 */
	public int handleInput(int deltaMs)
	{
		if (visible && menu != null)
		{
			return 0;
		}
		return 1;
	}

	/**
	 * No title, so main-menu item 0 stays hidden.
	 */
	public String getTitle()
	{
		return null;
	}
}
