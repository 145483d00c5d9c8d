import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 16, 12, 11 and 17 in one new city, played by taps and keys after the tutorial: swapping
 * stars for coins when the coins run short, a business and a shop built, finished at once and
 * tapped, a building sold and a road taken up, and a plot of land bought at a sign. The town hall
 * stands on tiles 43..46 x 28..29 with a road at column 46 below it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityTradeTest {

    /**
     * Key code pressed at the end of job 11 to leave the sale mode and return to mode 0.
     */
    private static final int SOFT_LEFT = -6;

    /** The business (2x2, top left) and the shop (1x1) beside the road, in the shop's reach. */
    private static final int BX = 44;
    /**
     * The tests share these tiles in method-name order: test a buys the plots, test b builds on
     * them, and test c sells the shop at SX, SY.
     */
    private static final int BY = 30;
    private static final int SX = 45;
    private static final int SY = 32;

    /**
     * One city serves the whole class, and each test starts from the state the one before it left.
     * That is why the methods run in name order.
     */
    @BeforeClass
    public static void newCityAfterTheTutorial() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
        // The screen is read once here. fadeMode 0 is taken as the end of the fade-in, and the
        // wait allows up to 20 s.
        final Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
        assertTrue("faded in", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) HeadlessMidlet.field(scene, "fadeMode")).intValue() == 0;
            }
        }, 20000));
        // The tutorial is its own job: the city starts where it ends (step 30, every bar on).
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // Runs on the game thread so the state change does not race the game loop.
                LevelFlow.setState((byte) 30, true);
            }
        });
        // Gives the loop a few frames to apply the new state before the first tap.
        Thread.sleep(300);
    }

    /** Job 16: plots bought until the coins run short; two stars are swapped for 2000 coins. */
    @Test
    public void a_starsAreSwappedForCoinsWhenTheCoinsRunShort() throws Exception {
        HeadlessMidlet.tapBarButton(Assets.getThirdPanel());
        HeadlessMidlet.waitMode(4);
        // These are the four tiles of the 2x2 business and the one tile of the shop.
        int[][] plots = { { BX, BY }, { BX + 1, BY }, { BX, BY + 1 }, { BX + 1, BY + 1 }, { SX, SY } };
        for (int i = 0; i < plots.length; i++) {
            HeadlessMidlet.tapTile(plots[i][0], plots[i][1]);
            // Each plot costs 1000, so 4000, 3000, 2000, 1000 and then 0 coins are left after the
            // five plots.
            waitMoney(4000 - 1000 * i);
        }
        // A sixth plot, tapped with no coins left.
        HeadlessMidlet.tapTile(47, 30);
        HeadlessMidlet.waitMode(8);
        // data holds the shortfall: a 1000 plot against 0 coins.
        assertEquals("the coins missing", 1000, StateController.data);
        // Command 3 is the swap button, and its tag is the number of stars it takes.
        Button buy = button(listMenu(), 3);
        assertEquals("stars offered", 2, buy.tag);
        tapWidget(buy);
        // The swap credits 2000 coins but does not go on to buy the plot, so the money ends at
        // 2000 rather than 1000.
        waitMoney(2000);
        HeadlessMidlet.waitMode(0);
        // Two stars were spent, so five remain minus two.
        assertEquals(3, GameConfig.getStars());
        assertNull("the plot was not bought", LevelGrid.tileGrid[47][30]);
    }

    /**
     * Job 12: a business and a shop are built and finished at once from their dialog; the shop's
     * dialog shows its takings from the working business in its reach, and a tap collects them.
     */
    @Test
    public void b_buildingsAreFinishedAtOnceAndAShopsTakingsAreCollected() throws Exception {
        int start = GameConfig.getMoney();
        final Actor business = buyAndPlace(BX, BY, false);
        finishNow(business);
        // Buying and finishing the business together cost 100 here, and the shop adds 50 more.
        assertEquals(start - 100, GameConfig.getMoney());
        assertNotNull("waits for a contract", business.findAction(138));
        final Actor shop = buyAndPlace(SX, SY, true);
        finishNow(shop);
        assertEquals(start - 150, GameConfig.getMoney());
        assertTrue("sells", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return shop.findAction(108) != null;
            }
        }));

        // The business starts the cheapest contract, so its residents go shopping.
        HeadlessMidlet.tapTile(BX, BY);
        // The business's dialog. FIRE takes its first entry, which is the cheapest contract.
        HeadlessMidlet.waitEngine(28);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitEngine(2);
        assertNotNull(business.findAction(111));
        int money = GameConfig.getMoney();
        // Computed after the contract starts and before the shop is tapped, because the dialog and
        // the later collection must both show this amount.
        int takings = shop.getEffectiveValue() * StageScreen.getLevelCost(business);

        HeadlessMidlet.tapTile(SX, SY);
        // target stays non-null while the shop's dialog is open.
        Object clicks = HeadlessMidlet.staticField(StateController.class, "clickController");
        assertTrue("the shop's dialog", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return HeadlessMidlet.field(clicks, "target") != null;
            }
        }));
        assertEquals("its takings", takings, firstIcon((Widget) HeadlessMidlet.field(clicks, "target")).value);
        HeadlessMidlet.tap(170, 140);
        assertTrue("closed", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return HeadlessMidlet.field(clicks, "target") == null;
            }
        }));

        // Its selling time is made to pass at once, as the clock would: it is ready to collect.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                TimedAction selling = shop.findAction(108);
                // Set on the game thread so a tick cannot run halfway through the change.
                selling.setElapsed(selling.getDuration());
            }
        });
        assertTrue("ready", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return shop.findAction(113) != null;
            }
        }));
        HeadlessMidlet.tapTile(SX, SY);
        // Collecting adds exactly the takings the dialog showed.
        waitMoney(money + takings);
        // Collecting starts the selling action again.
        assertNotNull("sells again", shop.findAction(108));
    }

    /** Job 11: the shop is sold for 80% of its price; a plot and a road tile are taken up. */
    @Test
    public void c_aBuildingIsSoldFor80PercentAndARoadIsTakenUp() throws Exception {
        Actor shop = LevelGrid.unitAt(SX, SY);
        assertEquals(2, shop.getLevel());
        int money = GameConfig.getMoney();
        HeadlessMidlet.tapBarButton(Assets.getFourthPanel());
        HeadlessMidlet.waitMode(5);
        HeadlessMidlet.tapTile(SX, SY);
        assertTrue("the sale dialog", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return HeadlessMidlet.field(HeadlessMidlet.staticField(StateController.class, "inputController"), "selectedUnit") != null;
            }
        }));
        // Multiplying before dividing keeps integer precision. With a capacity of 50, 50 * 80 /
        // 100 = 40.
        int price = shop.getCapacity() * 80 / 100;
        assertEquals(40, price);
        // Child 7 of the sale panel is the price icon.
        assertEquals(price, ((Icon) ((ContainerNode) Assets.getSelectedSlotScreen()).children[7]).value);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        waitMoney(money + price);
        assertFalse(shop.isActive());
        assertNull(LevelGrid.unitAt(SX, SY));
        // Opcode 2 is what placeFactory lays, and opcode 1 is what placeRoad lays.
        assertEquals("its plot stays", 2, LevelGrid.tileGrid[SX][SY].getOpcode());

        // Its plot is taken up and paid back; the road beside it is taken up, which cuts the
        // road below it off the town hall.
        HeadlessMidlet.tapTile(SX, SY);
        // The plot is paid back at the 1000 it cost in job 16.
        waitMoney(money + price + 1000);
        assertNull(LevelGrid.tileGrid[SX][SY]);
        assertEquals(1, LevelGrid.tileGrid[46][32].getOpcode());
        HeadlessMidlet.tapTile(46, 32);
        assertTrue("road taken up", waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return LevelGrid.tileGrid[46][32] == null;
            }
        }));
        // Index -1 marks the road below as no longer linked to the hall.
        assertEquals(-1, LevelGrid.tileGrid[46][33].getIndex());
        // Taking up a road pays nothing back.
        assertEquals(money + price + 1000, GameConfig.getMoney());
        HeadlessMidlet.press(SOFT_LEFT);
        HeadlessMidlet.waitMode(0);
    }

    /**
     * Job 17: a sign of the second group of four does nothing while the first group is not all
     * bought; a first-group sign offers its land for coins or stars, a payment short of either
     * opens its notice, and with the coins saved up the land is bought.
     */
    @Test
    public void d_landIsBoughtAtASignInGroupsOfFour() throws Exception {
        Actor locked = sign(71);   // region 47, tile (36, 44)
        Actor open = sign(67);     // region 43, tile (36, 32)
        bringIntoView(locked);
        tapActor(locked);
        // There is no state to wait for when nothing happens, so a fixed pause stands in before
        // checking that no mode opened.
        Thread.sleep(500);
        assertEquals("a later group is closed", 0, StateController.getCurrentState());

        bringIntoView(open);
        tapActor(open);
        HeadlessMidlet.waitMode(9);
        tapWidget(button(landDialog(), 32));   // coins
        HeadlessMidlet.waitMode(8);
        // The land costs 4000000 coins, and data holds how much is missing.
        assertEquals("the coins missing", 4000000 - GameConfig.getMoney(), StateController.data);
        // Command 7 closes the notice without paying.
        tapWidget(button(listMenu(), 7));
        HeadlessMidlet.waitMode(0);

        tapActor(open);
        HeadlessMidlet.waitMode(9);
        tapWidget(button(landDialog(), 31));   // stars
        // Mode 16 is the notice for too few stars. Mode 8 is the one for coins.
        HeadlessMidlet.waitMode(16);
        tapWidget(button(listMenu(), 7));
        HeadlessMidlet.waitMode(0);

        // The coins are saved up, as a long-running city would.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // Added on the game thread for the same reason as the timer change in job 12.
                GameConfig.addMoney(4000000);
            }
        });
        final int money = GameConfig.getMoney();
        tapActor(open);
        HeadlessMidlet.waitMode(9);
        tapWidget(button(landDialog(), 32));
        waitMoney(money - 4000000);
        HeadlessMidlet.waitMode(0);
        assertTrue(Permissions.isSet(43));
        assertFalse("the sign is gone", open.isActive());
        assertFalse("open to build on", LevelGrid.isWalkable(36, 32));
        // isUnlockable reports true for a region whose group is still closed. GameModelTest shows
        // 44..47 turning false only once all four of 40..43 are set.
        assertTrue("the next group waits for the rest of the first", Permissions.isUnlockable(47));
    }

    /**
     * A building's dialog closes when its countdown ends: on the step that reaches the end
     * exactly, and at once when the dialog opens with no time left.
     */
    @Test
    public void e_aDialogClosesWhenItsCountdownReachesItsEnd() throws Exception {
        final int[] result = new int[3];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // Built with 0 ms elapsed of 2000. A tick whose getTileX is 7 is the closing
                // result.
                DialogScreen dialog = Assets.buildDetailScreen("", 0, 2000, 10);
                result[0] = dialog.tick(1000).getTileX();
                // 1000 + 1000 lands on 2000 exactly, so the end check must count equality as the
                // end.
                result[1] = dialog.tick(1000).getTileX();
                // The dialog opens with 2000 of 2000 already elapsed, so even a zero-length tick
                // closes it.
                result[2] = Assets.buildDetailScreen("", 2000, 2000, 10).tick(0).getTileX();
            }
        });
        assertTrue("still running", result[0] != 7);
        assertEquals("reached its end", 7, result[1]);
        assertEquals("opened at its end", 7, result[2]);
    }

    /** A countdown measured after the shown one leaves the dialog watching the shown one. */
    @Test
    public void f_aDialogMeasuredAgainWatchesItsShownCountdown() throws Exception {
        final int[] result = new int[1];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                DialogScreen dialog = Assets.buildDetailScreen("", 0, 1000, 10);
                // A longer countdown measured after the shown one must not replace the 1000 ms one
                // the dialog watches.
                dialog.measureStatsRow(0, 60000);
                result[0] = dialog.tick(1000).getTileX();
            }
        });
        assertEquals(7, result[0]);
    }

    // ---------------------------------------------------------------- helpers

    private static boolean waitFor(HeadlessMidlet.Condition condition) throws Exception {
        // A 5 s limit for every wait in this class.
        return HeadlessMidlet.waitFor(condition, 5000);
    }

    private static void waitMoney(final int money) throws Exception {
        assertTrue("coins " + money + ", are " + GameConfig.getMoney(), waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                // Exact equality, so a payment that overshoots or falls short never matches.
                return GameConfig.getMoney() == money;
            }
        }));
    }

    private static Widget listMenu() throws Exception {
        return (Widget) HeadlessMidlet.staticField(StateController.class, "listMenu");
    }

    private static Widget landDialog() throws Exception {
        return (Widget) HeadlessMidlet.field(HeadlessMidlet.staticField(StateController.class, "permissions"), "scene");
    }

    /** The button of a panel (searched through its containers) that reports the command. */
    private static Button button(Widget panel, int command) {
        // alignment holds the button's command. The search is depth-first and the first match
        // wins.
        if (panel instanceof Button && ((Button) panel).alignment == command) {
            return (Button) panel;
        }
        if (panel instanceof ContainerNode) {
            ContainerNode node = (ContainerNode) panel;
            for (int i = 0; i < node.childCount; i++) {
                Button b = button(node.children[i], command);
                if (b != null) {
                    return b;
                }
            }
        }
        // Reached only when nothing matched. A panel with no match returns null, which tapWidget
        // then rejects.
        if (panel == null) {
            throw new AssertionError("no panel");
        }
        return null;
    }

    /**
     * Looks one level deep only and returns the first Icon child.
     */
    private static Icon firstIcon(Widget panel) {
        ContainerNode node = (ContainerNode) panel;
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof Icon) {
                return (Icon) node.children[i];
            }
        }
        throw new AssertionError("no amount");
    }

    private static void tapWidget(Widget w) throws InterruptedException {
        assertNotNull(w);
        // Taps the centre of the widget.
        HeadlessMidlet.tap(w.posX + w.getWidth() / 2, w.posY + w.height / 2);
    }

    /** Taps a top-bar button where no building lies under it, so the tap is the button's alone. */
    private static void tapClear(Widget w) throws InterruptedException {
        Camera view = GameConfig.getView();
        for (int y = w.posY + 1; y < w.posY + w.height; y++) {
            for (int x = Math.max(0, w.posX + 1); x < w.posX + w.getWidth(); x++) {
                Actor under = LevelGrid.unitAt(view.toTileX(x, 32), view.toTileY(y, 32));
                if (under == null || !under.isActive()) {
                    HeadlessMidlet.tap(x, y);
                    return;
                }
            }
        }
        throw new AssertionError("no clear point");
    }

    private static void tapActor(Actor a) throws InterruptedException {
        Camera view = GameConfig.getView();
        HeadlessMidlet.tap(view.toScreenX(a.getX()), view.toScreenY(a.getY()));
    }

    /** Drags the city until the point is near the middle of the map area. */
    private static void bringIntoView(Actor a) throws Exception {
        final Camera view = GameConfig.getView();
        for (int i = 0; i < 12; i++) {
            // Screen point 88, 90 is taken as the middle of the map area, with a tolerance of 40 x
            // 30.
            int dx = view.toScreenX(a.getX()) - 88;
            int dy = view.toScreenY(a.getY()) - 90;
            if (Math.abs(dx) < 40 && Math.abs(dy) < 30) {
                return;
            }
            // Each drag is clamped to 70 x 50. A point 200 px to the right takes four drags: 200,
            // 130, 60, then -10.
            dx = Math.max(-70, Math.min(70, dx));
            dy = Math.max(-50, Math.min(50, dy));
            final float x = view.getX();
            final float y = view.getY();
            HeadlessMidlet.drag(88, 90, 88 - dx, 90 - dy);
            // The wait's result is ignored. The pause after it lets the camera settle before
            // measuring again.
            waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return view.getX() != x || view.getY() != y;
                }
            });
            Thread.sleep(300);
        }
        throw new AssertionError("not brought into view");
    }

    private static Actor sign(int parent) throws Exception {
        // The Game is held in GameEngine's static field "battle". The parent number is a sprite id
        // in it.
        Game game = (Game) HeadlessMidlet.staticField(GameEngine.class, "battle");
        Actor a = game.getSprite(parent);
        assertNotNull("sign " + parent, a);
        return a;
    }

    /**
     * Taps a plot, which opens the shop for it, buys the first business or (shop set) the first
     * shop, and sets it down there. The building is returned under construction.
     */
    private static Actor buyAndPlace(int tx, int ty, boolean shop) throws Exception {
        HeadlessMidlet.tapTile(tx, ty);
        // Engine state 29 is the shop, opened by tapping an empty plot.
        HeadlessMidlet.waitEngine(29);
        Thread.sleep(200);
        if (shop) {
            // Group 1 holds the shops. Its first item is index 17, while the first business is
            // index 0.
            tapGroup(1);
        }
        assertEquals(shop ? 17 : 0, ItemGridScreen.getSelectedItemIndex());
        HeadlessMidlet.tapShopOk();
        HeadlessMidlet.waitEngine(2);
        HeadlessMidlet.waitMode(2);
        // In mode 2, FIRE sets the building down at the tapped plot.
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitMode(0);
        Actor building = LevelGrid.unitAt(tx, ty);
        assertNotNull(building);
        // State 3 means under construction. finishNow expects state 1 once it is paid for.
        assertEquals("under construction", 3, building.getState());
        return building;
    }

    /** Taps the icon of a group of the shop, where the shop's own hit test finds it. */
    private static void tapGroup(final int group) throws Exception {
        Sprite icon = (Sprite) HeadlessMidlet.staticField(ItemGridScreen.class, "itemIcon");
        int x = ((Integer) HeadlessMidlet.staticField(ItemGridScreen.class, "iconStartX")).intValue();
        int y = ((Integer) HeadlessMidlet.staticField(ItemGridScreen.class, "iconStartY")).intValue();
        // When paused, the groups stand in a column offset by the selector's width. Otherwise they
        // stand in a row.
        if (GameEngine.isPaused()) {
            Sprite selector = (Sprite) HeadlessMidlet.staticField(ItemGridScreen.class, "selectorIcon");
            x += selector.getWidth() - icon.getWidth();
            y += group * (((Integer) HeadlessMidlet.staticField(ItemGridScreen.class, "cellHeight")).intValue()
                    + ((Integer) HeadlessMidlet.staticField(ItemGridScreen.class, "cellGap")).intValue());
        } else {
            x += group * ((Integer) HeadlessMidlet.staticField(ItemGridScreen.class, "cellWidth")).intValue();
        }
        // Subtracting the sprite's offsets and adding half its size hits the centre of the icon.
        HeadlessMidlet.tap(x - icon.getOffsetX() + icon.getWidth() / 2, y - icon.getOffsetY() + icon.getHeight() / 2);
        assertTrue("group " + group, waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) HeadlessMidlet.staticField(ItemGridScreen.class, "selectedIndex")).intValue() == group;
            }
        }));
    }

    /** Taps a building under construction and pays in its dialog to finish it now. */
    private static void finishNow(final Actor building) throws Exception {
        Camera view = GameConfig.getView();
        // Adding 16 lands inside the building's top-left 32-px tile.
        HeadlessMidlet.tap(view.toScreenX(building.getX()) + 16, view.toScreenY(building.getY()) + 16);
        HeadlessMidlet.waitMode(6);
        int money = GameConfig.getMoney();
        int price = building.getScore();
        // More than 2000 ms are left, while the wait below is only 1000 ms. State 1 can therefore
        // only come from paying.
        assertTrue("time left", building.getRemaining() > 2000);
        // Command 4 is the finish-now button in the building's dialog.
        tapWidget(button((Widget) HeadlessMidlet.field(HeadlessMidlet.staticField(StateController.class, "dialogScreen"), "panel"), 4));
        HeadlessMidlet.waitMode(0);
        assertTrue("finished at once", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return building.getState() == 1;
            }
        }, 1000));
        assertEquals(money - price, GameConfig.getMoney());
    }
}
