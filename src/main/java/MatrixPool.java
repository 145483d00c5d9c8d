import java.util.Vector;

/**
 * A pooled copy of one pointer sample matrix (m[0] = {x, y, state}). A recycled copy keeps its
 * values until it is obtained again.
 */
public final class MatrixPool {
   private static final Vector pool = new Vector();
   private int[][] matrix;

   private MatrixPool() {
   }

   public static MatrixPool obtain(int[][] m) {
      MatrixPool copy;
      if (pool.isEmpty()) {
         copy = new MatrixPool();
      } else {
         // Taken from the end, so no elements shift.
         copy = (MatrixPool) pool.lastElement();
         pool.removeElementAt(pool.size() - 1);
      }
      // Row arrays are reused when the shape matches, so a same-shaped sample allocates nothing.
      if (copy.matrix == null || copy.matrix.length != m.length) {
         copy.matrix = new int[m.length][];
      }
      for (int i = 0; i < m.length; i++) {
         if (copy.matrix[i] == null || copy.matrix[i].length != m[i].length) {
            copy.matrix[i] = new int[m[i].length];
         }
         System.arraycopy(m[i], 0, copy.matrix[i], 0, m[i].length);
      }
      return copy;
   }

   public static void recycle(MatrixPool copy) {
      if (copy != null) {
         // Recycle a copy once and stop using it; the pool does not check for repeats.
         pool.addElement(copy);
      }
   }

   /**
    * The pooled array itself; it changes when the copy is obtained again.
    */
   public final int[][] getMatrix() {
      return this.matrix;
   }
}
