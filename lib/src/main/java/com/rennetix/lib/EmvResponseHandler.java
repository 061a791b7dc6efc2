/*
 * Drives an EMV card reader over a pair of byte streams as a reply-driven state machine. Each
 * reply that Response parses is delivered to onSolicitedResponse or onUnsolicitedResponse, which
 * then writes the next command. Start-up chains reset, battery, P2PE and card-status commands,
 * each sent from the handler of the previous reply; card events then lead to a chip transaction, a
 * swipe, an online PIN request or a fallback swipe. Results are collected in the tag map and
 * handed to ApiClient for host processing, transaction-certificate updates, signature or account
 * selection. Sent command types queue in commandHistory so replies match the send order, while
 * flags and the static savedDataMap carry state from one reply to the next.
 */
package com.rennetix.lib;

import com.rennetix.reader.emv.Command;
import com.rennetix.reader.emv.Response;
import com.rennetix.reader.emv.ResponseTemplate;
import com.rennetix.reader.emv.commands.Abort;
import com.rennetix.reader.emv.commands.BatteryStatus;
import com.rennetix.reader.emv.commands.CardStatus;
import com.rennetix.reader.emv.commands.ContinueTransaction;
import com.rennetix.reader.emv.commands.DisplayText;
import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.OnlinePin;
import com.rennetix.reader.emv.commands.P2PEGetEncryptedData;
import com.rennetix.reader.emv.commands.P2PEStatus;
import com.rennetix.reader.emv.commands.ResetDevice;
import com.rennetix.reader.emv.commands.SolicitedType;
import com.rennetix.reader.emv.commands.SystemClock;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class EmvResponseHandler implements OnResponseListener {

	ApiClient transactionController;

	/**
	 * Set while the encrypted card data requested for an online-authorisation reply is
	 * outstanding; the next pass through handleStartTransactionResponse merges savedDataMap back
	 * in and clears this flag.
	 */
	private boolean pendingOnlinePin;

	final protected static String HEX_DIGITS = "0123456789ABCDEF";

	private final String VALUE_01 = "01";

	private final String VALUE_03 = "03";

	private final String VALUE_00 = "00";

	private final String VALUE_0D = "0D";

	private final String VALUE_1B = "1B";

	private final String VALUE_82 = "82";

	private final String VALUE_00_ALT = "00";

	private final String KEY_TRANSACTION_MODE = "transactionMode";

	private final String MODE_1 = "1";

	private final String MODE_2 = "2";

	private final String MODE_3 = "3";

	private final String MODE_4 = "4";

	private final String KEY_PIN_BYPASS = "pinByPass";

	private final String KEY_ACCOUNT_TYPE = "accountType";

	private final String KEY_IS_FALLBACK = "isFallback";

	private final String TRUE = "1";

	private final String FALSE = "0";

	/**
	 * Key of the result code handed to the controller; the chip paths below store 0, 1 or 3, while
	 * swipe, PIN and fallback paths store FALSE.
	 */
	private final String KEY_TERMINAL_TXN_RESULT = "terminalTxnResult";

	private final String RESULT_APPROVED_CODE = "0";

	private final String RESULT_PROCESSING_CODE = "1";

	private final String RESULT_DECLINED_CODE = "2";

	private final String RESULT_DECLINED_CARD_CODE = "3";

	/**
	 * Tags copied out of an approved (E3) reply's raw data field by buildResponseLog: index 0 is
	 * read as a two-byte value, index 1 as a three-byte value, index 2 through readTlvValue.
	 */
	private String[] CVM_TAGS = { "9B", "9F34", "DFAE5A" };

	/**
	 * Receives result maps, display text and status notices, and supplies the amount, BIN config,
	 * host result and hex conversions used below.
	 */
	private ApiClient controller;

	private InputStream inputStream;

	private OutputStream outputStream;

	/**
	 * Types of sent commands still waiting for a reply, newest at the front; onSolicitedResponse
	 * takes from the back, so replies are matched in the order commands were written. CARD_STATUS
	 * commands are never added.
	 */
	private LinkedList<SolicitedType> commandHistory;

	/**
	 * Parser over inputStream; holds the status words, template tag and raw data of the reply
	 * currently being handled.
	 */
	private Response response;

	private SolicitedType lastSolicitedType;

	/**
	 * Template of the latest solicited reply; it decides the approved, declined and online paths
	 * and feeds isOnlineResponse.
	 */
	private ResponseTemplate lastResponseTemplate;

	/**
	 * Tag-to-label table used only when formatting the log; it is static, so it is shared by all
	 * instances and refilled by every initResponse call.
	 */
	private static Map<String, String> TAG_DESCRIPTIONS = new HashMap<String, String>();

	/**
	 * Static, so shared by every instance. Holds the tag map by reference while a second reply is
	 * awaited (encrypted data or online PIN). After a merge it is cleared and set to null, so a
	 * later merge is only valid once a new map has been saved.
	 */
	private static Map<String, String> savedDataMap = new HashMap<String, String>();

	/**
	 * Set when an OnlinePin command has been sent; the next handleCardStatus call treats its input
	 * as the PIN reply and merges the saved swipe data into it.
	 */
	protected boolean awaitingPin;

	/**
	 * Once set, further card status events only abort again, and an ABORT reply closes the streams
	 * instead of restarting the reader.
	 */
	protected boolean transactionAborted;

	/**
	 * Set when card status byte 1 is 01; a following swipe of a card whose service code starts
	 * with 2 or 6 is then marked as a fallback transaction.
	 */
	private boolean fallbackSwipePending;

	/**
	 * Set when the reader answers a transaction with 9F28; while it is set, a chip-card swipe is
	 * not refused and card-removed events are ignored.
	 */
	private boolean chipUnsupported;

	protected EmvResponseHandler() {
	}

	/**
	 * Does not start reading: initResponse must follow to create the parser and register this
	 * listener.
	 */
	protected EmvResponseHandler(ApiClient controller, InputStream inputStream,
			OutputStream outputStream) {
		this.controller = controller;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		this.commandHistory = new LinkedList<SolicitedType>();
	}

	protected void initResponse() {
		initTagDescriptions();
		// Must run before start(), because every handler reads the current reply through response,
		// and the registration below is what routes parsed replies to this object.
		response = new Response(inputStream);
		response.registerResponseListener(this);
	}

	private void initTagDescriptions() {
		TAG_DESCRIPTIONS.put("48", "Card Status");
		TAG_DESCRIPTIONS.put("4F", "AID");
		TAG_DESCRIPTIONS.put("50", "Application Label");
		TAG_DESCRIPTIONS.put("57", "Track 2 Equivalent Data");
		TAG_DESCRIPTIONS.put("5A", "Application Primary Account Number (PAN)");
		TAG_DESCRIPTIONS.put("5F20", "Cardholder Name");
		TAG_DESCRIPTIONS.put("5F2D", "Language Preference");
		TAG_DESCRIPTIONS.put("5F24", "Application Expiration Date");
		TAG_DESCRIPTIONS.put("5F25", "Application Effective Date");
		TAG_DESCRIPTIONS.put("5F28", "Issuer Country Code");
		TAG_DESCRIPTIONS.put("5F2A", "Transaction Currency Code");
		TAG_DESCRIPTIONS.put("5F30", "Service Code");
		TAG_DESCRIPTIONS.put("5F34",
				"Application Primary Account Number (PAN) Sequence Number");
		TAG_DESCRIPTIONS.put("5F36", "Transaction Currency Exponent");
		TAG_DESCRIPTIONS.put("61", "Application Template");
		TAG_DESCRIPTIONS.put("63", "ICC ATR - Answer To Reset");
		TAG_DESCRIPTIONS.put("6F", "FCI Template");
		TAG_DESCRIPTIONS.put("70", "Read Record response");
		TAG_DESCRIPTIONS.put("71", "Issuer Script Template 1");
		TAG_DESCRIPTIONS.put("72", "Issuer Script Template 2");
		TAG_DESCRIPTIONS.put("77", "Response Message Template Format 2");
		TAG_DESCRIPTIONS.put("80", "Response Message Template Format 1");
		TAG_DESCRIPTIONS.put("81", "Amount, Authorised (Binary");
		TAG_DESCRIPTIONS.put("82", "Application Interchange Profile");
		TAG_DESCRIPTIONS.put("84", "DF Name");
		TAG_DESCRIPTIONS.put("86", "Issuer Script Command");
		TAG_DESCRIPTIONS.put("87", "Application Priority Indicator");
		TAG_DESCRIPTIONS.put("88", "SFI");
		TAG_DESCRIPTIONS.put("8A", "Authorisation Response Code");
		TAG_DESCRIPTIONS.put("8C",
				"Card Risk Management Data Object List 1 (CDOL1)");
		TAG_DESCRIPTIONS.put("8D",
				"Card Risk Management Data Object List 2 (CDOL2)");
		TAG_DESCRIPTIONS.put("8E", "Cardholder Verification Method (CVM) List");
		TAG_DESCRIPTIONS.put("8F", "Certification Authority Public Key Index");
		TAG_DESCRIPTIONS.put("90", "Issuer Public Key Certificate");
		TAG_DESCRIPTIONS.put("92", "Issuer Public Key Remainder");
		TAG_DESCRIPTIONS.put("93", "Signed Static Application Data");
		TAG_DESCRIPTIONS.put("94", "Application File Locator (AFL)");
		TAG_DESCRIPTIONS.put("95", "Terminal Verification Results");
		TAG_DESCRIPTIONS
				.put("97", "Transaction Certificate Data Object List (TDOL)");
		TAG_DESCRIPTIONS.put("98", "Transaction Certificate (TC) Hash Value");
		TAG_DESCRIPTIONS.put("9A", "Transaction Date");
		TAG_DESCRIPTIONS.put("9B", "Transaction Status Information");
		TAG_DESCRIPTIONS.put("9C", "Transaction Type");
		TAG_DESCRIPTIONS.put("9C00", "Transaction Information Status sale");
		TAG_DESCRIPTIONS.put("9C01", "Transaction Information Status cash");
		TAG_DESCRIPTIONS
				.put("9C09", "Transaction Information Status cashback");
		TAG_DESCRIPTIONS.put("9F01", "Acquirer Identifier");
		TAG_DESCRIPTIONS.put("9F02", "Amount, Authorised (Numeric)");
		TAG_DESCRIPTIONS.put("9F03", "Amount, Other (Numeric)");
		TAG_DESCRIPTIONS.put("9F04", "Amount, Other (Binary)");
		TAG_DESCRIPTIONS.put("9F05", "Application Discretionary Data");
		TAG_DESCRIPTIONS.put("9F06", "Application Identifier (AID) - terminal");
		TAG_DESCRIPTIONS.put("9F07", "Application Usage Control");
		TAG_DESCRIPTIONS.put("9F08", "ICC Application Version Number");
		TAG_DESCRIPTIONS.put("9F09", "Term Application Version Number");
		TAG_DESCRIPTIONS.put("9F0B", "Cardholder Name Extended");
		TAG_DESCRIPTIONS.put("9F0D", "Issuer Action Code - Default");
		TAG_DESCRIPTIONS.put("9F0E", "Issuer Action Code - Denial");
		TAG_DESCRIPTIONS.put("9F0F", "Issuer Action Code - Online");
		TAG_DESCRIPTIONS.put("9F10", "Issuer Application Data");
		TAG_DESCRIPTIONS.put("9F11", "Issuer Code Table Index");
		TAG_DESCRIPTIONS.put("9F12", "Application Preferred Name");
		TAG_DESCRIPTIONS.put("9F13",
				"Last Online Application Transaction Counter (ATC) Register");
		TAG_DESCRIPTIONS.put("9F14", "Lower Consecutive Offline Limit");
		TAG_DESCRIPTIONS
				.put("9F17", "Personal Identification Number (PIN) Try Counter");
		TAG_DESCRIPTIONS.put("9F18", "Identification of the Issuer Script");
		TAG_DESCRIPTIONS.put("9F1A", "Terminal Country Code");
		TAG_DESCRIPTIONS.put("9F1B", "Terminal Floor Limit");
		TAG_DESCRIPTIONS.put("9F1C", "Terminal ID");
		TAG_DESCRIPTIONS.put("9F1E", "Interface Device Serial Number");
		TAG_DESCRIPTIONS.put("9F1F", "Track 1 Discretionary Data");
		TAG_DESCRIPTIONS.put("9F20", "Track 2 Discretionary Data");
		TAG_DESCRIPTIONS.put("9F23", "Upper Consecutive Offline Limit");
		TAG_DESCRIPTIONS.put("9F26", "Application Cryptogram");
		TAG_DESCRIPTIONS.put("9F27", "Cryptogram Information Data");
		TAG_DESCRIPTIONS.put("9F2D",
				"ICC PIN Encipherment Public Key Certificate");
		TAG_DESCRIPTIONS.put("9F2E",
				"ICC PIN Encipherment Public Key Exponent");
		TAG_DESCRIPTIONS.put("9F2F", "ICC PIN Encipherment Public Key Remainder");
		TAG_DESCRIPTIONS.put("9F32", "Issuer Public Key Exponent");
		TAG_DESCRIPTIONS.put("9F33", "Terminal Capabilities");
		TAG_DESCRIPTIONS.put("9F34",
				"Cardholder Verification Method (CVM) Results");
		TAG_DESCRIPTIONS.put("9F35", "Terminal Type");
		TAG_DESCRIPTIONS.put("9F36", "Application Transaction Counter (ATC)");
		TAG_DESCRIPTIONS.put("9F37", "Unpredictable Number");
		TAG_DESCRIPTIONS.put("9F38", "Processing Options Data Object List (PDOL)");
		TAG_DESCRIPTIONS.put("9F3B", "Application Reference Currency");
		TAG_DESCRIPTIONS.put("9F40", "Terminal Capabilities Add'l");
		TAG_DESCRIPTIONS.put("9F41", "Transaction Sequence Counter");
		TAG_DESCRIPTIONS.put("9F42", "Application Currency Code");
		TAG_DESCRIPTIONS.put("9F43", "Application Reference Currency Exponent");
		TAG_DESCRIPTIONS.put("9F44", "Application Currency Exponent");
		TAG_DESCRIPTIONS.put("9F46", "ICC Public Key Certificate");
		TAG_DESCRIPTIONS.put("9F47", "ICC Public Key Exponent");
		TAG_DESCRIPTIONS.put("9F48", "ICC Public Key Remainder");
		TAG_DESCRIPTIONS.put("9F49",
				"Dynamic Data Authentication Data Object List (DDOL)");
		TAG_DESCRIPTIONS.put("9F4A", "Static Data Authentication Tag List");
		TAG_DESCRIPTIONS.put("9F4B", "Signed Dynamic Application Data");
		TAG_DESCRIPTIONS.put("9F4C", "ICC Dynamic Number");
		TAG_DESCRIPTIONS.put("9F5B", "Issuer Script Results");
		TAG_DESCRIPTIONS.put("A5", "FCI Proprietary Template");
		TAG_DESCRIPTIONS.put("BF0C",
				"File Control Information (FCI) Issuer Discretionary Data");
		TAG_DESCRIPTIONS.put("C0", "Decision");
		TAG_DESCRIPTIONS.put("C2", "Acquirer Index");
		TAG_DESCRIPTIONS.put("C3", "Status Code");
		TAG_DESCRIPTIONS.put("C4", "Status Text");
		TAG_DESCRIPTIONS.put("C5", "PIN Retry Counter");
		TAG_DESCRIPTIONS.put("DF0D", "Identifier");
		TAG_DESCRIPTIONS.put("DF28", "Cardholder Verification Status");
		TAG_DESCRIPTIONS.put("DF7F", "Version");
		TAG_DESCRIPTIONS.put("E0", "Command Data");
		TAG_DESCRIPTIONS.put("E1", "Response Data");
		TAG_DESCRIPTIONS.put("E2", "Decision Required");
		TAG_DESCRIPTIONS.put("E3", "Transaction Approved");
		TAG_DESCRIPTIONS.put("E4", "Online Authorisation Required");
		TAG_DESCRIPTIONS.put("E5", "Transaction Declined");
		TAG_DESCRIPTIONS.put("E6", "Terminal Status Changed");
		TAG_DESCRIPTIONS.put("ED", "Configuration Information");
		TAG_DESCRIPTIONS.put("EF", "Software Information");
		TAG_DESCRIPTIONS.put("FF0D", "Terminal Action Code DEFAULT");
		TAG_DESCRIPTIONS.put("FF0E", "Terminal Action Code DENIAL");
		TAG_DESCRIPTIONS.put("FF0F", "Terminal Action Code ONLINE");
		TAG_DESCRIPTIONS.put("DFA101", "PIN Digit Length");
		TAG_DESCRIPTIONS.put("DFA201", "PIN Digit Status");
		TAG_DESCRIPTIONS.put("DFA202", "PIN Entry Status");
		TAG_DESCRIPTIONS.put("DFA203", "Configure TRM Stage");
		TAG_DESCRIPTIONS.put("DFA204", "Configure Application Selection");
		TAG_DESCRIPTIONS.put("DFA205", "Keyboard Data");
		TAG_DESCRIPTIONS.put("DFA206", "Secure Prompt");
		TAG_DESCRIPTIONS.put("DFA207", "Number Format");
		TAG_DESCRIPTIONS.put("DFA208", "Numeric Data");
		TAG_DESCRIPTIONS.put("DFA209", "Battery Data");
		TAG_DESCRIPTIONS.put("DFA301", "Stream Offset");
		TAG_DESCRIPTIONS.put("DFA302", "Stream Size");
		TAG_DESCRIPTIONS.put("DFA303", "Stream timeout");
		TAG_DESCRIPTIONS.put("DFA304", "File md5sum");
		TAG_DESCRIPTIONS.put("DFAE01", "P2PE Status");
		TAG_DESCRIPTIONS.put("DFAE02", "SRED Data");
		TAG_DESCRIPTIONS.put("DFAE03", "SRED KSN");
		TAG_DESCRIPTIONS.put("DFAE04", "Online PIN Data");
		TAG_DESCRIPTIONS.put("DFAE05", "Online PIN KSN");
		TAG_DESCRIPTIONS.put("DFAE22", "Masked Track 2");
		TAG_DESCRIPTIONS.put("DFAE57", "ICC Masked Track 2");
		TAG_DESCRIPTIONS.put("DFAE5A", "Masked PAN");
		TAG_DESCRIPTIONS.put("DFDF00", "Transaction Info Status bits");
		TAG_DESCRIPTIONS.put("DFDF01", "Revoked certificates list");
		TAG_DESCRIPTIONS.put("DFDF02", "Online DOL");
		TAG_DESCRIPTIONS.put("DFDF03", "Referral DOL");
		TAG_DESCRIPTIONS.put("DFDF04", "ARPC DOL");
		TAG_DESCRIPTIONS.put("DFDF05", "Reversal DOL");
		TAG_DESCRIPTIONS.put("DFDF06", "AuthResponse DO");
		TAG_DESCRIPTIONS.put("DFDF09", "PSE Directory");
		TAG_DESCRIPTIONS.put("DFDF10",
				"Threshold Value for Biased Random Selection");
		TAG_DESCRIPTIONS.put("DFDF11",
				"Target Percentage for Biased Random Selection");
		TAG_DESCRIPTIONS.put("DFDF12",
				"Maximum Target Percentage for Biased Random Selection");
		TAG_DESCRIPTIONS.put("DFDF13", "Default CVM");
		TAG_DESCRIPTIONS.put("DFDF16", "Issuer script size limit");
		TAG_DESCRIPTIONS.put("DFDF17", "Log DOL");
		TAG_DESCRIPTIONS.put("E001", "Partial AID Selection Allowed");
	}

	// Method in OnResponseListener----------------------------------------
	public void onSolicitedResponse(ResponseTemplate lastSolicitedResponseTemplate,
			Map<String, String> dataMap) {
		// Pairs this reply with the oldest command still pending. If the history is empty, the
		// previous type is reused, for example when the only command sent was an unrecorded
		// CardStatus.
		if (!commandHistory.isEmpty()) {
			lastSolicitedType = commandHistory.removeLast();
		}

		// Stored before logging and dispatch, because buildResponseLog and the handlers below
		// branch on it.
		this.lastResponseTemplate = lastSolicitedResponseTemplate;
		// Besides logging, this adds CVM, masked PAN and PIN tags parsed from the raw data field
		// to dataMap, and the handlers depend on them.
		buildResponseLog(dataMap);

		SolicitedType type = getLastSolicitedType();
		switch (type) {
		// Start-up chain: the RESET_DEVICE reply sends BatteryStatus, the BATTERY_STATUS reply
		// sends P2PEStatus, and the P2PE_STATUS reply sends a CardStatus request, after which card
		// events arrive in handleCardStatus.
		case RESET_DEVICE:
			sendCommand(new BatteryStatus(VALUE_00));
			break;

		case BATTERY_STATUS:
			handleP2peInitialise(dataMap);
			break;

		case P2PE_INITIALISE:
			handleP2peStatus(dataMap);
			break;

		case P2PE_STATUS:
			handleCardStatusCommand(dataMap);
			break;

		case CARD_STATUS:
			handleCardStatus(dataMap);
			break;

		case START_TRANSACTION:
			handleStartTransactionResponse(dataMap);
			break;

		// The encrypted data requested for an online-authorisation reply comes back through the
		// same handler, which then merges the saved map.
		case P2PE_GET_ENCRYPTED_DATA:
			handleStartTransactionResponse(dataMap);
			break;

		case CONTINUE_TRANSCTION:
			handleContinueTransactionResponse(dataMap);
			break;

		// An Abort that ended the transaction closes the streams. Any other Abort sets the clock,
		// whose reply resets the device and so restarts the start-up chain.
		case ABORT:
			if (transactionAborted) {
				closeStreams();
			} else {
				sendCommand(new SystemClock(true));
			}
			break;

		// Reply to OnlinePin: with awaitingPin set, handleCardStatus merges the saved swipe data
		// into it. A null map means no PIN data came back, so the reader is aborted and a PIN
		// failure is reported.
		case ONLINE_PIN:
			controller.setCommand("Processing...");
			if (dataMap == null) {
				abortTransaction();
				showPinFailure();
				return;
			}
			handleCardStatus(dataMap);
			break;

		case GET_CONFIGURATION:
			break;

		case SYSTEM_CLOCK:
			sendCommand(new ResetDevice("00"));
			break;

		case GET_DATA:
			break;

		case PUT_DATA:
			break;

		case SELECT_FILE:
			break;

		case READ_BINARY:
			break;

		case UPDATE_BINARY:
			break;

		case STREAM_BINARY:
			break;

		case KEYBOARD_STATUS:
			break;

		case DISPLAY_TEXT:
			break;

		case DISPLAY_IMAGE:
			break;

		case CONFIGURE_IMAGE:
			break;

		case PRINT_TEXT:
			break;

		case PRINT_IMAGE:
			break;

		case GET_NUMERIC_DATA:
			break;

		case GET_SECURE_PAN:
			break;

		default:
			System.out.println("****default solicited switch****");
		}
	}

	private void handleP2peInitialise(Map<String, String> dataMap) {
		sendCommand(new P2PEStatus());
	}

	private void handleCardStatusCommand(Map<String, String> dataMap) {
		final String status = dataMap.get("DFAE01");
		// CardStatus commands are left out of commandHistory by sendCommand.
		sendCommand(new CardStatus("1F"));
	}

	private void handleStartTransactionResponse(Map<String, String> dataMap) {
		controller.setDisplayMessage("");
		// Status words of the reply being dispatched: 9F23 or 9F41 end in a PIN failure, 9F30 and
		// 9F25 only display a message, and 9F28 asks for a swipe. Any other pair goes on to the
		// template checks.
		final String sw1 = response.getSW1();
		final String sw2 = response.getSW2();

		if (sw1.equals("9F") && ((sw2.equals("23")) || sw2.equals("41"))) {
			abortTransaction();
			showPinFailure();
		} else if (sw1.equals("9F") && sw2.equals("30")) {
			showDeclined("Transaction Cancelled");
		} else if (sw1.equals("9F") && sw2.equals("25")) {
			showDeclined("Invalid Card");
		} else if (sw1.equals("9F") && sw2.equals("28")) {
			// Lets the swipe that follows skip the insert prompt in handleCardStatus and keeps
			// card-removed events from resetting the display.
			chipUnsupported = true;
			sendCommand(new DisplayText("01", "01",
					"Unsupported chip...|Please swipe card"));
			controller.setCommand("Unsupported chip... Please swipe card");
		} else {
			// Fetch the encrypted card data first, then continue with the merged map
			if (lastResponseTemplate == ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED
					&& !dataMap.containsKey("DFAE02")) {
				// The map is kept by reference in the static savedDataMap. The
				// P2PEGetEncryptedData reply re-enters here as P2PE_GET_ENCRYPTED_DATA, either
				// with DFAE02 present or with pendingOnlinePin set, and is merged below.
				savedDataMap = dataMap;
				pendingOnlinePin = true;
				sendCommand(new P2PEGetEncryptedData("5A57"));
				return;
			} else if (pendingOnlinePin) {
				// Saved values overwrite same-named keys of the encrypted-data reply; the saved
				// map is then emptied and dropped, so this merge happens only once per request.
				dataMap.putAll(savedDataMap);
				pendingOnlinePin = false;
				savedDataMap.clear();
				savedDataMap = null;
			}

			// Approved: result code 0. showDeclined only displays the text here and sets
			// transactionAborted; handleCVM then chooses a TC update, a signature or an abort from
			// 9F34.
			if (lastResponseTemplate == ResponseTemplate.TRANSACTION_APPROVED) {
				dataMap.put(KEY_TERMINAL_TXN_RESULT, RESULT_APPROVED_CODE);
				showDeclined("Transaction Approved |Please Remove Card");
				handleCVM(dataMap);
			} else if (lastResponseTemplate == ResponseTemplate.TRANSACTION_DECLINED) {
				dataMap.put(KEY_TERMINAL_TXN_RESULT, RESULT_DECLINED_CARD_CODE);
				showDeclined("Transaction Declined");
				sendTransactionUpdate(dataMap);
			} else {
				// Any other template needs the host: result code 1 and mode 1, then the map goes
				// to the controller through finishTransaction.
				controller.setCommand("Processing...");
				sendCommand(new DisplayText("01", "01",
						"Processing.... | Do not remove card"));
				dataMap.put(KEY_TERMINAL_TXN_RESULT, RESULT_PROCESSING_CODE);
				dataMap.put(KEY_TRANSACTION_MODE, MODE_1);
				finishTransaction(dataMap);
			}
		}
	}

	protected void handleContinueTransactionResponse(Map<String, String> dataMap) {
		final String sw1 = response.getSW1();
		final String sw2 = response.getSW2();
		// 9F25 sets transactionAborted before the display, so later card events only abort.
		if (sw1.equals("9F") && sw2.equals("25")) {
			// Invalid Card
			transactionAborted = true;
			sendCommand(new DisplayText("01", "01", "Invalid Card", true));
		} else if (isOnlineResponse() && dataMap.containsKey("8A")) { // Authorisation response code present
			sendCommand(new ContinueTransaction(dataMap));

		} else {
			// CVM handling needs both host approval and an approved template.
			if (controller.isHostApproved()
					&& lastResponseTemplate == ResponseTemplate.TRANSACTION_APPROVED) {
				handleCVM(dataMap);
			} else if ((!controller.isHostApproved() || lastResponseTemplate == ResponseTemplate.TRANSACTION_DECLINED)
					&& lastResponseTemplate != ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED) { // Transaction declined
				// Two host response codes lead to a card-side decline with a TC update, sent only
				// when the controller has a transaction id other than "0". Any other code aborts
				// the reader and reports "declined".
				if (controller.getHostResponseCode().equals("3030")
						|| controller.getHostResponseCode().equals("3038")) {
					showDeclined("Declined by card");
					if (!(controller.getTransactionId() == null || controller
							.getTransactionId().equals("0"))) {
						sendTransactionUpdate(dataMap);
					}
				} else {
					showDeclined("Transaction Declined");
					abortTransaction();
					showMessage("declined");
				}
			} else if (lastResponseTemplate == ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED) {
				// The reader still asks for online authorisation, so the map goes to the host with
				// a processing result.
				dataMap.put(KEY_TERMINAL_TXN_RESULT, RESULT_PROCESSING_CODE);
				dataMap.put(KEY_TRANSACTION_MODE, MODE_1);
				sendCommand(new DisplayText("01", "01",
						"Processing.... | Do not remove card"));
				controller.setCommand("Processing...");
				finishTransaction(dataMap);
			}
		}
	}

	/**
	 * tcResult 0 marks the TC update as a decline; handleCVM sets 1 for approvals.
	 */
	private void sendTransactionUpdate(Map<String, String> dataMap) {
		dataMap.put("tcResult", FALSE);
		sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
	}

	/**
	 * Used for every final message, approvals included; it always sets transactionAborted, so
	 * later card status events abort the reader.
	 */
	protected void showDeclined(String message) {
		transactionAborted = true;
		sendCommand(new DisplayText("01", "01", message));
	}

	private void sendUpdate(Map<String, String> dataMap, AppContainer.TransactionType type) {
		controller.setTranscationMap(dataMap);
		controller.sendRequest(type);
	}

	/**
	 * Aborts the reader, which also closes both streams, before the map is handed to the signature
	 * screen.
	 */
	private void showSignature(Map<String, String> dataMap) {
		abortTransaction();
		TraceLogger.info("inside showSignature-------------");
		controller.setTranscationMap(dataMap);
		String signatureclass = "EMV";
		controller.showSignatureScreen(signatureclass);
	}

	private void handleCVM(Map<String, String> dataMap) {
		// tcResult is set to 1 before the length check, so a missing or short 9F34 leaves the flag
		// set but sends nothing.
		dataMap.put("tcResult", TRUE);
		String cvm = dataMap.get("9F34");
		if (cvm == null || cvm.length() < 6) {
			return;
		}
		// Only the first CVM Results byte chooses the path. For example, 9F34 "1F0302" gives byte1
		// "1F" and a plain TC update, while "1E0300" asks for a signature.
		String byte1 = cvm.substring(0, 2);
		String byte2 = cvm.substring(2, 4);
		String byte3 = cvm.substring(4, 6);

		// Host response code 3038 forces the signature path whatever the CVM byte is.
		if (byte1.equals("1E") || (byte1.equals("5E"))
				|| (controller.getHostResponseCode().equalsIgnoreCase("3038"))) {
			showDeclined("Transaction Approved | Please remove card");
			controller.setCvmResult(cvm);
			controller.setTranscationMap(dataMap);
			controller.notifyStatus("signatureRequired");
		} else if (byte1.equals("1F") || byte1.equals("5F")
				|| byte1.equals("3F")) { // No CVM
			sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
		} else if (byte1.equals("01") || byte1.equals("41")) {
			// These codes abort the reader, closing the streams, before the TC update; the 03 to
			// 05 codes below send the update with the reader left open.
			abortTransaction();
			sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
		} else if (byte1.equals("02") || byte1.equals("42")) {
			abortTransaction();
			sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
		} else if (byte1.equals("03") || byte1.equals("43")) {
			sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
		} else if (byte1.equals("04") || byte1.equals("44")) {
			sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
		} else if (byte1.equals("05") || byte1.equals("45")) {
			sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
		} else {
			// Compares the REFUND constant's code with "20", not the current transaction's. So for
			// every CVM byte not matched above the outcome is fixed: a TC update when that code is
			// "20", the signature screen otherwise.
			if (ActivityType.REFUND.getCode().equals("20")) {
				sendUpdate(dataMap, AppContainer.TransactionType.UPDATE_TC);
			} else {
				showSignature(dataMap);
			}
		}
	}

	private void handleP2peStatus(Map<String, String> dataMap) {
		sendCommand(new P2PEStatus());
	}

	protected void closeStreams() {
		// The reply timer is stopped first. If closing the input stream throws, the output stream
		// is not closed and the exception is only printed.
		try {
			response.stopTimer();
			inputStream.close();
			outputStream.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	// Method in OnResponseListener---------------------------------------
	public void onUnsolicitedResponse(UnSolicitedType type,
			Map<String, String> dataMap) {
		// Unsolicited replies leave commandHistory and lastSolicitedType untouched.
		buildResponseLog(dataMap);

		switch (type) {
		// Card inserted, removed and swiped events drive the transaction through handleCardStatus.
		case CARD_STATUS:
			handleCardStatus(dataMap);
			break;

		case BATTERY_STATUS:
			break;

		case DEVICE_STATUS:
			handleDeviceStatus(dataMap);
			break;

		case KEYBOARD_STATUS:
			handleKeyboardStatus(dataMap);
			break;

		case PIN_ENTRY_STATUS:
			controller.setCommand("Enter PIN..");
			handlePinEntry(dataMap);
			break;

		default:
			System.out.println("****default onUnsolicitedResponse switch****");
		}
	}

	private void handleKeyboardStatus(Map<String, String> dataMap) {
		final String keyPress = dataMap.get("DFA205");
		if (keyPress.equals(VALUE_00) || keyPress.equals(VALUE_0D)) {
		} else if (keyPress.equals(VALUE_1B)) {
		} else if (keyPress.equals(VALUE_82)) {
		}
	}

	private void handleDeviceStatus(Map<String, String> dataMap) {
		final String value = dataMap.get("C3");
		// Expects C3 in the map. Status 01 sends Abort, whose reply restarts the reader unless
		// transactionAborted is set.
		if (value.equals(VALUE_01)) {
			sendCommand(new Abort());
		} else if (value.equals("02")) {
			final String pinStatus = dataMap.get("DFA102");
			if (pinStatus != null) {
				if (!pinStatus.equals("02")) {
					if (pinStatus.equals("03")) {

					}
				}
			}
		} else if (value.equals("03")) {

		} else if (value.equals("0A")) {

		} else if (value.equals("0B")) {

		} else if (value.equals("0C")) {

		}
	}

	// Builds a dump of the response and extracts extra tags from the raw data field
	private void buildResponseLog(Map<String, String> dataMap) {
		String printResponse = "";
		printResponse += "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX"
				+ "\n";
		// Solicited replies are labelled with lastSolicitedType, which onSolicitedResponse sets
		// before calling this.
		if (response.isUnSolicitedResponse()) {
			printResponse += "Unsolicited: " + response.getUnSolicitedType()
					+ "\n";
		} else {
			printResponse += "Type: " + getLastSolicitedType() + "\n";
		}

		final String TemplateTag = response.getTemplateTag();

		final String dataField = response.getDataField();
		printResponse += "Valid request: " + response.isSuccessfulResponse()
				+ "\n";
		printResponse += "NAD: " + response.getNAD() + "\n";
		printResponse += "PCB: " + response.getPCB() + "\n";
		printResponse += "LEN: " + response.getReponseAPDULength() + "\n";
		printResponse += "TemplateTag: " + response.getTemplateTag() + "\n";
		printResponse += "dataField: " + response.getDataField() + "\n";

		// For an approved template (E3), tags are found by plain text search of the hex data field
		// with fixed widths. 9F34 skips 4 tag and 2 length characters and takes 6, so
		// "...9F34031E0300..." gives "1E0300"; 9B skips 4 and takes 4.
		if (TemplateTag.equalsIgnoreCase("E3")) {
			int index = dataField.indexOf(CVM_TAGS[1]);
			if (index >= 0 && index + 12 <= dataField.length()) {
				dataMap.put(CVM_TAGS[1], dataField.substring(index + 6, index + 12));
			}
			index = dataField.indexOf(CVM_TAGS[0]);
			if (index >= 0 && index + 8 <= dataField.length()) {
				dataMap.put(CVM_TAGS[0], dataField.substring(index + 4, index + 8));
			}
			// The masked PAN uses its own length byte through readTlvValue, so its size is not
			// fixed.
			String maskedPan = readTlvValue(dataField, CVM_TAGS[2]);
			if (maskedPan != null) {
				dataMap.put(CVM_TAGS[2], maskedPan);
			}
		}

		// For online authorisation (E4), the PIN block and KSN are copied only when DFAE05 occurs;
		// otherwise the method returns before the log is finished.
		if (TemplateTag.equalsIgnoreCase("E4")) {
			if (!dataField.contains("DFAE05")) {
				return;
			}
			String pinData = readTlvValue(dataField, "DFAE04");
			if (pinData != null) {
				dataMap.put("DFAE04", pinData);
			}
			String pinKsn = readTlvValue(dataField, "DFAE05");
			if (pinKsn != null) {
				dataMap.put("DFAE05", pinKsn);
			}
		}

		printResponse += formatDataMap(dataMap);
		printResponse += "SW1: " + response.getSW1() + "\n";
		printResponse += "SW2: " + response.getSW2() + "\n";

		printResponse += "LRC: " + response.getLRC() + "\n";
		printResponse += "CHECKED LRC: " + response.isCheckedLRC() + "\n";
		printResponse += "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX" + "\n";
	}

	/**
	 * Reads a single-byte length after the first occurrence of the tag and doubles it to count hex
	 * characters: "DFAE5A08" followed by 16 characters yields those 16. Returns null when the tag
	 * is absent, the length is not hex, or the data is shorter than announced.
	 */
	private String readTlvValue(String dataField, String tag) {
		int index = dataField.indexOf(tag);
		if (index < 0) {
			return null;
		}
		int lengthStart = index + tag.length();
		if (lengthStart + 2 > dataField.length()) {
			return null;
		}
		int length;
		try {
			length = Integer.parseInt(
					dataField.substring(lengthStart, lengthStart + 2), 16) * 2;
		} catch (NumberFormatException nfe) {
			return null;
		}
		int valueStart = lengthStart + 2;
		if (valueStart + length > dataField.length()) {
			return null;
		}
		return dataField.substring(valueStart, valueStart + length);
	}

	/**
	 * Produces one line per entry as key<><>label<><>value; keys without a label print null, and a
	 * null map gives an empty string.
	 */
	private String formatDataMap(Map<String, String> dataMap) {
		String dataMapString = "";
		if (dataMap != null) {
			Iterator<String> iter = dataMap.keySet().iterator();
			while (iter.hasNext()) {
				final String key = iter.next();
				String value = dataMap.get(key);
				dataMapString += key.trim() + "<><>"
						+ TAG_DESCRIPTIONS.get(key.trim()) + "<><>" + value
						+ "\n";
			}
		} else {
			return dataMapString;
		}

		return dataMapString;
	}

	protected SolicitedType getLastSolicitedType() {
		return this.lastSolicitedType;
	}

	private void handlePinEntry(Map<String, String> dataMap) {
		final String pinLengthHex = dataMap.get("DFA101");
		final boolean isLastTry = dataMap.containsKey("C5")
				&& dataMap.get("C5").equals("01");
		final int pinLength = Integer.parseInt(pinLengthHex, 16);
		String pin = "";
		for (int i = 0; i < pinLength; i++) {
			pin += "*";
		}
		final String keyPress = dataMap.get("DFA205");
		if (keyPress != null && pinLengthHex.equals("0D")) {
		}
	}

	protected void resumeWithOption(Map<String, String> dataMap,
			int optionType, String option) {
		buildResponseLog(dataMap);
		// pinByPass defaults to 2, which in the swipe path of handleCardStatus still requests an
		// online PIN. optionType 1 replaces it with the given option; optionType 2 records the
		// account type, which lets the awaiting-PIN path finish instead of asking for account
		// selection again.
		dataMap.put(KEY_PIN_BYPASS, MODE_2);

		if (optionType == 1) {
			dataMap.put(KEY_PIN_BYPASS, option);
		}
		if (optionType == 2) {
			dataMap.put(KEY_ACCOUNT_TYPE, option);
		}

		// With awaitingPin set, the saved map is merged over this one, so saved keys win;
		// otherwise the card status in tag 48 is evaluated again.
		handleCardStatus(dataMap);
	}

	protected void abortTransaction() {

		// The Abort command is written before the streams are closed. The flag makes any ABORT
		// reply close the streams rather than restart the reader.
		sendCommand(new Abort());
		transactionAborted = true;
		closeStreams();
	}

	private void sendCommand(Command command) {

		try {
			// A type is recorded only after a successful write and flush; on IOException nothing
			// is recorded and the error is only printed.
			outputStream.write(command.getCommand());
			outputStream.flush();
			if (command.getType() != SolicitedType.CARD_STATUS) {
				commandHistory.addFirst(command.getType());
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	protected void finishTransaction(Map<String, String> dataMap) {
		// A fallback swipe overrides any mode already set with mode 3 and result 0 before the map
		// goes to the controller for host processing.
		if (dataMap.containsKey(KEY_IS_FALLBACK)
				&& dataMap.get(KEY_IS_FALLBACK).equals("1")) {
			dataMap.put(KEY_TRANSACTION_MODE, MODE_3);
			dataMap.put(KEY_TERMINAL_TXN_RESULT, FALSE);
		}
		controller.setTranscationMap(dataMap);
		controller.processTransaction();
	}

	private void handleCardStatus(Map<String, String> dataMap) {
		// This call carries the OnlinePin reply. Saved swipe data overwrites same-named keys,
		// result 0 and mode 4 are set, and the reader is aborted before the track is parsed.
		if (awaitingPin) {
			awaitingPin = false;
			dataMap.putAll(savedDataMap);
			savedDataMap.clear();
			savedDataMap = null;
			dataMap.put(KEY_TERMINAL_TXN_RESULT, FALSE);
			dataMap.put(KEY_TRANSACTION_MODE, MODE_4);
			controller.setTranscationMap(dataMap);
			abortTransaction();

			// DFAE22 holds the masked track 2 as hex. After decoding, the PAN runs from the second
			// character to '=', the service code is the 3 characters after the four expiry digits
			// that follow '=', and the BIN is characters 1 to 6. For example,
			// ";4111110000001111=2512201..." gives service code "201" and BIN "411111".
			String track2 = controller.hexToAscii(dataMap
					.get("DFAE22"));
			String pan = track2.substring(1,
					track2.indexOf("="));
			String serviceCode = track2.substring(track2.indexOf('=') + 5,
					track2.indexOf('=') + 8);
			TraceLogger
					.info("Service code:::::::::::::: Handle card Status"
							+ serviceCode);
			String bin = track2.substring(1, 7);
			// Account selection is asked only when the BIN config enables it and no accountType
			// has come back through resumeWithOption.
			if (controller.getBinConfig(bin).get("AccSelection")
					.equals(true)
					&& !dataMap.containsKey(KEY_ACCOUNT_TYPE)) {
				controller.notifyStatus("accountSelection");
			} else {
				finishTransaction(dataMap);
			}
			return;
		} else if (transactionAborted) {
			abortTransaction();
			return;
		}
		// Tag 48 must be present. Byte 1 of 00 with byte 2 of 05, 07, 0D or 0F carries swiped
		// track data; other 00 values mean card removed; 01 requests a swipe; 03 means chip
		// inserted. Any other value only updates the PIN-wait state.
		String value = dataMap.get("48");
		String byte1 = value.substring(0, 2);
		String byte2 = value.substring(2, 4);
		if (byte1.equals(VALUE_00)
				&& (byte2.equals("05") || byte2.equals("07") || byte2.equals("0D")
						|| byte2.equals("0F"))) {
			String track2 = controller.hexToAscii(dataMap
					.get("DFAE22"));
			String pan = track2.substring(1,
					track2.indexOf("="));
			String serviceCode = track2
					.substring(track2.indexOf('=') + 5,
							track2.indexOf('=') + 8);
			TraceLogger
					.info("Service code:::::::::::::: card Removed"
							+ serviceCode);
			String bin = track2.substring(1, 7);
			// A chip service code (first digit 2 or 6) following a swipe request turns this swipe
			// into a fallback with mode 3 and result 0, and disarms the flag.
			if (fallbackSwipePending
					&& (serviceCode.startsWith("2") || serviceCode
					.startsWith("6"))) {
				fallbackSwipePending = false;
				dataMap.put(KEY_IS_FALLBACK, TRUE);
				dataMap.put(KEY_TRANSACTION_MODE, MODE_3);
				dataMap.put(KEY_TERMINAL_TXN_RESULT, FALSE);
			}
			controller.updateCardData(dataMap);
			// A chip card swiped without fallback must be inserted
			if ((serviceCode.startsWith("2") || serviceCode
					.startsWith("6"))
					&& !dataMap.containsKey(KEY_IS_FALLBACK)
					&& !chipUnsupported
					&& !dataMap.containsKey(KEY_PIN_BYPASS)) {
				controller.setCommand("Chip enabled card. Please insert card...");
				sendCommand(new DisplayText("01", "01",
						"Chip enabled card|Please insert card"));
			} else if ("".equals("20")) {
				dataMap.put(KEY_TRANSACTION_MODE, MODE_2);
				dataMap.put(KEY_TERMINAL_TXN_RESULT, FALSE);
				abortTransaction();
				finishTransaction(dataMap);
			} else if (((CardNumberUtil.getCardType(pan) != 3)
					&& serviceCode.endsWith("0"))
					|| (controller.getBinConfig(bin)
					.get("pinPrompt").equals(true) && controller
					.getAquirer().equals("HDFC"))) {
				// Online PIN is asked when a card not of type 3 has a service code ending in 0, or
				// when the BIN config sets pinPrompt and the acquirer matches the fixed name. The
				// map is kept by reference and merged into the PIN reply later.
				savedDataMap = dataMap;
				awaitingPin = true;
				chipUnsupported = false;
				controller.setAwaitingPin(awaitingPin);
				sendCommand(new OnlinePin(controller
						.getAmount(), getMaskedPan(pan),
						controller.asciiToHex(track2),
						"0356"));
			} else if ((!isSpecialBin(bin) && !serviceCode.endsWith("6"))
					|| dataMap.containsKey(KEY_PIN_BYPASS)
					|| CardNumberUtil.getCardType(pan) == 3) {
				// With a bypass flag of 2, the resumeWithOption default, a PIN is still requested.
				// Any other value sends the swipe to the host without a PIN as mode 2 with result
				// 0.
				if (dataMap.containsKey(KEY_PIN_BYPASS)
						&& dataMap.get(KEY_PIN_BYPASS).equals(MODE_2)) {
					savedDataMap = dataMap;
					awaitingPin = true;
					chipUnsupported = false;
					controller.setAwaitingPin(awaitingPin);
					sendCommand(new OnlinePin(controller
							.getAmount(), getMaskedPan(pan),
							controller.asciiToHex(track2),
							"0356"));
				} else {
					chipUnsupported = false;
					dataMap.put(KEY_TRANSACTION_MODE, MODE_2);
					dataMap.put(KEY_TERMINAL_TXN_RESULT, FALSE);
					abortTransaction();
					finishTransaction(dataMap);
				}
			} else {
				// Special BINs or service codes ending in 6 with no bypass flag: a PIN is
				// requested, and pinByPass 0 is added afterwards. Because savedDataMap is the same
				// object, the saved copy gets the flag too.
				savedDataMap = dataMap;
				awaitingPin = true;
				sendCommand(new OnlinePin(controller.getAmount(),
						getMaskedPan(pan), controller.asciiToHex(track2),
						"0356"));
				dataMap.put(KEY_PIN_BYPASS, FALSE);
			}
		} else if (byte1.equals(VALUE_00)) { // Card removed
			// Card removed: ignored while a swipe is expected after an unsupported chip or a swipe
			// request, and after a fallback swipe.
			if (chipUnsupported) {
				return;
			}
			if (fallbackSwipePending) {
				return;
			} else if (dataMap.containsKey(KEY_IS_FALLBACK)
					&& dataMap.get(KEY_IS_FALLBACK).equals(TRUE)) {
				return;
			} else if (isOnlineResponse()
					&& (getLastSolicitedType() == SolicitedType.P2PE_GET_ENCRYPTED_DATA
							|| getLastSolicitedType() == SolicitedType.START_TRANSACTION || getLastSolicitedType() == SolicitedType.CONTINUE_TRANSCTION)) {
				// The last transaction step is pushed to the front again, and Abort is pushed
				// after it. So the next solicited reply is dispatched as that step and the one
				// after it as ABORT.
				commandHistory.addFirst(getLastSolicitedType());
				abortTransaction();
			} else {
				// Otherwise the display returns to the idle prompt showing the amount.
				controller.setCommand("Insert/swipe card");
				sendCommand(new DisplayText(
						"01",
						"01",
						"INR "
								+ controller.getAmount() + "|"
								+ "Insert/swipe card"));
			}
		} else if (byte1.equals(VALUE_01)) {
			// Byte 1 of 01 asks for a swipe and arms fallback handling for it.
			fallbackSwipePending = true;
			controller.setCommand("Please swipe card");
			sendCommand(new DisplayText("01", "01", "Please swipe card", true));

		} else if (byte1.equals(VALUE_03)) { // Card inserted
			// Card inserted: the amount is shown, then the chip transaction starts, and its reply
			// comes to handleStartTransactionResponse.
			sendCommand(new DisplayText("01", "01", "INR "
					+ controller.getAmount() + "|" + "Processing..."));
			sendCommand(new StartTransactionCommand(controller.getAmount(), "00", "01"));
		}
		// Reached by every path that does not return, keeping the controller's PIN-wait state in
		// step with awaitingPin.
		controller.setAwaitingPin(awaitingPin);
	}

	// BINs for which a swiped card is asked for an online PIN
	private boolean isSpecialBin(String bin) {
		// Entries are six digits joined by '|', so a six-character BIN without '|' matches by
		// contains only when it equals a whole entry; repeated entries make no difference.
		String binString = "428414|434676|461732|437501|437502|437503|483580|483581|"
				+ "462851|442411|462244|438459|531831|532676|514834|526419|512968|512652|"
				+ "557554|549752|549753|519617|521074|526419|531831|512968|514834|532676|"
				+ "535938|557633|557664|557665|521075|514837|531820|532700|555942|532711|"
				+ "514260|528756|532673|532728|558963|511878|528095|535930|543765|557582|557677|";
		if (binString.contains(bin))
			return true;

		else
			return false;
	}

	/**
	 * True for an online-authorisation reply or a P2PE data reply; it decides whether an 8A code
	 * or a card removal belongs to an online step.
	 */
	private boolean isOnlineResponse() {
		if (lastResponseTemplate == ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED
				|| lastResponseTemplate == ResponseTemplate.P2PE_DATA) {
			return true;
		} else {
			return false;
		}
	}

	private String getMaskedPan(String maskedPanHex) {
		return controller.asciiToHex("  ");
	}

	protected void onTransactionError(ResponseType type) {
		// The type is not consulted: every error shows a decline, which sets transactionAborted,
		// then aborts the reader and closes the streams.
		showDeclined("Transaction Declined");
		abortTransaction();
	}

	/**
	 * Starts the reader's sequence: reset, battery, P2PE status, then card events.
	 */
	protected void start() {
		// Each later step is sent by onSolicitedResponse when the reply to the step before it
		// arrives, so initResponse must already have run.
		sendCommand(new ResetDevice("00"));
	}

	private void showPinFailure() {

		// Reported to the controller as a status name, like the other notices.
		controller.notifyStatus("pinFailure");
	}

	private void showMessage(String message) {
		controller.notifyStatus(message);
	}

}
