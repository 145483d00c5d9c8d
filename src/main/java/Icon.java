import javax.microedition.lcdui.Graphics;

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
	/** Horizontal anchor set by setHAlign, in place of the one in flags; 0 keeps flags as set. */
	private int hAnchor;

	/**
	 * Moves the drawn value: after target.scrollTo(x) the number counts from the value drawn so
	 * far to x, a quarter of the way a frame; a value set without it is drawn at once.
	 */
	final Roll target = new Roll();

	static final class Roll
	{
		private int shown;
		private int to;
		private boolean rolling;

		public final void scrollTo(int value)
		{
			to = value;
			rolling = true;
		}

		/** The value to draw now. */
		final int next(int value)
		{
			if (!rolling || shown == to)
			{
				rolling = false;
				return shown = value;
			}
			int step = (to - shown) / 4;
			shown += step != 0 ? step : to > shown ? 1 : -1;
			return shown;
		}
	}
	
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
		int flags = hAnchor == 0 ? this.flags : this.flags & ~(Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | hAnchor;
		int value = target.next(this.value);
		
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
					painter.encodeGrouped(value, x, y, flags);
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

	/** 0 puts the number's left edge at the position, 2 its right edge, 1 its middle. */
	public final void setHAlign(int align) 
	{
		hAnchor = align == 0 ? Graphics.LEFT : align == 2 ? Graphics.RIGHT : Graphics.HCENTER;
	}
}
