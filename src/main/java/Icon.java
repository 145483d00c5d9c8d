/**
 * Renders numbers through a painter. Mode 5 draws the values array; every other mode draws value.
 */
public final class Icon extends Widget 
{
	private int mode = 0;
	NumberEncoder painter = Assets2.getEncoder();
	
	int value;
	int[] values;

	private int flags;
	
	public Icon(int[] values) 
	{
		this.values = values;
		
		// Array-backed icons always use mode 5.
		setMode(5);
	}
	
	public Icon(int value, int modeId) 
	{
		setValue(value);
		setMode(modeId);
	}
	
	/**
	 * Mode stays 0, which falls through to the radix encoding.
	 */
	public Icon() 
	{
		
	}


	protected final void paintSelf(Canvas g)
	{
		int x = posX;
		int y = posY;
		
		// With no painter nothing is drawn.
		if (painter != null) 
		{
			// the mode selects how the painter renders value or values
			switch (mode)
			{
				case 1:
					painter.encodeSigned(value, x, y, flags);
					return;
					
				case 2:
					painter.renderStaticBuffer(x, y, flags);
					return;
					
				case 3:
					painter.encodeSignedSimple(value, x, y, flags);
					return;
					
				case 4:
					painter.encodeHundredsAndTens(value, x, y, flags);
					return;
					
				case 5:
					painter.encodeCodeArray(values, x, y, flags);
					return;
					
				case 6:
					painter.encodeHms(value, x, y, flags);
					return;
					
				case 7:
					painter.encodeWithPrefix(value, x, y, flags);
					return;
					
				// Mode 0 and any unlisted mode land here.
				default:
					painter.encodeWithRadix(value, x, y, flags);
					break;
			}
		}
		
	}
	
	public final void handleEvent(InputEvent event) 
	{
	
	}


	public final void setEncoder(NumberEncoder painter) 
	{
		if (this.painter != painter) 
		{
			this.painter = painter;
		}
	}

	public final void setValue(int value) 
	{
		if (this.value != value) 
		{
			this.value = value;
		}
	}

	public final void setMode(int mode) 
	{
		if (this.mode != mode) 
		{
			this.mode = mode;
		}
	}

	public final void setVAlign(int flags) 
	{
		if (this.flags != flags) 
			this.flags = flags;
	}
}
