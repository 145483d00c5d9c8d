import java.util.Random;

/**
 * Random numbers and fixed-point direction for particles. Angles are in 1/65536 of a turn;
 * cos and sin are scaled so that 32768 = 1.0.
 */
public final class SoundMath {
   private static final Random random = new Random();

   /** Uniform in [0, n) for n > 0, in (n, 0] for n < 0, and 0 for n == 0. */
   public static int nextRandom(int n) {
      if (n == 0) {
         return 0;
      }
      int r = (random.nextInt() & 0x7FFFFFFF) % (n < 0 ? -n : n);
      return n < 0 ? -r : r;
   }

   public static int cosLookup(int a) {
      // Any angle wraps into one turn. At 16384, a quarter turn, cos gives 0 and sin gives 32768.
      // The cast truncates toward zero.
      return (int) (Math.cos((a & 0xFFFF) * (2.0 * Math.PI / 65536.0)) * 32768.0);
   }

   public static int sinLookup(int a) {
      return (int) (Math.sin((a & 0xFFFF) * (2.0 * Math.PI / 65536.0)) * 32768.0);
   }
}
