/**
 * The ground behind the city map: one tile sprite repeated over the screen, moving with the
 * camera offset. Game.render draws it.
 */
public final class MiniMap {

    int offsetX;
    int offsetY;
    int width;
    int height;
    Sprite tileSprite;

    public MiniMap(Sprite tile) {
        this.tileSprite = tile;
    }

    /**
     * Only the size changes here; the offsets and tile sprite are kept.
     */
    public final void resize(int w, int h) {
        this.width = w;
        this.height = h;
    }
}
