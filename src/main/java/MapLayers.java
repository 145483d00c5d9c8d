/**
 * Hears about every change of the city map (a building placed, finished, upgraded or moved, a
 * road or plot laid or removed); the game's objects are then redrawn in full.
 */
public final class MapLayers {

    private static Game game;

    public static void init(Game g) {
        game = g;
    }

    /**
     * kind 0: an object was placed or finished; kind 3: it was upgraded. An object new to the map
     * (a bought building) joins the game's objects, so it is updated and drawn from now on.
     */
    public static void placeAt(int kind, Actor actor) {
        if (game != null && actor != null) {
            ObjectList list = game.getSpriteList();
            int i = 0;
            // Found by identity; an object already in the list is not added a second time.
            while (i < list.size && list.objects[i] != actor) {
                i++;
            }
            if (i == list.size) {
                game.addSprite(actor);
            }
        }
        // The redraw flag is set even when actor is null.
        changed();
    }

    /** A road was laid at tile (tx, ty). */
    public static void roadLaid(int tx, int ty) {
        changed();
    }

    /** A road or plot was removed at tile (tx, ty). */
    public static void tileRemoved(int tx, int ty) {
        changed();
    }

    /** An object was moved. */
    public static void objectMoved(Actor actor) {
        changed();
    }

    private static void changed() {
        if (game != null) {
            // The flag makes the list redraw every object, not only the changed one.
            game.getSpriteList().changed = true;
        }
    }
}
