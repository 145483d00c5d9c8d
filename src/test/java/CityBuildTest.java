/*
 * The tests share one game, started once and brought past the tutorial, and run in name order
 * because each leaves the city, money and mode for the next: 5000 coins become 0 after five plots,
 * 1000 again when a road is laid on a plot, then 900 after a building. Taps, drags and key presses
 * go through HeadlessMidlet, and every check waits with a time limit for the game thread instead
 * of expecting the effect at once. Code that draws or changes the grid outside scripted input runs
 * on the game thread through onGameThread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7, 9 and 10 in one new city, played by taps and keys after the tutorial: the map and its
 * bars (a drag and a quick drag), plots and roads, the shop and placing a building, a building
 * set on taken tiles, and the top bar and the game menu; and the number font of the placeholder
 * art draws each digit in its own shape, a minor frame draws its particle emitter, and a road
 * tile takes its shape from its road neighbours.
 * The town hall stands on tiles 43..46 x 28..29 with a road at column 46 below it; the view opens
 * on tiles 43..48 x 28..32.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityBuildTest {

    /**
     * Key codes pressed for the left and right soft keys; which one confirms or backs out differs
     * per screen, as the tests show.
     */
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    @BeforeClass
    public static void newCityAfterTheTutorial() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
        // The active scene is read by reflection so the wait can watch its private fade mode.
        final Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
        assertTrue("first hint and the map faded in", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return LevelFlow.getState() == 2 && ((Integer) HeadlessMidlet.field(scene, "fadeMode")).intValue() == 0;
            }
        }, 20000));
        // The tutorial is its own job; here it ends the way LevelFlow ends it (step 30), which
        // turns every bar button on.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // Runs on the game thread so the state change does not race the game loop; the 300
                // ms sleep lets the bar settle before the first test.
                LevelFlow.setState((byte) 30, true);
            }
        });
        Thread.sleep(300);
    }

    @Test
    public void a_dragScrollsTheCityAndEachBarButtonOpensItsMode() throws Exception {
        final Camera view = GameConfig.getView();
        final float x = view.getX();
        final float y = view.getY();
        // The finger moves 60 px left and 60 down, so the view must move more than 40 right and
        // more than 40 up; the 20 px slack on the way back allows for rounding.
        HeadlessMidlet.drag(120, 40, 60, 100);
        assertTrue("dragged left and down, the view goes right and up", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return view.getX() > x + 40 && view.getY() < y - 40;
            }
        }));
        HeadlessMidlet.drag(60, 100, 120, 40);
        assertTrue("and back", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return Math.abs(view.getX() - x) < 20 && Math.abs(view.getY() - y) < 20;
            }
        }));

        // Bar order on screen is first, third, second, fourth, fifth panel; plots, roads and sell
        // are map modes (waitMode), while shop and goals are engine states (waitEngine).
        HeadlessMidlet.tapBarButton(Assets.getThirdPanel());
        HeadlessMidlet.waitMode(4);   // plots
        HeadlessMidlet.press(SOFT_LEFT);
        HeadlessMidlet.waitMode(0);
        HeadlessMidlet.tapBarButton(Assets.getSecondPanel());
        HeadlessMidlet.waitMode(3);   // roads
        HeadlessMidlet.press(SOFT_LEFT);
        HeadlessMidlet.waitMode(0);
        HeadlessMidlet.tapBarButton(Assets.getFourthPanel());
        HeadlessMidlet.waitMode(5);   // sell
        HeadlessMidlet.press(SOFT_LEFT);
        HeadlessMidlet.waitMode(0);
        HeadlessMidlet.tapBarButton(Assets.getFirstPanel());
        HeadlessMidlet.waitEngine(29);   // shop
        HeadlessMidlet.press(SOFT_LEFT);
        HeadlessMidlet.waitEngine(2);
        HeadlessMidlet.tapBarButton(Assets.getFifthPanel());
        HeadlessMidlet.waitEngine(26);   // goals
        // The goals screen is left with the right soft key, the others with the left one.
        HeadlessMidlet.press(SOFT_RIGHT);
        HeadlessMidlet.waitEngine(2);
        // Nothing was bought, so the starting 5000 coins are untouched.
        assertEquals(5000, GameConfig.getMoney());
    }

    @Test
    public void a_flickEndsItsDragSoTheNextDragScrollsByItsOwnDistance() throws Exception {
        final Camera view = GameConfig.getView();
        final float x0 = view.getX();
        final float y0 = view.getY();
        HeadlessMidlet.flick(120, 40, 60, 100);
        assertTrue("the flick scrolls", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return view.getX() > x0 + 40 && view.getY() < y0 - 40;
            }
        }));
        Thread.sleep(300);
        final float x1 = view.getX();
        final float y1 = view.getY();
        HeadlessMidlet.drag(150, 100, 90, 160);
        assertTrue("a drag from elsewhere scrolls as far as the flick", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                // A plain drag of the same 60 by 60 must move the view as far as the flick did:
                // with x0 = 1000 and x1 = 1070 the view should reach 2 * 1070 - 1000 = 1140.
                return Math.abs(view.getX() - (2 * x1 - x0)) < 10 && Math.abs(view.getY() - (2 * y1 - y0)) < 10;
            }
        }));
        // The view moved twice, so two drags back bring it home.
        HeadlessMidlet.drag(60, 100, 120, 40);
        HeadlessMidlet.drag(60, 100, 120, 40);
        assertTrue("and back", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return Math.abs(view.getX() - x0) < 20 && Math.abs(view.getY() - y0) < 20;
            }
        }));
    }

    @Test
    public void b_plotsCostAThousandEachAndNoneIsSoldWithoutTheMoney() throws Exception {
        HeadlessMidlet.tapBarButton(Assets.getThirdPanel());
        HeadlessMidlet.waitMode(4);
        // Five plots, each 1000 coins: money after plot i is 4000 - 1000 * i, so the fifth leaves
        // 0.
        final int[][] plots = { { 47, 31 }, { 48, 31 }, { 47, 32 }, { 48, 32 }, { 48, 30 } };
        for (int i = 0; i < plots.length; i++) {
            final int left = 4000 - 1000 * i;
            HeadlessMidlet.tapTile(plots[i][0], plots[i][1]);
            assertTrue("plot " + i, waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return GameConfig.getMoney() == left;
                }
            }));
            // A bought plot tile has opcode 2; roads have 1 (see d_).
            assertEquals(2, LevelGrid.tileGrid[plots[i][0]][plots[i][1]].getOpcode());
        }
        // With no coins left the sixth plot opens the exchange menu; StateController.data holds
        // the missing 1000 and the tile stays empty.
        HeadlessMidlet.tapTile(47, 30);
        HeadlessMidlet.waitMode(8);   // the exchange menu, with the coins missing
        assertEquals(1000, StateController.data);
        assertNull(LevelGrid.tileGrid[47][30]);
        HeadlessMidlet.press(SOFT_RIGHT);
        HeadlessMidlet.waitMode(0);
        assertEquals(0, GameConfig.getMoney());
        // The top bar's coin icon, read by reflection, must show the new balance too.
        assertEquals("the top bar's coins", 0, ((Icon) HeadlessMidlet.staticField(Assets.class, "coinsCounter")).value);
    }

    @Test
    public void c_theShopRefusesItemsAboveTheLevelAndBuildingsBeyondTheCoins() throws Exception {
        openShop();
        // The arrow to the next item is right (1) when GameEngine.isPaused() holds and down (4)
        // otherwise; back is the opposite arrow.
        int next = GameEngine.isPaused() ? 1 : 4;
        int back = GameEngine.isPaused() ? 2 : 3;
        tapArrow(next);
        tapArrow(next);
        assertEquals(2, ItemGridScreen.getSelectedItemIndex());
        // Item 2 needs a level above the player's, so OK leaves the shop open in engine state 29.
        assertTrue(ItemGridScreen.getSelectedItem().getDirection() > GameConfig.getLevel());
        HeadlessMidlet.tapShopOk();
        Thread.sleep(500);
        assertEquals("an item above the level is not bought", 29, GameEngine.getState());
        tapArrow(back);
        tapArrow(back);
        assertEquals(0, ItemGridScreen.getSelectedItemIndex());
        HeadlessMidlet.tapShopOk();
        HeadlessMidlet.waitEngine(2);
        // Item 0 is allowed by level but costs 100 with 0 coins, so the shop closes and the
        // exchange menu asks for 100.
        HeadlessMidlet.waitMode(8);   // the exchange menu, with the coins missing
        assertEquals(100, StateController.data);
        HeadlessMidlet.press(SOFT_RIGHT);
        HeadlessMidlet.waitMode(0);
        assertEquals(0, GameConfig.getMoney());
    }

    @Test
    public void d_aRoadJoinsTheNetworkAndARoadOnAPlotPaysThePlotBack() throws Exception {
        HeadlessMidlet.tapBarButton(Assets.getSecondPanel());
        HeadlessMidlet.waitMode(3);
        // Tile (47, 30) is next to the hall's road at (46, 30); the money is 0 here, yet the road
        // is laid.
        HeadlessMidlet.tapTile(47, 30);
        assertTrue(waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return LevelGrid.tileGrid[47][30] != null;
            }
        }));
        Frame hallRoad = LevelGrid.tileGrid[46][30];
        Frame road = LevelGrid.tileGrid[47][30];
        assertEquals(1, road.getOpcode());
        // Each new road's index is one more than the road it joins: n at (46, 30), n + 1 at (47,
        // 30), n + 2 at (48, 30).
        assertEquals(hallRoad.getIndex() + 1, road.getIndex());
        HeadlessMidlet.tapTile(48, 30);   // on a plot
        assertTrue(waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                // A road on the plot at (48, 30) pays the plot's 1000 coins back and turns the
                // tile's opcode from 2 into 1.
                return GameConfig.getMoney() == 1000;
            }
        }));
        assertEquals(1, LevelGrid.tileGrid[48][30].getOpcode());
        assertEquals(road.getIndex() + 1, LevelGrid.tileGrid[48][30].getIndex());
        HeadlessMidlet.press(SOFT_LEFT);
        HeadlessMidlet.waitMode(0);
    }

    @Test
    public void e_aBoughtBuildingIsPlacedOnPlots() throws Exception {
        Actor building = buyFirstItem();
        // The held building is 2x2, so at (47, 31) it covers the plots bought in b_ up to (48,
        // 32).
        moveTo(building, 47, 31);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitMode(0);
        // 1000 - 100 = 900 after placing; f_ buys another building and stays at 900, so the shop's
        // OK alone takes nothing.
        assertEquals(900, GameConfig.getMoney());
        assertSame(building, LevelGrid.unitAt(47, 31));
        assertSame(building, LevelGrid.unitAt(48, 32));
        assertEquals(1, building.getLevel());
    }

    @Test
    public void f_aBuildingOnTakenTilesIsRefused() throws Exception {
        Actor hall = LevelGrid.unitAt(44, 28);
        assertNotNull(hall);
        Actor building = buyFirstItem();
        // Tile (44, 28) belongs to the town hall, so placing there is refused with a menu while
        // StateController stays in state 2.
        moveTo(building, 44, 28);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        assertTrue("the refusal is told", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return GameEngine.hasMenu();
            }
        }));
        assertEquals(2, StateController.getCurrentState());
        assertSame(hall, LevelGrid.unitAt(44, 28));
        assertNotSame(building, LevelGrid.unitAt(45, 29));
        assertEquals(900, GameConfig.getMoney());
        HeadlessMidlet.press(SOFT_LEFT);
        assertTrue(waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return !GameEngine.hasMenu();
            }
        }));
        BaseController placing = (BaseController) HeadlessMidlet.staticField(StateController.class, "baseController");
        // Child 1 of the placing overlay is the discard button; tapping its centre drops the held
        // building, still without a charge.
        Widget discard = ((ContainerNode) placing.overlay).children[1];
        HeadlessMidlet.tap(discard.posX + discard.getWidth() / 2, discard.posY + discard.height / 2);
        HeadlessMidlet.waitMode(0);
        assertEquals(900, GameConfig.getMoney());
    }

    @Test
    public void g_theTopBarCentresTheViewOnTheTownHallAndOpensTheStore() throws Exception {
        ContainerNode top = (ContainerNode) Assets.getTopBar();
        Button stars = (Button) top.children[8];
        Button level = (Button) top.children[1];
        assertEquals(-110, stars.alignment);
        assertEquals(19, level.alignment);
        final Actor hall = LevelGrid.unitAt(44, 28);
        HeadlessMidlet.tap(stars.posX + stars.getWidth() / 2, stars.posY + stars.height / 2);
        assertTrue("centred on the town hall", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                Camera view = GameConfig.getView();
                // Centring puts the view on the hall's middle, taking getWidth and getHeight in 32
                // px tiles: a 4-tile-wide hall adds 4 * 16 = 64 px, half its 128 px.
                return view.getX() == hall.getX() + hall.getWidth() * 16 && view.getY() == hall.getY() + hall.getHeight() * 16;
            }
        }));
        HeadlessMidlet.tap(level.posX + level.getWidth() / 2, level.posY + level.height / 2);
        // The level button opens the store, engine state 25.
        HeadlessMidlet.waitEngine(25);
        HeadlessMidlet.press(SOFT_RIGHT);              // the store's Back
        HeadlessMidlet.waitEngine(2);
        // The left soft key, "Menu", opens the game menu (engine state 16, scene screen 5).
        HeadlessMidlet.press(SOFT_LEFT);
        assertTrue("game menu", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return Input.currentScreen == 5 && HeadlessMidlet.menu() != null;
            }
        }, 10000));
        HeadlessMidlet.press(SOFT_RIGHT);
        assertTrue("back on the map", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                // The map is scene screen 15 with engine state 2.
                return Input.currentScreen == 15 && GameEngine.getState() == 2;
            }
        }, 10000));
    }

    @Test
    public void h_theNumberFontDrawsEachDigitInItsOwnShape() throws Exception {
        // Ten 8 by 12 px digit glyphs side by side fill an 80 by 12 image; the white background
        // marks pixels the font left alone.
        final int[] pixels = new int[80 * 12];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(80, 12);
                Graphics g = image.getGraphics();
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 80, 12);
                Screen.getCanvas().bind(g);
                // The encoder returns the drawn width: 10 digits * 8 px = 80.
                assertEquals(80, Assets2.getEncoder().encodeWithRadix(1234567890, 0, 0, Graphics.TOP | Graphics.LEFT));
                image.getRGB(pixels, 0, 80, 0, 0, 80, 12);
            }
        });
        String[] cells = new String[10];
        for (int c = 0; c < 10; c++) {
            StringBuffer cell = new StringBuffer();
            for (int i = 0; i < 8 * 12; i++) {
                // Cell c covers columns c * 8 to c * 8 + 7, with i as row i / 8 and column i % 8:
                // for c = 2 and i = 10 the pixel index is 1 * 80 + 16 + 2 = 98. Any non-white
                // pixel counts as ink.
                cell.append((pixels[i / 8 * 80 + c * 8 + i % 8] & 0xFFFFFF) == 0xFFFFFF ? '.' : '#');
            }
            cells[c] = cell.toString();
            assertTrue("ink in glyph " + c, cells[c].indexOf('#') >= 0);
            // Comparing each cell with every earlier one proves all ten glyphs differ pairwise.
            for (int d = 0; d < c; d++) {
                assertTrue("glyphs " + d + " and " + c + " differ", !cells[c].equals(cells[d]));
            }
        }
    }

    @Test
    public void i_theViewIsAtItsTargetOnlyOnceItHasReachedIt() throws Exception {
        Camera view = new Camera();
        Actor anchor = Actor.obtain((byte) 1);
        // The anchor is at (1600, 1280) and the view starts 320 px left of and above it.
        anchor.setPosition(50 * 32, 40 * 32);
        view.setTarget(anchor);
        view.setPosition(40 * 32, 30 * 32);
        assertTrue("still on its way", !view.isAtTarget());
        // One advance with zero time brings this view onto its target, and only then does
        // isAtTarget hold.
        view.advance(0, false);
        assertTrue("there", view.isAtTarget());
    }

    @Test
    public void i_aMinorFrameKeepsItsParticleEmitterAndDrawsIt() throws Exception {
        // A minor frame (byte coordinates) with one opcode 10 command: an emitter of two particles
        // drawn with sprite 196999.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 0});
        out.writeShort(1);
        out.writeByte(10);
        out.writeShort(1);
        out.writeInt(196999);
        out.write(new byte[] {0, 0, 4, 4});
        out.write(new byte[] {0, 1, 0, 0, 0});
        out.writeShort(0);
        out.writeShort(2);
        short[] motion = {0, 0, 0, 0, 0, 90, 10, 50, 50, 0, 100};
        for (int i = 0; i < motion.length; i++) {
            out.writeShort(motion[i]);
        }
        out.writeInt(500);
        out.writeInt(1000);
        out.writeInt(0);
        out.writeInt(0);
        final byte[] data = bytes.toByteArray();
        // Loads and draws on the game thread into a 40 by 40 image; the test passes when loading
        // and both draws, at times 0 and 100, throw nothing.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                Screen.getCanvas().bind(Image.createImage(40, 40).getGraphics());
                FrameGroup frame = new FrameGroup(true, new Sprite(196999).getModel());
                frame.load(DataBuffer.wrap(data, 0, data.length), true, false);
                frame.draw(10, 10, 0);
                frame.draw(10, 10, 100);
            }
        });
    }

    @Test
    public void j_aRoadTileWithARoadOnlyAboveTakesItsShapeFromThatRoad() throws Exception {
        final int[] drawn = new int[1];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                Frame[][] grid = LevelGrid.tileGrid;
                // The real grid is restored in finally, so the 3 by 3 test grid never leaks into
                // later tests or the running city.
                try {
                    Screen.getCanvas().bind(Image.createImage(40, 40).getGraphics());
                    Sprite wall = new Sprite(196858);
                    LevelGrid.tileGrid = new Frame[3][3];
                    // Neighbours up, down and on two diagonals (51); only the one above is a
                    // road, itself with roads on its left and right (42).
                    Frame road = Frame.obtain(wall);
                    road.setOpcode((byte) 1);
                    road.addFlags(51);
                    Frame above = Frame.obtain(wall);
                    above.setOpcode((byte) 1);
                    above.addFlags(42);
                    LevelGrid.tileGrid[1][1] = road;
                    // The grid is indexed [x][y], so [1][0] is the tile above [1][1].
                    LevelGrid.tileGrid[1][0] = above;
                    road.apply(0, 0, 1, 1, false);
                    // Both tiles share the wall sprite; the frame it shows after apply is taken as
                    // the shape chosen for the road.
                    drawn[0] = wall.getFrame();
                } finally {
                    LevelGrid.tileGrid = grid;
                }
            }
        });
        assertEquals(48, drawn[0]);
    }

    /** The five bar buttons stand across the screen with a gap before, between and after them. */
    @Test
    public void i_theBarButtonsStandInEqualGapsAcrossTheScreen() throws Exception {
        Widget[] bar = { Assets.getFirstPanel(), Assets.getThirdPanel(), Assets.getSecondPanel(),
                Assets.getFourthPanel(), Assets.getFifthPanel() };
        int w = Assets.loadImage(196658).getWidth();
        // The gap is the space between the first two buttons, each as wide as image 196658.
        int gap = bar[1].posX - bar[0].posX - w;
        assertEquals("the first gap", gap, bar[0].posX);
        // Example: a 240 px screen with 40 px buttons leaves 40 px for six gaps, 6 each with 4
        // over, so the last gap is 10 and differs by 4.
        int right = Screen.getWidth() - (bar[4].posX + w);
        // The gap is rounded towards zero, so the last one takes the remainder of up to 5 px.
        assertTrue("the last gap " + right + ", the others " + gap, Math.abs(right - gap) < 6);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean waitFor(HeadlessMidlet.Condition condition) throws Exception {
        // Every helper wait gives up after 5 s and returns false, so the calling assertion names
        // what failed.
        return HeadlessMidlet.waitFor(condition, 5000);
    }

    private static void openShop() throws Exception {
        HeadlessMidlet.tapBarButton(Assets.getFirstPanel());
        HeadlessMidlet.waitEngine(29);
        // The 200 ms pause lets the shop finish opening before its arrows are hit-tested.
        Thread.sleep(200);
    }

    /** Taps a shop arrow (1 right, 2 left, 3 up, 4 down), found by the shop's own hit test. */
    private static void tapArrow(int arrow) throws Exception {
        int item = ItemGridScreen.getSelectedItemIndex();
        // Scans the screen on a 2 px grid and taps 8 px right of and below the first point the
        // shop reports as this arrow, then waits for the selection to move; no match throws.
        for (int y = 0; y < Screen.getHeight(); y += 2) {
            for (int x = 0; x < Screen.getWidth(); x += 2) {
                if (Assets.hitTestArrow(x, y) == arrow) {
                    HeadlessMidlet.tap(x + 8, y + 8);
                    final int before = item;
                    assertTrue("arrow " + arrow, waitFor(new HeadlessMidlet.Condition() {
                        public boolean holds() {
                            return ItemGridScreen.getSelectedItemIndex() != before;
                        }
                    }));
                    return;
                }
            }
        }
        throw new AssertionError("no arrow " + arrow);
    }

    /** Opens the shop, buys its first building and returns it, held for placing. */
    private static Actor buyFirstItem() throws Exception {
        openShop();
        assertEquals(0, ItemGridScreen.getSelectedItemIndex());
        HeadlessMidlet.tapShopOk();
        HeadlessMidlet.waitEngine(2);
        // After OK the engine returns to the map (2) and the map enters mode 2, placing; the held
        // building comes from StateController's private baseController.
        HeadlessMidlet.waitMode(2);
        BaseController placing = (BaseController) HeadlessMidlet.staticField(StateController.class, "baseController");
        Actor building = placing.getSelectedUnit();
        assertNotNull(building);
        return building;
    }

    /** Drags the held 2x2 building so that its top left cell is (tx, ty). */
    private static void moveTo(final Actor building, final int tx, final int ty) throws Exception {
        Camera view = GameConfig.getView();
        // Grabs the building 32 px into its 64 px square, its centre, and drops it on the centre
        // of a 2x2 at (tx, ty): tile 47 gives 47 * 32 + 32 = 1536 map pixels, converted by the
        // view.
        int x = view.toScreenX(building.getX()) + 32;
        int y = view.toScreenY(building.getY()) + 32;
        HeadlessMidlet.drag(x, y, view.toScreenX(tx * 32 + 32), view.toScreenY(ty * 32 + 32));
        assertTrue("moved to " + tx + "," + ty, waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return building.getCellX() == tx && building.getCellY() == ty;
            }
        }));
    }
}
