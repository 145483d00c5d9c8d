import java.util.Vector;

/**
 * One pointer position of an InputEvent, taken from a pool and given back with recycle.
 */
public final class PointPool {
   private static final Vector pool = new Vector();
   private int x;
   private int y;

   private PointPool() {
   }

   public static PointPool obtain(int x, int y) {
      PointPool point;
      if (pool.isEmpty()) {
         point = new PointPool();
      } else {
         point = (PointPool) pool.lastElement();
         pool.removeElementAt(pool.size() - 1);
      }
      // Both coordinates are overwritten, so a reused point keeps nothing of its last use.
      point.x = x;
      point.y = y;
      return point;
   }

   public static void recycle(PointPool point) {
      if (point != null) {
         // A recycled point must not be read any more; the next obtain changes it.
         pool.addElement(point);
      }
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }
}
