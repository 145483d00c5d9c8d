/**
 * One id-tagged box of an animation frame, relative to the frame's origin. left, top and padding
 * are the x and y under the names other callers use; bottom is the lower edge.
 */
public final class Dimensions {
   public int x;
   public int y;
   public int width;
   public int height;
   public int id;
   public int left;
   public int top;
   public int bottom;
   public int padding;

   public Dimensions(int x, int y, int width, int height, int id) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.id = id;
      // These are copies taken once: assigning x, y or height later leaves left, top, padding and
      // bottom unchanged.
      this.left = x;
      this.top = y;
      this.bottom = y + height;
      this.padding = x;
   }
}
