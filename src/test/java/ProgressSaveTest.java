import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 8, 19 and 20 in one MIDlet run: the tutorial played through by taps and keys, then quit to
 * the main menu and Continue (the save read back from RMS), then time away from the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressSaveTest {

    /** Titles of the tutorial's hint popups, in the order they were shown. */
    private static final Vector HINTS = new Vector();

    /**
     * One city serves the whole class. The tests share one MIDlet run and run in name order (a_,
     * b_, c_), each starting where the previous one left off.
     */
    @BeforeClass
    public static void newCity() throws Exception {
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.newCityFromMainMenu();
    }

    /**
     * Job 8: steps 0 to 30, the ten hint popups (texts 191 to 210) confirmed with fire, the plots,
     * roads and buildings at the tutorial's fixed tiles; afterwards every panel is enabled.
     */
    @Test
    public void a_tutorialLeadsThroughPlotsRoadsAndBuildingsToTheOpenCity() throws Exception {
        confirmHints(4);
        // Step 4: the town hall stands on the start tiles; fire places it there.
        HeadlessMidlet.pressAction(Canvas.FIRE);
        confirmHints(6);
        tapHud(Assets.getPlotsButton());
        waitFlow(7);
        // Step 7: buy the two plots the tutorial points at.
        centreOn(48, 32);
        tapTile(48, 32);
        tapTile(48, 33);
        confirmHints(9);
        tapHud(Assets.getShopButton());
        waitFlow(10);
        waitShop();
        HeadlessMidlet.tapShopOk();
        // Step 11: the first business, dragged onto the new plots.
        waitFlow(11);
        moveNewBuildingTo(48, 32);
        confirmHints(13);
        tapHud(Assets.getRoadsButton());
        waitFlow(14);
        centreOn(48, 34);
        tapTile(47, 34);
        tapTile(48, 34);
        confirmHints(16);
        // Steps 16-17: pay to finish the building now.
        centreOn(49, 33);
        tapTile(48, 32);
        waitController(6);
        tapButton(dialogPanel(), 4);
        confirmHints(19);
        // Steps 19-20: its first contract.
        tapTile(48, 32);
        HeadlessMidlet.waitEngine(28);                    // contracts
        HeadlessMidlet.pressAction(Canvas.FIRE);
        confirmHints(22);
        tapHud(Assets.getShopButton());
        waitFlow(23);
        waitShop();
        tapGroup(2);
        waitFlow(24);
        HeadlessMidlet.tapShopOk();
        // Step 25: a decoration on the tutorial's end tile.
        waitFlow(25);
        moveNewBuildingTo(47, 33);
        confirmHints(27);
        // Step 27: collect the finished contract.
        tapTile(48, 32);
        confirmHints(30);

        assertEquals(30, LevelFlow.getState());
        for (int i = 0; i < 10; i++) {
            // Titles are every second text: 191, 193, ..., 209 for hints 0 to 9.
            assertEquals("hint " + i, Assets.getString(191 + 2 * i), HINTS.elementAt(i));
        }
        // Exactly ten, because confirmHints records a popup once even when it is still showing on
        // later rounds.
        assertEquals(10, HINTS.size());
        Widget[] panels = {Assets.getFirstPanel(), Assets.getSecondPanel(), Assets.getThirdPanel(),
            Assets.getFourthPanel(), Assets.getFifthPanel()};
        for (int i = 0; i < panels.length; i++) {
            assertTrue("panel " + i, ((Boolean) get(panels[i], "enabled")).booleanValue());
        }
        assertObject(37, 43, 28);
        assertObject(0, 48, 32);
        assertObject(27, 47, 33);
        // Opcode 2 is on the plots bought at step 7, and opcode 1 is on the road tiles of step 14.
        assertEquals(2, LevelGrid.tileGrid[48][32].getOpcode());
        assertEquals(2, LevelGrid.tileGrid[48][33].getOpcode());
        assertEquals(1, LevelGrid.tileGrid[47][34].getOpcode());
        assertEquals(1, LevelGrid.tileGrid[48][34].getOpcode());
    }

    /**
     * Job 20: quitting to the main menu saves the finished tutorial's city; Continue reads it back
     * from RMS: the same money, level, goals, tutorial step, objects, roads, plots and land.
     */
    @Test
    public void b_quitAndContinueRestoresTheSameCity() throws Exception {
        String before = snapshot();
        quitToMainMenu();
        assertNotNull(Screen.readRecord("gamedata"));
        DataBuffer settings = Screen.readRecord("settings");
        // The settings record is read in the order it was written: language byte, sound byte, an
        // unchecked boolean, then the init flag.
        assertEquals(Input.getSelectedLanguage(), settings.readUnsignedByte());
        assertEquals(Screen.getSoundMode(), settings.readUnsignedByte());
        settings.readBoolean();
        assertTrue("init flag", settings.readBoolean());
        // As on the next start of the MIDlet: no language was picked (forceRestart is not kept);
        // the save must read back with the flags the settings record gives.
        Input.forceRestart = false;
        continueGame();
        assertEquals(before, snapshot());
        assertEquals(30, LevelFlow.getState());
    }

    /**
     * Job 19: a contract keeps running while the game is closed (the save's time stamp against
     * the clock at Continue); a clock set back before the save gives no time.
     */
    @Test
    public void c_contractRunsWhileTheGameIsClosed() throws Exception {
        startContract();
        quitToMainMenu();
        // Moving the stamp 10 minutes earlier makes the game see 10 minutes away at Continue, more
        // than the 3-minute contract.
        shiftSavedClock(-10 * 60 * 1000);
        continueGame();
        Actor business = objectAt(0, 48, 32);
        assertNull("the 3 minute contract ran out while away", business.findAction(111));
        assertNotNull("its takings wait to be collected", business.findAction(139));
        final int money = GameConfig.getMoney();
        centreOn(49, 33);
        tapTile(48, 32);
        assertTrue("collected", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return GameConfig.getMoney() > money;
            }
        }, 5000));

        // A clock set back to before the save: no time passes for the game.
        startContract();
        quitToMainMenu();
        // Moving the stamp an hour later puts it after the clock at Continue, as a clock set back
        // would. Less than a minute may pass for the contract.
        shiftSavedClock(60 * 60 * 1000);
        continueGame();
        TimedAction contract = objectAt(0, 48, 32).findAction(111);
        assertNotNull(contract);
        assertTrue("elapsed " + contract.getElapsed(), contract.getElapsed() < 60000);
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the tutorial's business and takes its first contract (3 minutes). */
    private static void startContract() throws Exception {
        centreOn(49, 33);
        tapTile(48, 32);
        HeadlessMidlet.waitEngine(28);                    // contracts
        HeadlessMidlet.pressAction(Canvas.FIRE);
        final Actor hero = objectAt(0, 48, 32);
        assertTrue("contract running", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return GameEngine.getState() == 2 && hero.findAction(111) != null;
            }
        }, 10000));
    }

    /** Moves the time stamp of the saved game (after the profile in "gamedata") by ms. */
    private static void shiftSavedClock(long ms) throws Exception {
        // The stamp comes right after the profile, so its offset is the length of the profile
        // GameConfig.write gives now. This holds only while the profile is the same as at save
        // time.
        int at = GameConfig.write(DataBuffer.create()).buffer.size();
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        // The first record the store enumerates is the one changed.
        int id = records.nextRecordId();
        records.destroy();
        byte[] data = store.getRecord(id);
        long stamp = 0;
        for (int i = 0; i < 8; i++) {
            // The 8 bytes are read high byte first; & 0xff keeps a byte of 0x80 or more from
            // spreading its sign.
            stamp = stamp << 8 | (data[at + i] & 0xff);
        }
        stamp += ms;
        for (int i = 7; i >= 0; i--) {
            // The shifted value is written back in the same high-byte-first order.
            data[at + i] = (byte) stamp;
            stamp >>= 8;
        }
        store.setRecord(id, data, 0, data.length);
        store.closeRecordStore();
    }

    /** Profile, goals, tutorial step, land, objects and tiles of the running game as text. */
    private static String snapshot() throws Exception {
        StringBuffer s = new StringBuffer();
        s.append("money ").append(GameConfig.getMoney()).append(" xp ")
            .append(GameConfig.getSliderValue()).append(" level ").append(GameConfig.getLevel())
            .append(" stars ").append(GameConfig.getStars()).append(" step ")
            .append(LevelFlow.getState()).append("\ngoals");
        int[] levels = (int[]) get(UpgradeScreen.class, "levels");
        boolean[] bought = (boolean[]) get(UpgradeScreen.class, "purchased");
        boolean[] unlocked = (boolean[]) get(UpgradeScreen.class, "unlockedFlags");
        for (int i = 0; i < levels.length; i++) {
            // One entry per goal, such as "3b-": its level, then b when purchased and u when
            // unlocked, or '-' for each that is not.
            s.append(' ').append(levels[i]).append(bought[i] ? 'b' : '-')
                .append(unlocked[i] ? 'u' : '-');
        }
        Object land = get(StateController.class, "permissions");
        s.append("\nland tier ").append(getInt(land, "tier"));
        byte[] flags = (byte[]) get(Permissions.class, "flags");
        for (int i = 0; i < flags.length; i++) {
            s.append(' ').append(flags[i]);
        }
        s.append("\nobjects");
        ObjectList list = game().getSpriteList();
        Actor[] objects = (Actor[]) get(list, "objects");
        Vector lines = new Vector();
        for (int i = 0; i < getInt(list, "size"); i++) {
            Actor a = objects[i];
            // Only attack-type objects are compared: type@x,y, with '-' when inactive. Sorting
            // below makes the order they were loaded in irrelevant.
            if (a.isAttackType()) {
                lines.addElement(a.getParent() + "@" + a.getCellX() + "," + a.getCellY()
                    + (a.isActive() ? "" : "-"));
            }
        }
        Collections.sort(lines);
        s.append(' ').append(lines);
        s.append("\ntiles");
        for (int x = 0; x < LevelGrid.tileGrid.length; x++) {
            for (int y = 0; y < LevelGrid.tileGrid[x].length; y++) {
                Frame f = LevelGrid.tileGrid[x][y];
                // Empty and opcode-0 tiles are left out, so only tiles that hold something are
                // compared.
                if (f != null && f.getOpcode() != 0) {
                    s.append(' ').append(x).append(',').append(y).append(':').append(f.getOpcode());
                }
            }
        }
        return s.toString();
    }

    /** Pause menu (left soft key), Main menu, Yes: back on the main menu. */
    private static void quitToMainMenu() throws Exception {
        HeadlessMidlet.press(-6);
        HeadlessMidlet.choose(5, 1);
        HeadlessMidlet.choose(29, 0);
        assertTrue("main menu", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return Input.currentScreen == 0 && HeadlessMidlet.menu() != null;
            }
        }, 20000));
    }

    /** Main menu, Play: the saved city loads. */
    private static void continueGame() throws Exception {
        HeadlessMidlet.choose(0, 2);
        assertTrue("city map", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return Input.currentScreen == 15 && GameEngine.getState() == 2;
            }
        }, 60000));
        // Gives the loaded city time to settle before the test reads or taps it.
        Thread.sleep(500);
    }

    private static Object get(Object owner, String name) throws Exception {
        // A Class argument means a static field and a null target. getDeclaredField sees only one
        // class's own fields, so the search climbs the superclasses and rethrows once there are
        // none left.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Object target = owner instanceof Class ? null : owner;
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    private static int getInt(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    private static Game game() throws Exception {
        return (Game) get(GameEngine.class, "battle");
    }

    /** The object of a type whose top left tile is (tx, ty), or null. */
    private static Actor objectAt(int type, int tx, int ty) throws Exception {
        ObjectList list = game().getSpriteList();
        for (int i = 0; i < getInt(list, "size"); i++) {
            Actor a = ((Actor[]) get(list, "objects"))[i];
            if (a.getParent() == type && a.getCellX() == tx && a.getCellY() == ty) {
                return a;
            }
        }
        return null;
    }

    private static void assertObject(int type, int tx, int ty) throws Exception {
        assertNotNull("object " + type + " at " + tx + "," + ty, objectAt(type, tx, ty));
    }

    private static void waitFlow(final int state) throws Exception {
        assertTrue("tutorial step " + state + ", now " + LevelFlow.getState(),
            HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return LevelFlow.getState() == state;
                }
            }, 10000));
    }

    private static void waitController(final int state) throws Exception {
        assertTrue("controller state " + state,
            HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return StateController.getCurrentState() == state;
                }
            }, 10000));
    }

    /** Confirms hint popups (fire) and waits through status screens until the step is reached. */
    private static void confirmHints(final int step) throws Exception {
        // At most 40 rounds. If the step is still not reached, waitFlow below fails with the step
        // it got to.
        for (int i = 0; i < 40 && LevelFlow.getState() != step; i++) {
            if (GameEngine.hasMenu() && GameEngine.getState() == 2) {
                Dialog2 dialog = (Dialog2) get(GameEngine.class, "activeDialog");
                Object title = get(dialog, "title");
                // A popup still showing on the next round is recorded only once. Two hints in a
                // row with the same title would therefore count as one.
                if (HINTS.isEmpty() || !title.equals(HINTS.lastElement())) {
                    HINTS.addElement(title);
                    assertWholeWithinWidth(dialog);
                }
                final int before = LevelFlow.getState();
                HeadlessMidlet.pressAction(Canvas.FIRE);
                // The wait's result is not checked; the loop looks at the step again.
                HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                    public boolean holds() {
                        return LevelFlow.getState() != before;
                    }
                }, 1000);
            } else {
                Thread.sleep(250);
            }
        }
        waitFlow(step);
    }

    /** A hint's text is drawn whole, in lines no wider than its dialog. */
    private static void assertWholeWithinWidth(Dialog2 dialog) throws Exception {
        String text = ((String[]) get(dialog, "texts"))[0];
        String[] lines = ((String[][]) get(dialog, "lines"))[0];
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Dialog2.bodyStyle.stringWidth(lines[i]) <= dialog.width);
        }
        // Joining the lines with single spaces gives the text back only when wrapping dropped no
        // words and split only at spaces.
        assertEquals(text, String.join(" ", lines));
    }

    /** Taps a bottom-bar button where no other enabled button of the bar overlaps it. */
    private static void tapHud(Widget button) throws Exception {
        Widget bar = Assets.getBottomBar();
        Widget[] children = (Widget[]) get(bar, "children");
        int count = getInt(bar, "childCount");
        int y = button.posY + button.height / 2;
        // Finds the leftmost column of the button that no other enabled child of the bar covers,
        // then taps 2 pixels to the right of it.
        for (int x = Math.max(0, button.posX); x < button.posX + button.getWidth(); x++) {
            boolean alone = true;
            for (int i = 0; i < count; i++) {
                Widget w = children[i];
                if (w != button && ((Boolean) get(w, "enabled")).booleanValue() && x >= w.posX
                        && x < w.posX + w.getWidth()) {
                    alone = false;
                }
            }
            if (alone) {
                HeadlessMidlet.tap(x + 2, y);
                Thread.sleep(300);
                return;
            }
        }
        // Every column of the button is under another enabled button.
        throw new AssertionError("no free spot on the button");
    }

    private static int screenX(int tx) {
        return GameConfig.getView().toScreenX(tx * 32 + 16);
    }

    private static int screenY(int ty) {
        return GameConfig.getView().toScreenY(ty * 32 + 16);
    }

    private static void tapTile(int tx, int ty) throws Exception {
        HeadlessMidlet.tap(screenX(tx), screenY(ty));
        Thread.sleep(400);
    }

    /** Drags the map until tile (tx, ty) is in the upper middle of the screen. */
    private static void centreOn(int tx, int ty) throws Exception {
        int cx = Screen.getWidth() / 2;
        // cy is half of getContentY, which puts the tile in the upper middle of the screen.
        int cy = Assets.getContentY() / 2;
        for (int i = 0; i < 6; i++) {
            int dx = cx - screenX(tx);
            int dy = cy - screenY(ty);
            if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
                return;
            }
            // Each drag is limited to 60 pixels across and 40 down, for up to six drags. Within 8
            // pixels of the target counts as there.
            dx = Math.max(-60, Math.min(60, dx));
            dy = Math.max(-40, Math.min(40, dy));
            // The drag is centred on (cx, cy) and spans exactly (dx, dy) even when odd: for dx
            // -45, it runs from cx + 22 to cx - 23.
            HeadlessMidlet.drag(cx - dx / 2, cy - dy / 2, cx + dx - dx / 2, cy + dy - dy / 2);
            Thread.sleep(200);
        }
        throw new AssertionError("map did not scroll to " + tx + "," + ty);
    }

    /** Drags the building being placed onto tile (tx, ty) and confirms it with fire. */
    private static void moveNewBuildingTo(int tx, int ty) throws Exception {
        Actor unit = (Actor) get(get(StateController.class, "baseController"), "selectedUnit");
        assertNotNull("a building to place", unit);
        // The pointer ends on the footprint's middle, from which BaseController snaps the top left
        // corner to the tile grid.
        Camera cam = GameConfig.getView();
        // Half the footprint in pixels: a building 2 tiles wide gives 32, so the pointer ends at
        // tx * 32 + 32, its middle.
        int halfW = unit.getWidth() * 16;
        int halfH = unit.getHeight() * 16;
        // The drag starts 16 pixels into the building's top-left tile, so the press lands on the
        // building.
        HeadlessMidlet.drag(cam.toScreenX(unit.getX()) + 16, cam.toScreenY(unit.getY()) + 16,
            cam.toScreenX(tx * 32 + halfW), cam.toScreenY(ty * 32 + halfH));
        Thread.sleep(300);
        assertEquals(tx, unit.getCellX());
        assertEquals(ty, unit.getCellY());
        HeadlessMidlet.pressAction(Canvas.FIRE);
    }

    private static void waitShop() throws Exception {
        assertTrue("shop", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return GameEngine.getState() == 29 && ItemGridScreen.isReady();
            }
        }, 10000));
        Thread.sleep(300);
    }

    /** Taps a group icon of the shop. */
    private static void tapGroup(int slot) throws Exception {
        Class g = ItemGridScreen.class;
        Sprite icon = (Sprite) get(g, "itemIcon");
        int x = getInt(g, "iconStartX");
        int y = getInt(g, "iconStartY");
        // While GameEngine is paused, the group icons stand in a column, one cellHeight + cellGap
        // apart, moved right by the selector's extra width. Otherwise they stand in a row,
        // cellWidth apart.
        if (GameEngine.isPaused()) {
            x += ((Sprite) get(g, "selectorIcon")).getWidth() - icon.getWidth();
            y += slot * (getInt(g, "cellHeight") + getInt(g, "cellGap"));
        } else {
            x += slot * getInt(g, "cellWidth");
        }
        // Taking away the icon's offset gives its top-left corner, and adding half its size gives
        // its centre.
        HeadlessMidlet.tap(x - icon.getOffsetX() + icon.getWidth() / 2,
            y - icon.getOffsetY() + icon.getHeight() / 2);
    }

    private static Widget dialogPanel() throws Exception {
        return (Widget) get(get(StateController.class, "dialogScreen"), "panel");
    }

    /** Taps the button of a panel that returns the given command. */
    private static void tapButton(Widget panel, int command) throws Exception {
        Widget button = findButton(panel, command);
        assertNotNull("button " + command, button);
        HeadlessMidlet.tap(button.posX + button.getWidth() / 2, button.posY + button.height / 2);
    }

    private static Widget findButton(Widget w, int command) throws Exception {
        // A button's alignment field holds the command it returns.
        if (w instanceof Button && getInt(w, "alignment") == command) {
            return w;
        }
        // Depth first, and the first match wins.
        if (w instanceof ContainerNode) {
            Widget[] children = (Widget[]) get(w, "children");
            for (int i = 0; i < getInt(w, "childCount"); i++) {
                Widget found = findButton(children[i], command);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
