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

    /** Starts the MIDlet; it then runs on MicroEmulator's threads. */
    public static void start(String midletClass) {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", midletClass});
    }

    /** Device key code of a MIDP game action such as Canvas.FIRE or Canvas.DOWN. */
    public static int keyCode(int gameAction) {
        return DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
    }

    /** Presses and releases a key. */
    public static void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(60);
    }

    public static void pressAction(int gameAction) throws InterruptedException {
        press(keyCode(gameAction));
    }

    /** Waits until the condition holds; false when the time ran out first. */
    public static boolean waitFor(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }
}
