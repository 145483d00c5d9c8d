import java.util.Vector;

/**
 * Text that wraps to the widget width; its height always follows the line count and setHeight
 * ignores other values.
 */
public final class TextLabel2 extends Widget {
	
	/**
	 * A simple widget that displays one or more lines of text that may be word wrapped
	 */
	
	private String text;
	private String[] lines;
	private int alignment;
	Font2 font;
	
	public TextLabel2() { initialize(); }
	
	public TextLabel2(String text) {
		
		initialize();
		
		setText(text);
	}
	
	private void initialize() {
		
		setWidth(100);
		
		font = Assets2.getFont();
		alignment = Assets2.getDefaultAlignment();
	}
	
	protected final void paintSelf(Canvas canvas) {
		
		if ((font != null) && (lines != null)) {
			
			final int firstLine;
			
			// determine what the first column is and adjust depending on alignment (don't forget the objects local offset)
			int posX = this.posX;
			
			// determine what our starting pixel row is
			int screenY = this.posY;
			

			// don't forget to adjust for center (1) or right (8) horizontal alignment
			if ((alignment & 1) != 0) {
				
				// With alignment flag 1 the anchor is the centre, so x moves by half the width;
				// 100 wide moves 50.
				posX += getWidth() >> 1;
				
			} else if ((alignment & 8) != 0) {
				
				posX += getWidth();
			}

			// some 'scrolling' calculations - this avoids drawing lines that are off the top of the clip area
			int scrolled;
			
			// Lines wholly above the clip are skipped; 45 pixels scrolled with 12 pixel lines
			// starts at line 3, drawn 36 pixels lower.
			if ((scrolled = canvas.getClipY() - screenY) <= 0)
			{
				// trivial case: start at the first line if the draw window has not been scrolled
				firstLine = 0;
			}
			
			else	// the draw window has been scrolled, we will start on whatever row it has been scrolled to
			{
				firstLine = scrolled / font.getLineHeight();
				screenY += font.getLineHeight() * firstLine;
			}

			int totalLines, i;
			
			// note that we request an additional row (+2) to avoid overhang effects (e.g. jagged edges)
			totalLines = Math.min((firstLine + 2 + (canvas.getClipHeight() / font.getLineHeight())), lines.length);

			for (i = firstLine; i < totalLines; i++)
			{
				font.drawString(canvas.getGraphics(), lines[i], posX, screenY, alignment); screenY += font.getLineHeight();
			}
		}
	}

	public final void handleEvent(InputEvent event) {
		
	}

	private void wrapText() { 
		
		if (text != null && font != null) { 
			
			char[] chars = { '.', '/' }; // punctuation that splits text
			Vector vLines;
			boolean last;
			
			final int maxWidth;
			
			// One widest character is kept free, so a 100 wide label with 10 pixel widest glyphs
			// wraps at 90.
			maxWidth = (getWidth()) - font.getMaxWidth();
			
			int start = 0;
			int p = 0;
			
			final int length = text.length();

			vLines = new Vector();

			// Empty text still yields one empty line, so the height is one line.
			if (text.length() == 0)
				vLines.addElement(text); // empty string

			while (p < length) {

				// Paragraphs split on the two characters backslash and n, not a newline character.
				if ((p = text.indexOf("\\n", start)) == -1) {

					p = length;
				}

				last = false;

				// go until the last word before the line end
				while (!last) {
					int w = start;
					int lineWidth = 0;
					char ch;

					int lastSpace = -1;

					while ((lineWidth <= maxWidth) && (w < p)) {

						ch = text.charAt(w);

						lineWidth += font.getCharWidth(ch);

						w++;

						if (ch == ' ') {
							lastSpace = w;
						}
					}

					if ((w == p) && (lineWidth <= maxWidth)) {
						last = true;
					} else {
						 // The break goes before the last space inside the line; without one it
						 // falls after a period or slash, else mid-word.
						 if (lastSpace != -1)	w = lastSpace - 1;
						 else {
							 w -= 1;
							 boolean split = false;
							 // break after any special separator from the chars list
							 for (int i = w, z; ( i > start ) && ( !split ); i--) {
								 
								 ch = text.charAt(i);
								 
								 z = chars.length;

								 while ((--z >= 0) && ( !split )) if (ch == chars[z]) { split = true;  w = i + 1;	}
							 }
						 }
					}

					vLines.addElement(text.substring(start, w));

					// Skips the two-character break after a paragraph's last line, or the space
					// after a wrapped word.
					w += (last && (w < length)) ? 2 : (lastSpace != (-1)) ? 1 : 0;

					start = w;
				}
			}

			lines = new String[vLines.size()];

			for (int i = 0; i < lines.length; i++) {
				lines[i] = (String) vLines.elementAt(i);
			}

			// Calls the superclass directly because this setHeight does nothing.
			super.setHeight(font.getLineHeight() * lines.length);
		}
	}

	public final void setWidth(int width) { if (width != getWidth()) { super.setWidth(width); wrapText(); } }

	public final void setHeight(int height) {}

	public final void setFont(Font2 f) { if ( this.font != f ) { font = f; wrapText(); } }

	public final void setText(String txt) { if ( this.text != txt ) { text = txt; wrapText(); } }

	public final void setAlignment(int align) { if ( this.alignment != align ) { this.alignment = align; } }
}
