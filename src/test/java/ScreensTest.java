import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the game screens hold for the jobs, played in the running MIDlet on a new city whose
 * tutorial is over, with a farm (shop item 0: 100 coins, contracts of link 0) built on it: a
 * contract picked on the contract screen pays out once its timer has run, a goal counts only once
 * its prerequisite is met, a new level shows the summary, the in-game menu's Quit asks about saving
 * (engine dialogs 43, 44 and 41), and a sale refunds 80% of the value.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    /**
     * Key codes for the left and right soft keys, which the tests press directly rather than as
     * Canvas game actions.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * Shared by all tests: NAME_ASCENDING runs them a, c, g, l, s, t. The goal test counts on the
     * contract picked by the contract test before it.
     */
    private static Actor farm;

    @BeforeClass
    public static void newCityWithAFarm() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
        HeadlessMidlet.waitEngine(2);                                  // the map has faded in and takes input
        // Built on the game thread so the engine's update never meets a half-placed farm.
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                LevelFlow.setState((byte) 30, true);   // the tutorial's last step
                Game world = GameScreen.game;
                farm = Actor.obtain((byte) 5);
                Actor.copyState(BuffManager.prepareObject(0), farm);
                // Tile (44, 30) at 32 units per tile: 44 << 5 = 1408, 30 << 5 = 960. The sale test
                // looks the farm up at the same tile.
                farm.setPosition(44 << 5, 30 << 5);
                farm.setWorld(world);
                world.getSpriteList().add(farm, world);
                // Occupies the tile, so LevelGrid.unitAt(44, 30) finds the farm until it is sold.
                LevelGrid.addUnitFootprint(farm, true);
                farm.setActive(true);
                farm.startTimer();                      // placed: 5 s of building
            }
        });
        // The 5 s of building pass in one update instead of in real time.
        passTime(5000);
        assertTrue("built", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return farm.getState() == 1;
            }
        }, 5000));
    }

    /** Businesses 5 and 15 have no goal of their own: placing them advances no other goal. */
    @Test
    public void aBusinessWithoutAGoalAdvancesNoOtherGoal() throws Exception {
        final int first = goalProgress(2);   // the goals table's first row
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                UpgradeScreen.onEvent(BuffManager.prepareObject(5));
                UpgradeScreen.onEvent(BuffManager.prepareObject(15));
            }
        });
        assertEquals(first, goalProgress(2));
    }

    @Test
    public void contractPaysOutOnceItsTimerHasRun() throws Exception {
        int money = GameConfig.getMoney();
        pickContract();
        // The price is 36 * 250% = 90 coins.
        assertEquals(money - 90, GameConfig.getMoney());   // row 0: 3 minutes for 36 * 250%

        tapOn(farm);                                      // running: nothing to collect
        assertEquals(money - 90, GameConfig.getMoney());

        // 180000 ms is the contract's 3 minutes.
        passTime(180000);
        assertTrue("ready", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                // Collecting works only once action 139 is on the farm, so tapping before it shows
                // up would collect nothing.
                return farm.findAction(139) != null;
            }
        }, 5000));
        tapOn(farm);
        // The payout of 350 less the 90 paid is a net gain of 260.
        assertEquals(money - 90 + 350, GameConfig.getMoney());
    }

    @Test
    public void goalUnlocksOnlyOnceItsPrerequisiteIsMet() throws Exception {
        // Goal 5 wants two contracts and goal 6 twenty once goal 5 is reached: the first contract
        // counted for goal 5 only.
        assertEquals(1, goalProgress(5));
        assertEquals(0, goalProgress(6));
        assertFalse(UpgradeScreen.hasGoalToCollect());
        pickContract();
        assertEquals(2, goalProgress(5));
        assertEquals(1, goalProgress(6));
        assertTrue(UpgradeScreen.hasGoalToCollect());         // goal 5 waits to be collected
    }

    @Test
    public void levelUpShowsTheSummaryUntilConfirmed() throws Exception {
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                GameConfig.addExperience(100);            // 100 experience make level 2
            }
        });
        // Engine state 27 shows the summary; FIRE confirms it and returns to the map (state 2).
        HeadlessMidlet.waitEngine(27);
        assertEquals(2, GameConfig.getLevel());
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitEngine(2);
    }

    @Test
    public void theInGameMenuQuitAsksAboutSaving() throws Exception {
        openQuit();
        HeadlessMidlet.waitEngine(43);                                   // Save and quit?
        assertEquals("Yes|No", HeadlessMidlet.softLabels());
        HeadlessMidlet.press(RIGHT_SOFT);                 // No
        HeadlessMidlet.waitEngine(44);                                   // Leave without saving?
        assertEquals("Yes|No", HeadlessMidlet.softLabels());
        HeadlessMidlet.press(RIGHT_SOFT);                 // No: the pause menu again
        ShellTest.waitScreen(5);
        assertEquals("|Back", HeadlessMidlet.softLabels());
        HeadlessMidlet.press(RIGHT_SOFT);                 // Back to the city
        HeadlessMidlet.waitEngine(2);
        assertFalse(GameEngine.hasMenu());

        openQuit();
        HeadlessMidlet.waitEngine(43);
        HeadlessMidlet.press(LEFT_SOFT);                  // Yes
        HeadlessMidlet.waitEngine(41);
        // The save is written before dialog 41 appears.
        assertTrue(Screen.readRecord("gamedata") != null);
        HeadlessMidlet.press(LEFT_SOFT);
        assertTrue("main menu", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return Input.currentScreen == 0;
            }
        }, 10000));
        assertEquals(-1, Screen.getKeyAction(5));         // the dialog's Back is gone
    }

    @Test
    public void saleRefundsEightyPercentOfTheValue() throws Exception {
        int money = GameConfig.getMoney();
        Widget sell = Assets.getSellButton();           // the bottom bar's sell button
        // Taps the button's centre.
        HeadlessMidlet.tap(sell.posX + sell.getWidth() / 2, sell.posY + sell.height / 2);
        assertTrue("sell mode", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return StateController.getCurrentState() == 5;
            }
        }, 5000));
        tapOn(farm);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        assertTrue("sold", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return LevelGrid.unitAt(44, 30) == null;
            }
        }, 5000));
        // Shop item 0 costs 100 coins, so 80% of it is 80.
        assertEquals(money + 80, GameConfig.getMoney());
        HeadlessMidlet.press(LEFT_SOFT);                  // leaves the sell mode
        assertTrue("idle", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return StateController.getCurrentState() == 0;
            }
        }, 5000));
    }

    /** A tap on the idle farm opens its contracts; fire takes the first. */
    private static void pickContract() throws Exception {
        tapOn(farm);
        HeadlessMidlet.waitEngine(28);
        HeadlessMidlet.pressAction(Canvas.FIRE);
        HeadlessMidlet.waitEngine(2);
    }

    /** The map's Menu soft key, then Quit on the in-game menu. */
    private static void openQuit() throws Exception {
        HeadlessMidlet.press(LEFT_SOFT);
        HeadlessMidlet.choose(5, 7);
    }

    private static void tapOn(final Actor actor) throws Exception {
        final int[] at = new int[2];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                Camera camera = GameScreen.game.getCamera();
                // Read on the game thread so the camera cannot move between the two conversions.
                at[0] = camera.toScreenX(actor.getX()) + 16;
                at[1] = camera.toScreenY(actor.getY()) + 16;
            }
        });
        HeadlessMidlet.tap(at[0], at[1]);
        // Gives the tap time to be handled before the caller reads money or state.
        Thread.sleep(200);
    }

    /** Time passes as time away from a saved game does: the engine catches up in one update. */
    private static void passTime(int ms) throws Exception {
        // The next engine update consumes pendingElapsed in one step, the way it catches up after
        // time away from a save.
        Field away = GameEngine.class.getDeclaredField("pendingElapsed");
        away.setAccessible(true);
        // The engine is reached via activeScreen.listener.engine.
        away.setInt(HeadlessMidlet.field(HeadlessMidlet.field(scene(), "listener"), "engine"), ms);
    }

    private static int goalProgress(int id) throws Exception {
        Field levels = UpgradeScreen.class.getDeclaredField("levels");
        Field index = UpgradeScreen.class.getDeclaredField("indexById");
        levels.setAccessible(true);
        index.setAccessible(true);
        // indexById maps a goal id to its row in levels. An id outside the table throws.
        return ((int[]) levels.get(null))[((int[]) index.get(null))[id]];
    }

    private static Object scene() throws Exception {
        return HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
    }
}
