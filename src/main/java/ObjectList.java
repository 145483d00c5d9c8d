/**
 * Keeps actors in an array whose first size entries are live, attaching each added actor to a Game
 * and finding actors by parent id. Capacity starts at 30 and grows by 10 when full; removal shifts
 * later entries down so the live ones stay contiguous.
 */
public final class ObjectList {
    int size;
    Actor[] objects = new Actor[30];
    boolean changed;
    float posX;
    float posY;
    int refreshCounter;
    int purgeTimer;

    public ObjectList() {
        size = 0;
    }

    public final Actor add(Actor actor, Game game) {
        if(size == objects.length) {
            // Grows only when every slot is filled, copying all entries, e.g. the 31st add yields
            // 40 slots.
            Actor[] grown = new Actor[size + 10];
            for(int i = 0; i < objects.length; i++)
                grown[i] = objects[i];
            objects = grown;
        }
        objects[size] = actor;
        size++;
        actor.setWorld(game);
        return actor;
    }

    public final Actor addNew(byte type, int[][] frames, Game game) {
        // An empty first frame row is only logged; the actor is still created and added.
        if(frames != null && frames[0].length == 0)
            System.err.println("[ERROR] GameObjectController.addGameObject() malformed animations. Idle missing");
        Actor actor = Actor.obtain(type);
        if(frames != null) {
            actor.setFrameData(frames);
            actor.initGraphics();
        }
        if(game.getCamera() != null)
            actor.computeScreenPos(game.getCamera());
        add(actor, game);
        return actor;
    }

    public final boolean remove(Actor actor) {
        // Only the first occurrence is removed; the shift runs to the array's end and clears the
        // last slot.
        for(int index = 0; index < objects.length; index++) {
            if(actor == objects[index]) {
                for(int shift = index; shift < objects.length - 1; shift++)
                    objects[shift] = objects[shift + 1];
                objects[objects.length - 1] = null;
                size--;
                return true;
            }
        }
        return false;
    }

    /**
     * Brings every actor's screen position up to date with the given view.
     */
    public final void setView(Camera view) {
        if (view == null) {
            return;
        }
        for(int index = 0; index < size; index++)
            objects[index].computeScreenPos(view);
    }

    /**
     * Matches getParent, not an actor's own id, and returns the earliest added match.
     */
    public final Actor findById(int id) {
        for(int index = 0; index < size; index++)
            if(objects[index].getParent() == id)
                return objects[index];
        return null;
    }
}
