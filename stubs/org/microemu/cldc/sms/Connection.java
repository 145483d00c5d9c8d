/*
 * Stand-in for the phone's SMS function. MicroEmulator's Connector opens "sms://<number>" as
 * the class org.microemu.cldc.sms.Connection. This one sends nothing: it records the number
 * and text of each message it is given in SENT, where a test or the example reads them.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	/** What would have been sent: one String[] { number, text } a message, oldest first. */
	public static final Vector SENT = new Vector();

	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		number = name.substring("sms://".length());
		return this;
	}

	/**
	 * Any type gives text here; JSR-120 also builds binary messages and rejects unknown types.
	 */
	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		SENT.addElement(new String[] { number, ((TextMessage) msg).getPayloadText() });
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String text;

		public void setPayloadText(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
