import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text style: a bitmap font, or a system font when there is no glyph image.
 *
 * Bitmap font format: the glyph image is one row of equally wide cells, one per character of the
 * character map, in the same order (cell width = image width / number of characters, cell height
 * = image height). The character map is the plain string of those characters (texts 65549-65553).
 * A character that is not in the map takes one cell of empty space.
 *
 * Without an image the system font is used (the given one, else the default font), drawn in
 * colour; shadow is the colour of a one-pixel shadow drawn below right, or -1 for none.
 */
public final class Font2 {
   private ImageBuffer glyphs;
   private String charMap;
   private int cellWidth;
   private int cellHeight;
   private Font font;
   private int color;
   private int shadow;

   public Font2(ImageBuffer glyphs, String charMap, Font font, int color, int shadow) throws IOException {
      if (glyphs != null) {
         // An image needs a map, because the cell width divides by its length.
         if (charMap == null || charMap.length() == 0) {
            throw new IOException("font without character map");
         }
         this.glyphs = glyphs;
         this.charMap = charMap;
         // Integer division drops any leftover: a 95-pixel image with 10 characters gives cells of
         // 9, and the last 5 pixels are never drawn.
         this.cellWidth = glyphs.getWidth() / charMap.length();
         this.cellHeight = glyphs.getHeight();
      } else {
         // The given font is only used when there is no glyph image.
         this.font = font != null ? font : Font.getDefaultFont();
      }
      this.color = color;
      this.shadow = shadow;
   }

   public final int getHeight() {
      return this.glyphs != null ? this.cellHeight : this.font.getHeight();
   }

   public final int getLineHeight() {
      return getHeight();
   }

   public final int getCharWidth(char c) {
      return this.glyphs != null ? this.cellWidth : this.font.charWidth(c);
   }

   /** Width of the widest character. */
   public final int getMaxWidth() {
      // 'W' stands in for the widest character of a proportional system font.
      return this.glyphs != null ? this.cellWidth : this.font.charWidth('W');
   }

   public final int stringWidth(String s) {
      // Every character counts one cell, mapped or not, matching the advance in drawString.
      return this.glyphs != null ? s.length() * this.cellWidth : this.font.stringWidth(s);
   }

   /** Draws s at (x, y) placed by the MIDP anchor flags. */
   public final void drawString(Graphics g, String s, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= stringWidth(s) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= stringWidth(s);
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= getHeight() >> 1;
      } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         // Baseline is handled like bottom, so the text lies wholly above y.
         y -= getHeight();
      }
      if (this.glyphs == null) {
         g.setFont(this.font);
         if (this.shadow != -1) {
            g.setColor(this.shadow);
            // The shadow goes first so the text is drawn over it.
            g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
         }
         g.setColor(this.color);
         g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      for (int i = 0; i < s.length(); i++) {
         // The first match wins, so a character listed twice in the map always uses its first
         // cell.
         int cell = this.charMap.indexOf(s.charAt(i));
         if (cell >= 0) {
            g.drawRegion(this.glyphs.image, cell * this.cellWidth, 0, this.cellWidth, this.cellHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
         }
         // The pen advances even for an unmapped character, leaving a blank cell.
         x += this.cellWidth;
      }
   }

   public final void drawText(Graphics g, String s, int x, int y, int anchor) {
      drawString(g, s, x, y, anchor);
   }

   /**
    * Breaks text into lines no wider than width: at line breaks, then between words; a word wider
    * than a line is split between characters.
    */
   public final String[] wrapText(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      // The test uses <= so that text ending in a line break gives a trailing empty line, and
      // empty text gives one empty line.
      while (start <= text.length()) {
         int end = text.indexOf('\n', start);
         if (end == -1) {
            end = text.length();
         }
         String line = "";
         int i = start;
         while (i < end) {
            int wordEnd = text.indexOf(' ', i);
            // A space past the line break belongs to a later line.
            if (wordEnd == -1 || wordEnd > end) {
               wordEnd = end;
            }
            String word = text.substring(i, wordEnd);
            // Repeated spaces give empty words, which keep their spaces inside a line but are
            // dropped at its start.
            String joined = line.length() == 0 ? word : line + " " + word;
            if (stringWidth(joined) <= width) {
               line = joined;
            } else {
               if (line.length() > 0) {
                  lines.addElement(line);
               }
               while (word.length() > 1 && stringWidth(word) > width) {
                  int n = word.length() - 1;
                  // n stops at 1, so a piece always holds at least one character even when that
                  // character is wider than width; this guarantees progress.
                  while (n > 1 && stringWidth(word.substring(0, n)) > width) {
                     --n;
                  }
                  lines.addElement(word.substring(0, n));
                  word = word.substring(n);
               }
               // The word's last piece starts the new line.
               line = word;
            }
            i = wordEnd + 1;
         }
         lines.addElement(line);
         start = end + 1;
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
