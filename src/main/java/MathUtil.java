import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Image and animation registry for the animation data, plus the interpolation used by keyframes.
 * Frames name an image by its image id and a sub-animation by its sprite resource id. Images a
 * frame names are queued when the frame is read and loaded one at a time by drainOne.
 */
public final class MathUtil {
   private static Hashtable images;
   private static Hashtable models;
   private static Vector pending;

   public static void init() {
      // All three tables are made together; every method that uses them calls init first, so none
      // has to run first.
      if (images == null) {
         images = new Hashtable();
         models = new Hashtable();
         pending = new Vector();
      }
   }

   /** The image with this id, loaded once and kept; null when there is no such image. */
   public static ImageBuffer loadImage(int id) {
      init();
      Integer key = new Integer(id);
      ImageBuffer buffer = (ImageBuffer) images.get(key);
      if (buffer == null) {
         Image image = Screen.loadImage(id);
         // A failed load is not stored, so the next call tries the image again.
         if (image == null) {
            return null;
         }
         buffer = new ImageBuffer(image);
         images.put(key, buffer);
      }
      return buffer;
   }

   public static ImageBuffer getImage(int code) {
      return loadImage(code);
   }

   /**
    * Reads an image command's reference: the image id and, in the low two bits of transform, the
    * transform (bit 0 mirror, bit 1 flip). The image is queued for loading.
    */
   public static void resolveImage(int imageId, int transform, int lo, int hi, boolean flip, int[] out) {
      init();
      out[0] = imageId;
      out[1] = transform & 3;
      Integer key = new Integer(imageId);
      // Queued once, and only while not yet loaded; out is filled either way.
      if (images.get(key) == null && !pending.contains(key)) {
         pending.addElement(key);
      }
   }

   /** A sub-animation reference is the sprite's resource id. */
   public static int resolveCode(int code, boolean flip) {
      return code;
   }

   public static Sprite getSprite(int code) {
      return ResourceCache.load(code, false);
   }

   /** Registers model under id; id -1 removes every registration of the model. */
   public static void register(Model model, int id) {
      init();
      if (id != -1) {
         models.put(new Integer(id), model);
         return;
      }
      // Keys are gathered first and removed afterwards, so the table is not changed while it is
      // enumerated.
      Vector keys = new Vector();
      for (java.util.Enumeration e = models.keys(); e.hasMoreElements(); ) {
         Object key = e.nextElement();
         if (models.get(key) == model) {
            keys.addElement(key);
         }
      }
      for (int i = 0; i < keys.size(); i++) {
         models.remove(keys.elementAt(i));
      }
   }

   public static int pendingCount() {
      init();
      return pending.size();
   }

   public static int getPendingCount() {
      return pendingCount();
   }

   /** Loads the next queued image. */
   public static void drainOne() {
      init();
      if (pending.size() > 0) {
         Integer key = (Integer) pending.elementAt(0);
         pending.removeElementAt(0);
         loadImage(key.intValue());
      }
   }

   public static void flushPending() {
      drainOne();
   }

   /** a + (b - a) * t / d. */
   public static int lerp(int a, int b, int t, int d) {
      // Integer division truncates toward zero: lerp(0, 10, 1, 3) = 3. d must not be 0, and (b -
      // a) * t must fit in an int.
      return a + (b - a) * t / d;
   }

   public static int scale(int a, int b, int t, int d) {
      return lerp(a, b, t, d);
   }

   /** lerp on each of the four ARGB channels. */
   public static int lerpColor(int a, int b, int t, int d) {
      int result = 0;
      for (int shift = 0; shift < 32; shift += 8) {
         // >>> keeps the alpha byte positive; halfway (t 1, d 2) from 0xFF000000 to 0 gives
         // 0x7F000000.
         int ca = (a >>> shift) & 0xFF;
         int cb = (b >>> shift) & 0xFF;
         result |= (lerp(ca, cb, t, d) & 0xFF) << shift;
      }
      return result;
   }
}
