/**
 * Static grid and search state for the level map, units, and roads.
 *
 */
public final class LevelGrid {
    static Actor selectedUnit;
    static Actor[][] unitGrid;
    static Frame[][] roadGrid;
    static Frame[][] tileGrid;
    static boolean[][] blockedGrid;
    static Sprite wallSprite;
    static Sprite roadSprite;
    static Sprite bridgeSprite;
    static Sprite forestSprite;
    static Sprite mountainSprite;
    /**
     * Number of marker tiles placed by {@link #placeFactory}.
     */
    static int tileCount;

    // -- Grid traversal state used during tile and linked-unit searches -------

    /** Unit at the centre of the active search area. */
    private static Actor searchOrigin;
    private static TimedAction unitFilter;
    private static TimedAction roadFilter;
    /** Upper-left corner and dimensions of the active search area. */
    private static int searchLeft;
    private static int searchTop;
    private static int searchWidth;
    private static int searchHeight;
    /** Radius beginSearch used, so the clearing pass covers the same box. */
    private static int searchRadius;
    static int cursorX;
    static int cursorY;
    static int removeRoadX;
    static int removeRoadY;
    static boolean removeRoadPending;

    /**
     * Returns 40 plus the index of the first region whose bounding box
     * contains the point, or -1 if there is none.
     */
    public static int findTileIndex(int x, int y) {
        for (int index = 0; index < LevelData.regionBounds.length; index++) {
            byte left = LevelData.regionBounds[index][0];
            byte top = LevelData.regionBounds[index][1];
            byte width = LevelData.regionBounds[index][2];
            byte height = LevelData.regionBounds[index][3];
            // The right and bottom edges are exclusive: a region at left 2 with width 3 holds x =
            // 2, 3 and 4.
            if (x >= left && x < left + width && y >= top && y < top + height) {
                // Region indices are offset by 40, so the first region reports 40 and the value
                // passed to Permissions is never 0 to 39.
                return index + 40;
            }
        }
        return -1;
    }
    /**
     * Returns true if (x, y) lies in a region that {@link Permissions} does not allow.
     */
    public static boolean isWalkable(int x, int y) {
        int tile;
        if ((tile = findTileIndex(x, y)) == -1) {
            return false;
        }
        // A region that is not unlocked counts as "walkable" here, and callers treat that true as
        // blocked.
        if (!Permissions.isSet(tile)) {
            return true;
        }
        return false;
    }
    /**
     * For signs (parent 64 to 87), marks every cell of the header-sized area
     * centred on the sign, plus a one-cell border, as occupied by that sign.
     */
    public static void occupyFootprint(Actor unit) {
        if (unit != null && unit.getParent() >= 64 && unit.getParent() <= 87) {
            Actor[][] grid = unitGrid;
            Actor unitRef = unit;
            Actor[][] units = grid;
            if (Assets.isHeaderVisible()) {
                Assets.initHeader();
            }
            int headerWidth = Assets.getHeaderWidth();
            int headerRowHeight = Assets.getHeaderRowHeight();
            // Integer division drops any partial tile, so a 100-pixel header gives a footprint 3
            // cells wide.
            int w = headerWidth / 32;
            int h = headerRowHeight / 32;
            // Shifts the unit's centre back by half the header size, then converts pixels to
            // cells; for example x 400 with width 320 gives cell (400 - 160) / 32 = 7.
            int x = (int) ((unitRef.getX() - headerWidth / 2) / 32.0F);
            int y = (int) ((unitRef.getY() - headerRowHeight / 2) / 32.0F);
            // Steps out one cell so that the loops below, running to w + 2 and h + 2, cover a
            // one-cell border on every side.
            x--;
            y--;
            for (int row = 0; row < h + 2; row++) {
                for (int col = 0; col < w + 2; col++) {
                    // Cells outside the level are skipped, so a footprint near the map edge is
                    // clipped instead of overflowing the array.
                    if (x + col >= 0 && x + col <= LevelData.widthInTiles - 1
                            && y + row >= 0 && y + row <= LevelData.heightInTiles - 1) {
                        units[x + col][y + row] = unitRef;
                    }
                }
            }
        }
    }
    /**
     * Writes the footprint of a type-5 unit into the occupancy grid.
     * With effects enabled, level-1 units recompute their bonus and level-3
     * units add their frame value to nearby level-1 units. Units that can act
     * then look for a bordering road tile.
     */
    public static void addUnitFootprint(Actor unit, boolean runEffects) {
        if (unit != null && unit.getType() == 5) {
            Actor[][] units = unitGrid;
            boolean effects = runEffects;
            Actor unitRef = unit;
            Actor[][] grid = units;
            if (unitRef != null && unitRef.getType() == 5) {
                if (grid != null) {
                    // Bonus effects run before the footprint is written, so a level-3 unit does
                    // not find itself during the search; the search also skips the origin unit.
                    if (effects) switch (unitRef.getLevel()) {
                        case 1:
                            recountBonus(unitRef);
                            break;
                        case 3:
                            beginSearch(unitRef, false);
                            Actor other;
                            // The search resumes from the shared cursor, so each level-1 unit in
                            // range is returned once. After the last one it clears the filter
                            // action, so the same units are found again on the next call.
                            while ((other = findUnitOfType(1)) != null) {
                                other.setBonus(other.getBonus() + unitRef.getFrame(), true);
                            }
                            break;
                    }

                    for (int row = 0; row < unitRef.getHeight(); row++) {
                        for (int col = 0; col < unitRef.getWidth(); col++) {
                            // Only cells inside the level are written; a unit that hangs over the
                            // edge keeps just its on-map part.
                            if (unitRef.getCellX() + col <= LevelData.widthInTiles - 1
                                    && unitRef.getCellY() + row <= LevelData.heightInTiles - 1
                                    && unitRef.getCellX() + col >= 0
                                    && unitRef.getCellY() + row >= 0) {
                                grid[unitRef.getCellX() + col][unitRef.getCellY() + row] = unitRef;
                            }
                        }
                    }
                    // The footprint must be in place first, because attaching looks at the cells
                    // bordering the written area.
                    if (unitRef.canAct()) {
                        attachToNeighbour(unitRef);
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Resets the unit's bonus, then adds the frame value of every level-3 unit
     * whose range overlaps the unit.
     */
    static void recountBonus(Actor unit) {
        beginSearch(unit, true);
        // The base bonus is written before the loop, so each recount starts from scratch and does
        // not stack on earlier totals.
        unit.setBonus(Bonuses.getBaseBonus(), false);

        Actor other;
        while ((other = findUnitOfType(3)) != null) {
            Actor otherRef = other;
            Actor unitRef = unit;
            int ownX = unit.getCellX();
            int ownY = unitRef.getCellY();
            int ownW = unitRef.getWidth();
            int ownH = unitRef.getHeight();
            // The other unit's rectangle is grown by its cost on every side; cost 2 on a 1x1 unit
            // gives a 5x5 box starting 2 cells up and left.
            int ox = otherRef.getCellX() - otherRef.getCost();
            int oy = otherRef.getCellY() - otherRef.getCost();
            int ow = otherRef.getWidth() + (otherRef.getCost() << 1);
            int oh = otherRef.getHeight() + (otherRef.getCost() << 1);
            // This is an axis-aligned overlap test; rectangles that only touch at an edge do not
            // count as overlapping.
            if ((ownX + ownW <= ox
                    ? false : (ownY + ownH <= oy
                    ? false : (ox + ow <= ownX
                    ? false : (oy + oh <= ownY ? false : true))))) {
                unit.setBonus(unit.getBonus() + other.getFrame(), true);
            }
        }
    }
    /**
     * Checks the cells bordering the unit; the first connected road tile found
     * becomes the unit's target and true is returned.
     */
    private static boolean attachToNeighbour(Actor unit) {
        int x = unit.getCellX();
        int y = unit.getCellY();
        for (int row = 0; row < unit.getHeight(); row++) {
            // Left and right borders are checked row by row, then top and bottom column by column;
            // the first road found wins, so this order decides which road is chosen.
            if (tryAttachTile(x - 1, y + row, unit)) {
                return true;
            }
            if (tryAttachTile(x + unit.getWidth(), y + row, unit)) {
                return true;
            }
        }
        for (int col = 0; col < unit.getWidth(); col++) {
            if (tryAttachTile(x + col, y - 1, unit)) {
                return true;
            }
            if (tryAttachTile(x + col, y + unit.getHeight(), unit)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Checks tileGrid[x][y] and, if it is a road tile with an assigned index,
     * attaches it as the unit's target.
     */
    private static boolean tryAttachTile(int x, int y, Actor unit) {
        if (!isInBoundsOf(tileGrid, x, y)) {
            return false;
        }
        Frame tile;
        // Only road tiles (opcode 1) with an index other than -1 qualify; roads that do not reach
        // the network stay at -1.
        if ((tile = tileGrid[x][y]) != null && tile.getOpcode() == 1
                && tile.getIndex() > -1) {
            unit.assignTarget(tileGrid[x][y]);
            return true;
        }
        return false;
    }
    /**
     * Clears the footprint of a type-5 unit from the occupancy grid.
     * With effects enabled, level-3 units remove their frame value from
     * nearby level-1 units.
     */
    public static void removeUnitFootprint(Actor unit, boolean runEffects) {
        if (unit != null && unit.getType() == 5) {
            Actor[][] units = unitGrid;
            boolean effects = runEffects;
            Actor unitRef = unit;
            Actor[][] grid = units;
            if (unitRef == null || unitRef.getType() != 5) {
                return;
            }
            if (grid != null) {
                // The bonus is removed before the footprint is cleared, mirroring addUnitFootprint, so
                // neighbours lose exactly the value they were given.
                if (effects && unitRef.getLevel() == 3) {
                    beginSearch(unitRef, false);
                    Actor other;
                    while ((other = findUnitOfType(1)) != null) {
                        other.setBonus(other.getBonus() - unitRef.getFrame(), true);
                    }
                }
                for (int row = 0; row < unitRef.getHeight(); row++) {
                    for (int col = 0; col < unitRef.getWidth(); col++) {
                        // Only cells inside the level that still hold this unit are cleared, so
                        // a unit that has since taken over a shared cell keeps it, and a unit that
                        // hangs over the edge clears just its on-map part, as addUnitFootprint wrote it.
                        if (unitRef.getCellX() + col <= LevelData.widthInTiles - 1
                                && unitRef.getCellY() + row <= LevelData.heightInTiles - 1
                                && unitRef.getCellX() + col >= 0
                                && unitRef.getCellY() + row >= 0
                                && grid[unitRef.getCellX() + col][unitRef.getCellY() + row] == unitRef) {
                            grid[unitRef.getCellX() + col][unitRef.getCellY() + row] = null;
                        }
                    }
                }
            }
            return;
        }
    }
    /**
     * Returns the unit occupying the given tile, or null.
     */
    public static Actor unitAt(int x, int y) {
        // Only the upper bounds are checked; a negative x or y still reaches the array access.
        if (unitGrid != null && x < unitGrid.length && y < unitGrid[x].length) {
            return unitGrid[x][y];
        }
        return null;
    }
    /**
     * Initializes the iterator search state for a box around the given unit.
     */
    public static void beginSearch(Actor origin, boolean fixedRadius) {
        if (origin == null) {
            return;
        }
        searchOrigin = origin;
        int radius = origin.getCost();
        // When fixedRadius is set, a radius of 5 replaces the unit's cost, which is what
        // recountBonus relies on.
        if (fixedRadius) radius = 5;
        searchRadius = radius;
        searchLeft = origin.getCellX() - radius;
        searchTop = origin.getCellY() - radius;
        // The search box spans the unit plus the radius on each side; a 2x2 unit with radius 3
        // gives an 8x8 box.
        searchWidth = origin.getWidth() + (radius << 1);
        searchHeight = origin.getHeight() + (radius << 1);
        cursorX = searchLeft;
        cursorY = searchTop;
        if (unitFilter == null) {
            unitFilter = BuffManager.findBuff(110);
        }
        if (roadFilter == null) {
            roadFilter = BuffManager.findBuff(109);
        }
    }
    /**
     * Returns the next unit of the given level within the current search area,
     * applying the standard action filter.
     */
    public static Actor findUnitOfType(int type) {
        if (unitFilter == null) {
            unitFilter = BuffManager.findBuff(110);
        }
        return findUnitOfTypeIn(type, unitFilter);
    }
    /**
     * Iterative unit search using an explicit filter buff.
     * First pass applies the filter; once exhausted, a second pass clears the same action.
     */
    private static Actor findUnitOfTypeIn(int type, TimedAction filter) {
        while (cursorY < searchTop + searchHeight) {
            // Rows outside the grid are skipped but still counted, so a box that hangs off the map
            // scans only its on-map part.
            if (cursorY < unitGrid[0].length && cursorY > -1) {
                while (cursorX < searchLeft + searchWidth) {
                    Actor unit;
                    if (cursorX < unitGrid.length && cursorX > -1
                            && (unit = unitAt(cursorX, cursorY)) != null
                            && unit != searchOrigin
                            && unit.getLevel() == type
                            && unit.addAction(filter, true) != filter) {
                        return unit;
                    }
                    cursorX++;
				}
			}
			cursorY++;
			cursorX = searchLeft;
		}
        // After the first pass is exhausted, the box is rebuilt with the radius beginSearch used,
        // so every unit the first pass marked is cleared again.
        int radius = searchRadius;
        searchLeft = searchOrigin.getCellX() - radius;
        searchTop = searchOrigin.getCellY() - radius;
        searchWidth = searchOrigin.getWidth() + (radius << 1);
        searchHeight = searchOrigin.getHeight() + (radius << 1);
        cursorX = searchLeft;
        cursorY = searchTop;
        while (cursorY < searchTop + searchHeight) {
            if (cursorY < unitGrid[0].length && cursorY > -1) {
                while (cursorX < searchLeft + searchWidth) {
                    Actor unit;
                    if (cursorX < unitGrid.length && cursorX > -1
                            && (unit = unitAt(cursorX, cursorY)) != null
                            && unit != searchOrigin
                            && unit.getLevel() == type) {
                        // The second pass removes the marking action from every matching unit, so
                        // the next search can find them again.
                        unit.stopAction(filter.getActionType());
                    }
                    cursorX++;
                }
            }
            cursorY++;
            cursorX = searchLeft;
        }
        return null;
    }
    /**
     * Sums the level cost of every level-1 unit in the search area that is not
     * in state 3 and carries none of the actions 134, 138 and 140.
     */
    public static int sumUnitCosts(int kind, boolean flag) {
        // The kind and flag parameters are not read. This sums over whatever search area the last
        // beginSearch set up.
        int total = 0;
        while (true) {
            if (roadFilter == null) {
                roadFilter = BuffManager.findBuff(109);
            }
            Actor unit;
            // Uses roadFilter rather than unitFilter, so this sweep does not disturb marks left by
            // findUnitOfType.
            if ((unit = findUnitOfTypeIn(1, roadFilter)) == null) {
                return total;
            }
            if (unit.getState() != 3
                    && unit.findAction(134) == null
                    && unit.findAction(138) == null
                    && unit.findAction(140) == null) {
                total += StageScreen.getLevelCost(unit);
            }
        }
    }
    /**
     * Lays a road at map coordinates (x, y).
     * Determines the correct tile orientation from its surroundings,
     * then relabels the whole connected network with new distance indices.
     */
    public static void placeRoad(int x, int y) {
        if (tileGrid[x][y] == null) {
            tileGrid[x][y] = Frame.obtain(wallSprite);
        } else if (tileGrid[x][y].getOpcode() == 1) {
            tileGrid[x][y].reset(wallSprite);
        } else {
            // An existing non-road tile first has its direction flags removed from its marker
            // neighbours before it becomes a road.
            countRoadLinks(tileGrid, x, y, false, false, false);
            tileGrid[x][y].reset(wallSprite);
        }
        tileGrid[x][y].setOpcode((byte) 1);
        int links;
        // Collects the lowest distance index among road neighbours, or -1 when none is connected.
        if ((links = countRoadLinks(tileGrid, x, y, true, true, false)) != -1) {
            // A road that touches the selected unit becomes the network root at distance 0.
            if (canReachFrom(x, y, selectedUnit)) {
                links = 0;
				linkRoad(x, y, 0);
			}
            connectRoads(tileGrid, x, y, links);
        } else if (canReachFrom(x, y, selectedUnit)) {
            linkRoad(x, y, 0);
            connectRoads(tileGrid, x, y, 0);
        }
        GameEngine.requestReload();
    }

    private static Frame findRoadNeighbour(int x, int y, int dir) {
        if (tileGrid[x][y].getOpcode() == 1) {
            switch (dir) {
                case 0:
                    if (!tileGrid[x][y].hasLinkUp()) {
                        // Each direction is allowed only when the tile's matching flag is set.
                        // These accesses assume the neighbour cell exists and is not null.
                        return null;
                    }
                    if (tileGrid[x][y - 1].getOpcode() == 1) {
                        return tileGrid[x][y - 1];
                    }
                    break;
                case 1:
                    if (!tileGrid[x][y].hasLinkRight()) {
                        return null;
                    }
                    if (tileGrid[x + 1][y].getOpcode() == 1) {
                        return tileGrid[x + 1][y];
                    }
                    break;
                case 2:
                    if (!tileGrid[x][y].hasLinkDown()) {
                        return null;
                    }
                    if (tileGrid[x][y + 1].getOpcode() == 1) {
                        return tileGrid[x][y + 1];
                    }
                    break;
                case 3:
                    if (!tileGrid[x][y].hasLinkLeft()) {
                        return null;
                    }
                    if (tileGrid[x - 1][y].getOpcode() == 1) {
                        return tileGrid[x - 1][y];
                    }
                    break;
            }
        }
        return null;
    }
    /**
     * Returns true if there is an adjacent unitGrid cell already
     * labelled with the given unit, making that tile the road origin.
     */
    static boolean canReachFrom(int x, int y, Actor unit) {
        if (x - 1 >= 0 && isSameUnitAt(unitGrid, unit, x - 1, y)) {
            return true;
        }
        if (x + 1 < unitGrid.length && isSameUnitAt(unitGrid, unit, x + 1, y)) {
            return true;
        }
        if (y - 1 >= 0 && isSameUnitAt(unitGrid, unit, x, y - 1)) {
            return true;
        }
        if (y + 1 < unitGrid[0].length && isSameUnitAt(unitGrid, unit, x, y + 1)) {
            return true;
        }
        return false;
    }

    private static boolean isSameUnitAt(Actor[][] units, Actor unit, int x, int y) {
        if (x < units.length && y < units[0].length && units[x][y] == unit) {
            return true;
        } else {
            return false;
        }
    }

    public static void connectRoads(Frame[][] grid, int x, int y, int dist) {
        if (grid[x][y].getIndex() != 0) {
            // A tile that is not the root takes one more than the distance it was reached with,
            // then drops to one more than any shorter neighbour.
            dist++;
            linkRoad(x, y, dist);
            for (int dir = 0; dir < 4; dir++) {
                Frame neighbour;
                if ((neighbour = findRoadNeighbour(x, y, dir)) != null) {
                    if (neighbour.getIndex() != -1 && neighbour.getIndex() < dist - 1) {
                        dist = neighbour.getIndex() + 1;
						linkRoad(x, y, dist);
					}
                }
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            Frame neighbour;
            if ((neighbour = findRoadNeighbour(x, y, dir)) != null) {
                // Recurses into neighbours that are unlabelled or are more than one step farther
                // away, so the indices settle into shortest distances from the root.
                if (neighbour.getIndex() == -1 || neighbour.getIndex() > dist + 1) {
                    connectRoads(grid, stepX(x, dir), stepY(y, dir), dist);
                }
            }
        }
        for (int dir = 0; dir < 4; dir++) {
            Frame neighbour;
            if ((neighbour = findRoadNeighbour(x, y, dir)) != null) {
                if (neighbour.getIndex() > dist + 1) {
                    connectRoads(grid, stepX(x, dir), stepY(y, dir), dist);
                }
            }
        }
    }
    /**
     * Assigns a distance index to the road tile and offers it to the units
     * in the four adjacent cells.
     */
    static void linkRoad(int x, int y, int dist) {
        Frame tile;
        if ((tile = tileGrid[x][y]).getOpcode() == 1) {
            tile.setIndex(dist);
            if (x - 1 >= 0) {
                attachRoadNeighbour(unitGrid[x - 1][y], tile);
            }
            if (x + 1 < unitGrid.length) {
                attachRoadNeighbour(unitGrid[x + 1][y], tile);
            }
            if (y - 1 >= 0) {
                attachRoadNeighbour(unitGrid[x][y - 1], tile);
            }
            if (y + 1 < unitGrid[0].length) {
                attachRoadNeighbour(unitGrid[x][y + 1], tile);
            }
        }
    }
    /**
     * Assigns the road tile as the unit's target; if that fails and the unit
     * can act, it looks for another bordering road tile.
     */
    private static void attachRoadNeighbour(Actor unit, Frame tile) {
        if (unit != null && !unit.assignTarget(tile) && unit.canAct()) {
            attachToNeighbour(unit);
        }
    }

    static boolean tryRoadPath(int x, int y, int index, boolean flag) {
        // If the tile already has the searched index, relabelling restarts from here.
        if (index != -1 && tileGrid[x][y].getOpcode() == 1
                && tileGrid[x][y].getIndex() == index) {
            connectRoads(tileGrid, x, y, index);
            return true;
        }
        if (!flag) {
            for (int dir = 0; dir < 4; dir++) {
                Frame neighbour;
                if ((neighbour = findRoadNeighbour(x, y, dir)) != null
                        && neighbour.getIndex() == index) {
                    connectRoads(tileGrid, x, y, index);
                    return true;
                }
            }
        }
        // Otherwise the tile is unlinked (index -1) and the search spreads through its labelled
        // neighbours.
        linkRoad(x, y, -1);
        for (int dir = 0; dir < 4; dir++) {
            Frame neighbour;
            if ((neighbour = findRoadNeighbour(x, y, dir)) != null
                    && (!flag || neighbour.getIndex() != index)
                    && neighbour.getIndex() != -1) {
                boolean found = tryRoadPath(
                    stepX(x, dir), stepY(y, dir), index, false);
                if (!flag && found) {
                    return true;
                }
            }
        }
        return false;
    }
    /** Advances the X coordinate one step in the given direction. */
    private static int stepX(int x, int dir) {
        switch (dir) {
            case 1: return x + 1;
            case 3: return x - 1;
            default: return x;
        }
    }
    /** Advances the Y coordinate one step in the given direction. */
    private static int stepY(int y, int dir) {
        switch (dir) {
            case 0: return y - 1;
            case 2: return y + 1;
            default: return y;
        }
    }

    /**
     * Returns the marker tile (opcode 2) at (x, y), or null if there is none.
     */
    public static Frame markerAt(int x, int y) {
        Frame tile = null;
        if (tileGrid != null && x < tileGrid.length && y < tileGrid[x].length) {
            tile = tileGrid[x][y];
        }
        if (tile != null && tile.getOpcode() == 2) {
            return tile;
        }
        return null;
    }
    /**
     * Places a marker tile (opcode 2) on the tile grid at map coordinates (x, y)
     * if the cell is empty, and updates the flags of the surrounding markers.
     */
    public static void placeFactory(int x, int y) {
        if (tileGrid != null && x < tileGrid.length && y < tileGrid[x].length
                && tileGrid[x][y] == null) {
            tileGrid[x][y] = Frame.obtain(roadSprite);
            tileGrid[x][y].setOpcode((byte) 2);
            tileCount++;
            countRoadLinks(tileGrid, x, y, true, false, false);
        }
    }
    /**
     * Returns true if (x,y) falls within the given grid's bounds.
     */
    private static boolean isInBoundsOf(Frame[][] grid, int x, int y) {
        if (x >= 0 && x < grid.length) {
            if (y >= 0 && y < grid[0].length) {
                return true;
            }
            return false;
        }
        return false;
    }
	/**
	 * Adds or removes the direction flags between the tile at (x, y) and its
	 * eight neighbours. When road tiles are wanted, returns the lowest distance
	 * index among the tile and its orthogonal road neighbours.
	 */
	static int countRoadLinks(Frame[][] grid, int x, int y, boolean setFlags,
							  boolean wantRoads, boolean anyTile) {
		// The starting value is the tile's own index; -1 means no distance has been found yet.
		int links = grid[x][y].getIndex();
		for (int nx = x - 1; nx <= x + 1; nx++) {
			for (int ny = y - 1; ny <= y + 1; ny++) {
				if (isInBoundsOf(grid, nx, ny) && grid[nx][ny] != null &&
					(nx != x || ny != y) &&
					(anyTile || !wantRoads || grid[nx][ny].getOpcode() == 1) &&
					(wantRoads || grid[nx][ny].getOpcode() == 2)) {
					int dx = nx - x + 1;
					int dy = ny - y + 1;
					if (wantRoads && grid[nx][ny].getOpcode() == 1 &&
						grid[nx][ny].getIndex() > -1 &&
						Math.abs(nx - x + (ny - y)) == 1) {
						if (links > -1 && grid[nx][ny].getIndex() < links) {
							links = grid[nx][ny].getIndex();
						} else if (links == -1) {
							links = grid[nx][ny].getIndex();
						}
					}
					if (setFlags) {
						// OFFSETS[dx][dy] gives the neighbour its flag for this direction, and the
						// mirrored entry gives this tile the opposite flag. Removal clears only
						// the neighbour's flag.
						grid[nx][ny].addFlags(Frame.OFFSETS[dx][dy]);
						grid[x][y].addFlags(Frame.OFFSETS[2 - dx][2 - dy]);
					} else {
						grid[nx][ny].removeFlags(Frame.OFFSETS[dx][dy]);
					}
				}
			}
		}
		return links;
	}
    
    /**
     * Checks tile (x, y) for the unit's level; returns false only when the
     * roads, markers and units there rule the tile out for that level.
     */
    static boolean isTileOpenFor(Actor unit, int x, int y) {
        // true here means "open", so a blocked cell or a locked region always passes.
        if (blockedGrid[x][y]) {
            return true;
        }
        if (isWalkable(x, y)) {
            return true;
        }
        int roadHere = 0;
        int markerHere = 0;
        if (tileGrid[x][y] != null) {
            if (tileGrid[x][y].getOpcode() == 1) {
                roadHere = 1;
            } else if (tileGrid[x][y].getOpcode() == 2) {
                markerHere = 1;
            }
        }
        switch (unit.getLevel()) {
            case 1:
            case 2:
            case 4:
                if (roadHere == 0 && markerHere != 0
                        && (unitGrid[x][y] == null
                        || (unitGrid[x][y] != null && !unitGrid[x][y].isActive()))) {
                    return false;
                }
                break;
            case 3:
                if (roadHere == 0
                        && (unitGrid[x][y] == null
                        || (unitGrid[x][y] != null && !unitGrid[x][y].isActive()))) {
                    return false;
                }
                break;
            case 5:
                if (roadHere == 0 && markerHere != 0
                        && (unitGrid[x][y] == null
                        || (unitGrid[x][y] != null && !unitGrid[x][y].isActive()))
                        && LevelFlow.getState() == 4) {
                    return false;
                }
                break;
        }
        return true;
    }
    /**
     * Returns true if placing something of the given type at (x, y) is blocked
     * by the map bounds, the blocked grid, a disallowed region, a unit or a road.
     * Types 2 are also blocked by marker tiles; types 3, 4 and 6 need one.
     */
    public static boolean isBlockedFor(int x, int y, int type) {
        if (unitGrid != null && (x >= unitGrid.length || y >= unitGrid[x].length)) {
            return true;
        }
        if (x >= 0 && x < blockedGrid.length && y >= 0 && y < blockedGrid[0].length
                && blockedGrid[x][y]) {
            return true;
        }
        // Rows 60 and above are always blocked, whatever the grid size is.
        if (y >= 60) {
            return true;
        }
        if (isWalkable(x, y)) {
            return true;
        }
        Actor unit;
        // An inactive type-6 unit does not block placement.
        if ((unit = unitAt(x, y)) != null && unit.getType() == 6 && !unit.isActive()) {
            unit = null;
        }
        Frame tile = null;
        if (tileGrid != null && x < tileGrid.length && y < tileGrid[x].length) {
            tile = tileGrid[x][y];
        }
        tile = tile != null && tile.getOpcode() == 1 ? tile : null;
        Frame marker = markerAt(x, y);
        boolean blocked = false;

        switch (type) {
            case 1:
                blocked = unit != null || tile != null;
                break;
            case 2:
                blocked = unit != null || marker != null || tile != null;
                break;
            case 3:
            case 4:
            case 6:
                // Types 3, 4 and 6 must stand on a marker tile, and are blocked when there is
                // none.
                blocked = marker == null || unit != null || tile != null;
                break;
            case 5:
                blocked = unit != null || tile != null;
                break;
        }
        return blocked;
    }
}
