/*
 * Implements a client for a step-based HTTP billing dialogue on a MIDP device. The host MIDlet
 * calls the static API and polls getStatus, while each slow action runs on its own worker thread
 * through run. All state lives in static fields shared by the API and the workers; instances exist
 * only as runnables carrying a request code or as parsed XML element nodes. Each server reply is
 * decoded from UTF-8, parsed into a tree under its step element and classified by getStepType, and
 * that type decides the next status, UI request, price list update, SMS send or follow-up request.
 * Progress of an open session is saved to a record store so that initLibrary can resume a dialog
 * or a completed session.
 */
package com.ralmetia.billingapi.j2me;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Each instance plays one of two roles: a worker created by startAction, where only requestType is
 * used, or an XML element built by parseXml, where tagName, tagText, attributes and children are
 * used.
 */
public class Billing implements Runnable {

	/**
	 * Request code dispatched by run; one of the REQ_ constants.
	 */
	private int requestType;

	/**
	 * Prefix of every server URL; requests append a prepare or step endpoint with query
	 * parameters.
	 */
	private static String baseUrl = "http://billing.example/";

	// DOM element
	private String tagName;

	/**
	 * Text between an element's opening tag and the next '<'; set only for leaf elements.
	 */
	private String tagText;

	/**
	 * Pairs of String[]{name, value}, with the surrounding quotes removed from each value.
	 */
	private Vector attributes;

	/**
	 * Child elements; null for a leaf, so a non-null vector marks a container.
	 */
	private Vector children;

	/**
	 * Top-level elements of the last parsed response; after each parse, callers replace it with
	 * the children of the step element, so later lookups scan only the step's direct children.
	 */
	private static Vector elements = null;

	/**
	 * Vector that parseXml appends the next parsed element to; it is reassigned while descending
	 * into children.
	 */
	private static Vector elementStack = null;

	/**
	 * Code of the latest step as returned by getStepType; submitInput reads it to treat terms (5)
	 * and SMS (6) steps specially.
	 */
	private static int stepType;

	/**
	 * Starts as ERROR with errorCode CLOSED, the only combination initLibrary accepts.
	 */
	private static int status = Billing.STATUS_ERROR;

	public static final int STATUS_PROCESSING = 1;

	public static final int STATUS_UI_REQUEST = 2;

	public static final int STATUS_READY = 3;

	public static final int STATUS_SESSION_READY = 4;

	/**
	 * Charge finished; the charged item getters answer only in this status.
	 */
	public static final int STATUS_SESSION_COMPLETTE = 5;

	public static final int STATUS_ERROR = 6;
	
	/**
	 * The server asked the client to wait, and a worker thread is polling.
	 */
	public static final int STATUS_WAIT = 7;

	/**
	 * Kind of input the current UI request expects; only meaningful while status is UI_REQUEST.
	 */
	private static int uiType = Billing.UI_TYPE_NONE;

	public static final int UI_TYPE_NONE = 0;

	public static final int UI_TYPE_LIST = 1;

	public static final int UI_TYPE_MESSAGE = 2;

	public static final int UI_TYPE_INPUT_TEXT = 3;

	/**
	 * Reason for the last ERROR status; starts as CLOSED so that initLibrary can be called.
	 */
	private static int errorCode = Billing.ERROR_CLOSED;

	public static final int ERROR_NONE = 0;

	public static final int ERROR_CONNECTION_FAIL = 1;

	public static final int ERROR_SMS_FAIL = 2;

	public static final int ERROR_CLOSED = 3;

	public static final int ERROR_SESSION_OUTDATED = 4;

	public static final int ERROR_USER_ABORTED = 5;

	public static final int ERROR_CANCELED = 6;

	/**
	 * Request codes for run, each executed on its own thread.
	 */
	private static final int REQ_INIT_LIB = 257;

	private static final int REQ_CREATE_DRM = 258;

	private static final int REQ_STEP = 259;

	private static final int REQ_INIT_SESSION = 260;

	private static final int REQ_CHARGE_ITEM = 262;

	private static final int REQ_SEND_SMS = 263;

	private static String language;

	private static String appId;

	/**
	 * Host MIDlet, read for the app id and the MCC/MNC application properties.
	 */
	private static MIDlet midlet;

	private static String mcc;

	private static String mnc;

	/**
	 * Entries are String[]{id, comment}; index i here matches index i in selectedCounts.
	 */
	private static Vector priceList = new Vector();

	/**
	 * URL for the next processStep call; it is set before every call.
	 */
	private static String requestUrl;

	/**
	 * User id taken from the ready step and sent as uid when a purchase session starts.
	 */
	private static String userId = "";

	/**
	 * True once the library reached READY or restored a session; closePaymentSession does nothing
	 * while it is false.
	 */
	private static boolean sessionActive;

	/**
	 * Set when closing during PROCESSING or WAIT; workers check it after parsing and stop before
	 * acting on the reply.
	 */
	private static boolean closeRequested;

	/**
	 * Transaction id from a txid element, sent as txid on every step request and persisted by
	 * saveState.
	 */
	private static String sessionId = "";

	private static String currency;

	private static String smsNumber;

	private static String smsBody;

	/**
	 * Requested count per price list index; reset to zeros whenever the price list is replaced.
	 */
	private static int[] selectedCounts;

	/**
	 * Compacted ids and counts of the items with a positive count, built by buildChargedItems;
	 * both arrays share indexes.
	 */
	private static String chargedItemIds[];

	private static int chargedCounts[];

	private static String uiMessage = null;

	private static String uiHeader = null;

	// 0 .. keys
	// 1 .. values
	private static String uiItems[][] = new String[2][];

	/**
	 * Used by parseXml for element nodes.
	 */
	private Billing() {

	}

	/**
	 * Used by startAction for worker runnables.
	 */
	private Billing(int requestType) {
		this.requestType = requestType;
	}

	/**
	 * Accepted only while the library is closed (ERROR with ERROR_CLOSED), so a repeated call
	 * during work is ignored; the actual setup runs asynchronously as REQ_INIT_LIB.
	 */
	public static void initLibrary(String language,
			MIDlet midlet) {
		if (status != STATUS_ERROR || errorCode != ERROR_CLOSED)
			return;
		closeRequested = false;
		status = STATUS_PROCESSING;
		Billing.midlet = midlet;
		Billing.language = language;
		startAction(REQ_INIT_LIB);
	}

	public static int getStatus() {
		return status;
	}

	public static int getErrorCode() {
		return errorCode;
	}

	public static int getUIType() {
		return uiType;
	}

	/**
	 * Header and message stay readable during WAIT so the host can show a progress text while the
	 * worker polls.
	 */
	public static String getUIHeader() {
		if (status != STATUS_UI_REQUEST && status != STATUS_WAIT)
			return null;
		return uiHeader;
	}

	public static String getUIMessage() {
		if (status != STATUS_UI_REQUEST && status != STATUS_WAIT)
			return null;
		return uiMessage;
	}

	/**
	 * Returns the display labels; the matching keys in uiItems[0] are what submitUserInput(int)
	 * sends.
	 */
	public static String[] getUIItems() {
		if (status == STATUS_UI_REQUEST)
			return uiItems[1];
		return null;
	}

	/**
	 * Maps a list index to its option key; with the default buttons {ok, back}, index 1 submits
	 * back. Valid for LIST and MESSAGE UIs only, and an index past the end is ignored.
	 */
	public static void submitUserInput(int inputIndex) {
		if (status != STATUS_UI_REQUEST
				|| (uiType != UI_TYPE_LIST && uiType != UI_TYPE_MESSAGE))
			return;
		if (inputIndex >= uiItems[0].length)
			return;

		submitInput(uiItems[0][inputIndex]);

	}

	/**
	 * Submits free text such as a PIN, and is ignored unless the UI asks for text input.
	 */
	public static void submitUserInput(String inputString) {
		if (status != STATUS_UI_REQUEST || uiType != UI_TYPE_INPUT_TEXT)
			return;
		submitInput(inputString);
	}

	/**
	 * Price list queries answer only in READY or SESSION_READY and return 0 or null otherwise, or
	 * for an index past the end.
	 */
	public static int getPriceListSize() {
		if (status != STATUS_READY && status != STATUS_SESSION_READY)
			return 0;
		return priceList.size();
	}

	public static String getPriceListItemID(int index) {
		if (status != STATUS_READY && status != STATUS_SESSION_READY)
			return null;
		if (index >= priceList.size())
			return null;
		return ((String[]) priceList.elementAt(index))[0];
	}

	public static String getPriceListItemComment(int index) {
		if (status != STATUS_READY && status != STATUS_SESSION_READY)
			return null;
		if (index >= priceList.size())
			return null;
		return ((String[]) priceList.elementAt(index))[1];
	}

	/**
	 * Starts a purchase transaction on a worker thread; accepted only in READY.
	 */
	public static void initPaymentSession() {
		if (status != STATUS_READY)
			return;
		closeRequested = false;
		status = STATUS_PROCESSING;

		startAction(REQ_INIT_SESSION);
	}

	/**
	 * Stores the count for one price list item; nothing is sent until chargeForSelectedItems. Only
	 * allowed in SESSION_READY.
	 */
	public static void selectPriceListItem(int index, int count) {
		if (status != STATUS_SESSION_READY)
			return;
		if (index >= selectedCounts.length)
			return;
		selectedCounts[index] = count;
	}

	/**
	 * At least one positive count is needed; otherwise nothing happens and status stays
	 * SESSION_READY.
	 */
	public static void chargeForSelectedItems() {
		boolean doCharge = false;
		for (int i = 0; i < selectedCounts.length; i++) {
			if (selectedCounts[i] > 0) {
				doCharge = true;
				break;
			}
		}
		if (status != STATUS_SESSION_READY || !doCharge)
			return;

		status = STATUS_PROCESSING;

		startAction(REQ_CHARGE_ITEM);
	}

	/**
	 * These getters return results only in SESSION_COMPLETTE; chargedCounts and chargedItemIds
	 * share indexes.
	 */
	public static int getChargedItemNumber() {
		if (status != STATUS_SESSION_COMPLETTE)
			return 0;
		return chargedCounts.length;
	}

	public static String getChargedItemID(int index) {
		if (status != STATUS_SESSION_COMPLETTE)
			return "";
		if (index >= chargedItemIds.length)
			return "";
		return chargedItemIds[index];
	}

	public static int getChargedItemCount(int index) {
		if (status != STATUS_SESSION_COMPLETTE)
			return 0;
		if (index >= chargedCounts.length)
			return 0;
		return chargedCounts[index];
	}

	/**
	 * Clears the selections and charged results, then returns the library to READY. During
	 * PROCESSING or WAIT it also sets closeRequested and falls through, so the worker stops and
	 * the saved record is reset to type 0. READY and SESSION_READY leave status unchanged.
	 */
	public static void closePaymentSession() {
		if (!sessionActive)
			return;

		for (int i = 0; i < selectedCounts.length; i++) {
			selectedCounts[i] = 0;
		}

		chargedItemIds = null;
		chargedCounts = null;

		switch (status) {
		case STATUS_PROCESSING:
		case STATUS_WAIT:
			closeRequested = true;
		case STATUS_SESSION_COMPLETTE:
		case STATUS_UI_REQUEST:
			saveState(0);
			status = STATUS_READY;
			break;

		// Connection failures and a closed library stay in ERROR; only the listed errors can be
		// recovered from here.
		case STATUS_ERROR:
			switch (errorCode) {
			case ERROR_CANCELED:
			case ERROR_USER_ABORTED:
			case ERROR_SMS_FAIL:
			case ERROR_SESSION_OUTDATED:
				status = STATUS_READY;
				break;
			}
			break;
		default:
			return;
		}
	}

	/**
	 * Every status ends in ERROR with ERROR_CLOSED, the state initLibrary requires; a running
	 * worker is told to stop through closeRequested.
	 */
	public static void closeLibrary() {
		sessionActive = false;
		switch (status) {
		case STATUS_PROCESSING:
		case STATUS_WAIT:
			closeRequested = true;
		case STATUS_UI_REQUEST:
		case STATUS_SESSION_COMPLETTE:
		case STATUS_ERROR:
		case STATUS_READY:
		case STATUS_SESSION_READY:
			status = STATUS_ERROR;
			errorCode = ERROR_CLOSED;
			break;
		}
	}

	public static String getSessionID() {
		if (status != STATUS_SESSION_READY)
			return null;
		return sessionId;
	}

	public static String getSessionCurrency() {
		if (status != STATUS_SESSION_READY)
			return (null);
		return currency;
	}

	/**
	 * Perform slow actions.
	 * 
	 */
	public void run() {
		byte[] site;
		try {
			switch (requestType) {
			case REQ_INIT_LIB:
				// Check if session on progress
				{
					RecordStore rms;
					DataInputStream dis;
					int type = 0;
					// Record 1 holds the marker 1, a state type (1 for in dialog, 4 for session
					// complete), the session id, the user id, and the price list with its selected
					// counts, in the layout saveState writes.
					try {
						rms = RecordStore.openRecordStore("m_cloud_billing",
								true);
						dis = new DataInputStream(new ByteArrayInputStream(rms
								.getRecord(1)));
						if (dis.readInt() == 1) {
							type = dis.readInt();
							if (type != 0) {
								sessionId = dis.readUTF();
								userId = dis.readUTF();
								// The restored list replaces the current one so the indexes of
								// selectedCounts line up with it.
								priceList.removeAllElements();
								int cnt = dis.readInt();
								selectedCounts = new int[cnt];
								for (int i = 0; i < cnt; i++) {
									String pli1 = dis.readUTF();
									String pli2 = dis.readUTF();
									priceList.addElement(new String[] { pli1,
											pli2 });
									selectedCounts[i] = dis.readInt();
								}
								switch (type) {
								// Resumes an interrupted dialog by fetching the current step of
								// the saved transaction again.
								case 1: // in dialog
									sessionActive = true;
									status = STATUS_PROCESSING;
									requestUrl = baseUrl + "step?txid="
											+ sessionId;
									processStep(false);
									break;

								// Restores the completed state so the host can read the charged
								// items again.
								case 4: // state in session complette
									sessionActive = true;
									buildChargedItems();
									status = STATUS_SESSION_COMPLETTE;
									break;
								}
							}
						}
						dis.close();
						rms.closeRecordStore();
					} catch (Throwable t) {

					}

					// A restored session skips the fresh prepare request. Otherwise the
					// application must carry a billing app id property, or init fails with
					// CONNECTION_FAIL.
					if (!sessionActive) {
						appId = midlet.getAppProperty("M-Cloud-Billing-App-ID");
						if (appId == null || appId.length() == 0) {
							errorCode = ERROR_CONNECTION_FAIL;
							status = STATUS_ERROR;
							return;
						}
						requestUrl = baseUrl + "prepare?gid=" + appId
								+ "&prod=" + "init";
						if (language != null)
							requestUrl += "&lang=" + language;

						// These locals shadow the static mcc and mnc; each source is tried in
						// turn, and the statics are updated only when both values were found.
						String mcc = midlet.getAppProperty("MCC");
						String mnc = midlet.getAppProperty("MNC");

						if (mcc == null) {
							mcc = System.getProperty("Device.MCC");
							mnc = System.getProperty("Device.MNC");
							if (mcc == null) {
								// An IMSI starts with the 3-digit MCC followed by the MNC, taken
								// here as 2 digits; for an IMSI shorter than 5 characters
								// substring throws and the IMSI result is dropped.
								String imsi = System.getProperty("IMSI");
								if (imsi != null) {
									try {
									    mcc = imsi.substring(0, 3);
									    mnc = imsi.substring(3, 5);
									} catch (Exception e1) {
									    mcc = null;
									}
								}
							}
							if (mcc == null) {
								mcc = System.getProperty("System.MCC");
								mnc = System.getProperty("System.MNC");
							}
						}
						// getMcc and getMnc never return null, so from here both values are
						// non-null but may be empty.
						if (mcc == null || mnc == null) {
							mcc = getMcc();
							mnc = getMnc();
						}

						if (mcc != null && mnc != null) {
							Billing.mcc = mcc;
							Billing.mnc = mnc;
						}
						// The codes are appended as &MNC=...&MCC=... only when both are non-empty.
						if (Billing.mcc != null && Billing.mnc != null
								&& Billing.mcc.length() > 0
								&& Billing.mnc.length() > 0)
							requestUrl += "&MNC=" + Billing.mnc + "&MCC="
									+ Billing.mcc;

						// True, so the transaction id of the new session is taken from this first
						// step.
						processStep(true);
					}
				}
				break;

			// Follow-up to the tariff step, which confirms readiness and obtains the user id.
			case REQ_CREATE_DRM:
				fetchReady();
				break;

			case REQ_STEP:
				processStep(false);
				break;

			// Opens a purchase transaction for the stored user; the reply must be a tariff step
			// (type 2).
			case REQ_INIT_SESSION:
				String url = baseUrl + "prepare?gid=" + appId
						+ "&prod=purchase";
				site = httpGet(url + "&uid=" + userId);
				// httpGet sets ERROR on any failure and closeLibrary sets it too, so this check
				// covers both a failed and an aborted request.
				if (status == STATUS_ERROR) {
					// request aborted
					return;
				}
				if (site == null) {
					status = STATUS_ERROR;
					errorCode = ERROR_CONNECTION_FAIL;
					return;
				}
				parseResponse(site, "<step>");
				elements = ((Billing) elements.elementAt(0)).children;

				extractTxId();
				if (closeRequested)
					return;
				stepType = getStepType();
				switch (stepType) {
				case 2:
					// update pricelist in session
					updatePriceList(true);
					// extract session currency
					extractCurrency();
					// updatePriceList may already have set ERROR with SESSION_OUTDATED when the
					// server's list differs from the one shown in READY; that error must not be
					// overwritten.
					if (status == STATUS_PROCESSING)
						status = STATUS_SESSION_READY;
					break;
				default:
					// if unknown => error
					status = STATUS_ERROR;
					errorCode = ERROR_CONNECTION_FAIL;
					break;

				}
				break;

			case REQ_CHARGE_ITEM:
				submitSelectedItems();
				break;

			// Sends the SMS prepared by a type 6 step and records state type 1 so a restart
			// resumes the dialog, then asks the server for the next step.
			case REQ_SEND_SMS:
				if (!sendSms(smsNumber, smsBody)) {
					errorCode = ERROR_SMS_FAIL;
					status = STATUS_ERROR;
					return;
				}
				saveState(1);
				// continue the session after the SMS has been sent
				Billing.requestUrl = baseUrl + "step?txid=" + sessionId;
				processStep(false);
				break;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Starts the given request on a new thread.
	 * 
	 * @param reqType request code
	 */
	private static void startAction(int reqType) {
		// Every request gets a fresh thread that nobody joins, so callers learn the outcome only
		// through getStatus.
		Billing runnable = new Billing(reqType);
		new Thread(runnable).start();
	}

	/**
	 * Fetches requestUrl, parses the step and moves the state machine according to its type; it
	 * returns early when a close was requested or the request failed.
	 */
	private static void processStep(boolean doExtractTxId) {
		if (closeRequested)
			return;
		byte[] site = httpGet(requestUrl);
		if (status == STATUS_ERROR) {
			// request aborted
			return;
		}
		if (site == null) {
			status = STATUS_ERROR;
			errorCode = ERROR_CONNECTION_FAIL;
			return;
		}

		parseResponse(site, "<step>");
		elements = ((Billing) elements.elementAt(0)).children;
		if (closeRequested)
			return;

		// Only the first step of a fresh init carries a transaction id to adopt; later steps reuse
		// sessionId.
		if (doExtractTxId)
			extractTxId();
		stepType = getStepType();
		switch (stepType) {
		// A step with options becomes a LIST UI; one without options becomes a MESSAGE UI with ok
		// and back buttons.
		case 1:
			// dialog
			if (parseUiState())
				uiType = UI_TYPE_LIST;
			else
				uiType = UI_TYPE_MESSAGE;
			status = STATUS_UI_REQUEST;
			break;

		// Tariffs outside a session: the list is stored and a REQ_CREATE_DRM request is chained on
		// a new thread, so status stays PROCESSING until fetchReady finishes.
		case 2:
			// tariffs
			updatePriceList(false);
			startAction(REQ_CREATE_DRM);
			break;

		// Terms step; submitInput sends sel=y for any answer except back, which aborts the flow.
		case 5:
			// terms and conditions
			if (parseUiState())
				uiType = UI_TYPE_LIST;
			else
				uiType = UI_TYPE_MESSAGE;
			status = STATUS_UI_REQUEST;
			break;

		// Charge done: type 4 is persisted before the results are built, so a restart can restore
		// SESSION_COMPLETTE.
		case 4:
			// session idle
			saveState(4);
			buildChargedItems();
			status = STATUS_SESSION_COMPLETTE;
			break;

		case 6:
			// SMS payment: show the message first if one is given
			extractSmsParams();
			parseUiState();
			// A header and a message are both needed to ask for confirmation; submitInput then
			// starts REQ_SEND_SMS because stepType is 6. Otherwise the SMS is sent without a
			// prompt.
			if (uiHeader != null && uiMessage != null) {
				uiType = UI_TYPE_MESSAGE;
				status = STATUS_UI_REQUEST;
			} else {
				startAction(REQ_SEND_SMS);
			}
			break;

		// Polling: the wait texts are exposed, then this thread sleeps one second and starts a new
		// REQ_STEP thread for the same transaction, repeating until the server returns another
		// step type.
		case 7:
			// wait
			status = STATUS_WAIT;
            String page = null, header = null;
			Enumeration e = elements.elements();
			Billing response;
			while (e.hasMoreElements()) {
				response = (Billing) e.nextElement();
				if (response.tagName.equals("text")) {
					// The first page text wins, while a later header replaces an earlier one.
					if (getAttribute(response, "id").equals("page") && page == null)
						page = response.tagText;
					else if(getAttribute(response, "id").equals("header"))
					    header = response.tagText;
				}
			}
			uiHeader = header;
			uiMessage = page;
			requestUrl = baseUrl + "step?txid=" + sessionId;
			try{
				Thread.sleep(1000);
			}catch(Exception exc){}
			startAction(REQ_STEP);
			break;

		// Server cancel: the saved record is cleared and ERROR_CANCELED reported, which
		// closePaymentSession can recover from.
		case 8:
		    // cancel
		    saveState(0);
			status = STATUS_ERROR;
			errorCode = ERROR_CANCELED;
			break;
			
		// PIN entry: the prompt text comes from parseUiState and the answer is sent as pin=.
		case 9:
		    //pin code
		    parseUiState();
		    uiType = UI_TYPE_INPUT_TEXT;
			status = STATUS_UI_REQUEST;
		    break;

		// Type 0, meaning no type element or an unrecognised one, also lands here.
		default:
			// if unknown => error
			status = STATUS_ERROR;
			errorCode = ERROR_CONNECTION_FAIL;
		}
	}

	/**
	 * Confirms the tariff step by sending sel=-1 and expects a system ok step (type 3), whose
	 * first text element is taken as the user id.
	 */
	private static void fetchReady() {
		String url = baseUrl + "step?txid=" + sessionId;
		byte[] site = httpGet(url + "&sel=-1");
		if (status == STATUS_ERROR) {
			// request aborted
			return;
		}

		if (site == null) {
			status = STATUS_ERROR;
			errorCode = ERROR_CONNECTION_FAIL;
			return;
		}
		parseResponse(site, "<step>");
		elements = ((Billing) elements.elementAt(0)).children;
		if (closeRequested)
			return;
		stepType = getStepType();
		switch (stepType) {
		case 3:
			// ready
			userId = "";
			Enumeration e = elements.elements();
			Billing response;
			while (e.hasMoreElements()) {
				response = (Billing) e.nextElement();
				if (response.tagName.equals("text")) {
					userId = response.tagText;
					break;
				}
			}
			// From here closePaymentSession and the session calls are permitted.
			sessionActive = true;

			status = STATUS_READY;
			return;
		default:
			// if unknown => error
			status = STATUS_ERROR;
			errorCode = ERROR_CONNECTION_FAIL;
			return;
		}
	}

	/**
	 * Encodes the selection as id*count pairs joined by ';'; ids A, B, C with counts 2, 0, 1 give
	 * sel=A*2;C*1, and items with zero count are left out.
	 */
	private static void submitSelectedItems() {
		String items = "";
		String item[];

		for (int i = 0; i < priceList.size(); i++) {
			item = (String[]) priceList.elementAt(i);
			if (selectedCounts[i] > 0) {
				if (items.length() > 0)
					items += ";";
				items += item[0] + "*" + selectedCounts[i];
			}
		}
		requestUrl = baseUrl + "step?txid=" + sessionId + "&sel=" + items;
		processStep(false);
	}

	/**
	 * Clears the previous UI so the getters return nothing stale, marks PROCESSING and sends the
	 * answer on a new thread; null input counts as an empty answer.
	 */
	private static void submitInput(String inputString) {
		uiMessage = null;
		uiHeader = null;
		uiItems[0] = null;
		uiItems[1] = null;
		status = STATUS_PROCESSING;
		String response = "";
		if (inputString != null)
			response = inputString;

		// Back on a terms or SMS confirmation step ends the flow locally with USER_ABORTED, and no
		// request is sent.
		if ((stepType == 5 || stepType == 6) && response.equals("back")) {
			// user aborted
			status = STATUS_ERROR;
			errorCode = ERROR_USER_ABORTED;
			return;
		}

		requestUrl = baseUrl + "step?txid=" + sessionId;

		if (uiType == UI_TYPE_LIST || uiType == UI_TYPE_MESSAGE) {
			// For terms the server expects a fixed yes; for other list or message steps the chosen
			// key, such as ok, back or an option id, is sent.
			if (stepType == 5)
				requestUrl += "&sel=y";
			else
				requestUrl += "&sel=" + response;
		} else if (uiType == UI_TYPE_INPUT_TEXT)
			requestUrl += "&pin=" + response;
		uiType = UI_TYPE_NONE;

		// After an SMS confirmation the SMS is sent first, and REQ_SEND_SMS then fetches the next
		// step itself.
		if (stepType == 6)
			startAction(REQ_SEND_SMS);
		else
			startAction(REQ_STEP);
	}

	/**
	 * Takes the recipient from num and the text from body; when an element repeats, the last one
	 * wins, and a missing one leaves the previous value.
	 */
	private static void extractSmsParams() {
		Enumeration e = elements.elements();
		Billing response;
		while (e.hasMoreElements()) {
			response = (Billing) e.nextElement();
			if (response.tagName.equals("num")) {
				smsNumber = response.tagText;
			}
			if (response.tagName.equals("body")) {
				smsBody = response.tagText;
			}
		}
	}

	/**
	 * Two passes: count the positive entries to size the arrays, then copy them in price list
	 * order. Counts {0,3,1} for ids X, Y, Z give ids {Y,Z} and counts {3,1}.
	 */
	private static void buildChargedItems() {
		int size = 0;
		for (int i = 0; i < selectedCounts.length; i++) {
			if (selectedCounts[i] > 0)
				size++;
		}
		chargedItemIds = new String[size];
		chargedCounts = new int[size];

		String item[];
		int next = 0;

		for (int i = 0; i < priceList.size(); i++) {
			item = (String[]) priceList.elementAt(i);
			if (selectedCounts[i] > 0) {
				chargedItemIds[next] = item[0];
				chargedCounts[next] = selectedCounts[i];
				next++;
			}
		}
	}

	/**
	 * Parse service ui
	 * 
	 * @return true if the step offers a list of options
	 */
	private static boolean parseUiState() {
		// Text elements are sorted by their id attribute: the first page or any prompt becomes the
		// message, header the title, and ok and back the button labels.
		String page = null, ok = null, back = null, header = null;
		Enumeration e;
		Billing response;
		Vector options = new Vector();
		e = elements.elements();
		while (e.hasMoreElements()) {
			response = (Billing) e.nextElement();
			if (response.tagName.equals("text")) {
				// A prompt overwrites the page text, while only the first page is kept.
				if (getAttribute(response, "id").equals("page") && page == null)
					page = response.tagText;
				else if (getAttribute(response, "id").equals("header"))
					header = response.tagText;
				else if (getAttribute(response, "id").equals("prompt"))
					page = response.tagText;
				else if (getAttribute(response, "id").equals("ok"))
					ok = response.tagText;
				else if (getAttribute(response, "id").equals("back"))
					back = response.tagText;
			} else if (response.tagName.equals("option")) {
				options.addElement(new String[] {
						getAttribute(response, "id"), response.tagText });
			}
		}
		uiHeader = header;
		uiMessage = page;

		// Options make a list whose keys are the option ids. Without options a two-button message
		// is offered with keys ok and back, whose labels stay null if the step gave none.
		if (options.size() > 0) {
			int i = 0;
			String[] option;
			uiItems[0] = new String[options.size()];
			uiItems[1] = new String[options.size()];
			e = options.elements();
			while (e.hasMoreElements()) {
				option = (String[]) e.nextElement();
				uiItems[0][i] = option[0];
				uiItems[1][i] = option[1];
				i++;
			}
			return true;
		}

		uiItems[0] = new String[] { "ok", "back" };
		uiItems[1] = new String[] { ok, back };
		return false;
	}

	/**
	 * Rebuilds the price list from option elements, using the id attribute and the text as
	 * comment. With midSession set, any difference in size, id or comment from the current list
	 * marks the session outdated; the new list and fresh zero counts are stored either way.
	 */
	private static void updatePriceList(boolean midSession) {
		Vector newPriceList = new Vector();
		Enumeration e = elements.elements();
		Billing response;
		while (e.hasMoreElements()) {
			response = (Billing) e.nextElement();
			if (response.tagName.equals("option")) {
				newPriceList.addElement(new String[] {
						getAttribute(response, "id"), response.tagText });
			}
		}
		boolean changed = false;
		if (midSession) {
			changed = true;
			if (newPriceList.size() == priceList.size()) {
				changed = false;
				String no[], eo[];
				for (int i = 0; i < newPriceList.size(); i++) {
					no = (String[]) newPriceList.elementAt(i);
					eo = (String[]) priceList.elementAt(i);
					if (!no[0].equals(eo[0])
							|| !no[1].equals(eo[1])) {
						changed = true;
						break;
					}
				}
			}

			if (changed) {
				// session outdated.
				errorCode = ERROR_SESSION_OUTDATED;
				status = STATUS_ERROR;
			}
		}
		priceList = newPriceList;
		selectedCounts = new int[newPriceList.size()];
	}

	/**
	 * The first currency element wins; without one, currency keeps its previous value.
	 */
	private static void extractCurrency() {
		Enumeration e = elements.elements();
		Billing response;
		while (e.hasMoreElements()) {
			response = (Billing) e.nextElement();
			if (response.tagName.equals("currency")) {
				currency = response.tagText;
				return;
			}

		}
	}

	/**
	 * Extracts the transaction id of the current step.
	 */
	private static void extractTxId() {
		// Same first-match rule; sessionId keeps its old value if the step has no txid.
		Enumeration e = elements.elements();
		Billing response;
		while (e.hasMoreElements()) {
			response = (Billing) e.nextElement();
			if (response.tagName.equals("txid")) {
				sessionId = response.tagText;
				return;
			}
		}
	}

	/**
	 * Get step state
	 * 
	 * @return step type code, 0 if unknown
	 */
	private static int getStepType() {
		// A type element with text select and system="yes" yields 2, and 1 without that attribute;
		// ok maps to 3 or 4 the same way. The first type element with recognised text decides, and
		// later type elements are tried only when its text is unrecognised.
		Enumeration e = elements.elements();
		Billing response;
		while (e.hasMoreElements()) {
			response = (Billing) e.nextElement();
			if (response.tagName.equals("type")) {
				if (response.tagText.equals("select")) {
					// tariffs
					if (getAttribute(response, "system").equals("yes"))
						return 2;

					// select page
					return 1;
				} else if (response.tagText.equals("ok")) {
					// wait data
					if (getAttribute(response, "system").equals("yes"))
						return 3;
					// idle
					return 4;
				} else if (response.tagText.equals("tc"))
					return 5;// terms and cond
				else if (response.tagText.equals("mo"))
					return 6;// redirect
				else if (response.tagText.equals("wait"))
					return 7;// wait
				else if (response.tagText.equals("cancel"))
					return 8;// cancel
				else if (response.tagText.equals("pin"))
					return 9;// pin
			}
		}
		// unknown
		return 0;
	}

	/**
	 * Tries a series of platform properties in order and keeps the first value that is neither
	 * null, the text null, nor empty; returns an empty string if none matched.
	 */
	private static String getImsi() {
		String ret = "";
		try {
			ret = System.getProperty("IMSI");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("phone.imsi");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.nokia.mid.mobinfo.IMSI");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.nokia.mid.imsi");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.sonyericsson.imsi");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("IMSI");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.samsung.imei");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.siemens.imei");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("imsi");
		} catch (Exception e) {

		}
		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * Same fallback chain for the MCC, where the IMSI step takes the first three characters; never
	 * returns null.
	 */
	private static String getMcc() {
		String ret = "";
		try {
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("phone.mcc");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.nokia.mid.mobinfo.IMSI");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.sonyericsson.net.mcc");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = getImsi().equals("") ? "" : getImsi().substring(0, 3);
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.samsung.imei");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.siemens.imei");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("mcc");
		} catch (Exception e) {

		}
		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * Same fallback chain for the MNC, using IMSI characters 3 and 4 when an IMSI is available;
	 * never returns null.
	 */
	private static String getMnc() {
		String ret = "";
		try {
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("phone.mnc");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = getImsi().equals("") ? "" : getImsi().substring(3, 5);
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.sonyericsson.net.mnc");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = getImsi().equals("") ? "" : getImsi().substring(3, 5);
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.samsung.imei");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("com.siemens.imei");
			if (ret == null || ret.equals("null") || ret.equals(""))
				ret = System.getProperty("mnc");
		} catch (Exception e) {

		}
		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * Returns the body only for HTTP 200 with a positive Content-Length. A non-200 reply or an
	 * exception sets ERROR with CONNECTION_FAIL and returns null; a 200 reply without a length
	 * returns null with status untouched, which callers then turn into CONNECTION_FAIL.
	 */
	private static byte[] httpGet(String url) {
		byte[] buffer = null;
		try {

			HttpConnection httpConn = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE, true);
			httpConn.setRequestMethod(HttpConnection.GET);
			if (httpConn.getResponseCode() != HttpConnection.HTTP_OK) {
				status = STATUS_ERROR;
				errorCode = ERROR_CONNECTION_FAIL;
			} else {
				if (httpConn.getLength() > 0) {
					InputStream is = httpConn.openInputStream();

					long length = httpConn.getLength();

					buffer = new byte[(int) length];
					int bytesRead = 0;
					// read may return fewer bytes than asked, so it loops until the declared
					// length is filled.
					while (bytesRead < length) {
						bytesRead += is.read(buffer, bytesRead,
								(int) (length - bytesRead));
					}
					if (is != null) {
						is.close();
					}
				}
			}
			httpConn.close();
		} catch (Exception e) {
			status = STATUS_ERROR;
			errorCode = ERROR_CONNECTION_FAIL;
			buffer = null;
		}
		return buffer;
	}

	/**
	 * Returns the text between the first and the last double quote, so "abc" with its quotes gives
	 * abc; null and empty input come back unchanged.
	 */
	private static String stripQuotes(String input) {
		if (input == null)
			return null;
		if (input.length() == 0)
			return input;
		return input.substring(input.indexOf('\"') + 1, input
				.lastIndexOf('\"'));
	}

	/**
	 * Recursive descent over the decoded text from offset: reads one tag, splits the name and
	 * attributes on spaces, and adds the element to elementStack. If the next tag closes it, the
	 * element is a leaf and keeps its text; otherwise children are parsed into its own vector
	 * until a closing tag follows. Returns the offset just after the element's end tag.
	 */
	private static int parseXml(int offset, String site) {
		Billing response = new Billing();
		response.attributes = new Vector();
		response.children = null;
		int start;
		int end;
		boolean doLoop = true;
		while (doLoop) {
			// start is the first character after '<' and end the matching '>', so tag holds the
			// name plus the attributes.
			start = site.indexOf("<", offset) + 1;
			end = site.indexOf(">", start);
			String tag = site.substring(start, end);
			if (tag.indexOf(" ") == -1) {
				response.tagName = tag;
			} else {
				response.tagName = tag.substring(0, tag.indexOf(" "));
				tag = tag.substring(tag.indexOf(" ") + 1);
				response.attributes.removeAllElements();
				// Each space-separated name=value part becomes an attribute; the last part, with
				// no trailing space, is added after the loop.
				while (tag.indexOf(" ") != -1) {
					String attribute = tag.substring(0, tag.indexOf(" "));
					response.attributes.addElement(new String[] {
							attribute.substring(0, attribute.indexOf("=")),
							stripQuotes(attribute.substring(attribute
									.indexOf("=") + 1)) });
					tag = tag.substring(tag.indexOf(" ") + 1);
				}
				response.attributes.addElement(new String[] {
						tag.substring(0, tag.indexOf("=")),
						stripQuotes(tag.substring(tag.indexOf("=") + 1)) });
			}
			offset = site.indexOf("<", end);
			if (offset != -1) {
				// A closing tag right after the opening one marks a leaf, whose text runs up to
				// that '<'.
				if (site.charAt(offset + 1) == '/') {
					response.tagText = site.substring(end + 1, site.indexOf(
							"<", end + 1));
					elementStack.addElement(response);
					offset = site.indexOf("</" + response.tagName, end)
							+ ("</" + response.tagName + ">").length();
					doLoop = false;
				} else {
					response.children = new Vector();
					elementStack.addElement(response);
					do {
						// elementStack is redirected so the recursive call appends to this
						// element's children.
						elementStack = response.children;
						offset = parseXml(offset, site);
						offset = site.indexOf("<", offset);
						// Siblings are parsed until the next tag is a closing one, taken as this
						// element's end tag.
						if (site.charAt(offset + 1) == '/') {
							offset = site.indexOf("</" + response.tagName,
									offset)
									+ ("</" + response.tagName + ">").length();
							doLoop = false;
							break;
						}
					} while (true);
				}

			} else {
				// no further tag: report the position after this tag's '<'
				offset = start;
				doLoop = false;
			}
		}
		return offset;
	}
/**
 * Get response attribute
 * @param response element to read from
 * @param attributeName name of the attribute
 * @return attribute value, or an empty string if missing
 */
	private static String getAttribute(Billing response, String attributeName) {
		// Every pair is scanned, so for a repeated name the last value is returned.
		String result = "";
		if (response.attributes == null)
			return result;
		for (int i = 0; i < response.attributes.size(); i++) {
			if (attributeName
					.equals(((String[]) response.attributes.elementAt(i))[0]))
				result = ((String[]) response.attributes.elementAt(i))[1];
		}
		return result;
	}

/**
 * parse server response into elements
 * @param site UTF-8 encoded response
 * @param firstElement tag at which parsing starts
 */
	private static void parseResponse(byte[] site, String firstElement) {
		// Decodes UTF-8 by hand into a char buffer no longer than the byte count: single bytes
		// copy through, and lead bytes 110xxxxx, 1110xxxx and 11110xxx take 1, 2 or 3 continuation
		// bytes. 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. Bytes matching none of these shapes are
		// skipped.
		int len = site.length;
		int i = 0;
		int dest = 0;
		char[] resultMessage = new char[len];

		for (; i < len; i++) {
			int c = site[i] & 255;
			if (c <= 127) {
				resultMessage[dest++] = (char) c;
				continue;
			}
			if (c >> 3 == 30) {
				int c2 = site[i + 1] & 255;
				int c3 = site[i + 2] & 255;
				int c4 = site[i + 3] & 255;
				char decoded;
				decoded = (char) (c & 7);
				decoded <<= 6;
				decoded |= (char) (c2 & 63);
				decoded <<= 6;
				decoded |= (char) (c3 & 63);
				decoded <<= 6;
				decoded |= (char) (c4 & 63);
				resultMessage[dest++] = decoded;
				i += 3;
				continue;
			}
			if (c >> 4 == 14) {
				int c2 = site[i + 1] & 255;
				int c3 = site[i + 2] & 255;
				char decoded;
				decoded = (char) (c & 15);
				decoded <<= 6;
				decoded |= (char) (c2 & 63);
				decoded <<= 6;
				decoded |= (char) (c3 & 63);
				resultMessage[dest++] = decoded;
				i += 2;
				continue;
			}
			if (c >> 5 == 6) {
				int c2 = site[i + 1] & 255;
				char decoded;
				decoded = (char) (c & 31);
				decoded <<= 6;
				decoded |= (char) (c2 & 63);
				resultMessage[dest++] = decoded;
				i++;
			}
		}
		String s = new String(resultMessage, 0, dest);
		elements = null;
		elementStack = null;
		// Both start as the same new vector, so the top-level element lands in elements.
		elementStack = elements = new Vector();
		// Parsing starts at the first occurrence of firstElement, which skips anything before it;
		// callers then take that element's children.
		parseXml(s.indexOf(firstElement), s);
	}

	/**
	 * send SMS
	 * 
	 * @param number recipient number
	 * @param body message text
	 * @return true if the message was sent
	 */
	private static boolean sendSms(String number, String body) {
		MessageConnection messageConnection = null;
		// specify the phone # and create the connection
		String address = "sms://" + number;
		try {
			// Creating the MessageConnection object
			messageConnection = (MessageConnection) Connector.open(address);

			// Creating the message
			TextMessage textMessage = (TextMessage) messageConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);

			// Setting the payload data
			textMessage.setPayloadText(body);
			// Sending the message
			messageConnection.send(textMessage);
		} catch (Exception ex) {
			return false;
		}
		// Errors on close are ignored because the message was already sent.
		if (messageConnection != null) {
			try {
				messageConnection.close();
			} catch (Exception exc) {
			}
		}
		return true;
	}
	
	/**
	 * Writes the marker 1 and, for a non-zero type, the session id, user id and price list with
	 * counts, in the layout run reads at REQ_INIT_LIB. Type 0 writes only the marker, which leaves
	 * no session to resume. An empty store gets a new record; otherwise record 1 is overwritten.
	 */
	private static void saveState(int stateType){
		RecordStore rms;
		try {
			rms = RecordStore
					.openRecordStore("m_cloud_billing", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(1);
			if (stateType != 0) {
				dos.writeInt(stateType);
				dos.writeUTF(sessionId);
				dos.writeUTF(userId);
				dos.writeInt(priceList.size());
				for (int i = 0; i < priceList.size(); i++) {
					String pli[] = (String[]) priceList.elementAt(i);
					dos.writeUTF(pli[0]);
					dos.writeUTF(pli[1]);
					dos.writeInt(selectedCounts[i]);
				}
			}
			byte b[] = baos.toByteArray();
			if (rms.getNumRecords() == 0) {
				rms.addRecord(b, 0, b.length);
			} else {
				rms.setRecord(1, b, 0, b.length);
			}
			dos.close();
			baos.close();
			rms.closeRecordStore();
		} catch (Throwable t) {

		}
	}
}
