/*
 * Exercises the city model without a screen. It covers paying for building types, roads linking to
 * their neighbours and reaching a shop, and removing a footprint that hangs off the map edge. It
 * also covers the four-at-a-time rule for plots, save round-trips of money, level, stars,
 * permissions, tiles and buildings, and actor pooling. The tests share static state in GameConfig,
 * LevelGrid, Permissions and StateController. So most reset the grids with emptyMap, the money
 * with GameConfig.init or the flags with clearFlags, and the save tests put back the
 * StateController fields they set. Reflection reaches private fields, including a Permissions made
 * without running its constructor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The city model: prices, roads, plots and the save. */
public class GameModelTest {

    /**
     * Writes a private static field by name; getDeclaredField finds only fields declared on owner
     * itself, not inherited ones.
     */
    private static void setStatic(Class owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Writes an instance field looked up on the object's own runtime class, so the field must be
     * declared there.
     */
    private static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Returns the live flag array of Permissions, creating a 24-byte one when none exists yet. The
     * tests below treat index i as plot 40 + i, so flag 1 is read back as plot 41.
     */
    private static byte[] permissionFlags() throws Exception {
        Field f = Permissions.class.getDeclaredField("flags");
        f.setAccessible(true);
        if (f.get(null) == null) {
            f.set(null, new byte[24]);
        }
        return (byte[]) f.get(null);
    }

    /**
     * Fresh empty grids of the given size, with no selection and a tile count of zero, so earlier
     * tests leave nothing on the map.
     */
    private static void emptyMap(int cols, int rows) {
        LevelGrid.unitGrid = new Actor[cols][rows];
        LevelGrid.tileGrid = new Frame[cols][rows];
        LevelGrid.selectedUnit = null;
        LevelGrid.tileCount = 0;
    }

    @Test
    public void buildingATypeSpendsItsPriceAndFailsWithoutTheMoney() {
        GameConfig.init();
        int start = GameConfig.getMoney();
        // The test checks that type 3 is affordable from the starting money and that type 16 is
        // not once type 3 is paid, before relying on either.
        int price = ItemIdTable.prices[3];
        assertTrue(price > 0 && price <= start);

        assertTrue(GameConfig.tryPay(price));
        assertEquals(start - price, GameConfig.getMoney());

        int dear = ItemIdTable.prices[16];
        assertTrue(dear > GameConfig.getMoney());
        // A failed payment leaves the money exactly as it was.
        assertFalse(GameConfig.tryPay(dear));
        assertEquals(start - price, GameConfig.getMoney());
    }

    @Test
    public void aRoadLinksItsNeighbours() {
        emptyMap(12, 12);
        // A level 5, 2 x 2 hall at tile (2,2), covering columns 2..3; positions are in pixels at
        // 32 per tile.
        Actor hall = Actor.obtain((byte) 5);
        hall.setLevel(5);
        hall.setWidth(2);
        hall.setHeight(2);
        hall.setPosition(2 * 32, 2 * 32);
        LevelGrid.addUnitFootprint(hall, false);
        LevelGrid.selectedUnit = hall;

        Actor shop = Actor.obtain((byte) 5);
        shop.setLevel(1);
        shop.setWidth(1);
        shop.setHeight(1);
        // The shop stands alone at tile (6,2) and is not locked before any road is laid.
        shop.setPosition(6 * 32, 2 * 32);
        LevelGrid.addUnitFootprint(shop, false);
        assertFalse(shop.isLocked());

        // Tile (4,2) touches the hall's right edge and (5,2) touches the shop, so the two tiles
        // join them.
        LevelGrid.placeRoad(4, 2);
        LevelGrid.placeRoad(5, 2);

        // The tile beside the hall is expected at index 0 and the next at 1, each linked toward
        // the other, and the shop is locked once the road reaches it.
        assertEquals(0, LevelGrid.tileGrid[4][2].getIndex());
        assertEquals(1, LevelGrid.tileGrid[5][2].getIndex());
        assertTrue(LevelGrid.tileGrid[4][2].hasLinkRight());
        assertTrue(LevelGrid.tileGrid[5][2].hasLinkLeft());
        assertTrue(shop.isLocked());
    }

    @Test
    public void aBuildingOverTheMapEdgeIsTakenOffItsOnMapCells() {
        // Full level size, so a 2-wide hall placed in the last column overhangs the edge by one
        // column.
        emptyMap(LevelData.widthInTiles, LevelData.heightInTiles);
        Actor hall = Actor.obtain((byte) 5);
        hall.setLevel(5);
        hall.setWidth(2);
        hall.setHeight(2);
        hall.setPosition((LevelData.widthInTiles - 1) * 32, 2 * 32);
        LevelGrid.addUnitFootprint(hall, false);
        // Only its on-map cells are filled: the last column, rows 2 and 3.
        assertSame(hall, LevelGrid.unitAt(LevelData.widthInTiles - 1, 3));

        // Removal must clear those same cells without touching anything past the edge.
        LevelGrid.removeUnitFootprint(hall, false);
        assertNull(LevelGrid.unitAt(LevelData.widthInTiles - 1, 2));
        assertNull(LevelGrid.unitAt(LevelData.widthInTiles - 1, 3));
    }

    @Test
    public void plotsUnlockOnlyInGroupsOfFour() throws Exception {
        // With no flags set, plots 40..43 give false and 44 gives true; three of the four set are
        // not enough to change plot 44.
        Permissions.clearFlags();
        byte[] flags = permissionFlags();
        for (int id = 40; id < 44; id++) {
            assertFalse(Permissions.isUnlockable(id));
        }
        assertTrue(Permissions.isUnlockable(44));
        flags[0] = 1;
        flags[1] = 1;
        flags[2] = 1;
        assertTrue(Permissions.isUnlockable(44));
        // All four of 40..43 are now set, so the answer moves on by one group: 44..47 give false
        // and 48 gives true.
        flags[3] = 1;
        for (int id = 44; id < 48; id++) {
            assertFalse(Permissions.isUnlockable(id));
        }
        assertTrue(Permissions.isUnlockable(48));
        // The flags are static, so they are cleared for later tests.
        Permissions.clearFlags();
    }

    /** A Game on an empty 8 x 8 map, with the permissions part of the save set up. */
    private static Game gameWithPermissions() throws Exception {
        emptyMap(8, 8);
        Game game = new Game(null);
        // The permissions part of the save: a Permissions made without its screen.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Object permissions = unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, Permissions.class);
        // It points at this game and is installed in StateController with loaded set; the save
        // tests reset both fields when they finish.
        setField(permissions, "canvas", game);
        setStatic(StateController.class, "permissions", permissions);
        setStatic(StateController.class, "loaded", Boolean.TRUE);
        return game;
    }

    @Test
    public void aSaveReadsBackToTheSameState() throws Exception {
        Game game = gameWithPermissions();

        GameConfig.init();
        // Money, experience and a price of 2 bring the city to level 3, as checked below; these
        // values are recorded for the save to restore.
        GameConfig.addMoney(1234);
        GameConfig.addExperience(350);
        GameConfig.trySpendPrice(2);
        Permissions.clearFlags();
        // Index 1 stands for plot 41, so 41 must read back set and 40 unset.
        permissionFlags()[1] = 1;
        // Two adjacent roads and a factory plot, expected back with opcodes 1 and 2.
        LevelGrid.placeRoad(2, 3);
        LevelGrid.placeRoad(3, 3);
        LevelGrid.placeFactory(5, 5);
        // One building with a position and a bonus to carry through the save.
        Actor house = game.getSpriteList().addNew((byte) 5, null, game);
        house.setSelectable(true);
        house.setPriority(7);
        house.setPosition(96, 160);
        house.setBonus(250, false);

        int money = GameConfig.getMoney();
        int level = GameConfig.getLevel();
        int xp = GameConfig.getSliderValue();
        int stars = GameConfig.getStars();
        assertEquals(3, level);

        DataBuffer out = DataBuffer.create();
        // GameConfig.write returns the buffer, so the game's state follows the config in one
        // stream; the read below takes them in the same order.
        game.writeState(GameConfig.write(out));
        byte[] bytes = out.buffer.toByteArray();

        // Everything saved is reset or changed, so any matching value afterwards can only come
        // from the read.
        GameConfig.init();
        Permissions.clearFlags();
        LevelGrid.tileGrid = new Frame[8][8];
        house.setPosition(0, 0);
        house.setBonus(0, false);

        game.readState(GameConfig.read(DataBuffer.wrap(bytes, 0, bytes.length)));

        assertEquals(money, GameConfig.getMoney());
        assertEquals(level, GameConfig.getLevel());
        assertEquals(xp, GameConfig.getSliderValue());
        assertEquals(stars, GameConfig.getStars());
        assertTrue(Permissions.isSet(41));
        assertFalse(Permissions.isSet(40));
        assertEquals(1, LevelGrid.tileGrid[2][3].getOpcode());
        assertEquals(1, LevelGrid.tileGrid[3][3].getOpcode());
        assertEquals(2, LevelGrid.tileGrid[5][5].getOpcode());
        assertTrue(LevelGrid.tileGrid[2][3].hasLinkRight());
        // A cell that held nothing stays null after the read.
        assertEquals(null, LevelGrid.tileGrid[4][4]);
        // Still one building, now holding the saved position and bonus.
        assertEquals(1, game.getSpriteList().size);
        assertEquals(96.0f, house.getX(), 0.01f);
        assertEquals(160.0f, house.getY(), 0.01f);
        assertEquals(250, house.getBonus());
        // Static state is put back for the other tests.
        Permissions.clearFlags();
        setStatic(StateController.class, "loaded", Boolean.FALSE);
        setStatic(StateController.class, "permissions", null);
    }

    @Test
    public void aSaveWithABuildingNoLongerOnTheMapStillRestoresTheOthers() throws Exception {
        Game game = gameWithPermissions();
        Permissions.clearFlags();
        // Two buildings are saved; the first is then taken off the list, so the save holds one
        // entry with no matching building.
        Actor gone = game.getSpriteList().addNew((byte) 5, null, game);
        gone.setSelectable(true);
        gone.setPriority(7);
        gone.setPosition(32, 32);
        Actor house = game.getSpriteList().addNew((byte) 5, null, game);
        house.setSelectable(true);
        house.setPriority(8);
        house.setPosition(96, 160);
        house.setBonus(250, false);

        DataBuffer out = DataBuffer.create();
        game.writeState(out);
        byte[] bytes = out.buffer.toByteArray();

        game.getSpriteList().remove(gone);
        house.setPosition(0, 0);
        house.setBonus(0, false);
        game.readState(DataBuffer.wrap(bytes, 0, bytes.length));

        // The read has to pass over the missing one and still restore the other's position and
        // bonus.
        assertEquals(1, game.getSpriteList().size);
        assertEquals(96.0f, house.getX(), 0.01f);
        assertEquals(160.0f, house.getY(), 0.01f);
        assertEquals(250, house.getBonus());
        setStatic(StateController.class, "loaded", Boolean.FALSE);
        setStatic(StateController.class, "permissions", null);
    }

    @Test
    public void aPooledActorStartsWithoutThePreviousTargetOrScore() {
        Actor shop = Actor.obtain((byte) 5);
        shop.setLevel(1);
        Frame road = Frame.obtain(null);
        road.setIndex(2);
        // The shop is given a road target, a bound and a time and then scored, so before recycling
        // it is locked and has a positive score.
        assertTrue(shop.assignTarget(road));
        shop.setBoundRight(200);
        shop.setTotalTime(120000);
        shop.calculateScore();
        assertTrue(shop.isLocked());
        assertTrue(shop.getScore() > 0);

        // After recycling, obtain of the same type returns the same object, which must come back
        // unlocked with a zero score and a zero bound.
        Actor.recycle(shop);
        Actor reused = Actor.obtain((byte) 5);
        assertTrue(reused == shop);
        reused.setLevel(1);
        assertFalse(reused.isLocked());
        assertEquals(0, reused.getScore());
        assertEquals(0, reused.getBoundRight());
    }
}
