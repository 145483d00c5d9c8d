/*
 * Runs the Billing library inside the emulator against a scripted BillingServer and checks how a
 * payment session ends. Every test starts from an open session with one price-list item selected,
 * scripts the server's next step, charges, and waits for the status to settle. The emulator's SMS
 * connection records each sent message in a static vector, which the setup empties so each test
 * counts only its own messages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import com.ralmetia.billingapi.j2me.Billing;

import billingserver.BillingServer;

public class BillingTest {
    private BillingServer server;

    @Before
    public void openSessionForOneItem() throws Exception {
        Common emulator = new Common(null) {
            {
                // The instance initializer runs after the emulator's constructor and puts the
                // billing application id into its JAD attributes.
                jad.getMainAttributes().putValue("M-Cloud-Billing-App-ID", "test-game");
            }
        };
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        org.microemu.cldc.sms.Connection.SENT.removeAllElements();
        server = new BillingServer();
        server.useAsHttpProxy();

        Billing.initLibrary("en", new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        // Each step is asynchronous: await polls until the status is no longer processing or
        // waiting, and the assertion checks the status it stopped at.
        assertEquals(Billing.STATUS_READY, await());
        Billing.initPaymentSession();
        assertEquals(Billing.STATUS_SESSION_READY, await());
        Billing.selectPriceListItem(0, 1);
    }

    @After
    public void close() {
        Billing.closeLibrary();
        server.stop();
    }

    @Test
    public void sessionTheServerCancelsEndsCanceled() {
        server.script("cancel", "");
        Billing.chargeForSelectedItems();
        assertEquals(Billing.STATUS_ERROR, await());
        assertEquals(Billing.ERROR_CANCELED, Billing.getErrorCode());
    }

    @Test
    public void moStepSendsItsSmsThroughTheConnection() {
        server.script("mo", "<num>12345</num><body>PAY coins100</body>");
        Billing.chargeForSelectedItems();
        assertEquals(Billing.STATUS_ERROR, await());
        assertEquals(Billing.ERROR_CANCELED, Billing.getErrorCode());
        assertEquals(1, org.microemu.cldc.sms.Connection.SENT.size());
        // The message is recorded as a number and body pair, exactly as the scripted step gave
        // them.
        assertArrayEquals(new String[] { "12345", "PAY coins100" },
                (String[]) org.microemu.cldc.sms.Connection.SENT.elementAt(0));
    }

    /** Waits at most 10 s while Billing works; returns the status it reached. */
    private static int await() {
        long end = System.currentTimeMillis() + 10000;
        // After 10 s, or on an interrupt, the still-busy status is returned, so the caller's
        // assertion fails instead of hanging.
        while ((Billing.getStatus() == Billing.STATUS_PROCESSING || Billing.getStatus() == Billing.STATUS_WAIT)
                && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return Billing.getStatus();
    }
}
