/**
 * Clip stack on a Canvas. beginClip starts a new stack from the canvas's current clip; each
 * clipRect, clipX or clipY pushes the intersection of the top clip with a rectangle (clipX keeps
 * the vertical range, clipY the horizontal one) and sets it on the canvas, returning false when it
 * is empty. endClip pops one level and sets the clip below it; the base clip is never popped.
 */
public final class Clip {
   private static int[] stack = new int[64];
   private static int top;

   public static void beginClip(Canvas canvas) {
      // Any levels left from an earlier stack are dropped.
      top = 0;
      stack[0] = canvas.getClipX();
      stack[1] = canvas.getClipY();
      stack[2] = canvas.getClipWidth();
      stack[3] = canvas.getClipHeight();
   }

   public static boolean clipRect(Canvas canvas, int x, int y, int w, int h) {
      int b = top << 2;
      int x0 = Math.max(stack[b], x);
      int y0 = Math.max(stack[b + 1], y);
      int x1 = Math.min(stack[b] + stack[b + 2], x + w);
      int y1 = Math.min(stack[b + 1] + stack[b + 3], y + h);
      // An empty intersection is kept as size 0, never negative.
      if (x1 < x0) {
         x1 = x0;
      }
      if (y1 < y0) {
         y1 = y0;
      }
      // b + 8 is the end of the level about to be pushed.
      if (b + 8 > stack.length) {
         int[] bigger = new int[stack.length * 2];
         System.arraycopy(stack, 0, bigger, 0, stack.length);
         stack = bigger;
      }
      ++top;
      b = top << 2;
      stack[b] = x0;
      stack[b + 1] = y0;
      stack[b + 2] = x1 - x0;
      stack[b + 3] = y1 - y0;
      canvas.setClip(x0, y0, x1 - x0, y1 - y0);
      // The level is pushed even when it is empty, so every clipRect needs its endClip.
      return x1 > x0 && y1 > y0;
   }

   public static boolean clipX(Canvas canvas, int x, int w) {
      int b = top << 2;
      return clipRect(canvas, x, stack[b + 1], w, stack[b + 3]);
   }

   public static boolean clipY(Canvas canvas, int y, int h) {
      int b = top << 2;
      return clipRect(canvas, stack[b], y, stack[b + 2], h);
   }

   public static void endClip(Canvas canvas) {
      if (top > 0) {
         --top;
      }
      int b = top << 2;
      canvas.setClip(stack[b], stack[b + 1], stack[b + 2], stack[b + 3]);
   }
}
