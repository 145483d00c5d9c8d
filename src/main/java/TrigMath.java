/**
 * Fixed-point trigonometry with 16 fraction bits (65536 = 1.0), by whole degrees.
 */
public final class TrigMath {
   private static int[] sinTable;

   public static void initTables() {
      if (sinTable == null) {
         sinTable = new int[360];
         for (int i = 0; i < 360; i++) {
            // The table holds 65536 at 90 degrees and 0 at 180.
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 65536.0);
         }
      }
   }

   private static int wrap(int deg) {
      deg %= 360;
      // Java's % keeps the sign, so -90 % 360 is -90, which becomes 270.
      return deg < 0 ? deg + 360 : deg;
   }

   public static int sinDegrees(int deg) {
      initTables();
      return sinTable[wrap(deg)];
   }

   public static int cosDegrees(int deg) {
      // Adding 90 can reach 360 or more; wrap brings it back, so 270 reads index 0.
      return sinDegrees(deg + 90);
   }

   public static int intToFixed(int i) {
      return i << 16;
   }

   public static int fixedToInt(int f) {
      return f >> 16;
   }

   public static int mulFixed(int a, int b) {
      // The product is taken as a long so that it cannot overflow before the shift. 2.0 * 1.5 is
      // 131072 * 98304 >> 16 = 196608, which is 3.0.
      return (int) ((long) a * b >> 16);
   }

   /** The whole degree 0 to 359 whose direction (cos, sin) is closest to (dx, dy). */
   public static int atan2Degrees(int dx, int dy) {
      int best = 0;
      // With (0, 0) every dot is 0, and the strict > keeps degree 0.
      long bestDot = Long.MIN_VALUE;
      for (int deg = 0; deg < 360; deg++) {
         long dot = (long) dx * cosDegrees(deg) + (long) dy * sinDegrees(deg);
         if (dot > bestDot) {
            bestDot = dot;
            best = deg;
         }
      }
      return best;
   }

   /** Distance estimate: the larger axis difference plus half the smaller. */
   public static int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = Math.abs(x2 - x1);
      int dy = Math.abs(y2 - y1);
      // For example, (3, 4) gives 4 + 1 = 5.
      return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
   }
}
