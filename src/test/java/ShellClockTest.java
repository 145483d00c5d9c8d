import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The clock check, in its own run because it ends the MIDlet: a resume takes the time of the
 * last tick before the pause as the reference; a clock that is then behind it shows message 313,
 * and a key exits.
 */
public class ShellClockTest {

    @Test
    public void aClockSetBackAfterAResumeShowsMessage313AndAKeyExits() throws Exception {
        HeadlessMidlet.startToMainMenu();
        // There is no reference before the first pause.
        assertNull(HeadlessMidlet.field(GameMidlet.instance, "lastTime"));
        ShellTest.waitScreen(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("reference taken", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return HeadlessMidlet.field(GameMidlet.instance, "lastTime") != null;
            }
        }, 5000));
        // Lets ticks run so an expiry would already show.
        Thread.sleep(500);
        assertFalse(expired());                        // the clock did not go back
        // The resume sent the left soft key, which chose no menu item.
        Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
        // A target of -1 means no menu item was chosen.
        assertEquals(-1, ((Integer) HeadlessMidlet.field(scene, "target")).intValue());

        final Vector calls = new Vector();
        MicroEmulator emulator = ShellTest.spyOnEmulator(calls, null);
        try {
            HeadlessMidlet.onGameThread(new Runnable() {
                public void run() {
                    try {
                        // The device clock now reads a year before the reference.
                        Object reference = HeadlessMidlet.field(GameMidlet.instance, "lastTime");
                        ((Calendar) reference).add(Calendar.YEAR, 1);
                    } catch (Exception e) {
                        // Wraps the reflection exception, because Runnable.run cannot throw
                        // checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
            });
            assertTrue("expired", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() throws Exception {
                    // Message 313 is painted with the exit key on the left.
                    int[] keys = (int[]) HeadlessMidlet.staticField(Screen.class, "softKeys");
                    // Command 6 on the left soft key is the exit key.
                    return expired() && keys[0] == 6;
                }
            }, 5000));
            HeadlessMidlet.press(-6);
            assertTrue("destroyed", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return calls.contains("notifyDestroyed");
                }
            }, 5000));
        } finally {
            // Puts the real emulator back even if an assertion failed.
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    private static boolean expired() throws Exception {
        return ((Boolean) HeadlessMidlet.staticField(DCmDollars.class, "expired")).booleanValue();
    }
}
