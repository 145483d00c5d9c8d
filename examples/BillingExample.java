/*
 * Example: drives the Billing library the way a game would (init, price list, a payment
 * session and its steps, the charge, close), as a MIDlet under MicroEmulator's Headless host,
 * against the stand-in billing server (stubs/billingserver) and the SMS stand-in. The charge
 * ends unpaid: the stand-in never completes a payment. The command that runs it is in README.md.
 */
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

import com.ralmetia.billingapi.j2me.Billing;

import billingserver.BillingServer;

public class BillingExample extends MIDlet implements Runnable {

	public static void main(String[] args) throws Exception {
		BillingServer server = new BillingServer();
		server.useAsHttpProxy();
		Headless.main(new String[] { "--quit", "--logCallLocation", "false", "--propertiesjad", "examples/BillingExample.jad", "BillingExample" });
	}

	protected void startApp() {
		// The payment flow polls with sleeps, so it runs on its own thread and startApp returns at
		// once.
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		Billing.initLibrary("en", this);
		await(Billing.STATUS_PROCESSING);
		for (int i = 0; i < Billing.getPriceListSize(); i++)
			System.out.println("price list " + Billing.getPriceListItemID(i) + ": " + Billing.getPriceListItemComment(i));
		Billing.initPaymentSession();
		await(Billing.STATUS_PROCESSING);
		System.out.println("session " + Billing.getSessionID() + " in " + Billing.getSessionCurrency());
		Billing.selectPriceListItem(0, 1);
		Billing.chargeForSelectedItems();
		int status;
		// Each round waits for processing to end. A UI request is answered, a wait is sat out, and
		// any other status ends the charge.
		while ((status = await(Billing.STATUS_PROCESSING)) == Billing.STATUS_UI_REQUEST
				|| status == Billing.STATUS_WAIT) {
			System.out.println("step (status " + status + "): " + Billing.getUIHeader() + " / " + Billing.getUIMessage());
			if (status == Billing.STATUS_WAIT) {
				await(Billing.STATUS_WAIT);
			} else {
				// Always answers with the first offered item.
				System.out.println("answer: " + Billing.getUIItems()[0]);
				Billing.submitUserInput(0);
			}
		}
		System.out.println("charge ended: status " + Billing.getStatus() + ", error code " + Billing.getErrorCode()
				+ ", items charged " + Billing.getChargedItemNumber());
		Billing.closePaymentSession();
		Billing.closeLibrary();
		notifyDestroyed();
	}

	/** Waits up to 10 s while Billing is processing or in the given status; returns the status it reached. */
	private static int await(int leaving) {
		// After 10 s the current status is returned as it stands, even STATUS_PROCESSING.
		long end = System.currentTimeMillis() + 10000;
		while ((Billing.getStatus() == Billing.STATUS_PROCESSING || Billing.getStatus() == leaving)
				&& System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		return Billing.getStatus();
	}
}
