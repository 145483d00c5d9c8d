import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;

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
        final Field lastTime = DCmDollars.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        assertNull(lastTime.get(GameMidlet.instance));

        ShellTest.waitScreen(0);
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("reference taken", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                return lastTime.get(GameMidlet.instance) != null;
            }
        }, 5000));
        Thread.sleep(500);
        assertFalse(expired());                        // the clock did not go back
        Object scene = HeadlessMidlet.field(GameMidlet.instance, "activeScreen");
        assertEquals(-1, ((Integer) HeadlessMidlet.field(scene, "target")).intValue());  // no item chosen

        final Vector calls = new Vector();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        calls.addElement(method.getName());
                        return method.invoke(emulator, args);
                    }
                }));
        try {
            // The device clock now reads a year before the reference.
            Display.getDisplay(GameMidlet.instance).callSerially(new Runnable() {
                public void run() {
                    try {
                        ((Calendar) lastTime.get(GameMidlet.instance)).add(Calendar.YEAR, 1);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            assertTrue("expired", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() throws Exception {
                    return expired() && softKey(0) == 6;   // message 313 painted, its exit key
                }
            }, 5000));
            assertEquals("The device clock was set back.\\nThe game will close.", Screen.getMessage(313));
            HeadlessMidlet.press(-6);
            assertTrue("destroyed", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
                public boolean holds() {
                    return calls.contains("notifyDestroyed");
                }
            }, 5000));
        } finally {
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    private static boolean expired() throws Exception {
        Field f = DCmDollars.class.getDeclaredField("expired");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    private static int softKey(int slot) throws Exception {
        Field f = Screen.class.getDeclaredField("softKeys");
        f.setAccessible(true);
        return ((int[]) f.get(null))[slot];
    }
}
