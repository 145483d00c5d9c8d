import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralmetia.billingapi.j2me.Billing;

import billingserver.BillingServer;

/**
 * The star store (engine state 25), against the billing stand-in on a free loopback port: the
 * main menu's "Get stars" opens it once the city is loaded, and the top bar's stars box in the
 * city; a pack bought goes through Billing's steps in the store's dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {

    private static final int SOFT_RIGHT = -7;

    private static BillingServer server;

    @BeforeClass
    public static void cityOpenedFromTheMainMenusStore() throws Exception {
        server = new BillingServer();
        server.useAsHttpProxy();
        HeadlessMidlet.startToMainMenu();
        HeadlessMidlet.choose(0, 9);                   // Get stars
        HeadlessMidlet.waitEngine(25);
        HeadlessMidlet.press(SOFT_RIGHT);              // Back
        HeadlessMidlet.waitEngine(2);
        // Waits up to 10000 ms for the city's first hint (LevelFlow state 2) before ending the
        // tutorial.
        assertTrue("the first hint", HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() {
                return LevelFlow.getState() == 2;
            }
        }, 10000));
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                LevelFlow.setState((byte) 30, true);   // the tutorial is done
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        // stop() clears the proxy settings only while they still name this server's port.
        server.stop();
    }

    /** The engine's pending flag, left set by a business's contract dialog, does not stop the store's update. */
    @Test
    public void a_aFlagLeftSetByAContractDialogDoesNotStopTheStore() throws Exception {
        openStore();
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                GameEngine.setPendingFlag(true);
                IntroScreen.getInstance().update(20);
            }
        });
        // The test holds only if Back still gets the engine to state 2 with the flag set.
        HeadlessMidlet.press(SOFT_RIGHT);
        HeadlessMidlet.waitEngine(2);
    }

    @Test
    public void a_aPackBoughtFromTheStarsBoxEndsUnpaid() throws Exception {
        int stars = GameConfig.getStars();
        openStore();
        tapPack(0);
        waitDialog(Billing.STATUS_UI_REQUEST);         // the stand-in's terms
        // The terms wrap pack slot 0's comment, "5 stars for 7.90 EUR", with no count, since it is
        // bought once.
        assertEquals("You pay for 5 stars for 7.90 EUR by your phone bill.", dialogText(0));
        assertEquals("Accept", dialogText(1));
        HeadlessMidlet.pressAction(Canvas.FIRE);
        waitDialog(Billing.STATUS_WAIT);
        waitDialog(Billing.STATUS_ERROR);
        assertEquals(Screen.getText(239), dialogText(0));
        assertEquals(stars, GameConfig.getStars());
        HeadlessMidlet.pressAction(Canvas.FIRE);       // OK
        HeadlessMidlet.press(SOFT_RIGHT);
        HeadlessMidlet.waitEngine(2);
    }

    @Test
    public void b_aChargeTheServerCompletesAddsThePacksStars() throws Exception {
        int stars = GameConfig.getStars();
        // The next step request after the ready fetch is answered with type ok and no elements, so
        // this charge completes where a_ ended unpaid.
        server.script("ok", "");
        openStore();
        int y = Screen.getHeight() - 10;
        int w = Screen.getWidth();
        HeadlessMidlet.drag(w - 5, y, 5, y);           // the packs scroll sideways, 362 a pack
        HeadlessMidlet.drag(w - 5, y, 5, y);
        tapPack(1);
        waitDialog(Billing.STATUS_SESSION_COMPLETTE);
        // Slot 1 is the 25-star pack.
        assertEquals(stars + 25, GameConfig.getStars());
    }

    @Test
    public void c_aPackDrawsItsWholePanelWithThePriceAboveTheOk() throws Exception {
        final Dialog[] built = new Dialog[1];
        final int[] corners = new int[2];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                Dialog pack = built[0] = new Dialog(1, 5);
                Image image = Image.createImage(pack.getWidth(), pack.height);   // white
                Screen.getCanvas().bind(image.getGraphics());
                pack.render(Screen.getCanvas());
                // One pixel each, 2 in from the left and from the top or bottom edge of the white
                // image.
                image.getRGB(corners, 0, 1, 2, 2, 1, 1);
                image.getRGB(corners, 1, 1, 2, pack.height - 3, 1, 1);
            }
        });
        // The mask drops alpha; anything but white means the panel drew that corner.
        assertTrue("top left corner drawn", (corners[0] & 0xFFFFFF) != 0xFFFFFF);
        assertTrue("bottom left corner drawn", (corners[1] & 0xFFFFFF) != 0xFFFFFF);
        Dialog pack = built[0];
        int priceBottom = pack.button.posY + pack.button.painter.getHeightLimit();
        assertTrue("price above the OK", priceBottom <= pack.footer.posY);
        assertTrue("OK inside the panel", pack.footer.posY + pack.footer.height <= pack.height);
    }

    @Test
    public void d_aBarWithoutASliceBoxStretchesItsMiddleThird() throws Exception {
        // Test resource 196998 has no boxes: a 30 wide frame, its origin 6 from the left, drawn as
        // three 10 wide thirds in red, green and blue.
        final int[] row = new int[50];
        HeadlessMidlet.onGameThread(new Runnable() {
            public void run() {
                NineSliceBox2 bar = new NineSliceBox2(new Sprite(196998));
                bar.setSize(50, 10);
                Image image = Image.createImage(50, 10);
                Screen.getCanvas().bind(image.getGraphics());
                bar.render(Screen.getCanvas());
                // Row 5, the middle of the 10-high image.
                image.getRGB(row, 0, 50, 0, 5, 50, 1);
            }
        });
        for (int x = 0; x < 50; x++) {
            // The outer 10 px keep their size and the middle third stretches from 10 to 30: red
            // 0-9, green 10-39, blue 40-49.
            assertEquals("x " + x, x < 10 ? 0xFF0000 : x < 40 ? 0x00FF00 : 0x0000FF, row[x] & 0xFFFFFF);
        }
    }

    /** Taps the top bar's stars box, with the city dragged down so the town hall is not under it. */
    private static void openStore() throws Exception {
        HeadlessMidlet.drag(120, 120, 120, 220);
        Widget box = Assets.getStarsBox();
        HeadlessMidlet.tap(box.posX + box.getWidth() / 2, box.posY + box.height / 2);
        HeadlessMidlet.waitEngine(25);
    }

    private static void tapPack(int slot) throws Exception {
        // The pack's OK button is the footer of its dialog in Network's slots, read by reflection.
        Widget ok = ((Dialog[]) HeadlessMidlet.staticField(Network.class, "slots"))[slot].footer;
        HeadlessMidlet.tap(ok.posX + ok.getWidth() / 2, ok.posY + ok.height / 2);
    }

    /** Waits until the store's dialog shows what Billing reported in this status. */
    private static void waitDialog(final int status) throws Exception {
        assertTrue("status " + status + ", is " + Billing.getStatus() + " error " + Billing.getErrorCode(), HeadlessMidlet.waitFor(new HeadlessMidlet.Condition() {
            public boolean holds() throws Exception {
                // The field comes back boxed, so it is compared by value with an Integer.
                return HeadlessMidlet.field(IntroScreen.getInstance(), "shown").equals(new Integer(status));
            }
        }, 10000));
    }

    private static String dialogText(int item) throws Exception {
        Object dialog = HeadlessMidlet.field(IntroScreen.getInstance(), "dialog");
        return ((String[]) HeadlessMidlet.field(dialog, "texts"))[item];
    }
}
