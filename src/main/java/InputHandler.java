/**
 * Handles taps on the map grid: in mode 1 a road is laid at the tapped tile,
 * in mode 2 a marker tile is placed there if enough credits can be spent.
 * The clip area, when enabled, limits the tiles that accept taps.
 */
public final class InputHandler {

    // -----------------------------------------------------------------------
    /** 0 = idle, 1 = road mode, 2 = marker mode. */
    private int mode;

    // -----------------------------------------------------------------------
    /** Amount credited or spent per placement; set to 1000 by {@link #resetLimit}. */
    private static int limit;

    // -----------------------------------------------------------------------
    /** Clip/highlight grid set up by {@link #setPoints}; drawn with tile index 1
     *  in road mode and tile index 2 in marker mode. */
    private MapLayer grid;

    private Game host;
    private Camera camera;
    private int cellWidth;
    private int cellHeight;

    // -----------------------------------------------------------------------

    protected InputHandler(Game host) {
        this.host = host;
		this.camera = host.getCamera();
        this.cellWidth = 32;
        this.cellHeight = 32;
        BuffManager.findBuff(125);
        this.mode = 0;
        this.grid = new MapLayer(this.cellWidth, this.cellHeight);
    }

    // -----------------------------------------------------------------------
    /**
     * Sets the amount used per placement to 1000.
     */
    public static void resetLimit() {
        limit = 1000;
    }

    /** Returns the amount used per placement. */
    public static int getLimit() {
        return limit;
    }

    // -----------------------------------------------------------------------
    /**
     * Load clip slot positions into the internal {@link MapLayer}.
     * Pass {@code null} to disable clipping.
     */
    public final void setPoints(int[] xs, int[] ys) {
        grid.setClipEnabled(xs != null);
        grid.setTiles(xs, ys);
    }

    // -----------------------------------------------------------------------
    /** Draw the clip overlay. In road mode (1) draws tile index 1; in marker mode (2) tile index 2. */
    public final void draw(Canvas canvas) {
        if (mode == 1) {
            grid.setPlacementType(1);
            grid.render(canvas, camera, false);
        } else if (mode == 2) {
            grid.setPlacementType(2);
            grid.render(canvas, camera, false);
        }
    }

    public final void renderOverlay(Canvas canvas) {
    }

    /** Activate road mode (1) or marker mode (2). */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Handle a tap (event type 1101) above the content area.
     *
     * <ul>
     *   <li><b>Road mode:</b> if the tile is free and inside the clip area, lays a
     *       road there; on a marker tile a short-lived effect unit is spawned and
     *       {@link #limit} is credited.</li>
     *   <li><b>Marker mode:</b> if {@link #limit} can be spent, spawns an effect
     *       unit and places a marker tile; otherwise reports the shortfall and
     *       switches to state -103.</li>
     * </ul>
     */
    public final void handleClick(InputEvent event) {
        // Taps at or below the content area's top edge are left unconsumed, so other handlers
        // still receive them.
        if (event.currentY() >= Assets.getContentY()) {
            return;
        }
        // Only type 1101 events are handled; everything else returns without consuming the event.
        if (event.getEventType() != 1101) {
            if (event.getEventType() == 1000) {
            }
            return;
        }
        PointPool point = event.currentStep();
        // Tile coordinates come from the last touch position, while the effect unit below is
        // placed at the step point.
        int tileX = this.camera.toTileX(TouchInput.getLastX(), this.cellWidth);
        int tileY = this.camera.toTileY(TouchInput.getLastY(), this.cellHeight);

        switch (mode) {
            case 1:
                int ok = (!grid.isClipEnabled() || (grid.isClipEnabled() && grid.containsTile(tileX, tileY))) ? 1 : 0;
                if (!LevelGrid.isBlockedFor(tileX, tileY, 1) && ok != 0) {
                    // Laying a road over a marker credits the limit back; the road then replaces
                    // the marker tile.
                    if (LevelGrid.markerAt(tileX, tileY) != null) {
                        int[][] ids = new int[][]{{196811}};
                        Actor unit = host.getSpriteList().addNew((byte) 3, ids, host);
                        unit.setDuration(3000);
                        unit.setPosition(this.camera.toWorldX(point.getX()), this.camera.toWorldY(point.getY()));
                        unit.setActive(true);
                        unit.setWorld(host);
                        StateController.setSpriteFrame(unit, limit, 137);
                        GameConfig.addCredits(limit);
                    }
                    LevelGrid.placeRoad(tileX, tileY);
                    LevelFlow.onAltSlotClicked(tileX, tileY);
                    MapLayers.roadLaid(tileX, tileY);
                    break;
                } else {
                    break;
                }
            case 2:
                int ok1 = (!grid.isClipEnabled() || (grid.isClipEnabled() && grid.containsTile(tileX, tileY))) ? 1 : 0;
                if (!LevelGrid.isBlockedFor(tileX, tileY, 2) && ok1 != 0) {
                    // The road check has already passed above, so credits are spent only when the
                    // marker can actually be placed.
                    if (GameConfig.trySpend(limit)) {
						LevelFlow.onSlotClicked(tileX, tileY);
                        int[][] ids = new int[][]{{196811}};
                        Actor unit = host.getSpriteList().addNew((byte) 3, ids, host);
                        unit.setDuration(3000);
                        unit.setPosition(this.camera.toWorldX(point.getX()), this.camera.toWorldY(point.getY()));
                        unit.setActive(true);
                        unit.setWorld(host);
                        MapLayers.placeAt(0, unit);
                        StateController.setSpriteFrame(unit, -limit, 137);
                        LevelGrid.placeFactory(tileX, tileY);
                    } else {
                        // Holds how many more credits are needed, for example 1000 - 750 = 250,
                        // for the screen in state -103.
                        StateController.data = limit - GameConfig.getCredits();
                        StateController.changeState(-103);
                    }
                    break;
                } else {
                    break;
                }
        }
        // Reached even when nothing was placed, so a valid tap in any mode is consumed.
        event.consumed = true;
    }
}
