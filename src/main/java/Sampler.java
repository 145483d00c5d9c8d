/**
 * Wraps a NumberEncoder and picks one of its encode methods by kind; any kind outside 1 to 7 uses
 * encodeSigned.
 */
public final class Sampler {
	
	// references for the digit display
	NumberEncoder source;
	int originX, originY;
	
	private int 
		mode,
		strength,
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
		// Kind 5 encodes the stored values array instead of mode.
		setKind(5);
		
		init();
	}
	
	public Sampler(int attachmentHandle, int encoderType) {
		
		source = Assets2.getEncoder();
		
		setMode(attachmentHandle);
		setKind(encoderType);
		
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
				return source.encodeWithRadix(mode, x, y, strength);
				
				case 2: 
				return source.renderStaticBuffer(x, y, strength); // render static buffer/single line
	
				case 3:
				return source.encodeGrouped(mode, x, y, strength);
				
				case 4:
				return source.encodeHms(mode, x, y, strength);
	
				case 5:
				return source.encodeCodeArray(values, x, y, strength); // render static array
	
				case 6:
				return source.encodeSignedSimple(mode, x, y, strength); // evaluate signed simple
					
				case 7:
				return source.encodeWithPrefix(mode, x, y, strength);
			
				default:
				return source.encodeSigned(mode, x, y, strength); // evaluate signed 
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
	 * A changed mode is evaluated again at once through init.
	 */
	public final void setMode(int mode) { if (this.mode != mode) { this.mode = mode; init(); } }
	
	private void setKind(int kind) { if (this.kind != kind) { this.kind = kind; } }
		
	public final void setStrength(int strength) { if (this.strength != strength) { this.strength = strength; } }
}
