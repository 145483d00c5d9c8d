/**
 * Bucket hash of cached texts that TextStore fills: per bucket, parallel arrays of keys, values
 * and flags.
 */
public final class ResourceTable {

    static int[][] indexTables;
    static Object[][] valueTables;
    static boolean[][] flagTables;
    static int tableCount;

    static int hashKey(int key) {
        // Java's % keeps the dividend's sign: with 5 tables, key -7 gives -2, moved to bucket 3.
        int h = key % tableCount;
        if (h < 0) {
            h += tableCount;
        }
        return h;
    }

    /**
     * Slot of key in the bucket, or -1 when the key is absent or the bucket is empty.
     */
    static int findIndex(int bucket, int key) {
        // bucket must already be in range; hashKey gives one.
        if (indexTables == null || indexTables[bucket] == null) {
            return -1;
        }
        int[] keys = indexTables[bucket];
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cached value for key, or null when nothing is cached or the tables are cleared.
     */
    static Object lookup(int key) {
        // The tableCount check also keeps hashKey from dividing by zero.
        if (indexTables == null || valueTables == null || flagTables == null || tableCount == 0) {
            return null;
        }
        int bucket = hashKey(key);
        int index = findIndex(bucket, key);
        if (index == -1) {
            return null;
        }
        return valueTables[bucket][index];
    }
}
