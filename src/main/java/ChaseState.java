/**
 * The tutorial's first placement (controller state 13, step 4): the town hall the tutorial found
 * (LevelFlow.getTownHall) is lifted off the map and set on the start tiles at the tutorial's origin;
 * the player may move it and confirms it like any placement in BaseController, which
 * reports the town hall to LevelFlow and so ends the step.
 */
public final class ChaseState extends BaseController {

    public ChaseState(Game game) {
        super(game);
    }

    /** Takes the town hall to place, starting on the origin tile. */
    public final void startChase() {
        Actor hall = LevelFlow.getTownHall();
        // Without a town hall nothing is taken up.
        if (hall == null) {
            return;
        }
        LevelGrid.removeUnitFootprint(hall, false);
        // Tile to pixel; e.g. origin 3, 5 with 32-pixel cells gives 96, 160.
        hall.setPosition(LevelFlow.getOriginX() * getCellWidth(),
            LevelFlow.getOriginY() * getCellHeight());
        setSelected(hall);
    }

    /** The town hall cannot be put away: a cancel takes it up again on the origin tile. */
    public int update(int frameMillis) {
        // Read before super.update so the cancelled hall is still known afterwards.
        Actor hall = getSelectedUnit();
        int result = super.update(frameMillis);
        if (result == 2 && hall != null) {
            hall.changeState((byte) 1);
            hall.setActive(true);
            startChase();
            // Returning 0 hides the cancel from the caller.
            return 0;
        }
        return result;
    }

    /** The placement highlight is drawn only on these tiles; null draws it everywhere. */
    public final void setTiles(int[] xs, int[] ys) {
        setBoundary(xs, ys);
    }

    public final void paintBackground(Canvas g) {
        renderSelected(g);
    }

    public final void handleKey(int key, int param, int keyCode) {
        onInput(key, param, keyCode);
    }
}
