/**
 * The one path that gets a sprite by resource id: a hash of buckets (id, sprite, reference count)
 * that loads a sprite on a miss. The three tables and capacity are set up at start (DCmDollars
 * step 0); entries whose count is 0 or below are released after a battle has loaded (GameEngine).
 */
public final class ResourceCache {
   public static int[][] ids;
   public static Sprite[][] sprites;
   /** Reference count per entry. */
   public static int[][] refCounts;
   public static int capacity;

   private static int bucketOf(int id) {
      // The sign bit is masked so negative ids land in range: with capacity 16, id -1 goes to
      // bucket 15. capacity must be above 0.
      return (id & 0x7FFFFFFF) % capacity;
   }

   private static int indexOf(int bucket, int id) {
      int[] keys = ids[bucket];
      if (keys != null) {
         for (int i = 0; i < keys.length; i++) {
            if (keys[i] == id) {
               return i;
            }
         }
      }
      return -1;
   }

   /** The cached sprite for id, or null when it is not loaded. */
   public static Sprite get(int id) {
      int bucket = bucketOf(id);
      int index = indexOf(bucket, id);
      return index == -1 ? null : sprites[bucket][index];
   }

   /**
    * The sprite for id, loaded on a miss and kept in the cache. addReference counts one more
    * user, which unload takes back.
    */
   public static Sprite load(int id, boolean addReference) {
      int bucket = bucketOf(id);
      int index = indexOf(bucket, id);
      if (index == -1) {
         // A new id grows the bucket's three arrays by one, kept in step so one index serves all
         // three.
         int[] keys = ids[bucket];
         int n = keys == null ? 0 : keys.length;
         int[] newKeys = new int[n + 1];
         Sprite[] newSprites = new Sprite[n + 1];
         int[] newCounts = new int[n + 1];
         if (n > 0) {
            System.arraycopy(keys, 0, newKeys, 0, n);
            System.arraycopy(sprites[bucket], 0, newSprites, 0, n);
            System.arraycopy(refCounts[bucket], 0, newCounts, 0, n);
         }
         newKeys[n] = id;
         ids[bucket] = newKeys;
         sprites[bucket] = newSprites;
         refCounts[bucket] = newCounts;
         index = n;
      }
      if (sprites[bucket][index] == null) {
         sprites[bucket][index] = new Sprite(id);
      }
      if (addReference) {
         // Without addReference the count is not raised, so such a use does not hold the sprite
         // back from release.
         refCounts[bucket][index]++;
      }
      return sprites[bucket][index];
   }

   /** Takes back one reference of id. */
   public static void unload(int id) {
      int bucket = bucketOf(id);
      int index = indexOf(bucket, id);
      if (index != -1) {
         // An unknown id is ignored; the count may go below 0, which also counts as releasable.
         refCounts[bucket][index]--;
      }
   }
}
