/**
 * The 24 regions of the city map that are bought separately. Region i has the permission id
 * 40 + i and its sign is object 64 + i. Bounds are {left, top, width, height} in tiles; cells in
 * no region belong to the starting area.
 */
public final class LevelData {

    public static final int widthInTiles = ItemIdTable.mapWidth;
    public static final int heightInTiles = ItemIdTable.mapHeight;

    /**
     * Region 0, {40, 16, 16, 8}, covers tiles x 40-55 and y 16-23, with permission id 40 and sign
     * object 64.
     */
    public static final byte[][] regionBounds = {
        {40, 16, 16, 8}, {56, 24, 8, 16}, {40, 40, 16, 8}, {32, 24, 8, 16},
        {32, 16, 8, 8}, {56, 16, 8, 8}, {56, 40, 8, 8}, {32, 40, 8, 8},
        {32, 8, 16, 8}, {48, 8, 16, 8}, {32, 48, 16, 6}, {48, 48, 16, 6},
        {16, 8, 16, 16}, {16, 24, 16, 16}, {16, 40, 16, 20}, {16, 0, 16, 8},
        {0, 8, 16, 16}, {0, 24, 16, 16}, {0, 40, 16, 20}, {0, 0, 16, 8},
        {32, 0, 16, 8}, {48, 0, 16, 8}, {32, 54, 16, 6}, {48, 54, 16, 6}
    };
}
