/*
 * Turns the state held by ApiClient into the form fields of one server call. buildRequest writes
 * key=value pairs separated by a bar for the chosen transaction type, buildPostParams wraps that
 * text into requestMessage, plain or encrypted depending on network state, and buildUrl gives the
 * matching endpoint under the configured base URL. For card payments the transaction map taken
 * from ApiClient at construction is consumed: named fields are removed as they are written and
 * whatever remains is appended as raw tags. Every buildRequest also replaces the signature key
 * stored in ApiClient.
 */
package com.rennetix.lib;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * 
 * RequestBuilder.java Description: build the request for each transaction
 * 
 */

public class RequestBuilder {

	/**
	 * Set only on the offline card path of buildRequest, where it is also written back to
	 * ApiClient.
	 */
	private String uniqueRef = "";

	/**
	 * Ends every pair, so a request reads like userId=7|sessionId=ab|, with a trailing bar in most
	 * cases.
	 */
	private final String separator = "|";

	private AppContainer connectionManager;

	/**
	 * Source of nearly every value in the requests, and holder of the signature key and PIN flag
	 * this builder sets.
	 */
	private ApiClient terminalData;

	private Context context;

	/**
	 * appendCardData and removeEmvValue delete keys from this map, so fields already sent are gone
	 * for any later call on the same builder.
	 */
	private Map<String, String> emvData = null;

	private SecretKey secretKey = null;

	/**
	 * Holds the type given to buildRequest, even when the UPDATE_TC case ends up sending it as
	 * CAPTURE_SIGNATURE.
	 */
	AppContainer.TransactionType requestType;

	public RequestBuilder(AppContainer connectionManager) {
		super();
		this.connectionManager = connectionManager;
		this.terminalData = connectionManager.getApiClient();
		// Captured once; every later call reads and changes this same map object.
		this.emvData = terminalData.getTranscationMap();

	}

	/**
	 * Builds the bar-separated text for type from ApiClient getters, logs a masked copy and
	 * returns the form fields from buildPostParams. flag only matters for card payments, where
	 * true becomes isOffline=1.
	 */
	public HashMap<String, String> buildRequest(AppContainer.TransactionType type, TransactionData transcationData, boolean flag) {

		this.requestType = type;
		StringBuilder request = new StringBuilder();
		// Runs for every type, so each request replaces the signature key held by ApiClient, even
		// requests that never send it.
		generateSignatureKey();
		switch (type) {
		// Handshake-style requests send device facts with the exponent and modulus from ApiClient
		// and no user session.
		case HAND_SHAKE:
			request.append("imeiNumber=" + terminalData.getImeiNumber()).append(separator);
			request.append("osId=" + terminalData.getImeiNumber()).append(separator);
			request.append("applicationId=" + terminalData.getApplicationId()).append(separator);
			// imsiNumber always carries the literal text null.
			request.append("imsiNumber=" + "null").append(separator);
			request.append("exponent=" + terminalData.getExponent()).append(separator);
			request.append("modulus=" + terminalData.getModulus()).append(separator);
			request.append("make=" + terminalData.getMake()).append(separator);
			request.append("model=" + terminalData.getModel()).append(separator);
			request.append("appVersion=" + terminalData.getAppVersion()).append(separator);
			request.append("androidVersion=" + terminalData.getAndroidVersion()).append(separator);
			request.append("versionCode=17").append(separator);
			break;
		case SIGN_IN:
			request.append("userName=" + terminalData.getUserName()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("password=" + terminalData.getPassword()).append(separator);
			request.append("appVersion=" + terminalData.getAppVersion()).append(separator);
			request.append("versionCode=17").append(separator);
			request.append("jarVersionCode=" + terminalData.getJarVersionCode()).append(separator);
			break;

		case SIGN_UP:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("password=" + terminalData.getPassword()).append(separator);
			break;

		// All card payments share one layout and one URL. Amounts lose their decimal point, so
		// 12.50 is sent as 1250, and the cashback amount the same way.
		case SALE:
		case PRE_AUTH:
		case REFUND:
		case PWCB:
		case CBWP:
		case BALANCE_ENQUIRY:
		case CASH_WITHDRAWAL:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("amount=" + terminalData.getAmount().replace(".", "")).append(separator);
			// Online, billNumber is the description; offline it gets the unique reference
			// appended, e.g. INV7 with reference 42 gives billNumber=INV7:42.
			if (terminalData.isConnected()) {
				request.append("billNumber=" + terminalData.getDescription()).append(separator);
			}
			else {
				uniqueRef = terminalData.getUniqueReference();
				terminalData.setUniqueReference(uniqueRef);
				request.append("billNumber=" + terminalData.getDescription() + ":" + uniqueRef).append(separator);
			}
			request.append("transactionType=" + type.getId()).append(separator);
			// Removing terminalTxnResult here keeps appendEmvData from sending it again at the
			// end.
			request.append("terminalTxnResult=" + removeEmvValue("terminalTxnResult")).append(separator);
			// The reader serial is always sent with a QPOS prefix.
			request.append("serialNumber=" + "QPOS" + terminalData.getSerialNumber()).append(separator);
			request.append("cashbackAmount=" + terminalData.getCashbackAmount().replace(".", "")).append(separator);
			request.append("terminalType=" + terminalData.getTerminalType()).append(separator);
			// debitTxnFlag is only present for debit payments; otherwise the key is absent.
			if (terminalData.isDebitTransaction())
				request.append("debitTxnFlag=" + "1").append(separator);
			// TxnCount goes with every card payment, online or offline, as a fixed prefix plus the
			// unique reference.
			request.append("TxnCount=" + "RENNETIX" + terminalData.getUniqueReference()).append(separator);
			request.append("transactionType=" + type.getId()).append(separator);
			if (flag) {
				request.append("isOffline=" + "1").append(separator);
			} else {
				request.append("isOffline=" + "0").append(separator);
			}
			request.append("tgName=" + terminalData.getTgName()).append(separator);
			request.append("custMobileNumber=" + terminalData.getCustomerMobileNumber()).append(separator);
			request.append("jarVersionCode=" + terminalData.getJarVersionCode()).append(separator);
			// Must stay last: appendCardData writes the card fields and then every entry left in
			// emvData.
			request = appendCardData(request);
			break;
		// generateSignatureKey runs three times for this type, counting the call before the
		// switch; each call overwrites the stored key, so the one sent in signatureKey is the one
		// ApiClient keeps.
		case CAPTURE_SIGNATURE:
			generateSignatureKey();
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("tipAmount=" + terminalData.getTipAmount().replace(".", "")).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			request.append("signatureKey=" + generateSignatureKey()).append(separator);
			break;
		// Starts out as a signature capture. Only when emvData has entries does it become
		// UPDATE_TC, adding transactionTypeId, the tcResult that MyPosListener puts into the
		// transaction map, and all remaining EMV tags.
		case UPDATE_TC:
			type = AppContainer.TransactionType.CAPTURE_SIGNATURE;
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			// The key from this second call, not the one made before the switch, is the one left
			// in ApiClient.
			request.append("signatureKey=" + generateSignatureKey()).append(separator);
			request.append("TerminalTxnResult=" + terminalData.getTerminalTxnResult()).append(separator);
			if (emvData != null && emvData.size() > 0) {
				type = AppContainer.TransactionType.UPDATE_TC;
				request.append("transactionType=" + emvData.get("transactionTypeId")).append(separator);
				request.append("tcResult=" + emvData.get("tcResult")).append(separator);
				request = appendEmvData(request);
			}
			// The container learns which type the request ended as; buildPostParams below gets the
			// same value.
			connectionManager.setTransactionType(type);
			break;
		case TRANSACTION_RECEIPT:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;
		// RECEIPT and CHECK_INVOICE send the same fields with the description as invoiceNo, and
		// buildUrl sends both to /invoiceCheck.
		case RECEIPT:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("invoiceNo=" + terminalData.getDescription()).append(separator);
			break;
		case SALE_COMPLETE:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			// amount is the last field and has no bar after it.
			request.append("amount=" + terminalData.getAmount().replace(".", ""));
			break;
		case VOID:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			// Offline, transactionId is sent as a single space and the transaction is named by
			// TxnCount from getTxnCount instead.
			if (terminalData.isConnected()) {
				request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			} else {
				request.append("transactionId= ").append(separator);
				request.append("TxnCount=" + "RENNETIX" + terminalData.getTxnCount()).append(separator);
			}
			TraceLogger.debug("void unique reference Id in request msg:::" + terminalData.getUniqueReference());
			request.append("jarVersionCode=" + terminalData.getJarVersionCode()).append(separator);
			break;

		// TIP sends the tip without its decimal point, e.g. 5.00 as 500, for the given
		// transactionId.
		case TIP:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("tipAmount=" + terminalData.getTipAmount().replace(".", "")).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;

		case BHARAT_QR:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			// The session id here comes from the container, not from ApiClient as in the other
			// types.
			request.append("sessionId=" + connectionManager.getSessionId()).append(separator);
			request.append("transactionType=" + type.getId()).append(separator);
			break;

		// The QR payment is identified by amount, date, bill number and referenceId;
		// transactionType, transactionId and reqType are fixed texts.
		case BHARAT_QR_CHECK_STATUS:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("transactionType=" + "24").append(separator);
			request.append("transactionId=" + "0").append(separator);
			request.append("txnAmount=" + terminalData.getAmount().replace(".", "")).append(separator);
			request.append("txnDate=" + terminalData.getTransactionDate()).append(separator);
			request.append("billNumber=" + terminalData.getDescription()).append(separator);
			request.append("reqType=" + "2").append(separator);
			request.append("referenceId=" + terminalData.getReferenceId()).append(separator);
			break;

		case CHECK_INVOICE:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("invoiceNo=" + terminalData.getDescription()).append(separator);
			break;

		case SETTLEMENT:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("bactchNo=" + "123457").append(separator);
			break;

		case HISTORY:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("id=" + "0").append(separator);
			// listType is 0 for card history and 2 otherwise; numberOfTransaction is taken from
			// getId.
			if (terminalData.getIsCardHistory())
				request.append("listType=" + "0").append(separator);
			else
				request.append("listType=" + "2").append(separator);
			request.append("numberOfTransaction=" + terminalData.getId()).append(separator);
			break;
		// Date range, type id and limit are passed through exactly as ApiClient returns them.
		case ADVANCE_HISTORY:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("startDate=" + terminalData.getStartDate()).append(separator);
			request.append("endDate=" + terminalData.getEndDate()).append(separator);
			request.append("transactionTypeId=" + terminalData.getTransactionTypeId()).append(separator);
			request.append("limit=" + terminalData.getLimit()).append(separator);
			break;
		// Cash and cheque share one layout, told apart only by transactionType 10 or 11; a missing
		// amount is sent as 00 and MobileNumber is always empty.
		case CASH:
		case CHEQUE:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("chequeNumber=" + terminalData.getChequeNumber()).append(separator);
			request.append("customerName=" + terminalData.getCustomerName()).append(separator);
			if (terminalData.getAmount() != null)
				request.append("amount=" + terminalData.getAmount().replace(".", "")).append(separator);
			else
				request.append("amount=" + "00").append(separator);
			request.append("billNumber=" + terminalData.getDescription()).append(separator);
			request.append("MobileNumber=").append(separator);
			if (type == AppContainer.TransactionType.CASH) {
				request.append("transactionType=" + "10").append(separator);
			} else
				request.append("transactionType=" + "11").append(separator);

			request.append("transactionMode=" + "4").append(separator);
			request.append("jarVersionCode=" + terminalData.getJarVersionCode()).append(separator);
			break;

		// EMAIL and SMS differ only in the contact field, emailTo or mobileNumber, sent with the
		// transactionId.
		case EMAIL:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("emailTo=" + terminalData.getEmailTo()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;
		case SMS:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("mobileNumber=" + terminalData.getMobileNumber()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;
		case LOGON:
		case TMK_DOWNLOAD:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			// Both go to /logon; type=1 marks TMK_DOWNLOAD and type=2 LOGON.
			if (type == AppContainer.TransactionType.TMK_DOWNLOAD)
				request.append("type=1").append(separator);
			else
				request.append("type=2").append(separator);
			break;
		case PAY_BY_LINK:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("amount=" + terminalData.getAmount().replace(".", "")).append(separator);
			request.append("billNumber=" + terminalData.getDescription()).append(separator);
			request.append("transactionType=" + type.getId()).append(separator);
			request.append("txnMode=" + "0").append(separator);
			// The contact goes as custMobileNumber if it passes isMobileNumber, else as
			// custEmailAddress if it passes isEmailAddress; if neither, no contact field is sent.
			if (terminalData.isMobileNumber(terminalData.getCustomerContact())) {
				request.append("custMobileNumber=" + terminalData.getCustomerContact()).append(separator);
			} else if (terminalData.isEmailAddress(terminalData.getCustomerContact()))
				request.append("custEmailAddress=" + terminalData.getCustomerContact()).append(separator);
			break;
		// UPI_COLLECT takes its bankId from getUpiBankId, while UPI_QR uses getBankId.
		case UPI_COLLECT:
			TraceLogger.info("XXXX_TypeUPI = " + terminalData.getUpiType());
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("bankId=" + terminalData.getUpiBankId()).append(separator);
			request.append("amount=" + terminalData.getAmount().replace(".", "")).append(separator);
			request.append("description=" + terminalData.getDescription()).append(separator);
			request.append("transactionType=" + type.getId()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;
		case UPI_TXN_STATUS:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			// The status check keeps the bankId, amount and description keys but leaves them
			// empty.
			request.append("bankId=").append(separator);
			request.append("amount=").append(separator);
			request.append("description=").append(separator);
			request.append("transactionType=" + type.getId()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;
		// Reads card fields straight from ApiClient's current transaction map instead of emvData,
		// so nothing is removed; transactionType is always 1 and buildUrl picks the path by
		// isCashbackEnquiry.
		case CASH_BACK:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("amount=" + terminalData.getAmount().replace(".", "")).append(separator);
			request.append("transactionType=" + "1").append(separator);
			request.append("transactionMode=" + terminalData.getTranscationMap().get("transactionMode")).append(separator);
			request.append("panData=" + terminalData.getTranscationMap().get("cardNumber")).append(separator);
			request.append("trackData=" + terminalData.getTranscationMap().get("DFAE02")).append(separator);
			request.append("ksnSread=" + terminalData.getTranscationMap().get("DFAE03")).append(separator);
			request.append("terminalType=QPOS").append(separator);
			break;
		case UPI_QR:
			request.append("userId=" + terminalData.getuserID()).append(separator);
			request.append("sessionId=" + terminalData.getSessionID()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("bankId=" + terminalData.getBankId()).append(separator);
			request.append("amount=" + terminalData.getAmount().replace(".", "")).append(separator);
			request.append("description=" + terminalData.getDescription()).append(separator);
			request.append("transactionType=" + type.getId()).append(separator);
			request.append("transactionId=" + terminalData.getTransactionId()).append(separator);
			break;
		case FETCH_OFFLINE_KEY:
			// The three offline key fetches send userId from the container and a requestType: 1
			// here, 2 for KEY_SYNC_OFFLINE, ApiClient's value for
			// INITIALIZATION_FETCH_OFFLINE_KEY; none ends with a bar.
			request.append("userId=" + connectionManager.getUserId()).append(separator);
			request.append("requestType=" + "1");
			break;
		// Same fields as SIGN_IN, and buildUrl sends both to /login.
		case OFFLINE_SIGN_IN:
			request.append("userName=" + terminalData.getUserName()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("password=" + terminalData.getPassword()).append(separator);
			request.append("appVersion=" + terminalData.getAppVersion()).append(separator);
			request.append("versionCode=17").append(separator);
			request.append("jarVersionCode=" + terminalData.getJarVersionCode()).append(separator);
			break;
		case INITIALIZATION_FETCH_OFFLINE_KEY:
			request.append("userId=" + connectionManager.getUserId()).append(separator);
			request.append("requestType=" + terminalData.getRequestType());
			break;
		case INITIALIZATION_HAND_SHAKE:
			// Same fields as HAND_SHAKE; buildPostParams sends this and KEY_SYNC unencrypted, like
			// a handshake.
			request.append("imeiNumber=" + terminalData.getImeiNumber()).append(separator);
			request.append("osId=" + terminalData.getImeiNumber()).append(separator);
			request.append("applicationId=" + terminalData.getApplicationId()).append(separator);
			request.append("imsiNumber=" + "null").append(separator);
			request.append("exponent=" + terminalData.getExponent()).append(separator);
			request.append("modulus=" + terminalData.getModulus()).append(separator);
			request.append("make=" + terminalData.getMake()).append(separator);
			request.append("model=" + terminalData.getModel()).append(separator);
			request.append("appVersion=" + terminalData.getAppVersion()).append(separator);
			request.append("androidVersion=" + terminalData.getAndroidVersion()).append(separator);
			request.append("versionCode=17").append(separator);

			break;
		case KEY_SYNC:
			request.append("imeiNumber=" + terminalData.getImeiNumber()).append(separator);
			request.append("osId=" + terminalData.getImeiNumber()).append(separator);
			request.append("applicationId=" + terminalData.getApplicationId()).append(separator);
			request.append("imsiNumber=" + "null").append(separator);
			request.append("exponent=" + terminalData.getExponent()).append(separator);
			request.append("modulus=" + terminalData.getModulus()).append(separator);
			request.append("make=" + terminalData.getMake()).append(separator);
			request.append("model=" + terminalData.getModel()).append(separator);
			request.append("appVersion=" + terminalData.getAppVersion()).append(separator);
			request.append("androidVersion=" + terminalData.getAndroidVersion()).append(separator);
			request.append("versionCode=17").append(separator);
			break;
		case KEY_SYNC_OFFLINE:
			request.append("userId=" + connectionManager.getUserId()).append(separator);
			request.append("requestType=" + "2");
			break;
		case KEY_SYN_SIGN_IN:
			// Uses the key-sync credentials instead of the ordinary user name and password.
			request.append("userName=" + terminalData.getKeySyncUserName()).append(separator);
			request.append("latitude=" + terminalData.getLatitude()).append(separator);
			request.append("longitude=" + terminalData.getLongitude()).append(separator);
			request.append("password=" + terminalData.getKeySyncPassword()).append(separator);
			request.append("appVersion=" + terminalData.getAppVersion()).append(separator);
			request.append("versionCode=17").append(separator);
			request.append("jarVersionCode=" + terminalData.getJarVersionCode()).append(separator);
			break;
		// Types without a case here, such as RESET_PIN or INITIALIZATION, produce an empty request
		// string.
		default:
			break;
		}
		// Only the masked form of the text goes to the log.
		TraceLogger.info(type + " @@@@@request------ " + terminalData.maskForLog(request.toString()));
		// type may differ from the argument here, since the UPDATE_TC case can switch it.
		return buildPostParams(type, request.toString());
	}

	/**
	 * 
	 * Method Name : generateSignatureKey
	 * 
	 * Description: generates a DES key, stores it and returns it encoded
	 * for the signature request
	 * 
	 * @return String
	 */
	public String generateSignatureKey() {
		// Each call makes a fresh random DES key; its 8 encoded bytes become 12 Base64 characters
		// with no line break, while the key object itself is stored in ApiClient.
		KeyGenerator keygenerator = null;
		try {
			keygenerator = KeyGenerator.getInstance("DES");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		SecretKey myDesKey = keygenerator.generateKey();
		terminalData.setSignatureKey(myDesKey);
		return Base64Codec.encode(myDesKey.getEncoded(), false);
	}

	/**
	 * Handshakes and KEY_SYNC send only requestMessage, in plain text; signature and TC requests
	 * add image and deviceId; other types add deviceId and encrypt when connected, and when
	 * offline send only requestMessage through the offline encryption.
	 */
	protected HashMap<String, String> buildPostParams(final AppContainer.TransactionType type, String request) {
		HashMap<String, String> nameValuePairs = new HashMap<String, String>();

		if (type == AppContainer.TransactionType.HAND_SHAKE) {
			nameValuePairs.put("requestMessage", request);
		} else if (type == AppContainer.TransactionType.INITIALIZATION_HAND_SHAKE) {
			nameValuePairs.put("requestMessage", request);
		} else if (type == AppContainer.TransactionType.KEY_SYNC) {
			nameValuePairs.put("requestMessage", request);
		} else if (type == AppContainer.TransactionType.CAPTURE_SIGNATURE) {
			nameValuePairs.put("image", terminalData.getSignature());
			nameValuePairs.put("deviceId", terminalData.getDeviceId());
			// Kept plain without a network: RequestPostService encrypts it when it posts.
			nameValuePairs.put("requestMessage", terminalData.isConnected() ? encryptRequest(request) : request);
		} else if (type == AppContainer.TransactionType.UPDATE_TC) {
			nameValuePairs.put("image", terminalData.getSignature());
			nameValuePairs.put("deviceId", terminalData.getDeviceId());
			nameValuePairs.put("requestMessage", terminalData.isConnected() ? encryptRequest(request) : request);
		} else if (terminalData.isConnected()) {
			nameValuePairs.put("deviceId", terminalData.getDeviceId());
			nameValuePairs.put("requestMessage", encryptRequest(request));
		}
		else {
			// On failure this is an empty string, and an MD56 failure result has already been
			// sent.
			nameValuePairs.put("requestMessage", encryptOfflineRequest(request));
		}
		TraceLogger.debug("namevalue pairs :" + terminalData.maskForLog(nameValuePairs.toString()));
		return nameValuePairs;
	}

	/**
	 * Delegates to buildRequest and, for signature and TC requests, sets image again from
	 * ApiClient's current signature. The debug lines run before buildRequest, so they print an
	 * empty map.
	 */
	public HashMap<String, String> buildParamsWithImage(final AppContainer.TransactionType type, boolean flag) {
		HashMap<String, String> nameValuePairs = new HashMap<String, String>();
		if (type == AppContainer.TransactionType.CAPTURE_SIGNATURE) {
			TraceLogger.debug("$$$$$$" + nameValuePairs.toString());
			nameValuePairs = buildRequest(type, null,flag);

			nameValuePairs.put("image", terminalData.getSignature());
		} else if (type == AppContainer.TransactionType.UPDATE_TC) {
			TraceLogger.debug("$$$$$$" + nameValuePairs.toString());
			nameValuePairs = buildRequest(type, null,flag);

			nameValuePairs.put("image", terminalData.getSignature());

		} else {
			nameValuePairs = buildRequest(type, null,flag);
		}
		return nameValuePairs;
	}

	/**
	 * Appends every entry still in emvData, in the map's own iteration order; keys taken out
	 * earlier with removeEmvValue or remove are not sent.
	 */
	public StringBuilder appendEmvData(StringBuilder request) {
        Iterator<String> iter = emvData.keySet().iterator();
        while (iter.hasNext()){
            String key = iter.next();
            request.append(key + "=" + emvData.get(key)).append(separator);
        }
		TraceLogger.debug("Request String" + terminalData.maskForLog(request.toString()));
		return request;
	}

	/**
	 * emvData must hold transactionMode, since it is compared with equals, and in mode 3 also
	 * serviceCode.
	 */
	private StringBuilder appendCardData(StringBuilder request) {
		String serviceCode;
		TraceLogger.debug("EMV DATA::::::::::" + emvData.keySet());
		// Sets the PIN-verified flag when the PIN block is over 10 characters and the mode is
		// neither 6 nor 7; e.g. a 16-character block in mode 1 sets it. This method never clears
		// the flag.
		if (emvData.get("DFAE04") != null && emvData.get("DFAE04").length() > 10 && (!emvData.get("transactionMode").equals("6")) && (!emvData.get("transactionMode").equals("7"))){
			terminalData.setPinVerified(true);
			TraceLogger.info("++++++++++++++ PIN VERIFIED TRUE+++++++++++++++");
		}
		serviceCode = emvData.get("serviceCode");
		TraceLogger.debug("service code:::::" + serviceCode + "\nMode:::" + emvData.get("transactionMode"));
		if ("1".equals(emvData.get("transactionMode"))) {
			// Chip mode 1 drops accountType and stores the summary AC : 9F26-TVR : 95-APN :
			// decoded 9F12, with absent tags as empty text; any other mode clears the summary.
			emvData.remove("accountType");
            terminalData.setTransactionData(new StringBuilder().append("AC : ").append(nullToEmpty(emvData.get("9F26"))).append("-").append("TVR : ").append(nullToEmpty(emvData.get("95"))).append("-").append("APN : ").append(terminalData.decodeTagValue(nullToEmpty(emvData.get("9F12")))).toString());
            TraceLogger.debug("TRANSACTIONDATA" + terminalData.getTransactionData());
		} else {
			TraceLogger.debug("TRANSACTION Type not chip" + terminalData.getTransactionData());
			terminalData.setTransactionData("");
		}
		// Runs before the mode 3 rewrite below, so ApiClient keeps the mode as read even when the
		// request sends 2.
		terminalData.setTransactionMode(terminalData.resolveTransactionMode(emvData.get("transactionMode")));

		if (emvData.get("transactionMode").equals("3")) {
			// Example: service code 201 or 601 keeps mode 3; 101 turns it into 2.
			if (!serviceCode.startsWith("2") && !serviceCode.startsWith("6")) {
				emvData.put("transactionMode", "2");
			} else {
				emvData.put("transactionMode", "3");
				TraceLogger.debug("service code:::::-------------");
			}
		}
		// Each removeEmvValue both fetches and deletes, so these card fields are not repeated by
		// appendEmvData; missing ones go as empty values.
		request.append("cardHolderName=" + terminalData.decodeTagValue(removeEmvValue("5F20"))).append(separator);
		request.append("ksnSread=" + removeEmvValue("DFAE03")).append(separator);
		request.append("trackData=" + removeEmvValue("DFAE02")).append(separator);
		request.append("ksnPin=" + removeEmvValue("DFAE05")).append(separator);
		request.append("PINBlock=" + removeEmvValue("DFAE04")).append(separator);
		// Sent as true or false.
		request.append("isPinVerified=" + terminalData.isPinVerified()).append(separator);
		// When 9F1E is missing, empty or ends in 0000, the reader serial from its fifth character
		// on is sent, e.g. ABCD1234 gives 1234; the serial then needs at least four characters.
		if (emvData.get("9F1E") == null || emvData.get("9F1E").length() == 0 || emvData.get("9F1E").endsWith("0000")) {
			request.append("9F1E=" + terminalData.getSerialNumber().substring(4)).append(separator);
		}
		// A missing 9F03 defaults to twelve zeros before the remaining tags are appended.
		if (emvData.get("9F03") == null)
			emvData.put("9F03", "000000000000");
		return appendEmvData(request);
	}

	private String removeEmvValue(String key) {
		// Removes and returns the value, or empty text when absent, so callers never write null.
		String ksnSred = emvData.remove(key);
		if (ksnSred == null)
			return "";
		return ksnSred;
	}

	/**
	 * Joins the base URL for ApiClient's key and server type with the path of the type; types
	 * without a case get the bare base URL. Several types share a path, e.g. all card payments use
	 * /paymentMerged.
	 */
	protected String buildUrl(final AppContainer.TransactionType type) {


		StringBuilder url = new StringBuilder(ServerUrls.getBaseUrl(terminalData.getKey(), terminalData.getServerType()));
		switch (type) {
		case HAND_SHAKE:
			url.append("/handshake");
			break;
		case SIGN_IN:
			url.append("/login");
			break;
		case SIGN_UP:
			url.append("/changepassword");
			break;
		case RESET_PIN:
			url.append("/resetpin");
			break;
		case SALE:
		case PRE_AUTH:
		case REFUND:
		case PWCB:
		case CBWP:
		case BALANCE_ENQUIRY:
		case CASH_WITHDRAWAL:
			url.append("/paymentMerged");
			break;
		case CAPTURE_SIGNATURE:
			url.append("/addsignature");
			break;
		case UPDATE_TC:
			url.append("/updateTCMerged");
			break;
		case TRANSACTION_RECEIPT:
			url.append("/detailreceipt");
			break;
		case RECEIPT:
			url.append("/invoiceCheck");
			break;
		// The two list types share /history with HISTORY.
		case SALE_COMPLETE_LIST:
		case VOID_LIST:
		case HISTORY:
			url.append("/history");
			break;
		case SALE_COMPLETE:
			url.append("/salecomplete");
			break;
		case VOID:
			url.append("/void");
			break;
		case TIP:
			url.append("/tip");
			break;
		case BHARAT_QR:
			url.append("/qr/qrFields");
			break;
		case BHARAT_QR_CHECK_STATUS:
			url.append("/qr/checkStatus");
			break;
		case CHECK_INVOICE:
			url.append("/invoiceCheck");
			break;
		case SETTLEMENT:
			url.append("/settletransaction");
			break;
		case ADVANCE_HISTORY:
			url.append("/advancedHistory");
			break;
		case CASH:
		case CHEQUE:
			url.append("/cashcheque");
			break;
		case EMAIL:
			url.append("/email");
			break;
		case SMS:
			url.append("/sms");
			break;
		case LOGON:
		case TMK_DOWNLOAD:
			url.append("/logon");
			break;
		case INITIALIZATION:
			url.append("/parameterDownload");
			break;
		case PAY_BY_LINK:
			url.append("/payByLink");
			break;
		case UPI_CHECK:
			url.append("/upiCheckVPAReq");
			break;
		case UPI_COLLECT:
			url.append("/upiCollectReq");
			break;
		case UPI_TXN_STATUS:
			url.append("/upiTxnStatusReq");
			break;
		case CASH_BACK:
			// An enquiry goes to its own path; an actual cashback goes through /paymentMerged like
			// a card payment.
			if (terminalData.isCashbackEnquiry())
				url.append("/cashback/enquiry");
			else
				url.append("/paymentMerged");
			break;
		case UPI_QR:
			url.append("/upiGenerateQRCodeURI");
			break;
		case FETCH_OFFLINE_KEY:
			url.append("/fetchOfflineKey");
			break;
		case OFFLINE_SIGN_IN:
			url.append("/login");
			break;
		case INITIALIZATION_FETCH_OFFLINE_KEY:
			url.append("/fetchOfflineKey");
			break;
		case INITIALIZATION_HAND_SHAKE:
			url.append("/handshake");
			break;
		case KEY_SYNC:
			url.append("/handshake");
			break;
		case KEY_SYNC_OFFLINE:
			url.append("/fetchOfflineKey");
			break;
		case KEY_SYN_SIGN_IN:
			url.append("/login");
			break;
		default:
			break;
		}
		return url.toString();
	}

	private String encryptRequest(String request) {
		// Online encryption is left entirely to ApiClient.
		return terminalData.encryptRequest(request);
	}

	private String encryptOfflineRequest(String request) {
		TraceLogger.debug("OFFLINE REQUEST ENCRYPTION+++++++++++++++");
		String encryptedRequest = "";
		try {
			encryptedRequest = terminalData.encryptOfflineRequest(request);
		} catch (Exception e) {
			// A failure is logged and reported as an MD56 offline failure carrying the amount, and
			// the empty text is still returned to the caller.
			TraceLogger.info("Exception while saving request" + e.getMessage());
			e.printStackTrace();
            TraceLogger.info("inside catch:::: called doHandshake()");
            terminalData.sendResult("Offline Transaction", false, "MD56", terminalData.getHashmap("MD56"), "NA", terminalData.getAmount(), null);
		}
		return encryptedRequest;
	}

	/**
	 * Turns a missing tag into empty text for the chip summary.
	 */
	private String nullToEmpty(String parameter) {
		if (parameter == null)
			return "";
		return parameter;
	}
}
