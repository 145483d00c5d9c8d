/**
 * Wraps a NumberEncoder and picks one of its encode methods by kind; any kind outside 1 to 7 uses
 * encodeSigned.
 */
public final class Sampler {
	
	// references for the digit display
	NumberEncoder source;
	int originX, originY;
	
	private int 
		value,
		anchor,
		kind = 0; // disambiguates different encoder types
	
	private int[] values;
	
	private void init() {
		// Layout is skipped while evaluating at 0, 0 and then restored.
		NumberEncoder.setSkipLayout(true);
		Screen.resetScreen();
		evaluate(0, 0);
		NumberEncoder.setSkipLayout(false);
	}
	
	public Sampler(int[] encoderValues) {
		
		source = Assets2.getEncoder();
		
		values = encoderValues;
		// Kind 5 encodes the stored values array instead of the value.
		setKind(5);
		
		init();
	}
	
	public Sampler(int value, int kind) {
		
		source = Assets2.getEncoder();
		
		setValue(value);
		setKind(kind);
		
		init();
	}
	
	public Sampler() { source = Assets2.getEncoder(); }
	
	public final int evaluate(int x, int y) {

		if (source != null) {
			
			// An x or y of -1 means use the stored origin.
			if (x == -1) x = originX;
			if (y == -1) y = originY;
		
			switch ( kind ) {
			
				case 1:
				return source.encodeWithRadix(value, x, y, anchor);
				
				case 2: 
				return source.renderStaticBuffer(x, y, anchor); // render static buffer/single line
	
				case 3:
				return source.encodeGrouped(value, x, y, anchor);
				
				case 4:
				return source.encodeHms(value, x, y, anchor);
	
				case 5:
				return source.encodeCodeArray(values, x, y, anchor); // render static array
	
				case 6:
				return source.encodeSignedSimple(value, x, y, anchor); // evaluate signed simple
					
				case 7:
				return source.encodeWithPrefix(value, x, y, anchor);
			
				default:
				return source.encodeSigned(value, x, y, anchor); // evaluate signed 
			}
		}
		// With no encoder the result is always 0.
		return 0;
	}
	
	/**
	 * The origin evaluate uses for an x or y of -1.
	 */
	public final void setPosition(int x, int y) { originX = x; originY = y; }
	
	public final void setSource(NumberEncoder encoder) { if ( source != encoder ) { source = encoder; } }
	
	/**
	 * A changed value is evaluated again at once through init.
	 */
	public final void setValue(int value) { if (this.value != value) { this.value = value; init(); } }
	
	private void setKind(int kind) { if (this.kind != kind) { this.kind = kind; } }
		
	public final void setAnchor(int anchor) { if (this.anchor != anchor) { this.anchor = anchor; } }
}
