/*
 * Turns the shared payment state into the parameters of one server request. buildRequest picks the
 * fields for a transaction type and writes each as key=value followed by a pipe.
 * buildNameValuePairs then puts that string, encrypted or plain, into the parameter map, and
 * getUrl gives the matching endpoint path. Nearly every value is read from the PaymentApplication
 * taken from the Transaction at construction. Card data comes from its EMV map, which
 * processEmvData consumes by removing tags as it writes them. buildRequestParams is the outer
 * entry point; for signature and TC-update requests it adds the signature image again.
 */
package com.rennetix.lib;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class RequestBuilder {
	/**
	 * Set only on the disconnected path of the card-payment branch, where it holds the reference
	 * also written into billNumber; it stays empty otherwise.
	 */
	private String uniqueRef = "";
	/**
	 * Ends each key=value field, including the last one in most branches; the few branches that
	 * write their final value without it are noted where they do so.
	 */
	private final String separator = "|";
	/**
	 * Supplies the payment application and a few values read from it directly, such as the user id
	 * for key requests. UPDATE_TC also writes the final transaction type back to it.
	 */
	private Transaction connectionManager;
	/**
	 * The builder reads almost every field from this object. It also writes back the DES key, the
	 * offline counter, the PIN-block flag, the transaction mode name and the chip summary.
	 */
	private PaymentApplication terminalConfig;
	/**
	 * The reference is fixed at construction. removeEmvValue and processEmvData remove entries
	 * from this map, so a second card request built with the same builder sees only what the first
	 * one left.
	 */
	private Map<String, String> emvData = null;

	private SecretKey desKey = null;
	private Context context;
	/**
	 * Records the type exactly as passed to the latest buildRequest call, before UPDATE_TC changes
	 * its local copy.
	 */
	Transaction.TransactionType requestType;

	/**
	 * Reads the payment application and its EMV map at once, so the Transaction must already hold
	 * a payment application or this throws.
	 */
	public RequestBuilder(Transaction connectionManager) {
		super();
		this.connectionManager = connectionManager;
		this.terminalConfig = connectionManager.getPaymentApplication();
		emvData = terminalConfig.getTransactionData2();
	}

	/**
	 * Appends fields in a fixed order per type, logs the string, and passes it with the possibly
	 * changed local type to buildNameValuePairs. The type then decides encryption and any extra
	 * parameters. Types with no case of their own fall to default and send an empty field string.
	 */
	public HashMap<String, String> buildRequest(
			Transaction.TransactionType transactionType,
			TransactionData transcationData, boolean isOfflineTransaction) {
		requestType = transactionType;
		StringBuilder requestData = new StringBuilder();
		// A fresh DES key is stored on the payment application at the start of every build,
		// whatever the type, so the key from any earlier request is replaced.
		generateSignatureKey();
		switch (transactionType) {
			case BALANCE_ENQUIRY:
			case CASH_WITHDRAWAL:
			case PRE_AUTH:
			case SALE:
			case REFUND:
			case CBWP:
			case PWCB:
				// All card payment types share this layout. Amounts go out in minor units by
				// deleting the decimal point, so 100.50 is sent as 10050, while a value with no
				// point, such as 100, is sent unchanged.
				requestData
						.append("userId=" + terminalConfig.getUserId())
						.append(separator);
				requestData.append(
						"sessionId=" + terminalConfig.getDecryptedSessionId())
						.append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude())
						.append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude())
						.append(separator);
				requestData.append(
						"amount="
								+ (terminalConfig.getAmount().replace(".", "")))
						.append(separator);
				// When connected, billNumber is the description alone.
				if (terminalConfig.isConnected()) {
					requestData.append("billNumber="
							+ terminalConfig.getDescription()).append(
							separator);
				} else {
					// Offline transactions carry a unique reference in the bill number
					uniqueRef = terminalConfig.getUniqueRefId();
					// The reference is stored as the offline counter before it is appended after a
					// colon, so description INV1 with reference R42 is sent as INV1:R42.
					terminalConfig.setOfflineCounter(uniqueRef);
					requestData.append("billNumber="
							+ terminalConfig.getDescription() + ":"
							+ uniqueRef).append(separator);
				}
				requestData.append(
						"transactionType=" + transactionType.getId()).append(
						separator);
				// terminalTxnResult is taken out of the EMV map here, so the later appendEmvData
				// pass does not write it again. A missing key gives an empty value.
				requestData
						.append("terminalTxnResult="
								+ removeEmvValue("terminalTxnResult"))
						.append(separator);
				// The serial goes out behind a fixed QPOS prefix, so serial 123 is sent as
				// QPOS123.
				requestData.append(
						"serialNumber=QPOS" + terminalConfig.getSerialNumber())
						.append(separator);

				requestData
						.append("cashbackAmount="
								+ (terminalConfig.getCashbackAmount().replace(
								".", ""))).append(separator);
				requestData.append(
						"terminalType=" + terminalConfig.getDeviceType2())
						.append(separator);
				// debitTxnFlag is present only for debit-only sales; otherwise the field is left
				// out rather than sent as 0.
				if (terminalConfig.isDebitOnlySale()) {
					requestData.append("debitTxnFlag=1").append(separator);
				}
				requestData
						.append("isPinVerified="
								+ terminalConfig.isPinVerified()).append(
						separator);
				requestData.append("tgName=" + terminalConfig.getTgName())
						.append(separator);
				requestData.append(
						"custMobileNumber="
								+ terminalConfig.getCustomerMobile()).append(
						separator);
				requestData.append(
						"jarVersionCode=" + terminalConfig.getServerUrl())
						.append(separator);
				// TxnCount joins the fixed RENNETIX prefix to a fresh getUniqueRefId call, not to
				// the uniqueRef field.
				requestData
						.append("TxnCount=RENNETIX"
								+ terminalConfig.getUniqueRefId()).append(
						separator);
				requestData.append(
						"transactionType=" + transactionType.getId()).append(
						separator);
				// isOffline follows the caller's flag, while billNumber above and the encryption
				// choice in buildNameValuePairs follow isConnected.
				if (isOfflineTransaction) {
					requestData.append("isOffline=1").append(separator);
				} else {
					requestData.append("isOffline=0").append(separator);
				}
				requestData
						.append("isPinVerified="
								+ terminalConfig.isPinVerified()).append(
						separator);
				requestData.append("tgName=" + terminalConfig.getTgName())
						.append(separator);
				requestData.append(
						"custMobileNumber="
								+ terminalConfig.getCustomerMobile()).append(
						separator);
				requestData.append(
						"jarVersionCode=" + terminalConfig.getServerUrl())
						.append(separator);
				// Card fields must come last. processEmvData writes the tags it removes and then
				// every remaining one, so anything taken out earlier, such as terminalTxnResult,
				// must already be gone from the map by this point.
				processEmvData(requestData);
				break;
			case CAPTURE_SIGNATURE:
				generateSignatureKey();
				requestData
						.append("userId=" + terminalConfig.getUserId())
						.append(separator);
				requestData.append(
						"sessionId=" + terminalConfig.getDecryptedSessionId())
						.append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude())
						.append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude())
						.append(separator);
				requestData.append(
						"tipAmount="
								+ (terminalConfig.getTipAmount().replace(".",
								""))).append(separator);
				requestData.append(
						"transactionId="
								+ terminalConfig.getTransactionId()).append(
						separator);
				// generateSignatureKey runs again here and stores yet another key, so the key sent
				// in signatureKey is the one left on the payment application; earlier keys from
				// this build are overwritten.
				requestData.append("signatureKey=" + generateSignatureKey())
						.append(separator);
				break;
			case UPDATE_TC:
				// The local type is switched to CAPTURE_SIGNATURE and set back only inside the
				// check below. Whichever value it ends with is stored on the connection manager
				// and passed to buildNameValuePairs, whose two signature branches build the same
				// parameters.
				transactionType = Transaction.TransactionType.CAPTURE_SIGNATURE;
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				requestData.append("signatureKey=" + generateSignatureKey()).append(separator);
				// Unlike the card payment branch, this result comes from the payment application,
				// and its key starts with a capital T.
				requestData.append("TerminalTxnResult=" + terminalConfig.getTerminalTxnResult()).append(separator);
				// With card data present the signature is sent together with the TC update
				if (emvData != null && emvData.size() > 0) {
					transactionType = Transaction.TransactionType.UPDATE_TC;
					// These two values are read with get and not removed, so appendEmvData below
					// also writes transactionTypeId and tcResult entries under their own keys.
					requestData.append("transactionType=" + emvData.get("transactionTypeId")).append(separator);
					requestData.append("tcResult=" + emvData.get("tcResult")).append(separator);
					requestData = appendEmvData(requestData);
				}
				connectionManager.setTransactionType(transactionType);
				break;
			case TRANSACTION_RECEIPT:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case RECEIPT:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("invoiceNo=" + terminalConfig.getDescription()).append(separator);
				break;
			case SALE_COMPLETE:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				// amount is the last field and is written without a trailing pipe.
				requestData.append("amount=" + terminalConfig.getAmount().replace(".", ""));
				break;
			case VOID:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				// Connected voids send getTransactionId. Otherwise transactionId is sent as a
				// single space, and the transaction is given by TxnCount, built from the fixed
				// RENNETIX prefix and getTxnCount.
				if (terminalConfig.isConnected()) {
					requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				} else {
					requestData.append("transactionId= ").append(separator);
					requestData.append("TxnCount=RENNETIX" + terminalConfig.getTxnCount()).append(separator);
				}
				LogUtil.debug("void unique reference Id in request msg:::" + terminalConfig.getUniqueRefId());
				requestData.append("jarVersionCode=" + terminalConfig.getServerUrl()).append(separator);
				break;
			case TIP:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("tipAmount=" + terminalConfig.getTipAmount().replace(".", "")).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case BHARAT_QR:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				// This is the only branch that takes the session id from the connection manager
				// instead of the decrypted one on the payment application.
				requestData.append("sessionId=" + connectionManager.getSessionId()).append(separator);
				requestData.append("transactionType=" + transactionType.getId()).append(separator);
				break;
			case BHARAT_QR_CHECK_STATUS:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				// Status checks always send the fixed values transactionType 24, transactionId 0
				// and reqType 2; the amount, date, bill number and reference come from the payment
				// application.
				requestData.append("transactionType=24").append(separator);
				requestData.append("transactionId=0").append(separator);
				requestData.append("txnAmount=" + terminalConfig.getAmount().replace(".", "")).append(separator);
				requestData.append("txnDate=" + terminalConfig.getTxnDate()).append(separator);
				requestData.append("billNumber=" + terminalConfig.getDescription()).append(separator);
				requestData.append("reqType=2").append(separator);
				requestData.append("referenceId=" + terminalConfig.getReferenceId()).append(separator);
				break;
			case CHECK_INVOICE:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("invoiceNo=" + terminalConfig.getDescription()).append(separator);
				break;
			case SETTLEMENT:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				// The batch number is a fixed literal, not read from any state.
				requestData.append("bactchNo=123457").append(separator);
				break;
			case HISTORY:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("id=" + terminalConfig.getId()).append(separator);
				// Card history asks for listType 0 and everything else for listType 2. The break
				// inside the if keeps the second append from running.
				if (terminalConfig.getIsCardHistory()) {
					requestData.append("listType=0").append(separator);
					break;
				}
				requestData.append("listType=2").append(separator);
				break;
			case CASH:
			case CHEQUE:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("chequeNumber=" + terminalConfig.getChequeNumber()).append(separator);
				requestData.append("customerName=" + terminalConfig.getCustomerName()).append(separator);
				// This is the only branch that checks for a null amount: it sends 00 instead of
				// calling replace.
				requestData.append(terminalConfig.getAmount() != null
						? "amount=" + terminalConfig.getAmount().replace(".", "")
						: "amount=00").append(separator);
				requestData.append("billNumber=" + terminalConfig.getDescription()).append(separator);
				requestData.append("MobileNumber=").append(separator);
				// The shared case splits here: CASH sends transactionType 10 and CHEQUE sends 11,
				// and both send transactionMode 4.
				if (transactionType == Transaction.TransactionType.CASH) {
					requestData.append("transactionType=10").append(separator);
				} else {
					requestData.append("transactionType=11").append(separator);
				}
				requestData.append("transactionMode=4").append(separator);
				requestData.append("jarVersionCode=" + terminalConfig.getServerUrl()).append(separator);
				break;
			case EMAIL:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("emailTo=" + terminalConfig.getEmailTo()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case SMS:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("mobileNumber=" + terminalConfig.getMobileNumber()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case LOGON:
			case TMK_DOWNLOAD:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				// The shared case splits here: TMK_DOWNLOAD sends type 1, and the break inside the
				// if keeps LOGON's type 2 from being appended as well.
				if (transactionType == Transaction.TransactionType.TMK_DOWNLOAD) {
					requestData.append("type=1").append(separator);
					break;
				}
				requestData.append("type=2").append(separator);
				break;
			case PAY_BY_LINK:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("amount=" + terminalConfig.getAmount().replace(".", "")).append(separator);
				requestData.append("billNumber=" + terminalConfig.getDescription()).append(separator);
				requestData.append("transactionType=" + transactionType.getId()).append(separator);
				requestData.append("txnMode=0").append(separator);
				// The customer contact is either a mobile number or an e-mail address
				if (terminalConfig.isValidMobile(terminalConfig.getCustomerContact())) {
					requestData.append("custMobileNumber=" + terminalConfig.getCustomerContact()).append(separator);
					// A valid mobile number wins, and the e-mail test is skipped.
					break;
				}
				// Reached only when the mobile check failed; a contact that fails this check too
				// is sent with no contact field at all.
				if (terminalConfig.isValidEmail(terminalConfig.getCustomerContact())) {
					requestData.append("custEmailAddress=" + terminalConfig.getCustomerContact()).append(separator);
				}
				break;
			case UPI_COLLECT:
				LogUtil.info("XXXX_TypeUPI = " + terminalConfig.getUpiType());
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("bankId=" + terminalConfig.getUpiBankId()).append(separator);
				requestData.append("amount=" + terminalConfig.getAmount().replace(".", "")).append(separator);
				requestData.append("description=" + terminalConfig.getDescription()).append(separator);
				requestData.append("transactionType=" + transactionType.getId()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case UPI_TXN_STATUS:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				// Status queries send bankId, amount and description as empty fields, keeping the
				// same keys as the collect request.
				requestData.append("bankId=").append(separator);
				requestData.append("amount=").append(separator);
				requestData.append("description=").append(separator);
				requestData.append("transactionType=" + transactionType.getId()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case CASH_BACK:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("amount=" + terminalConfig.getAmount().replace(".", "")).append(separator);
				requestData.append("transactionType=1").append(separator);
				// Card fields are read with get from a fresh getTransactionData2 call and are not
				// removed. Cashback always sends transactionType 1 and terminalType QPOS.
				requestData.append("transactionMode=" + terminalConfig.getTransactionData2().get("transactionMode")).append(separator);
				requestData.append("panData=" + terminalConfig.getTransactionData2().get("cardNumber")).append(separator);
				requestData.append("trackData=" + terminalConfig.getTransactionData2().get("DFAE02")).append(separator);
				requestData.append("ksnSread=" + terminalConfig.getTransactionData2().get("DFAE03")).append(separator);
				requestData.append("terminalType=QPOS").append(separator);
				break;
			case UPI_QR:
				requestData.append("userId=" + terminalConfig.getUserId()).append(separator);
				requestData.append("sessionId=" + terminalConfig.getDecryptedSessionId()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("bankId=" + terminalConfig.getBankId()).append(separator);
				requestData.append("amount=" + terminalConfig.getAmount().replace(".", "")).append(separator);
				requestData.append("description=" + terminalConfig.getDescription()).append(separator);
				requestData.append("transactionType=" + transactionType.getId()).append(separator);
				requestData.append("transactionId=" + terminalConfig.getTransactionId()).append(separator);
				break;
			case FETCH_OFFLINE_KEY:
				requestData.append("userId=" + connectionManager.getUserId()).append(separator);
				// Key fetches send only the user id and a request type, with no trailing pipe
				// after it. The type is 1 here, 2 for KEY_SYNC_OFFLINE, and taken from
				// getRequestType during initialization.
				requestData.append("requestType=1");
				break;
			case OFFLINE_SIGN_IN:
				requestData.append("userName=" + terminalConfig.getUserName()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("password=" + terminalConfig.getPin()).append(separator);
				requestData.append("appVersion=" + terminalConfig.getAppVersion2()).append(separator);
				// versionCode is the literal 17 in every branch that sends it.
				requestData.append("versionCode=" + 17).append(separator);
				requestData.append("jarVersionCode=" + terminalConfig.getServerUrl()).append(separator);
				break;
			case INITIALIZATION_FETCH_OFFLINE_KEY:
				requestData.append("userId=" + connectionManager.getUserId()).append(separator);
				requestData.append("requestType=" + terminalConfig.getRequestType());
				break;
			case INITIALIZATION_HAND_SHAKE:
				// The handshake types (this one, KEY_SYNC and HAND_SHAKE) send the same device
				// fields and no session. exponent and modulus are filled from getSecurityKey and
				// getSecurityIv.
				requestData.append("imeiNumber=" + terminalConfig.getDeviceId2()).append(separator);
				requestData.append("osId=" + terminalConfig.getAndroidId()).append(separator);
				requestData.append("applicationId=" + terminalConfig.getDeviceType()).append(separator);
				requestData.append("imsiNumber=" + terminalConfig.getSimSerialNumber()).append(separator);
				requestData.append("exponent=" + terminalConfig.getSecurityKey()).append(separator);
				requestData.append("modulus=" + terminalConfig.getSecurityIv()).append(separator);
				requestData.append("make=" + terminalConfig.getManufacturer()).append(separator);
				requestData.append("model=" + terminalConfig.getModel()).append(separator);
				requestData.append("appVersion=" + terminalConfig.getAppVersion2()).append(separator);
				requestData.append("androidVersion=" + terminalConfig.getOsVersion()).append(separator);
				requestData.append("versionCode=" + 17).append(separator);
				break;
			case KEY_SYNC:
				requestData.append("imeiNumber=" + terminalConfig.getDeviceId2()).append(separator);
				requestData.append("osId=" + terminalConfig.getAndroidId()).append(separator);
				requestData.append("applicationId=" + terminalConfig.getDeviceType()).append(separator);
				requestData.append("imsiNumber=" + terminalConfig.getSimSerialNumber()).append(separator);
				requestData.append("exponent=" + terminalConfig.getSecurityKey()).append(separator);
				requestData.append("modulus=" + terminalConfig.getSecurityIv()).append(separator);
				requestData.append("make=" + terminalConfig.getManufacturer()).append(separator);
				requestData.append("model=" + terminalConfig.getModel()).append(separator);
				requestData.append("appVersion=" + terminalConfig.getAppVersion2()).append(separator);
				requestData.append("androidVersion=" + terminalConfig.getOsVersion()).append(separator);
				requestData.append("versionCode=" + 17).append(separator);
				break;
			case KEY_SYNC_OFFLINE:
				requestData.append("userId=" + connectionManager.getUserId()).append(separator);
				requestData.append("requestType=2");
				break;
			case KEY_SYN_SIGN_IN:
				// Same layout as SIGN_IN, but the user name and password are the stored offline
				// ones.
				requestData.append("userName=" + terminalConfig.getOfflineUserName()).append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude()).append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude()).append(separator);
				requestData.append("password=" + terminalConfig.getOfflinePassword()).append(separator);
				requestData.append("appVersion=" + terminalConfig.getAppVersion2()).append(separator);
				requestData.append("versionCode=" + 17).append(separator);
				requestData.append("jarVersionCode=" + terminalConfig.getServerUrl()).append(separator);
				break;
			case HAND_SHAKE:
				requestData
						.append("imeiNumber="
								+ terminalConfig.getDeviceId2()).append(
						separator);
				requestData.append("osId=" + terminalConfig.getAndroidId())
						.append(separator);
				requestData.append(
						"applicationId=" + terminalConfig.getDeviceType())
						.append(separator);
				requestData.append(
						"imsiNumber=" + terminalConfig.getSimSerialNumber())
						.append(separator);

				requestData.append(
						"exponent=" + terminalConfig.getSecurityKey())
						.append(separator);
				requestData
						.append("modulus=" + terminalConfig.getSecurityIv())
						.append(separator);
				requestData.append(
						"make=" + terminalConfig.getManufacturer()).append(
						separator);
				requestData.append("model=" + terminalConfig.getModel()).append(
						separator);
				requestData.append(
						"appVersion=" + terminalConfig.getAppVersion2()).append(
						separator);
				requestData
						.append("androidVersion=" + terminalConfig.getOsVersion())
						.append(separator);
				requestData.append("versionCode=" + 17)
						.append(separator);

				break;
			case SIGN_IN:
				requestData
						.append("userName="
								+ terminalConfig.getUserName()).append(
						separator);
				requestData.append("latitude=" + terminalConfig.getLatitude())
						.append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude())
						.append(separator);
				requestData
						.append("password=" + terminalConfig.getPin())
						.append(separator);
				requestData.append(
						"appVersion=" + terminalConfig.getAppVersion2()).append(
						separator);
				requestData.append(
						"versionCode=" + 17)
						.append(separator);
				requestData.append(
						"jarVersionCode=" + terminalConfig.getServerUrl()).append(
						separator);
				break;
			case SIGN_UP:
				// Unlike the sign-in forms, this one sends the user id and decrypted session id
				// and carries no app version.
				requestData
						.append("userId=" + terminalConfig.getUserId())
						.append(separator);
				requestData.append(
						"sessionId=" + terminalConfig.getDecryptedSessionId())
						.append(separator);
				requestData.append("latitude=" + terminalConfig.getLatitude())
						.append(separator);
				requestData.append("longitude=" + terminalConfig.getLongitude())
						.append(separator);
				requestData
						.append("password=" + terminalConfig.getPin())
						.append(separator);
				break;
			default:
				break;
		}
		// The log line goes through formatForLog. The type passed on is the local one, which
		// UPDATE_TC may have changed.
		LogUtil.info(transactionType + " @@@@@request------ " + terminalConfig.formatForLog(requestData.toString()));
		return buildNameValuePairs(transactionType, requestData.toString());
	}

	/** Generates a new DES key, stores it and returns it hex encoded. */
	public String generateSignatureKey() {
		KeyGenerator keygenerator = null;
		try {
			keygenerator = KeyGenerator.getInstance("DES");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		SecretKey myDesKey = keygenerator.generateKey();
		terminalConfig.setDesKey(myDesKey);
		// A DES key encodes to 8 bytes, so the returned hex string is 16 characters long.
		return HexUtil.toHex(myDesKey.getEncoded(), false);
	}

	/**
	 * The three handshake types send the field string unencrypted under requestMessage. The two
	 * signature types add the image and device id and encrypt through the payment application.
	 * Every other type is encrypted the same way with the device id when connected, and otherwise
	 * through the offline encryptor with no device id.
	 */
	protected HashMap<String, String> buildNameValuePairs(Transaction.TransactionType transactionType, String request) {
		HashMap<String, String> nameValuePairs = new HashMap<>();
		if (transactionType == Transaction.TransactionType.HAND_SHAKE) {
			nameValuePairs.put("requestMessage", request);
		} else if (transactionType == Transaction.TransactionType.INITIALIZATION_HAND_SHAKE) {
			nameValuePairs.put("requestMessage", request);
		} else if (transactionType == Transaction.TransactionType.KEY_SYNC) {
			nameValuePairs.put("requestMessage", request);
		} else if (transactionType == Transaction.TransactionType.CAPTURE_SIGNATURE) {
			nameValuePairs.put("image", terminalConfig.getSignature());
			nameValuePairs.put("deviceId", terminalConfig.getDeviceId());
			nameValuePairs.put("requestMessage", encryptRequest(request));
		} else if (transactionType == Transaction.TransactionType.UPDATE_TC) {
			nameValuePairs.put("image", terminalConfig.getSignature());
			nameValuePairs.put("deviceId", terminalConfig.getDeviceId());
			nameValuePairs.put("requestMessage", encryptRequest(request));
		} else if (terminalConfig.isConnected()) {
			nameValuePairs.put("deviceId", terminalConfig.getDeviceId());
			nameValuePairs.put("requestMessage", encryptRequest(request));
		} else {
			nameValuePairs.put("requestMessage", encryptOfflineRequest(request));
		}
		LogUtil.debug("namevalue pairs :" + nameValuePairs);
		return nameValuePairs;
	}

	/**
	 * The map created first is only logged and then replaced by buildRequest's map. For the two
	 * signature types, image is put again with the same getSignature call that buildNameValuePairs
	 * already used.
	 */
	public HashMap<String, String> buildRequestParams(Transaction.TransactionType transactionType, boolean isOfflineTransaction) {
		HashMap<String, String> nameValuePairs = new HashMap<>();
		if (transactionType == Transaction.TransactionType.CAPTURE_SIGNATURE) {
			LogUtil.debug("$$$$$$" + nameValuePairs.toString());
			nameValuePairs = buildRequest(transactionType, null, isOfflineTransaction);
			nameValuePairs.put("image", terminalConfig.getSignature());
		} else if (transactionType == Transaction.TransactionType.UPDATE_TC) {
			LogUtil.debug("$$$$$$" + nameValuePairs.toString());
			nameValuePairs = buildRequest(transactionType, null, isOfflineTransaction);
			nameValuePairs.put("image", terminalConfig.getSignature());
		} else {
			nameValuePairs = buildRequest(transactionType, null, isOfflineTransaction);
		}
		return nameValuePairs;
	}

	/** Appends every remaining EMV tag as key=value. */
	public StringBuilder appendEmvData(StringBuilder requestData) {
		// Writes every entry the map still holds, in the map's own iteration order, without
		// removing any. A null value becomes the text null through string concatenation, and a
		// null map throws.
		Iterator<String> iter = emvData.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			requestData.append(String.valueOf(key) + "=" + emvData.get(key)).append(separator);
		}
		LogUtil.debug("Request String" + emvData.keySet());
		return requestData;
	}

	/**
	 * Sets the PIN-block flag and chip summary, stores the mode name, and rewrites the mode for
	 * swiped cards. Then it writes the card fields it removes and hands the rest to appendEmvData.
	 * transactionMode must be present, and serviceCode too when the mode is 3, or this throws.
	 */
	private StringBuilder processEmvData(StringBuilder requestData) {
		LogUtil.debug("EMV DATA::::::::::" + emvData.keySet());
		// Only whether DFAE04 is present matters here; its value is removed further down and sent
		// as PINBlock.
		if (emvData.get("DFAE04") != null) {
			terminalConfig.setPinBlockPresent(true);
		} else {
			terminalConfig.setPinBlockPresent(false);
		}
		String serviceCode = emvData.get("serviceCode");
		LogUtil.debug("service code:::::" + serviceCode + "\nMode:::" + emvData.get("transactionMode"));
		// Mode 1 drops accountType so that it is not sent. It stores a summary of 9F26, 95 and the
		// 9F12 value decoded from hex, such as AC : 1A2B-TVR : 00-APN : followed by the decoded
		// text. Missing tags give empty parts. Any other mode clears the summary.
		if ("1".equals(emvData.get("transactionMode"))) {
			emvData.remove("accountType");
			terminalConfig.setTransactionData("AC : " + nullToEmpty(emvData.get("9F26")) + "-" + "TVR : "
					+ nullToEmpty(emvData.get("95")) + "-" + "APN : "
					+ terminalConfig.hexToAscii(nullToEmpty(emvData.get("9F12"))));
			LogUtil.debug("TRANSACTIONDATA" + terminalConfig.getTransactionData());
		} else {
			LogUtil.debug("TRANSACTION Type not chip" + terminalConfig.getTransactionData());
			terminalConfig.setTransactionData("");
		}
		// The mode name is stored before the swipe rewrite below, so it reflects the mode as read,
		// not the mode as sent.
		terminalConfig.setTransactionMode(terminalConfig.getTransactionModeName(emvData.get("transactionMode")));
		// Swiped cards whose service code does not start with 2 or 6 are sent as mode 2
		if (emvData.get("transactionMode").equals("3")) {
			// Service code 201 therefore keeps mode 3 while 101 is sent as mode 2.
			if (!serviceCode.startsWith("2") && !serviceCode.startsWith("6")) {
				emvData.put("transactionMode", "2");
			} else {
				emvData.put("transactionMode", "3");
				LogUtil.debug("service code:::::-------------");
			}
		}
		// Each card field is removed as it is written, so appendEmvData does not repeat it.
		// Missing tags give empty values, and the cardholder name is decoded from hex to text.
		requestData.append("cardHolderName=" + terminalConfig.hexToAscii(removeEmvValue("5F20"))).append(separator);
		requestData.append("ksnSread=" + removeEmvValue("DFAE03")).append(separator);
		requestData.append("trackData=" + removeEmvValue("DFAE02")).append(separator);
		requestData.append("ksnPin=" + removeEmvValue("DFAE05")).append(separator);
		requestData.append("PINBlock=" + removeEmvValue("DFAE04")).append(separator);
		// When 9F1E is missing, empty or ends in 0000, a 9F1E field is added from the terminal
		// serial with its first four characters dropped, so ABCD12345678 gives 12345678. A serial
		// shorter than four characters throws. The map entry itself is not removed.
		if (emvData.get("9F1E") == null || emvData.get("9F1E").length() == 0 || emvData.get("9F1E").endsWith("0000")) {
			requestData.append("9F1E=" + terminalConfig.getSerialNumber().substring(4)).append(separator);
		}
		// A missing 9F03 is put into the map as twelve zeros, so appendEmvData always writes one.
		if (emvData.get("9F03") == null) {
			emvData.put("9F03", "000000000000");
		}
		return appendEmvData(requestData);
	}

	/** Removes a tag from the EMV data and returns its value, or an empty string. */
	private String removeEmvValue(String key) {
		String value = emvData.remove(key);
		return value == null ? "" : value;
	}

	/**
	 * Adds the endpoint path for the type to the base URL chosen by key and server type; a type
	 * with no case gets the bare base URL. Several types share a path: all card payments use
	 * /paymentMerged, and the handshake types use /handshake.
	 */
	protected String getUrl(Transaction.TransactionType transactionType) {
		StringBuilder url = new StringBuilder(UrlConfig.getBaseUrl(terminalConfig.getKey(), terminalConfig.getServerType()));
		switch (transactionType) {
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
				// Cashback goes to the enquiry path when isCashbackEnquiry holds, and otherwise to
				// the same path as card payments.
				if (terminalConfig.isCashbackEnquiry()) {
					url.append("/cashback/enquiry");
					break;
				}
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
		return terminalConfig.encryptRequest(request);
	}

	/**
	 * Any exception from the offline encryptor is caught. Result MD56 is reported through
	 * sendResult with the current amount, and an empty string is returned, so buildNameValuePairs
	 * puts an empty requestMessage into the map.
	 */
	private String encryptOfflineRequest(String request) {
		LogUtil.debug("OFFLINE REQUEST ENCRYPTION+++++++++++++++");
		String encryptedRequest = "";
		try {
			encryptedRequest = terminalConfig.encryptOfflineRequest(request);
		} catch (Exception e) {
			LogUtil.info("Exception while saving request" + e.getMessage());
			e.printStackTrace();
			LogUtil.info("inside catch:::: called doHandshake()");
			terminalConfig.sendResult("Offline Transaction", Boolean.valueOf(false), "MD56",
					terminalConfig.getHashmap("MD56"), "NA", terminalConfig.getAmount(), null);
		}
		return encryptedRequest;
	}

	private String nullToEmpty(String parameter) {
		if (parameter == null) {
			return "";
		}
		return parameter;
	}
}
