/**
 * State of using an item on the map (controller state 5).
 */
public final class ItemUse {

    /** Set when the item use is finished; the soft keys then stay hidden. */
    public static boolean done;
}
