/**
 * Hands out the priority of new actors. A priority is unique, so it also names an actor in a
 * save; ids restored from a save are registered so later ones do not repeat them.
 */
public final class DrawPriority {

    private static int next = 1;

    public static void init() {
        next = 1;
    }

    public static int forType(byte type) {
        // The type is unused; the first call after init returns 1.
        return next++;
    }

    public static void registerId(int id) {
        // Registering 7 makes the next priority 8; a lower id leaves next as it is.
        if (id >= next) {
            next = id + 1;
        }
    }
}
