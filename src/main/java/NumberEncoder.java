import javax.microedition.lcdui.Graphics;

/**
 * Draws numbers with a digit sprite. Frame n of the sprite is the glyph of code n: 0-9 the
 * digits, then GLYPH_PLUS '+', GLYPH_MINUS '-', GLYPH_GROUP ',', GLYPH_COLON ':', 14 '%',
 * 15 'x', 16 '/', 17 day, 18 hour, 19 minute, 20 second, 21 plural mark, 22 coin prefix. Box 0
 * of a frame is its glyph cell (its width is the advance); a frame without box 0 advances by the
 * sprite width.
 *
 * Every encode method lays the glyphs out into this encoder's buffer, draws them at (x, y)
 * placed by the MIDP anchor flags unless layout is skipped, and returns the width.
 * In a code array, 0x10000000 ends the array, 0x10000001 is a space, a glyph code
 * (0x20000000 | frame) is that glyph and any other value is a number.
 */
public final class NumberEncoder {
   private static final int GLYPH = 0x20000000;
   private static final int GLYPH_PLUS = 10;
   private static final int GLYPH_MINUS = 11;
   private static final int GLYPH_GROUP = 12;
   private static final int GLYPH_COLON = 13;
   private static final int GLYPH_PREFIX = 22;
   /**
    * Space and end share the top nibble 1; a value whose top nibble is 2 reads as a glyph, so
    * numbers 0x20000000 to 0x2FFFFFFF cannot be written.
    */
   private static final int SPACE = 0x10000001;
   private static final int END = 0x10000000;

   public static int percentGlyph = GLYPH | 14;
   public static int separatorGlyph = GLYPH | 15;
   public static int dayCode = GLYPH | 17;
   public static int hourCode = GLYPH | 18;
   public static int minuteCode = GLYPH | 19;
   public static int secondCode = GLYPH | 20;
   public static int pluralCode = GLYPH | 21;

   /** Text ids of the unit names (days, hours, minutes) and of the header shown for unit -1. */
   private static final int[] UNIT_TEXTS = {213, 214, 215, 216};
   private static String[] unitNames;

   private static boolean skipLayout;
   /** Digits of the number being laid out; purge drops it. */
   private static int[] digits;

   private Sprite sprite = new Sprite();
   /** Glyph frames laid out by the last encode; -1 is a space. */
   private int[] buffer = new int[32];
   private int length;
   private int lastAnchor;

   public NumberEncoder(int spriteId, boolean addReference) {
      ResourceCache.load(spriteId, addReference).copyTo(this.sprite);
   }

   public static void setSkipLayout(boolean skip) {
      skipLayout = skip;
   }

   public static void setMeasuring(boolean measuring) {
      setSkipLayout(measuring);
   }

   public static void purge() {
      digits = null;
   }

   public static void initStrings() {
      unitNames = new String[UNIT_TEXTS.length];
      for (int i = 0; i < UNIT_TEXTS.length; i++) {
         unitNames[i] = TextStore.get(UNIT_TEXTS[i]);
      }
   }

   /** Draws "value unit-name" (unit 0 days, 1 hours, 2 minutes), or the header for unit -1. */
   public static void drawTimeLabel(Graphics g, int value, int unit, int x, int y, int anchor, Font2 font) {
      if (unitNames == null) {
         initStrings();
      }
      // Any negative unit shows the header alone, without the value.
      String text = unit < 0 ? unitNames[3] : value + " " + unitNames[unit];
      font.drawString(g, text, x, y, anchor);
   }

   public static void drawTime(Graphics g, int value, int unit, int x, int y, int anchor, Font2 font) {
      drawTimeLabel(g, value, unit, x, y, anchor, font);
   }

   public final int getHeightLimit() {
      return this.sprite.getHeight();
   }

   private void put(int frame) {
      if (this.length == this.buffer.length) {
         // Doubles when full, starting from 32 slots, so long code arrays still fit.
         int[] bigger = new int[this.length * 2];
         System.arraycopy(this.buffer, 0, bigger, 0, this.length);
         this.buffer = bigger;
      }
      this.buffer[this.length++] = frame;
   }

   /** Lays out the digits of |value|, with a group mark every three digits when grouped. */
   private void putNumber(int value, boolean grouped) {
      // Shared by every encoder; ten slots hold the longest magnitude, 2147483648.
      if (digits == null) {
         digits = new int[10];
      }
      // Widened to long so Integer.MIN_VALUE negates to 2147483648; the sign glyph is left to the
      // caller.
      long v = value < 0 ? -(long) value : value;
      int n = 0;
      // do-while so that 0 still lays out one digit.
      do {
         digits[n++] = (int) (v % 10);
         v /= 10;
      } while (v > 0);
      while (--n >= 0) {
         put(digits[n]);
         // A mark follows each digit with three, six or nine digits after it: 1234567 becomes
         // 1,234,567.
         if (grouped && n > 0 && n % 3 == 0) {
            put(GLYPH_GROUP);
         }
      }
   }

   private int glyphWidth(int frame) {
      // A space advances by the width of glyph 0 and draws nothing.
      if (frame == -1) {
         frame = 0;
      }
      this.sprite.setFrame(frame);
      Dimensions cell = this.sprite.getBox(0);
      return cell != null ? cell.width : this.sprite.getWidth();
   }

   /** Draws the laid-out glyphs at (x, y) placed by anchor and returns their width. */
   public final int renderStaticBuffer(int x, int y, int anchor) {
      this.lastAnchor = anchor;
      int width = 0;
      for (int i = 0; i < this.length; i++) {
         width += glyphWidth(this.buffer[i]);
      }
      // Measuring only: nothing is drawn, but the buffer and anchor stay for drawAt.
      if (skipLayout) {
         return width;
      }
      if ((anchor & Graphics.HCENTER) != 0) {
         // HCENTER: a 30-pixel number at x 100 starts at 85. Vertical placement uses the sprite
         // height; TOP and BASELINE leave y as it is.
         x -= width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }
      int height = getHeightLimit();
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }
      for (int i = 0; i < this.length; i++) {
         int frame = this.buffer[i];
         // glyphWidth selects the frame, so the draw below shows this glyph.
         int w = glyphWidth(frame);
         if (frame != -1) {
            this.sprite.draw(x + this.sprite.getOriginX(), y + this.sprite.getOriginY());
         }
         x += w;
      }
      return width;
   }

   /** Plain number, '-' before a negative one. */
   public final int encodeWithRadix(int value, int x, int y, int anchor) {
      this.length = 0;
      if (value < 0) {
         put(GLYPH_MINUS);
      }
      putNumber(value, false);
      return renderStaticBuffer(x, y, anchor);
   }

   /** Plain number always with its sign ('+' for zero and above). */
   public final int encodeSignedSimple(int value, int x, int y, int anchor) {
      this.length = 0;
      put(value < 0 ? GLYPH_MINUS : GLYPH_PLUS);
      putNumber(value, false);
      return renderStaticBuffer(x, y, anchor);
   }

   /** Grouped number always with its sign. */
   public final int encodeSigned(int value, int x, int y, int anchor) {
      this.length = 0;
      put(value < 0 ? GLYPH_MINUS : GLYPH_PLUS);
      putNumber(value, true);
      return renderStaticBuffer(x, y, anchor);
   }

   /** Number grouped in thousands, '-' before a negative one. */
   public final int encodeGrouped(int value, int x, int y, int anchor) {
      this.length = 0;
      if (value < 0) {
         put(GLYPH_MINUS);
      }
      putNumber(value, true);
      return renderStaticBuffer(x, y, anchor);
   }

   /** Seconds as h:mm:ss, or m:ss below an hour. */
   public final int encodeHms(int value, int x, int y, int anchor) {
      this.length = 0;
      // 3725 gives 1:02:05 and 125 gives 2:05; minutes get a leading zero only after hours.
      int hours = value / 3600;
      int minutes = value / 60 % 60;
      int seconds = value % 60;
      if (hours > 0) {
         putNumber(hours, false);
         put(GLYPH_COLON);
         put(minutes / 10);
         put(minutes % 10);
      } else {
         putNumber(minutes, false);
      }
      put(GLYPH_COLON);
      put(seconds / 10);
      put(seconds % 10);
      return renderStaticBuffer(x, y, anchor);
   }

   /** Coin prefix, then the grouped number. */
   public final int encodeWithPrefix(int value, int x, int y, int anchor) {
      this.length = 0;
      put(GLYPH_PREFIX);
      if (value < 0) {
         put(GLYPH_MINUS);
      }
      putNumber(value, true);
      return renderStaticBuffer(x, y, anchor);
   }

   /** A gain: '+' and the number. */
   public final int encodeCountdown(int value, int x, int y, int anchor) {
      return encodeSuffixed(value, x, y, anchor, false);
   }

   /** '-' and the number when minus is set, otherwise '+' and the number. */
   public final int encodeWithSuffix(int value, int x, int y, int anchor, boolean minus) {
      return encodeSuffixed(value, x, y, anchor, minus);
   }

   private int encodeSuffixed(int value, int x, int y, int anchor, boolean minus) {
      this.length = 0;
      put(minus ? GLYPH_MINUS : GLYPH_PLUS);
      // Only the magnitude is drawn, so the sign comes from minus alone: -5 with minus false shows
      // +5.
      putNumber(value, false);
      return renderStaticBuffer(x, y, anchor);
   }

   public final int encodeCodeArray(int[] codes, int x, int y, int anchor) {
      this.length = 0;
      for (int i = 0; i < codes.length && codes[i] != END; i++) {
         int code = codes[i];
         if (code == SPACE) {
            put(-1);
         } else if ((code & 0xF0000000) == GLYPH) {
            put(code & 0xFFFFFFF);
         } else {
            if (code < 0) {
               put(GLYPH_MINUS);
            }
            putNumber(code, false);
         }
      }
      return renderStaticBuffer(x, y, anchor);
   }

   /** Lays out value as encodeWithRadix does; drawAt draws it. */
   public final int measure(int value, int x, int y, int anchor) {
      // This draws as well unless setSkipLayout(true) is in effect.
      return encodeWithRadix(value, x, y, anchor);
   }

   public final void drawAt(int x, int y) {
      // Redraws what this encoder laid out last; any encode in between replaces it.
      renderStaticBuffer(x, y, this.lastAnchor);
   }
}
