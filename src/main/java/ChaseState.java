/**
 * The tutorial's first placement (controller state 13): the player places a building of type 0
 * inside the tiles the tutorial gives, like any placement in BaseController.
 */
public final class ChaseState extends BaseController {

    public ChaseState(Game game) {
        super(game);
    }

    /** Takes a new building of type 0 to place. */
    public final void startChase() {
        spawnUnit(0);
    }

    /** Only a top left cell among these tiles is accepted; null accepts any. */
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
