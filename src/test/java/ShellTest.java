import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The shell of the game, played through the MIDlet in one run, in order: the first-run sound
 * and language questions and the splashes, options (sound, language), more games, the cheat
 * entry, a new game, the time limit, a pause, the in-game menu, play and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {

    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() {
        // The name of the MIDlet class to start.
        HeadlessMidlet.start("DCmDollars");
    }

    @Test
    public void a_firstRunAsksSoundAndLanguageAndTheSplashesCanBeSkipped() throws Exception {
        HeadlessMidlet.choose(2, 1);                  // Enable sound? No
        waitScreen(3);
        HeadlessMidlet.pressAction(Canvas.DOWN);       // Deutsch
        HeadlessMidlet.pressAction(Canvas.FIRE);
        waitSettings(1, 0);                            // German, sound off
        // 65570 is the main menu's Play text. It changes only if the language choice reloaded the
        // texts.
        assertEquals("Spielen", Screen.getText(65570));

        waitScreen(24);                                // after splash 8, which ends by itself
        long shown = System.currentTimeMillis();
        HeadlessMidlet.press(LEFT_SOFT);               // Skip
        waitScreen(0);
        // Under 4000 ms proves Skip ended the splash. Waiting it out would take longer.
        assertTrue("splash 2 skipped", System.currentTimeMillis() - shown < 4000);
        // The main menu opens on its first item that is shown, not on the hidden slot 0.
        assertEquals(1, HeadlessMidlet.menu().selected);
    }

    @Test
    public void b_optionsOpenOnSoundAndKeepItInTheSettingsRecord() throws Exception {
        HeadlessMidlet.choose(0, 6);                   // Options
        waitScreen(1);
        Dialog2 options = HeadlessMidlet.menu();
        // Options has no slot 0, so the first shown item is 1 (Sound).
        assertEquals(1, options.selected);             // slot 0 was never added
        HeadlessMidlet.pressAction(Canvas.RIGHT);      // Off -> Low
        waitSettings(1, 1);
        // Sound mode 1 is the Low that the record holds.
        assertEquals(1, Screen.getSoundMode());
        HeadlessMidlet.pressAction(Canvas.DOWN);
        assertEquals(4, options.selected);             // Language
        HeadlessMidlet.pressAction(Canvas.DOWN);
        HeadlessMidlet.pressAction(Canvas.DOWN);
        // Down from Language wraps to Sound; the hidden slots take no presses.
        assertEquals(1, options.selected);             // wraps past slots 0, 2 and 3
    }

    @Test
    public void c_languageFromOptionsReloadsTheTexts() throws Exception {
        final String[] engineText = new String[1];
        Runnable readEngineText = new Runnable() {
            public void run() {
                // Read on the game thread. The engine keeps its own copy of the texts, so a
                // language change must refresh it as well as Screen's texts.
                engineText[0] = TextStore.get(22);     // cached by the engine's text store
            }
        };
        HeadlessMidlet.onGameThread(readEngineText);
        assertEquals("Beenden", engineText[0]);
        HeadlessMidlet.choose(1, 4);                   // Sprache
        waitScreen(4);
        HeadlessMidlet.choose(4, 0);                   // English
        waitScreen(1);
        assertEquals("Play", Screen.getText(65570));
        HeadlessMidlet.onGameThread(readEngineText);
        assertEquals("Quit", engineText[0]);
        // The English choice is saved together with the Low sound set earlier.
        waitSettings(0, 1);
        HeadlessMidlet.choose(1, 5);                   // Back
        waitScreen(0);
        assertEquals("Play", field(HeadlessMidlet.menu(), "texts", String[].class)[2]);
    }

    @Test
    public void d_moreGamesPagesNoLinkAndAFailedLink() throws Exception {
        Vector requests = new Vector();
        // An array so the test can switch failing off later while the spy keeps the same
        // reference.
        boolean[] fail = {true};
        MicroEmulator emulator = spyOnEmulator(requests, fail);
        try {
            HeadlessMidlet.choose(0, 1);               // More games
            waitScreen(11);
            assertEquals(2, AdMenu.pageCount);         // links in strings.txt 5, rows in 65560
            waitFor("page 0", 0);
            HeadlessMidlet.pressAction(Canvas.RIGHT);
            waitFor("page 1", 1);
            HeadlessMidlet.pressAction(Canvas.FIRE);   // "nolink"
            // Page -2 is the no-link page, -1 the failure page. Either one returns on FIRE.
            waitFor("no-link page", -2);
            HeadlessMidlet.pressAction(Canvas.FIRE);
            waitFor("back to page 1", 1);
            HeadlessMidlet.pressAction(Canvas.LEFT);
            waitFor("page 0", 0);
            HeadlessMidlet.pressAction(Canvas.FIRE);   // the link fails
            waitFor("failure page", -1);
            // The request is recorded even though it failed.
            assertTrue(requests.contains("http://localhost/games?id=1&aid=4&clk=0&car=&lng=en"));
            HeadlessMidlet.pressAction(Canvas.FIRE);
            waitScreen(0);

            // Once visited, More games sits at item 7, not 1.
            HeadlessMidlet.choose(0, 7);               // More games, visited before
            waitScreen(11);
            waitFor("page 0", 0);
            assertEquals("|Back", HeadlessMidlet.softLabels());
            HeadlessMidlet.press(RIGHT_SOFT);          // back
            waitScreen(0);

            fail[0] = false;
            HeadlessMidlet.choose(0, 7);
            waitScreen(11);
            waitFor("page 0", 0);
            HeadlessMidlet.pressAction(Canvas.FIRE);   // opens the link
            waitScreen(0);
            assertEquals("|Back", HeadlessMidlet.softLabels());  // the main menu's, after a link
            // One failed request and one that went through.
            assertEquals(2, count(requests, "platformRequest"));
        } finally {
            // Restores the real emulator for the following tests.
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    @Test
    public void e_cheatsNeedResource16() throws Exception {
        // Without resource 16 the key sequence unlocks nothing.
        assertNull(Screen.getResource(16));
        int[] sequence = {50, 52, 51, 50, 56, 51, 55, 50, 54, 57};
        typeOnMainMenu(sequence);
        assertFalse(Input.isUnlocked());

        // Resource 16 is injected into the strings table. The finally block removes it and clears
        // the unlock flag so later tests run without cheats.
        Hashtable strings = (Hashtable) HeadlessMidlet.staticField(Screen.class, "strings");
        strings.put(new Integer(16), "1");
        try {
            typeOnMainMenu(sequence);
            assertTrue(Input.isUnlocked());
            Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
            Object input = HeadlessMidlet.field(scene, "listener");
            assertTrue(HeadlessMidlet.field(input, "cheatDialog") != null);  // "Cheats unlocked"
        } finally {
            strings.remove(new Integer(16));
            Field unlock = Input.class.getDeclaredField("unlockCheatActive");
            unlock.setAccessible(true);
            unlock.setBoolean(null, false);
        }
    }

    @Test
    public void f_newGameErasesTheSave() throws Exception {
        // A dummy save, so the test can show New game erases it.
        DataBuffer old = DataBuffer.create();
        old.writeInt(12345);
        Screen.writeRecord("gamedata", old, 0);
        HeadlessMidlet.choose(0, 3);                   // New game
        HeadlessMidlet.choose(6, 0);                   // yes, the saved city is lost
        waitScreen(15);                                // no intro question on the way
        assertNull(Screen.readRecord("gamedata"));
        assertTrue("city map", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return GameEngine.getState() == 2;
            }
        }, 10000));
    }

    @Test
    public void g_aTimeLimitRunsOutDuringPlay() throws Exception {
        final GameTimer timer = Screen.getTimer();
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // 500 ms of play time. The code that follows asserts elapsed went past it and
                // running went false.
                timer.limit = 500;                     // it counts play time only
                timer.elapsed = 0;
                timer.running = true;
            }
        });
        assertEquals("OK|Menu", HeadlessMidlet.softLabels());  // the tutorial's first hint
        // Past the limit GameMidlet stops it and sends command 5, the right soft key: its "Menu"
        // opens the pause menu.
        assertTrue("expired", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return timer.expired == 1;
            }
        }, 10000));
        assertFalse(timer.running);
        assertTrue(timer.elapsed > 500);
        waitScreen(5);
    }

    @Test
    public void h_pauseMenuAndHelpKeysDoWhatTheirLabelsSay() throws Exception {
        assertEquals("|Back", HeadlessMidlet.softLabels());
        HeadlessMidlet.choose(5, 6);                   // Help
        HeadlessMidlet.waitEngine(42);
        assertEquals("Back|Menu", HeadlessMidlet.softLabels());
        HeadlessMidlet.press(LEFT_SOFT);               // Back
        waitScreen(5);
        HeadlessMidlet.choose(5, 6);
        HeadlessMidlet.waitEngine(42);
        HeadlessMidlet.press(RIGHT_SOFT);              // Menu
        waitScreen(5);
        HeadlessMidlet.press(RIGHT_SOFT);              // Back: the game goes on
        waitScreen(15);
    }

    @Test
    public void hi_aPauseDuringPlayOpensTheInGameMenuAndTheResumeDropsPendingInput() throws Exception {
        Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
        final Object engine = HeadlessMidlet.field(HeadlessMidlet.field(scene, "listener"), "engine");
        // The engine is paused before the pending answer is set.
        MIDletBridge.getMIDletAccess().pauseApp();     // as the platform pauses it for a call
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                try {                                  // an answer still pending from before
                    Field f = GameEngine.class.getDeclaredField("pendingAction");
                    f.setAccessible(true);
                    // Set on the game thread, as the engine itself would set it.
                    f.setInt(engine, 1);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        MIDletBridge.getMIDletAccess().startApp();
        waitScreen(5);
        // GameEngine.onResume ran: it drops the pending answer.
        assertEquals(-1, field(engine, "pendingAction", Integer.class).intValue());
        // After a sound change "Back" is on the left; the resume's left soft key does not press it.
        for (int i = 0; i < 5 && HeadlessMidlet.menu().selected != 3; i++) {
            HeadlessMidlet.pressAction(Canvas.DOWN);
        }
        // Changing the sound moves Back to the left soft key.
        HeadlessMidlet.pressAction(Canvas.RIGHT);
        assertEquals("Back|", HeadlessMidlet.softLabels());
        MIDletBridge.getMIDletAccess().pauseApp();
        // An empty round-trip on the game thread, so the pause is handled before the resume.
        HeadlessMidlet.onGameThread(new Runnable() {   // the interruption reaches the game
            public void run() {
            }
        });
        MIDletBridge.getMIDletAccess().startApp();
        // The menu must stay open for the whole 3 s. waitFor returning false is the pass.
        assertFalse("left the pause menu", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return Input.currentScreen != 5 || HeadlessMidlet.menu() == null;
            }
        }, 3000));
        HeadlessMidlet.choose(5, 0);                   // Resume
        waitScreen(15);
    }

    @Test
    public void i_inGameMenuResumesAndQuitsWithoutSavingDuringTheTutorial() throws Exception {
        pressMenuKey();
        waitScreen(5);
        HeadlessMidlet.choose(5, 0);                   // Resume
        waitScreen(15);
        pressMenuKey();
        HeadlessMidlet.choose(5, 1);                   // Main menu
        HeadlessMidlet.choose(29, 0);                  // yes
        waitScreen(0);
        // Quitting during the tutorial writes no save.
        assertNull(Screen.readRecord("gamedata"));
    }

    @Test
    public void j_quitAfterTheTutorialSavesAndPlayKeepsTheSave() throws Exception {
        HeadlessMidlet.choose(0, 2);                   // Play
        waitScreen(15);
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                // With the tutorial over, quitting saves the city.
                LevelFlow.setState((byte) 30, false);  // the tutorial is done
                GameEngine.screenRefresh();
            }
        });
        pressMenuKey();
        HeadlessMidlet.choose(5, 1);                   // Main menu
        HeadlessMidlet.choose(29, 0);                  // yes
        waitScreen(0);
        assertTrue(Screen.readRecord("gamedata") != null);
        HeadlessMidlet.choose(0, 2);                   // Play again
        waitScreen(15);
        assertTrue(Screen.readRecord("gamedata") != null);
        // Play loaded the saved city instead of starting over.
        assertTrue(LevelFlow.isTransitioning());       // the saved city is past its tutorial
    }

    @Test
    public void k_exitFromTheMenuDestroysTheMidlet() throws Exception {
        final Vector calls = new Vector();
        MicroEmulator emulator = spyOnEmulator(calls, null);
        try {
            pressMenuKey();                            // back from the city to the main menu
            HeadlessMidlet.choose(5, 1);
            HeadlessMidlet.choose(29, 0);
            HeadlessMidlet.choose(0, 11);              // Exit
            HeadlessMidlet.choose(30, 0);              // Exit the game? Yes
            assertTrue("destroyed", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return calls.contains("notifyDestroyed");
                }
            }, 10000));
            assertTrue(GameMidlet.instance.closing);
            // destroyed is declared on GameMidlet, not on the running subclass.
            assertTrue(field(GameMidlet.instance, GameMidlet.class, "destroyed", Boolean.class)
                    .booleanValue());
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    /**
     * Puts a spy between the MIDlet and MicroEmulator: it adds the name of each call to calls,
     * and a link's URL too; while fail[0] holds, opening a link fails. Returns the real one.
     */
    static MicroEmulator spyOnEmulator(final Vector calls, final boolean[] fail) {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        calls.addElement(m.getName());
                        if (m.getName().equals("platformRequest")) {
                            calls.addElement(args[0]);
                            if (fail != null && fail[0]) {
                                // Unchecked, so the proxy passes it to the MIDlet unchanged.
                                throw new IllegalArgumentException("no browser");
                            }
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        return emulator;
    }

    private static int count(Vector calls, String name) {
        int n = 0;
        for (int i = 0; i < calls.size(); i++) {
            if (name.equals(calls.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    /** Presses the in-game menu's soft key, after OK on the tutorial's hints that hide it. */
    private static void pressMenuKey() throws Exception {
        // At most 20 * 300 ms = 6 s: OK on each tutorial hint that hides the menu key, until the
        // map shows it.
        for (int i = 0; i < 20 && (GameEngine.getState() != 2 || menuKey() == 0); i++) {
            if (GameEngine.getState() == 2 && GameEngine.hasMenu()) {
                HeadlessMidlet.press(LEFT_SOFT);
            }
            Thread.sleep(300);
        }
        HeadlessMidlet.press(menuKey());
    }

    /** The soft key that opens the in-game menu (command 9), or 0 when none is shown. */
    private static int menuKey() {
        try {
            int[] keys = (int[]) HeadlessMidlet.staticField(Screen.class, "softKeys");
            // Command 9 opens the in-game menu; the left key is checked first.
            return keys[0] == 9 ? LEFT_SOFT : keys[1] == 9 ? RIGHT_SOFT : 0;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void typeOnMainMenu(int[] keys) throws Exception {
        waitScreen(0);
        for (int i = 0; i < keys.length; i++) {
            HeadlessMidlet.press(keys[i]);
        }
        // Lets the keys be handled before the caller checks the result.
        Thread.sleep(300);
    }

    /** Waits for the settings record to hold this language and sound mode. */
    private static void waitSettings(final int language, final int sound) throws Exception {
        assertTrue("settings", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                DataBuffer settings = Screen.readRecord("settings");
                // The record's first byte is the language, its second the sound mode.
                return settings != null && settings.readUnsignedByte() == language
                        && settings.readUnsignedByte() == sound;
            }
        }, 5000));
    }

    private static void waitFor(String what, final int page) throws Exception {
        assertTrue(what, HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                // Both indexes must agree on the page, and a page must be shown.
                return AdMenu.activePage != null && AdMenu.activeIndex == page
                        && AdMenu.currentPage == page;
            }
        }, 5000));
    }

    /** Waits for a scene screen that is entered and has faded in, so that it takes keys. */
    static void waitScreen(final int screen) throws Exception {
        assertTrue("screen " + screen, HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
                // A negative target means no transition is pending. fadeMode 0 means the fade is
                // over, so keys are taken.
                return Input.currentScreen == screen && scene != null
                        && field(scene, "target", Integer.class).intValue() < 0
                        && field(scene, "fadeMode", Integer.class).intValue() == 0;
            }
        }, 30000));
    }

    /**
     * getDeclaredField sees only the given class's own fields. A field declared on a superclass
     * needs its owning class.
     */
    static Object field(Object owner, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static <T> T field(Object owner, Class owning, String name, Class<T> type) throws Exception {
        return type.cast(field(owner, owning, name));
    }

    static <T> T field(Object owner, String name, Class<T> type) throws Exception {
        // Looks only in the owner's runtime class.
        return type.cast(field(owner, owner.getClass(), name));
    }
}
