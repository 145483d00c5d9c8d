import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 13, 14, 15 and 18 in one city, driven by taps and keys: contracts on a bought building,
 * a reached goal collected from the goals list, the city-value screen, and the level summary.
 * The tests build on each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityProgressTest {

    /** The plots bought for the building; (44, 30) is its top left tile, next to the road. */
    private static final int X = 44;
    private static final int Y = 30;

    @BeforeClass
    public static void cityWithABusiness() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
        // Taps reach the map once the scene has faded in.
        assertTrue("faded in", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
                return ((Integer) HeadlessMidlet.field(scene, "target")).intValue() < 0
                        && ((Integer) HeadlessMidlet.field(scene, "fadeMode")).intValue() == 0;
            }
        }, 10000));
        // The tutorial is not under test here: the city starts where it ends.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                LevelFlow.setState((byte) 30, true);
            }
        });
        HeadlessMidlet.waitEngine(2);
        // Plots button on, four plots, plots button off.
        command(12);
        assertEquals(4, StateController.getCurrentState());
        tapCell(X, Y);
        tapCell(X + 1, Y);
        tapCell(X, Y + 1);
        tapCell(X + 1, Y + 1);
        command(13);
        // Starting money 5000 less four plots at 1000 each leaves 1000.
        assertEquals(5000 - 4 * 1000, GameConfig.getMoney());
        // A tap on an empty plot opens the shop for it; its first item is a business.
        tapCell(X, Y);
        HeadlessMidlet.waitEngine(29);
        HeadlessMidlet.tapShopOk();
        assertTrue("placing", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return StateController.getCurrentState() == 2;
            }
        }, 5000));
        // FIRE confirms the placement; construction then starts.
        HeadlessMidlet.pressAction(Canvas.FIRE);
        // Built after its 5 seconds: it waits for a contract.
        assertTrue("built", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return building() != null && building().findAction(138) != null;
            }
        }, 20000));
    }

    /** Job 13: pick the third contract, pay it, let its hour pass, collect its coins and XP. */
    @Test
    public void a_aContractIsPaidRunsAndPaysOut() throws Exception {
        Actor business = building();
        int money = GameConfig.getMoney();
        int xp = GameConfig.getSliderValue();
        tapCell(X, Y);
        HeadlessMidlet.waitEngine(28);
        // Each tap on the right arrow moves the selection one contract on, so two taps from the
        // first contract reach index 2.
        tap(HeadlessMidlet.staticInt(Assets.class, "topArrowRightX") - 4, HeadlessMidlet.staticInt(Assets.class, "topArrowY"));
        tap(HeadlessMidlet.staticInt(Assets.class, "topArrowRightX") - 4, HeadlessMidlet.staticInt(Assets.class, "topArrowY"));
        assertEquals(2, StageScreen.getSelectedIndex());
        tapStartButton();
        HeadlessMidlet.waitEngine(2);

        int cost = StageScreen.computeCost(2, business.getLinkId());
        assertEquals(money - cost, GameConfig.getMoney());
        TimedAction contract = business.findAction(111);
        assertNotNull(contract);
        // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
        assertEquals(60 * 60 * 1000, contract.getDuration());
        // Once a contract is signed, the waiting action 138 is gone or finished.
        assertTrue(business.findAction(138) == null || business.findAction(138).isFinished());

        passContractTime();
        int yield = StageScreen.getYield(business);
        tapCell(X, Y);
        assertTrue("collected", waitIdle());
        // The cost is paid at signing and the yield is added at collection, so the net change is
        // yield minus cost.
        assertEquals(money - cost + yield, GameConfig.getMoney());
        // The contract's XP (7 for this one), not the building's residents (3).
        assertEquals(xp + 7, GameConfig.getSliderValue());
    }

    /** Job 14: a second contract reaches goal 5; the "!" shows, and the goal pays out. */
    @Test
    public void b_aReachedGoalIsShownAndCollected() throws Exception {
        assertFalse(UpgradeScreen.hasGoalToCollect());
        runContract(0);
        assertTrue("goal 5 reached", UpgradeScreen.hasGoalToCollect());
        assertTrue("hint", Assets.hasTooltip());

        int money = GameConfig.getMoney();
        // The fifth panel opens the goals list, where goal 5 should be first in the queue.
        tapWidget(Assets.getFifthPanel());
        HeadlessMidlet.waitEngine(26);
        assertEquals(5, ((int[]) HeadlessMidlet.staticField(UpgradeScreen.class, "activeQueue"))[0]);
        collectShownGoal();
        assertEquals(money + reward(5), GameConfig.getMoney());
        assertFalse(UpgradeScreen.hasGoalToCollect());
        HeadlessMidlet.press(-7);
        HeadlessMidlet.waitEngine(2);
        // Once no goal is left to collect, the hint disappears.
        assertFalse(Assets.hasTooltip());
    }

    /** Job 15: the town hall opens the city value: coins, stars, buildings, plots, total. */
    @Test
    public void c_theTownHallShowsTheCityValue() throws Exception {
        Actor hall = GameConfig.getFocusActor().getWorld().getSprite(37);
        // Aims one cell right of and one below the hall's top-left cell, so the tap lands inside
        // the building rather than on its corner.
        tapCell(hall.getCellX() + 1, hall.getCellY() + 1);
        HeadlessMidlet.waitEngine(30);
        Sampler[] bars = (Sampler[]) HeadlessMidlet.staticField(GameClock.class, "bars");
        int[] value = new int[5];
        for (int i = 0; i < 5; i++) {
            value[i] = ((Integer) HeadlessMidlet.field(bars[i], "value")).intValue();
        }
        assertEquals(GameConfig.getMoney(), value[0]);
        assertEquals(GameConfig.getStars() * GameConfig.getUnitValue(), value[1]);
        assertEquals(building().getCapacity(), value[2]);
        // The total is the sum of the first four bars; value[3] (plots) is checked only through
        // this sum.
        assertEquals(value[0] + value[1] + value[2] + value[3], value[4]);
        HeadlessMidlet.press(-6);
        HeadlessMidlet.waitEngine(2);
    }

    /** Job 18: the XP of two long contracts makes level 2, and the summary shows it until OK. */
    @Test
    public void d_aNewLevelOpensTheSummary() throws Exception {
        assertEquals(1, GameConfig.getLevel());
        // Two runs of contract 8 give enough XP for level 2.
        runContract(8);
        runContract(8);
        HeadlessMidlet.waitEngine(27);
        assertEquals(2, GameConfig.getLevel());
        assertEquals(2, HeadlessMidlet.staticInt(Assets.class, "summaryLevel"));
        HeadlessMidlet.press(-6);
        HeadlessMidlet.waitEngine(2);
    }

    /** A contract left uncollected spoils; a tap on the building clears it and offers new ones. */
    @Test
    public void e_aSpoiledContractIsReplaced() throws Exception {
        tapCell(X, Y);
        HeadlessMidlet.waitEngine(28);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitEngine(2);
        passContractTime();
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // The ready action's own time is run out too, which turns the uncollected contract
                // into spoiled (140).
                TimedAction ready = building().findAction(139);
                ready.setElapsed(ready.getDuration());
            }
        });
        assertTrue("spoiled", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return building().findAction(140) != null && GameEngine.hasMenu();
            }
        }, 5000));
        // The first spoiled contract brings a notice; OK closes it.
        HeadlessMidlet.press(-6);
        assertTrue("notice closed", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return !GameEngine.hasMenu();
            }
        }, 5000));
        int money = GameConfig.getMoney();
        tapCell(X, Y);
        HeadlessMidlet.waitEngine(28);
        HeadlessMidlet.press(-6);
        HeadlessMidlet.waitEngine(2);
        // Clearing a spoiled contract costs nothing.
        assertEquals(money, GameConfig.getMoney());
        assertTrue("waits for a contract", waitIdle());
        assertTrue(building().findAction(140) == null || building().findAction(140).isFinished());
    }

    /** The contract card's Start answers a tap on its lower rows as drawn. */
    @Test
    public void f_theStartButtonAnswersOnItsLowerRows() throws Exception {
        tapCell(X, Y);
        HeadlessMidlet.waitEngine(28);
        // Moves the selection back to the first contract, so the card drawn is the one startButton
        // measures.
        while (StageScreen.getSelectedIndex() > 0) {
            tap(HeadlessMidlet.staticInt(Assets.class, "topArrowLeftX") + 4, HeadlessMidlet.staticInt(Assets.class, "topArrowY"));
        }
        int[] button = startButton();
        // Taps 3 px above the button's bottom edge rather than its middle, so a hit area shorter
        // than the drawn button fails here.
        tap(button[0] + button[2] / 2, button[1] + button[3] - 3);
        HeadlessMidlet.waitEngine(2);
        assertNotNull(building().findAction(111));
    }

    /**
     * Job 14: with every goal collected but the first two, the second is collected from the end of
     * the list, and the list goes on showing the first.
     */
    @Test
    public void g_theLastGoalOfTheListIsCollectedAndTheOtherStaysShown() throws Exception {
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                try {
                    int[][] table = (int[][]) HeadlessMidlet.staticField(UpgradeScreen.class, "itemTable");
                    int[] levels = (int[]) HeadlessMidlet.staticField(UpgradeScreen.class, "levels");
                    boolean[] collected = (boolean[]) HeadlessMidlet.staticField(UpgradeScreen.class, "unlockedFlags");
                    // Every level is set to the table's column 3 value, and only the first two
                    // goals stay uncollected, so exactly two goals are left in the list.
                    for (int i = 0; i < table.length; i++) {
                        levels[i] = table[i][3];
                        collected[i] = i >= 2;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        tapWidget(Assets.getFifthPanel());
        HeadlessMidlet.waitEngine(26);
        int[] queue = (int[]) HeadlessMidlet.staticField(UpgradeScreen.class, "activeQueue");
        // Slot 2 being -1 shows that the list holds only those two goals.
        assertEquals(-1, queue[2]);
        tap(HeadlessMidlet.staticInt(Assets.class, "topArrowRightX") - 4, HeadlessMidlet.staticInt(Assets.class, "topArrowY"));
        assertEquals(1, HeadlessMidlet.staticInt(UpgradeScreen.class, "cursor"));
        collectShownGoal();
        // Gives the list time to drop the collected goal before its queue and cursor are read.
        Thread.sleep(300);
        // After collecting from the end, slot 1 is empty and the cursor falls back to 0, the
        // remaining goal.
        assertEquals(-1, queue[1]);
        assertEquals(0, HeadlessMidlet.staticInt(UpgradeScreen.class, "cursor"));
        HeadlessMidlet.press(-7);
        HeadlessMidlet.waitEngine(2);
    }

    // ------------------------------------------------------------------ helpers

    /** Signs contract index on the building, lets its time pass and collects it. */
    private static void runContract(int index) throws Exception {
        tapCell(X, Y);
        HeadlessMidlet.waitEngine(28);
        // Moves the selection toward index from either side; FIRE then signs the selected
        // contract.
        while (StageScreen.getSelectedIndex() < index) {
            tap(HeadlessMidlet.staticInt(Assets.class, "topArrowRightX") - 4, HeadlessMidlet.staticInt(Assets.class, "topArrowY"));
        }
        while (StageScreen.getSelectedIndex() > index) {
            tap(HeadlessMidlet.staticInt(Assets.class, "topArrowLeftX") + 4, HeadlessMidlet.staticInt(Assets.class, "topArrowY"));
        }
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitEngine(2);
        assertNotNull(building().findAction(111));
        passContractTime();
        tapCell(X, Y);
        assertTrue("collected", waitIdle());
    }

    /** Taps the goal the list shows, waits for its reward page and collects it. */
    private static void collectShownGoal() throws Exception {
        tap(Screen.getWidth() / 2, Screen.getHeight() / 2);
        assertTrue("reward page", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return UpgradeScreen.getState() == 1;
            }
        }, 3000));
        HeadlessMidlet.press(-7);
        assertTrue("collected", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return UpgradeScreen.getState() == 0;
            }
        }, 3000));
    }

    /** Taps the middle of the contract card's Start. */
    private static void tapStartButton() throws Exception {
        int[] button = startButton();
        tap(button[0] + button[2] / 2, button[1] + button[3] / 2);
    }

    /**
     * The contract card's Start {left, top, width, height} where StageScreen.paintScreen draws it:
     * the panel 20 px below centre, the button 5 px above the badge strip.
     */
    private static int[] startButton() throws Exception {
        int panelWidth = HeadlessMidlet.staticInt(StageScreen.class, "panelWidth");
        int panelHeight = HeadlessMidlet.staticInt(StageScreen.class, "panelHeight");
        int buttonWidth = HeadlessMidlet.staticInt(StageScreen.class, "titleWidth");
        // The button is as tall as the taller of the body font line and the footer sprite.
        int buttonHeight = Math.max(DCmDollars.getBodyStyle().getHeight(),
                ((Sprite) HeadlessMidlet.staticField(StageScreen.class, "footerPanel")).getHeight());
        // The panel is centred vertically and then shifted 20 px down; with a 320 px screen and a
        // 200 px panel, panelY = (320 - 200) / 2 + 20 = 80.
        int panelY = (Screen.getHeight() - panelHeight) / 2 + 20;
        // Counts up from the panel's bottom edge: the footer offset, the badge strip's inner
        // height, a 5 px gap, then the button's own height.
        int top = panelY + panelHeight - HeadlessMidlet.staticInt(StageScreen.class, "footerOffset")
                - HeadlessMidlet.staticInt(StageScreen.class, "panelInnerHeight") - 5 - buttonHeight;
        int left = (Screen.getWidth() - panelWidth) / 2 + panelWidth / 2 - buttonWidth / 2;
        // If the derived rectangle leaves the panel, the layout in paintScreen has changed and
        // every tap on Start would miss.
        assertTrue("the button inside the panel", panelY <= top && top + buttonHeight <= panelY + panelHeight);
        return new int[] { left, top, buttonWidth, buttonHeight };
    }

    /** The contract's time is made to pass at once, as the clock would; it turns collectable. */
    private static void passContractTime() throws Exception {
        // Contract state is changed on the game thread so the engine never sees it change halfway
        // through a frame.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                TimedAction contract = building().findAction(111);
                contract.setElapsed(contract.getDuration());
            }
        });
        // The contract counts as collectable only once action 139 exists and has not finished.
        assertTrue("ready", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                TimedAction ready = building().findAction(139);
                return ready != null && !ready.isFinished();
            }
        }, 5000));
    }

    /** After a collection the building waits for its next contract. */
    private static boolean waitIdle() throws Exception {
        return HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                TimedAction waiting = building().findAction(138);
                return waiting != null && !waiting.isFinished();
            }
        }, 5000);
    }

    private static Actor building() {
        // Null until the level grid exists, which the built condition during setup relies on;
        // cells are indexed [x][y].
        return LevelGrid.unitGrid == null ? null : LevelGrid.unitGrid[X][Y];
    }

    private static int reward(int goal) throws Exception {
        int[][] table = (int[][]) HeadlessMidlet.staticField(UpgradeScreen.class, "itemTable");
        for (int i = 0; i < table.length; i++) {
            // Column 0 holds the goal number and column 5 its reward.
            if (table[i][0] == goal) {
                return table[i][5];
            }
        }
        // A goal missing from the table fails the test instead of returning a zero reward.
        throw new AssertionError("goal " + goal);
    }

    /** What a bottom-bar button does: the engine's command. */
    private static void command(final int id) throws Exception {
        final GameEngine engine = (GameEngine) HeadlessMidlet.staticField(BuffManager.class, "target");
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                engine.handleCommand(id);
            }
        });
        // Gives the command time to take effect on the game thread before the caller asserts the
        // new state.
        Thread.sleep(300);
    }

    private static void tapCell(int cx, int cy) throws Exception {
        Camera camera = GameConfig.getView();
        // Tiles are 32 px, so +16 aims at a cell's centre; cell 44 becomes world x 44 * 32 + 16 =
        // 1424, which the camera then maps to the screen.
        tap(camera.toScreenX(cx * 32 + 16), camera.toScreenY(cy * 32 + 16));
    }

    private static void tapWidget(Widget w) throws Exception {
        tap(w.posX + w.getWidth() / 2, w.posY + w.height / 2);
    }

    private static void tap(int x, int y) throws Exception {
        HeadlessMidlet.tap(x, y);
        // Pauses after each tap so the game can handle it before the next one arrives.
        Thread.sleep(150);
    }
}
