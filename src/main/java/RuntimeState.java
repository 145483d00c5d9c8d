/**
 * Clears what one run leaves in static state: the load cursors of Game and the actor ids.
 */
public final class RuntimeState {

    public static void reset() {
        // Game's load cursors first, then the actor ids through DrawPriority.
        Game.resetAll();
        DrawPriority.init();
    }
}
