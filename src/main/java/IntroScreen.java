import com.ralmetia.billingapi.j2me.Billing;

/**
 * The star store of engine state 25, opened by command 19 (the "Get stars" buttons and the top
 * bar's stars box). It shows Network's packs; a pack picked is bought through the Billing
 * library, each step Billing asks about is shown in a Dialog2 whose chosen item goes back to
 * Billing, and a charge that completes adds the pack's stars. The back soft key or the header's
 * close button leaves the store (getResult 1) and closes Billing.
 */
public final class IntroScreen
{
	private static IntroScreen instance;

	private boolean finished;

	private Network store;

	private Dialog2 dialog;

	/** The pack being bought, 0 while none is. */
	private int pack;

	/** The Billing status the dialog shows; -1 makes the next update look again. */
	private int shown;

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
		store = new Network();
		dialog = null;
		pack = 0;
		// Every start opens the library again; poll starts a session only once Billing reports it
		// ready.
		Billing.initLibrary(Screen.getText(321), GameMidlet.instance);
	}

	/**
	 * 1 once the store is left, 0 before.
	 */
	public int getResult()
	{
		return finished ? 1 : 0;
	}

	/**
	 * A pack's footer reports 22 with the pack id (Network.tick); the header's close button 7.
	 */
	public void update(int delta)
	{
		// The store keeps ticking under a dialog, but its pick is acted on only while no dialog is
		// shown.
		TilePool picked = store.tick(delta);
		if (dialog != null)
		{
			int[] link = dialog.getLinks(delta);
			// The message row reports -1, so only an answer row (action 0 and up) goes on to
			// Billing.
			if (link != null && link[1] >= 0)
			{
				choose(link[1]);
			}
		}
		else if (picked.getTileX() == 22)
		{
			pack = picked.getTileY();
			// -1 differs from every status, so the next poll acts on Billing's status even if it
			// was seen before.
			shown = -1;
		}
		else if (picked.getTileX() == 7)
		{
			leave();
		}
		if (pack != 0)
		{
			poll();
		}
	}

	/**
	 * Walks the purchase along Billing's status: a session once the library is ready, the pack
	 * charged once the session is, then each step shown until the charge completes or fails.
	 */
	private void poll()
	{
		int status = Billing.getStatus();
		// Each status is acted on once, so the session is opened and the charge asked for once per
		// change.
		if (status == shown)
		{
			return;
		}
		shown = status;
		String[] items = null;
		String message = Assets.getString(241);
		switch (status)
		{
		case Billing.STATUS_READY:
			Billing.initPaymentSession();
			return;
		case Billing.STATUS_SESSION_READY:
			// Billing's price list names the packs by their ids.
			for (int i = 0; i < Billing.getPriceListSize(); i++)
			{
				// An entry matches when its id is the pack id written in decimal: pack 12 matches
				// "12".
				if (String.valueOf(pack).equals(Billing.getPriceListItemID(i)))
				{
					Billing.selectPriceListItem(i, 1);
				}
			}
			Billing.chargeForSelectedItems();
			return;
		case Billing.STATUS_UI_REQUEST:
		case Billing.STATUS_WAIT:
			message = Billing.getUIMessage();
			items = Billing.getUIItems();
			break;
		case Billing.STATUS_SESSION_COMPLETTE:
			int stars = Network.getStars(pack);
			GameConfig.addStars(stars);
			Input.requestSave();
			end(Assets.getString(228) + " " + stars + " " + Assets.getString(277));
			return;
		case Billing.STATUS_ERROR:
			end(Assets.getString(239));
			return;
		}
		// Statuses not handled above also land here, with the default message and no answer rows.
		show(Billing.getUIHeader(), message, items);
	}

	/** The purchase is over: the session closes and the dialog shows the outcome with an OK. */
	private void end(String message)
	{
		// Cleared before the OK is shown, so choose treats that answer as closing, not as Billing
		// input.
		pack = 0;
		Billing.closePaymentSession();
		show(null, message, new String[] { Assets.getString(299) });
	}

	/**
	 * A dialog with the header (or the store's title), the message and one item per answer;
	 * the items report their index as the action.
	 */
	private void show(String header, String message, String[] items)
	{
		int n = items == null ? 0 : items.length;
		dialog = new Dialog2();
		// One row for the message plus one per answer.
		dialog.init(1, n + 1, 0);
		dialog.setStyle(2);
		dialog.scrollable = false;
		dialog.setTitle(header == null ? Assets.getString(238) : header, null, 1);
		dialog.addItem(0, 1, message, null, -1);
		for (int i = 0; i < n; i++)
		{
			dialog.addItem(i + 1, 1, items[i], null, i);
		}
		dialog.setSelection(n > 0 ? 1 : 0);
		int w = Screen.getWidth() * 9 / 10;
		int h = dialog.measureHeight(w, Screen.getHeight() * 9 / 10);
		// Centered: on a 240-pixel screen w is 216 and x is (240 - 216) >> 1 = 12; the shift binds
		// after the subtraction.
		dialog.setBounds(Screen.getWidth() - w >> 1, Screen.getHeight() - h >> 1, w, h);
	}

	/** The player's answer: Billing takes it while it asks; after the end the dialog closes. */
	private void choose(int item)
	{
		if (pack == 0)
		{
			close();
			return;
		}
		// Billing may still report the same status after the answer; -1 lets the next poll show
		// its new step anyway.
		shown = -1;
		Billing.submitUserInput(item);
	}

	/** Drops the purchase and its dialog; one still running ends unpaid. */
	private void close()
	{
		Billing.closePaymentSession();
		dialog = null;
		pack = 0;
	}

	private void leave()
	{
		close();
		Billing.closeLibrary();
		finished = true;
	}

	public void paint(Canvas canvas)
	{
		store.render(canvas);
		if (dialog != null)
		{
			GameEngine.drawFrame(canvas.getGraphics(), dialog.x, dialog.y, dialog.width, dialog.height, dialog.width, dialog.height);
			dialog.paint(canvas.getGraphics());
		}
	}

	/**
	 * Keys go to the dialog while one is shown. The back soft key (5) closes the dialog, or leaves
	 * the store when none is shown.
	 */
	public void handleKey(int keyCode, int type)
	{
		if (type == 3 && keyCode == 5)
		{
			if (dialog != null)
			{
				close();
			}
			else
			{
				leave();
			}
		}
		else if (dialog != null)
		{
			dialog.handleKey(keyCode, type);
		}
	}

	public void handlePointer(int x, int y, int type)
	{
		if (dialog != null)
		{
			dialog.handlePointer(x, y, type);
		}
	}

	/** Taps and drags reach the packs while no dialog covers them. */
	public void handleEvent(InputEvent event)
	{
		if (dialog == null)
		{
			store.handleEvent(event);
		}
	}

	/**
	 * The back soft key, on the right.
	 */
	public void updateSoftKeys()
	{
		Screen.setSoftkeys(5, 3);
	}
}
