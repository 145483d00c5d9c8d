import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs a MIDlet in MicroEmulator with no display, in the test's own class loader (so the test
 * sees the game's statics), with an in-memory record store, and feeds it keys.
 */
public final class HeadlessMidlet {

    public interface Condition {
        boolean holds() throws Exception;
    }

    private HeadlessMidlet() {
    }

    /** Starts the MIDlet with the game's descriptor; it then runs on MicroEmulator's threads. */
    public static void start(String midletClass) {
        // --usesystemclassloader is what puts the MIDlet in the test's class loader, as the class
        // comment describes; --propertiesjad takes its properties from the game's descriptor.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", midletClass, "--propertiesjad", "DCmDollars.jad"});
    }

    /** Device key code of a MIDP game action such as Canvas.FIRE or Canvas.DOWN. */
    public static int keyCode(int gameAction) {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
    }

    /** Presses and releases a key. */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // The pauses let the game's threads run between the press and the release, and again
        // before the next input, so the two events are not handled together.
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(60);
    }

    public static void pressAction(int gameAction) throws InterruptedException {
        press(keyCode(gameAction));
    }

    /** Presses and releases the pointer at a point of the screen. */
    public static void tap(int x, int y) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        Thread.sleep(60);
        display.pointerReleased(x, y);
        Thread.sleep(60);
    }

    /** Presses at one point, drags in eight steps to another, holding there, and releases. */
    public static void drag(int x0, int y0, int x1, int y1) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x0, y0);
        Thread.sleep(60);
        for (int i = 1; i <= 8; i++) {
            // Multiplying before dividing keeps each step exact and makes step 8 land on (x1, y1).
            // From x 0 to 100 the steps are 12, 25, 37, 50, 62, 75, 87, 100.
            display.pointerDragged(x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
            Thread.sleep(40);
        }
        // Holding still at the end point keeps this apart from flick, which releases within 150 ms
        // of the press.
        Thread.sleep(250);
        display.pointerReleased(x1, y1);
        Thread.sleep(60);
    }

    /** Presses at one point, drags in two steps to another and releases at once, all within 150 ms. */
    public static void flick(int x0, int y0, int x1, int y1) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x0, y0);
        // Press to release takes 3 × 30 = 90 ms. The midpoint is truncated, so (0 + 5) / 2 gives
        // 2.
        Thread.sleep(30);
        display.pointerDragged((x0 + x1) / 2, (y0 + y1) / 2);
        Thread.sleep(30);
        display.pointerDragged(x1, y1);
        Thread.sleep(30);
        display.pointerReleased(x1, y1);
        Thread.sleep(60);
    }

    /** A field of an object, whatever its access. */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The menu the scene shows now, or null. */
    public static Dialog2 menu() throws Exception {
        // activeScreen is null until the first scene exists, and menu() then returns null instead
        // of failing.
        Object scene = field(GameMidlet.instance, "activeScreen");
        return scene == null ? null : (Dialog2) field(scene, "menu");
    }

    /** Waits for the menu of a scene screen, moves the selection down to an item and selects it. */
    public static void choose(final int screen, int itemId) throws Exception {
        assertTrue("screen " + screen, waitFor(new Condition() {
            public boolean holds() throws Exception {
                return Input.currentScreen == screen && menu() != null;
            }
        }, 20000));
        // At most 20 DOWN presses. The menu is read again each round, and if the item is never
        // selected, the assert below fails instead of firing on the wrong item.
        for (int i = 0; i < 20 && menu().selected != itemId; i++) {
            pressAction(Canvas.DOWN);
        }
        assertTrue("item " + itemId + " on screen " + screen, menu().selected == itemId);
        pressAction(Canvas.FIRE);
    }

    /**
     * Starts DCmDollars and goes to the main menu: on a first run the language list (3) and the
     * sound question (2) when the data asks for them, then the splashes (8, 24), which fire skips.
     */
    public static void startToMainMenu() throws Exception {
        start("DCmDollars");
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() throws Exception {
                int screen = Input.currentScreen;
                if (screen == 0 && menu() != null) {
                    return true;
                }
                Object scene = field(GameMidlet.instance, "activeScreen");
                // Fire is pressed only while no screen change is running (target < 0), so a press
                // during a switch is not spent on the outgoing screen. The 300 ms pause gives the
                // press time to take effect before the next poll.
                if ((screen == 3 || screen == 2 || screen == 8 || screen == 24) && scene != null
                        && ((Integer) field(scene, "target")).intValue() < 0) {
                    pressAction(Canvas.FIRE);
                    Thread.sleep(300);
                }
                return false;
            }
        }, 60000));
    }

    /** From the main menu: New game, yes; then waits for the city map (engine state 2). */
    public static void newCityFromMainMenu() throws Exception {
        choose(0, 3);   // New game
        choose(6, 0);   // yes, start a new city
        assertTrue("city map", waitFor(new Condition() {
            public boolean holds() {
                return Input.currentScreen == 15 && GameEngine.getState() == 2;
            }
        }, 60000));
    }

    /** Waits until the condition holds; false when the time ran out first. */
    public static boolean waitFor(Condition condition, long timeoutMs) throws Exception {
        // Polls every 20 ms. A zero or negative timeout still checks the condition once, below,
        // and an exception from holds() ends the wait by propagating.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check, so a condition that turns true as time runs out still counts.
        return condition.holds();
    }

    /** Runs code on the game's thread (the one that ticks the MIDlet) and waits for it. */
    public static void onGameThread(final Runnable code) throws Exception {
        // One-element arrays let the anonymous Runnable hand its result back to this thread.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    code.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // done is set even when the code threw, so the wait ends and the failure is
                // rethrown here instead of timing out.
                done[0] = true;
            }
        });
        assertTrue("ran on the game thread", waitFor(new Condition() {
            public boolean holds() {
                return done[0];
            }
        }, 5000));
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    /** A static field of a class, whatever its access. */
    public static Object staticField(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static int staticInt(Class owner, String name) throws Exception {
        return ((Integer) staticField(owner, name)).intValue();
    }

    /** The soft-key labels as Screen paints them, "left|right". */
    public static String softLabels() throws Exception {
        int[] keys = (int[]) staticField(Screen.class, "softKeys");
        int text = staticInt(Screen.class, "overlayText");
        int side = staticInt(Screen.class, "overlaySlot");
        String[] label = {"", ""};
        for (int i = 0; i < 2; i++) {
            // A soft key's own label wins. The overlay text shows only in its slot and only when
            // that key has none. With keys {-1, 4}, overlayText 9 and overlaySlot 0, the result is
            // getText(9) "|" getText(131076).
            if (keys[i] != -1 || text != -1 && side == i) {
                label[i] = Screen.getText(keys[i] != -1 ? 131072 + keys[i] : text);
            }
        }
        return label[0] + "|" + label[1];
    }

    /** Waits for an engine state with the scene taking input (no fade or screen change running). */
    public static void waitEngine(final int state) throws Exception {
        assertTrue("engine state " + state + ", is " + GameEngine.getState(), waitFor(new Condition() {
            public boolean holds() throws Exception {
                Object scene = field(GameMidlet.instance, "activeScreen");
                return GameEngine.getState() == state && ((Integer) field(scene, "fadeMode")).intValue() == 0
                        && ((Integer) field(scene, "target")).intValue() < 0;
            }
        }, 10000));
        // The short pause after the state settles gives the scene time to start taking input.
        Thread.sleep(100);
    }

    /** Waits for a map-interaction mode of the StateController. */
    public static void waitMode(final int mode) throws Exception {
        assertTrue("controller state " + mode + ", is " + StateController.getCurrentState(), waitFor(new Condition() {
            public boolean holds() {
                return StateController.getCurrentState() == mode;
            }
        }, 5000));
    }

    /** Taps the part of a bottom-bar button that is on screen and under no later button. */
    public static void tapBarButton(Widget button) throws InterruptedException {
        // Later panels cover this button. The left edge starts at 0 and moves past a panel that
        // covers it; the right edge stops before a panel that starts inside the button. posX -10
        // and width 80 give 0..70, and a panel at 50 cuts that to 0..49, so the tap is at x 24.
        int left = Math.max(0, button.posX);
        int right = button.posX + button.getWidth();
        Widget[] later = { Assets.getThirdPanel(), Assets.getSecondPanel() };
        for (int i = 0; i < later.length; i++) {
            Widget w = later[i];
            if (w != button && w.posX <= left && w.posX + w.getWidth() >= left) {
                left = w.posX + w.getWidth() + 1;
            }
            if (w != button && w.posX > left && w.posX < right) {
                right = w.posX - 1;
            }
        }
        tap((left + right) / 2, button.posY + button.height / 2);
    }

    /** Taps the middle of the shop's "OK" tag where ItemGridScreen.paint draws it: centred on centerX, its top at descriptionY. */
    public static void tapShopOk() throws Exception {
        Sprite tag = (Sprite) staticField(ItemGridScreen.class, "priceTag");
        tap(staticInt(ItemGridScreen.class, "centerX"), staticInt(ItemGridScreen.class, "descriptionY") + tag.getHeight() / 2);
    }

    /** Taps the middle of map tile (tx, ty). */
    public static void tapTile(int tx, int ty) throws InterruptedException {
        Camera view = GameConfig.getView();
        // Tiles are 32 pixels square, and +16 is the middle: tile (48, 32) is world point (1552,
        // 1040).
        tap(view.toScreenX(tx * 32 + 16), view.toScreenY(ty * 32 + 16));
    }
}
