public final class MapLayer extends MapRenderer {

    /**
     * Both sprites are static and shared by every MapLayer instance.
     */
    private static Sprite spriteA;
    private static Sprite markSprite;
    private static boolean spritesLoaded = false;
    private int placementType;
    private int[] tileXs = new int[10];
    private int[] tileYs = new int[10];
    private boolean clipEnabled = false;

    public MapLayer(int tileX, int tileY) {
        super(tileX, tileY);
    }

    public static boolean isLoaded() {
        return spritesLoaded;
    }

    // Loads one sprite per call until both are ready.
    public static void loadAssets() {
        if (spritesLoaded) {
            return;
        }
        if (spriteA == null) {
            spriteA = ResourceCache.load(196797, false);
            return;
        }
        if (markSprite == null) {
            markSprite = ResourceCache.load(196700, false);
            return;
        }

        spritesLoaded = true;
    }

    public final void setPlacementType(int type) {
        placementType = type;
    }

    public final void setClipEnabled(boolean on) {
        clipEnabled = on;
    }

    public final boolean isClipEnabled() {
        return clipEnabled;
    }

    /**
     * The arrays are kept by reference and must be the same length, since containsTile indexes
     * tileYs by the length of tileXs.
     */
    public final void setTiles(int[] x, int[] y) {
        tileXs = x;
        tileYs = y;
    }

    /**
     * A null list means no tile matches, so with clipping on nothing is painted.
     */
    public final boolean containsTile(int x, int y) {
        if (tileXs == null) {
            return false;
        }
        int n = tileXs.length;
        for (int i = 0; i < n; i++) {
            if (tileXs[i] == x && tileYs[i] == y) {
                return true;
            }
        }
        return false;
    }

    // Marks tiles that are not blocked and, when clipping is on, are in the tile list.
    protected final void renderTile(Canvas g, int x, int y, int tx, int ty, int w, int h) {
        // markSprite must already be loaded before painting, or this fails on a null sprite.
        if (!LevelGrid.isBlockedFor(tx, ty, placementType) && (!clipEnabled || containsTile(tx, ty))) {
            markSprite.setFrame(0);
            markSprite.drawAt(x, y);
        }
    }
}
