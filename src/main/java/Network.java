/*
 * Builds a screen of six item slots from priceTable, placed in one grid inside a frame. While
 * ready is false, painting shows the title over a filled rectangle and input is ignored. tick
 * turns certain results into commands or other results. The slot lookup tables are static, so the
 * static methods act on the most recently built Network.
 */
import javax.microedition.lcdui.Graphics;

public final class Network extends ContainerNode
{
	private GridContainer root;
	private TextLabel titleLabel;
	
	private static int itemIdTen = 10;
	private static int itemIdTwentyOne = 21;
	private static int itemIdFive = 5;
	private static int itemIdOne = 1;
	private static int itemIdNineteen = 19;
	private static int itemIdTwo = 2;
	
	/**
	 * Each row holds an item id, the second Dialog argument, and the value later given to the slot
	 * button's setValue.
	 */
	private static int[][] priceTable = new int[][] { {itemIdOne, 5, 790 },
			{itemIdTwo, 25, 2990 },
			{itemIdFive, 50, 5490 },
			{itemIdTen, 100, 10490 },
			{itemIdNineteen, 200, 19990 },
			{itemIdTwentyOne, 250, 21490 }};

	/**
	 * Maps an item id to its row in priceTable. It grows as needed: ids 10, 19 and 21 enlarge it
	 * to 11, 20 and 22 entries.
	 */
	private static int[] slotByItem;
	private static Dialog[] slots;
	
	private static boolean ready;
	
	public Network()
	{
		int sw = Screen.getWidth();
		int sh = Screen.getHeight();
		
		titleLabel = new TextLabel(Assets.getString(241));
		{
			titleLabel.setAlignment(Graphics.BOTTOM | Graphics.HCENTER);
			titleLabel.setFont(DCmDollars.getBodyStyle());
			titleLabel.setPosition(sw >> 1, sh - 
				titleLabel.font.getHeight());
		}
		
		ready = false;
		
		slotByItem = new int[priceTable.length + 1];
		slots = new Dialog[priceTable.length];
		
		Assets.addHeaderFrame(this, 238, false, true);
		
		
		int y;
		
		ChasingSprite frame = new ChasingSprite();
		
		sw = Screen.getWidth();
		sh = Screen.getHeight();
		
		frame.setBounds(0, 0, sw, sh);
		
		root = new GridContainer();
		{
			root.setSize(frame.getWidth(), frame.height);
		}
		
		frame.setChild(root, false, false);
		add(frame);
		
		boolean f = true;
		int h0 = 1;
		
		// each slot sits in an odd cell, followed by a spacer cell
		for (int n = 0; n < priceTable.length; h0++, n++)
		{
			
			y = priceTable[n][0];
			
			if (y >= slotByItem.length)
			{
				int[] tmp = new int[y + 1];
				System.arraycopy(slotByItem, 0, tmp, 0, slotByItem.length);
				
				slotByItem = tmp;
			}
			
			slotByItem[y] = n;
			
			slots[n] = new Dialog(priceTable[n][0], priceTable[n][1]);
			slots[n].margin = 20;
			slots[n].itemId = priceTable[n][0];
			
			if (f)
			{
				f = false;
				
				// Cell 0 is sized so the first slot is centred. For example, sw 480 and slot width
				// 100 give 190.
				root.cellAt(0, 0).setWidth(sw / 2 - slots[n].getWidth() / 2);
				root.setY(sh / 2 - ((Widget) slots[n]).height / 2);
			}
			
			
			root.cellAt(h0, 0).setChild(slots[n], true, true);
			root.relayout(h0, 0);
			
			root.cellAt(++h0, 0);
			
			{
				// Spacer rows are 162 wide, except the last one, which is 324.
				if (n < priceTable.length - 1)
				{
					root.setRowWidth(h0, 162);
				}
				
				else
				{
					root.setRowWidth(h0, 324);
				}
			}
			
		}
		
		ready = true;
	
		// Values and visibility are set only after ready is true.
		for (y = 0; y < priceTable.length; y++)
		{
			slots[y].button.setValue(priceTable[y][2]);
			
			slots[y].button.visible = true;
			slots[y].footer.visible = true;
		}
			
	}
	
	@Override
	protected final void paintSelf(Canvas canvas)
	{
		super.paintSelf(canvas);
		
		if (!ready)
		{
			canvas.resetState();
			canvas.fillRect(0, 0, 480, 320);
			
			titleLabel.render(canvas);
		}
	}
	
	public final TilePool tick(int idx)
	{
		
		TilePool result = TilePool.EMPTY;
		
		// A hidden screen returns TilePool.EMPTY without ticking its children.
		if (visible)
		{
			result = super.tick(idx);
		
			if (result.getTileX() == 41)
			{
				sendCommand(54, 1, 54);
			}
			
			else if (result.getTileX() == 40)
			{
				sendCommand(52, 1, 52);
			}
			
			else if (result.getTileX() == 21)
			{
				// left unchanged
			}
			
			else if (result.getTileX() == 20)
			{
				result = TilePool.obtain(22, result.getTileY());
			}
		}
		
		return result;
	}
	
	/**
	 * Stars of the pack with this item id.
	 */
	public static int getStars(int itemId)
	{
		// Needs a Network built first and an id taken from priceTable. Otherwise the lookup fails
		// or returns row 0.
		return priceTable[slotByItem[itemId]][1];
	}
	
	public final void handleEvent(InputEvent event) 
	{
		if (ready)
		{
			super.handleEvent(event);
		}
	}
	
	public final void sendCommand(int action, int key, int value) 
	{
		super.sendCommand(action, key, value);
	}

	
	public static void refreshLabels()
	{
		int c = 0;
		
		// Does nothing until a Network has been built.
		if (slots != null)
		{
			for (; c < slots.length; c++)
			{
				Dialog ic = slots[c];
				
				ic.footer.setTitle(Assets.getString(299));
				ic.title.setText(Assets.getString(277));
			}
		}
	}
}
