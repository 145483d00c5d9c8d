import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 1-6: launch, loading, splashes, main menu, then New game into the city map. */
public class StartTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The menu the scene shows now, or null. */
    private static Dialog2 menu() throws Exception {
        Object scene = field(GameMidlet.instance, "activeScreen");
        return scene == null ? null : (Dialog2) field(scene, "menu");
    }

    /** Moves the selection down to the item with the given id and selects it. */
    private static void choose(int screen, final int itemId) throws Exception {
        final int s = screen;
        assertTrue("screen " + screen, HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return Input.currentScreen == s && menu() != null;
            }
        }, 20000));
        for (int i = 0; i < 20 && menu().selected != itemId; i++) {
            HeadlessMidlet.pressAction(Canvas.DOWN);
        }
        assertTrue("item " + itemId + " on screen " + screen, menu().selected == itemId);
        HeadlessMidlet.pressAction(Canvas.FIRE);
    }

    @Test
    public void newGameFromTheMainMenuOpensTheCityMap() throws Exception {
        HeadlessMidlet.start("DCmDollars");
        // First run: language list (3) and sound question (2) when the data asks for them, then
        // the splashes (8, 24), which fire skips, then the main menu.
        boolean atMenu = HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                int screen = Input.currentScreen;
                if (screen == 0 && menu() != null) {
                    return true;
                }
                Object scene = field(GameMidlet.instance, "activeScreen");
                if ((screen == 3 || screen == 2 || screen == 8 || screen == 24) && scene != null
                        && ((Integer) field(scene, "target")).intValue() < 0) {
                    HeadlessMidlet.pressAction(Canvas.FIRE);
                    Thread.sleep(300);
                }
                return false;
            }
        }, 60000);
        assertTrue("main menu", atMenu);

        choose(0, 3);   // New game
        choose(6, 0);   // yes, start a new city
        choose(7, 1);   // no intro
        assertTrue("city map", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return Input.currentScreen == 15 && GameEngine.getState() == 2;
            }
        }, 60000));
    }
}
