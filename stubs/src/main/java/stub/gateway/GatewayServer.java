/*
 * Requests pass through handle, answer and route. answer decrypts requestMessage with each issued
 * 3DES key, newest first, and takes the first text that reads as key=value pairs. It routes that
 * text by the last path segment and encrypts the reply with the same key. An exception, or no
 * matching key, gives an empty 500 reply. Requests that carry uniqueRefId are decrypted twice and
 * marked offlinePost, which swaps the session check for a userId lookup. Amounts are whole paise,
 * which money shows as rupees: 35500 gives "355.00". Ledger entries and the UPI, link and QR
 * requests all draw ids from one counter that starts at 1001.
 */
package stub.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the payment gateway (the maker's server cannot be had here): a small HTTP server
 * on 127.0.0.1 that speaks the library's protocol. The handshake's RSA public key gets a fresh
 * 3DES key back, RSA-encrypted; every later request and reply is 3DES-encrypted with it. It does
 * the work in memory: users and passwords given at its start, sessions, a ledger of transactions
 * (ids, amounts, status; void, tip, sale complete, settlement closing the batch), history,
 * receipts and invoice checks from the ledger, SMS, e-mail and payment links recorded, Bharat QR
 * and UPI requests with their status, LOGON and TMK download.
 * <p>
 * Start: {@code java -cp stubs/target/rennetix-stubs-1.0.jar:<org.json> stub.gateway.GatewayServer
 * <port> <user:password>...}
 */
public class GatewayServer {

    /**
     * One entry of the ledger.
     */
    public static class Transaction {
        public long id;
        public String user;
        public String kind;
        public int typeId;
        public long amount;
        public long tip;
        public long cashback;
        public String status;
        public String card = "";
        public String mode = "";
        public String billNumber = "";
        public String customer = "";
        public String chequeNumber = "";
        public String account = "";
        public String reference = "";
        public int batch;
        public String date;
        public String time;
        public boolean offline;
        public boolean signature;
        public boolean tc;
        public final List<String> sentTo = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> deviceKeys = new ArrayList<>();
    private final Set<String> declinedCards = new HashSet<>();
    private final Map<Long, Transaction> ledger = new LinkedHashMap<>();
    private final Map<String, JSONObject> qrRequests = new HashMap<>();
    private final Map<String, JSONObject> upiRequests = new HashMap<>();
    private final List<String> logons = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1001;
    private int batch = 1;

    public GatewayServer(int port, Map<String, String> users) throws IOException {
        passwords.putAll(users);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            users.put(pair[0], pair[1]);
        }
        GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]), users);
        gateway.start();
        System.out.println("gateway listening on " + gateway.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The gateway declines this card from now on.
     */
    public synchronized void declineCard(String pan) {
        declinedCards.add(pan);
    }

    /**
     * Ends every session, as the gateway does when they time out.
     */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public synchronized List<Transaction> getLedger() {
        return new ArrayList<>(ledger.values());
    }

    public synchronized List<String> getLogons() {
        return new ArrayList<>(logons);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> form = parseForm(read(exchange.getRequestBody()));
            reply = answer(exchange.getRequestURI().getPath(), form);
        } catch (Exception e) {
            reply = null;
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String path, Map<String, String> form) throws Exception {
        String message = form.get("requestMessage");
        if (path.endsWith("/handshake")) {
            return handshake(fields(message)).toString();
        }
        for (int i = deviceKeys.size() - 1; i >= 0; i--) {
            String key = deviceKeys.get(i);
            String text = decrypt(key, message);
            if (text != null && form.containsKey("uniqueRefId")) {
                // an offline request: its stored message was encrypted once more
                text = decryptAny(text);
            }
            if (text != null && (text.isEmpty() || text.matches("(?s)[A-Za-z0-9]+=.*"))) {
                if (form.containsKey("uniqueRefId")) {
                    text += "|offlinePost=1";
                }
                JSONObject json = route(path.substring(path.lastIndexOf('/')), fields(text), form);
                if (!json.has("DES3Key")) {
                    json.put("DES3Key", "NA");
                }
                return encrypt(key, json.toString());
            }
        }
        return null;
    }

    private String decryptAny(String text) {
        for (int i = deviceKeys.size() - 1; i >= 0; i--) {
            String plain = decrypt(deviceKeys.get(i), text);
            if (plain != null && plain.matches("(?s)[A-Za-z0-9]+=.*")) {
                return plain;
            }
        }
        return null;
    }

    private JSONObject handshake(Map<String, String> request) throws Exception {
        String key = hex(24);
        deviceKeys.add(key);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(request.get("modulus")), new BigInteger(request.get("exponent")));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
        String wrapped = Base64.getEncoder().encodeToString(rsa.doFinal(key.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("result", "SUCCESS").put("message", "Handshake successful").put("DES3Key", wrapped);
    }

    private JSONObject route(String path, Map<String, String> r, Map<String, String> form) throws JSONException {
        if (path.endsWith("/login")) {
            return login(r);
        }
        String user = null;
        if (r.containsKey("sessionId") && !r.containsKey("offlinePost")) {
            user = sessions.get(r.get("sessionId"));
            if (user == null) {
                return failure("SI", "Session expired");
            }
        } else if (r.containsKey("userId")) {
            for (Map.Entry<String, String> entry : userIds.entrySet()) {
                if (entry.getValue().equals(r.get("userId"))) {
                    user = entry.getKey();
                }
            }
            if (user == null) {
                return failure("FAILED", "Unknown user");
            }
        }
        switch (path) {
            case "/paymentMerged":
                return payment(user, r, false);
            case "/updateTCMerged":
                return updateTc(r);
            case "/addsignature":
                return signature(r, form);
            case "/detailreceipt":
                return receipt(find(r.get("transactionId")));
            case "/invoiceCheck":
                return invoice(r.get("invoiceNo"));
            case "/history":
                return history(user, r);
            case "/advancedHistory":
                return advancedHistory(user, r);
            case "/salecomplete":
                return saleComplete(r);
            case "/void":
                return voidTransaction(r);
            case "/tip":
                return tip(r);
            case "/settletransaction":
                return settle(user);
            case "/cashcheque":
                return cashCheque(user, r);
            case "/email":
                return send(r, r.get("emailTo"), "Email has been sent.");
            case "/sms":
                return send(r, r.get("mobileNumber"), "SMS has been sent.");
            case "/payByLink":
                return payByLink(user, r);
            case "/logon":
                logons.add(user + ":" + ("1".equals(r.get("type")) ? "TMK_DOWNLOAD" : "LOGON"));
                return success("1".equals(r.get("type")) ? "TMK downloaded" : "Logon successful")
                        .put("tmkStatus", "1".equals(r.get("type")) ? "DOWNLOADED" : "NA");
            case "/qrFields":
                return bharatQr(user);
            case "/checkStatus":
                return qrStatus(r);
            case "/upiCollectReq":
                return upiCollect(user, r);
            case "/upiTxnStatusReq":
                return upiStatus(r);
            case "/upiGenerateQRCodeURI":
                return upiQr(user, r);
            case "/parameterDownload":
                return success("Parameters downloaded").put("currencyCode", "0356").put("offlineLimit", "500000");
            case "/fetchOfflineKey":
                return success("Offline key issued").put("offlineKey", hex(24));
            default:
                return failure("FAILED", "Unknown request " + path);
        }
    }

    private JSONObject login(Map<String, String> r) throws JSONException {
        String user = r.get("userName");
        if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(r.get("password"))) {
            return failure("FAILED", "Invalid user name or password");
        }
        if (!userIds.containsKey(user)) {
            userIds.put(user, String.valueOf(100 + userIds.size()));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        JSONArray ranges = new JSONArray()
                .put(new JSONArray().put("400000").put("499999").put("VISA").put("1").put("0").put("0").put("0"))
                .put(new JSONArray().put("500000").put("599999").put("MASTERCARD").put("1").put("0").put("0").put("1"));
        return success("Login successful").put("userId", userIds.get(user)).put("sessionId", session)
                .put("tgName", "RENNETIX BANK").put("appVersion", "17").put("cardRange", ranges);
    }

    private JSONObject payment(String user, Map<String, String> r, boolean offline) throws JSONException {
        Transaction t = new Transaction();
        t.user = user;
        t.typeId = parseInt(r.get("transactionType"));
        t.kind = kind(t.typeId);
        t.amount = parseLong(r.get("amount"));
        t.cashback = parseLong(r.get("cashbackAmount"));
        t.card = pan(r);
        t.mode = "1".equals(r.get("transactionMode")) ? "CHIP" : "SWIPE";
        t.billNumber = value(r.get("billNumber"));
        t.offline = offline || "1".equals(r.get("isOffline"));
        t.account = value(r.get("accountType"));
        t.reference = value(r.get("TxnCount"));
        boolean declined = declinedCards.contains(t.card);
        t.status = declined ? "DECLINED" : t.typeId == 8 ? "AUTHORIZED" : t.typeId == 29 ? "ENQUIRY" : "APPROVED";
        stamp(t);
        JSONObject json = declined ? failure("FAILED", "Transaction declined") : success("Transaction approved");
        ledger.put(t.id, t);
        json.put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount)).put("cashBack", money(t.cashback))
                .put("responseCode", declined ? "05" : "00")
                .put("isSignatureRequired", String.valueOf(!"true".equals(r.get("isPinVerified"))))
                .put("cardNumber", mask(t.card)).put("transactionMode", "1".equals(r.get("transactionMode")) ? "1" : "2");
        if (t.typeId == 29) {
            json.put("balance", money(balance(t.card))).put("amount", "0.00");
        }
        if ("1".equals(r.get("transactionMode")) && !declined) {
            json.put("emvData", new JSONObject().put("8A", "3030").put("91", "0102030405060708" + "3030"));
        }
        return json;
    }

    private JSONObject updateTc(Map<String, String> r) throws JSONException {
        Transaction t = find(r.get("transactionId"));
        if (t == null) {
            return failure("FAILED", "Transaction not found");
        }
        String tcResult = value(r.get("tcResult"));
        t.tc = true;
        if (!"1".equals(tcResult)) {
            t.status = "DECLINED";
        }
        JSONObject json = success("1".equals(tcResult) ? "Transaction approved" : "Transaction declined by card");
        if (t.typeId == 29) {
            json.put("balance", money(balance(t.card)));
        }
        return json.put("tcResult", tcResult).put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount))
                .put("tvr", r.containsKey("95") ? r.get("95") : "0000000000");
    }

    private JSONObject signature(Map<String, String> r, Map<String, String> form) throws JSONException {
        Transaction t = find(r.get("transactionId"));
        if (t == null) {
            return failure("FAILED", "Transaction not found");
        }
        t.signature = true;
        return success("Signature captured").put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount))
                .put("tcResult", "1");
    }

    private JSONObject receipt(Transaction t) throws JSONException {
        if (t == null) {
            return failure("FAILED", "Transaction not found");
        }
        return success("Receipt").put("responseCode", "00").put("transactionId", String.valueOf(t.id))
                .put("amount", money(t.amount)).put("tipAmount", money(t.tip))
                .put("transactionType", "VOIDED".equals(t.status) ? "2" : String.valueOf(t.typeId))
                .put("transactionStatus", t.status).put("statusCode", "DECLINED".equals(t.status) ? "1" : "2")
                .put("cashBack", money(t.cashback))
                .put("cardNumber", mask(t.card)).put("transactionMode", t.mode).put("billNumber", t.billNumber)
                .put("invoiceNumber", t.billNumber).put("batchNumber", String.valueOf(t.batch))
                .put("date", t.date).put("time", t.time).put("businessName", "RENNETIX TEST MERCHANT")
                .put("merchantId", "MID0001").put("terminalId", "TID0001").put("acquirerName", "RENNETIX")
                .put("approvalCode", String.format("%06d", t.id)).put("retrievalReferenceNumber", String.format("%012d", t.id))
                .put("cardHolderName", t.customer).put("cardType", t.card.startsWith("4") ? "VISA" : "MASTERCARD")
                .put("signature", t.signature ? "captured" : "NA");
    }

    private JSONObject invoice(String invoiceNo) throws JSONException {
        Transaction newest = null;
        for (Transaction t : ledger.values()) {
            if (t.billNumber.equals(invoiceNo)) {
                newest = t;
            }
        }
        return newest != null ? receipt(newest) : failure("FAILED", "No transaction for invoice " + invoiceNo);
    }

    private JSONObject history(String user, Map<String, String> r) throws JSONException {
        boolean card = "0".equals(r.get("listType"));
        int count = Math.max(0, parseInt(r.get("numberOfTransaction")));
        List<Transaction> list = new ArrayList<>();
        for (Transaction t : ledger.values()) {
            if (t.user.equals(user) && card == (t.typeId != 10 && t.typeId != 11)) {
                list.add(t);
            }
        }
        return success("History").put("transactions", toJson(list.subList(Math.max(0, list.size() - count), list.size())));
    }

    private JSONObject advancedHistory(String user, Map<String, String> r) throws JSONException {
        int type = parseInt(r.get("transactionTypeId"));
        String start = value(r.get("startDate"));
        String end = value(r.get("endDate"));
        int limit = parseInt(r.get("limit"));
        List<Transaction> list = new ArrayList<>();
        for (Transaction t : ledger.values()) {
            String day = t.date;
            if (t.user.equals(user) && (type == 0 || t.typeId == type)
                    && (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0)
                    && (limit <= 0 || list.size() < limit)) {
                list.add(t);
            }
        }
        return success("History").put("transactions", toJson(list));
    }

    private JSONObject saleComplete(Map<String, String> r) throws JSONException {
        Transaction t = find(r.get("transactionId"));
        if (t == null || !"AUTHORIZED".equals(t.status)) {
            return failure("FAILED", t == null ? "Transaction not found" : "Not a pre-authorisation");
        }
        t.amount = parseLong(r.get("amount"));
        t.status = "COMPLETED";
        t.batch = batch;
        return success("Sale completed").put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount));
    }

    private JSONObject voidTransaction(Map<String, String> r) throws JSONException {
        Transaction t = find(r.get("transactionId"));
        for (Transaction stored : ledger.values()) {
            if (t == null && !value(r.get("TxnCount")).isEmpty() && stored.reference.equals(r.get("TxnCount"))) {
                t = stored;
            }
        }
        if (t == null) {
            return failure("FAILED", "Transaction not found");
        }
        if ("VOIDED".equals(t.status) || t.batch != batch) {
            return failure("FAILED", "Transaction cannot be voided");
        }
        t.status = "VOIDED";
        return success("Transaction voided").put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount));
    }

    private JSONObject tip(Map<String, String> r) throws JSONException {
        Transaction t = find(r.get("transactionId"));
        if (t == null || !"APPROVED".equals(t.status)) {
            return failure("FAILED", t == null ? "Transaction not found" : "Tip not allowed");
        }
        t.tip = parseLong(r.get("tipAmount"));
        return success("Tip added").put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount + t.tip))
                .put("tipAmount", money(t.tip));
    }

    private JSONObject settle(String user) throws JSONException {
        int count = 0;
        long total = 0;
        for (Transaction t : ledger.values()) {
            if (t.batch == batch && t.user.equals(user) && ("APPROVED".equals(t.status) || "COMPLETED".equals(t.status))) {
                count++;
                total += t.amount + t.tip;
            }
        }
        JSONObject json = success("Settlement successful").put("batchNumber", String.valueOf(batch))
                .put("transactionCount", count).put("totalAmount", money(total));
        batch++;
        return json;
    }

    private JSONObject cashCheque(String user, Map<String, String> r) throws JSONException {
        Transaction t = new Transaction();
        t.user = user;
        t.typeId = parseInt(r.get("transactionType"));
        t.kind = t.typeId == 11 ? "CHEQUE" : "CASH";
        t.amount = parseLong(r.get("amount"));
        t.customer = value(r.get("customerName"));
        t.chequeNumber = value(r.get("chequeNumber"));
        t.billNumber = value(r.get("billNumber"));
        t.mode = t.kind;
        t.status = "APPROVED";
        stamp(t);
        ledger.put(t.id, t);
        return success(t.kind + " payment recorded").put("transactionId", String.valueOf(t.id)).put("amount", money(t.amount));
    }

    private JSONObject send(Map<String, String> r, String to, String message) throws JSONException {
        Transaction t = find(r.get("transactionId"));
        if (t == null || value(to).isEmpty()) {
            return failure("FAILED", t == null ? "Transaction not found" : "No recipient");
        }
        t.sentTo.add(to);
        return success(message).put("transactionId", String.valueOf(t.id)).put("recipient", to);
    }

    private JSONObject payByLink(String user, Map<String, String> r) throws JSONException {
        String to = r.containsKey("custMobileNumber") ? r.get("custMobileNumber") : r.get("custEmailAddress");
        if (value(to).isEmpty()) {
            return failure("FAILED", "No mobile number or e-mail address");
        }
        String id = String.valueOf(nextId++);
        upiRequests.put(id, new JSONObject().put("user", user).put("amount", money(parseLong(r.get("amount"))))
                .put("status", "LINK_SENT").put("recipient", to));
        return success("Payment link sent").put("transactionId", id).put("amount", money(parseLong(r.get("amount"))));
    }

    private JSONObject bharatQr(String user) throws JSONException {
        String reference = "QR" + (nextId++);
        JSONObject request = new JSONObject().put("user", user).put("status", "PENDING").put("referenceId", reference);
        qrRequests.put(reference, request);
        return success("QR generated").put("referenceId", reference)
                .put("qrFields", "upi://pay?pa=merchant" + userIds.get(user) + "@rennetixbank&tr=" + reference);
    }

    private JSONObject qrStatus(Map<String, String> r) throws JSONException {
        JSONObject request = qrRequests.get(value(r.get("referenceId")));
        if (request == null) {
            return failure("FAILED", "QR request not found");
        }
        // A QR request carries no amount: the first status query gives it, later ones report it.
        if (!request.has("amount")) {
            request.put("amount", money(parseLong(r.get("txnAmount"))));
        }
        return success("QR payment " + request.getString("status").toLowerCase()).put("status", request.getString("status"))
                .put("referenceId", request.getString("referenceId")).put("transactionId", request.getString("referenceId"))
                .put("amount", request.getString("amount"));
    }

    private JSONObject upiCollect(String user, Map<String, String> r) throws JSONException {
        String vpa = value(r.get("bankId"));
        if (!vpa.contains("@")) {
            return failure("FAILED", "Invalid UPI id");
        }
        String id = String.valueOf(nextId++);
        upiRequests.put(id, new JSONObject().put("user", user).put("vpa", vpa).put("status", "PENDING")
                .put("amount", money(parseLong(r.get("amount")))));
        return success("Collect request sent to " + vpa).put("transactionId", id).put("status", "PENDING")
                .put("amount", money(parseLong(r.get("amount"))));
    }

    private JSONObject upiStatus(Map<String, String> r) throws JSONException {
        JSONObject request = upiRequests.get(value(r.get("transactionId")));
        if (request == null) {
            return failure("FAILED", "UPI request not found");
        }
        return success("UPI request " + request.getString("status").toLowerCase()).put("status", request.getString("status"))
                .put("transactionId", r.get("transactionId")).put("amount", request.getString("amount"));
    }

    private JSONObject upiQr(String user, Map<String, String> r) throws JSONException {
        String id = String.valueOf(nextId++);
        String amount = money(parseLong(r.get("amount")));
        upiRequests.put(id, new JSONObject().put("user", user).put("status", "PENDING").put("amount", amount));
        return success("UPI QR generated").put("transactionId", id).put("amount", amount)
                .put("qrString", "upi://pay?pa=merchant" + userIds.get(user) + "@rennetixbank&am=" + amount + "&tr=" + id);
    }

    private long balance(String card) {
        long spent = 0;
        for (Transaction t : ledger.values()) {
            if (t.card.equals(card) && "APPROVED".equals(t.status)) {
                spent += t.amount + t.cashback;
            }
        }
        return 10000000L - spent;
    }

    private Transaction find(String id) {
        try {
            return ledger.get(Long.parseLong(value(id).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void stamp(Transaction t) {
        t.id = nextId++;
        t.batch = batch;
        Date now = new Date();
        t.date = new SimpleDateFormat("yyyy-MM-dd").format(now);
        t.time = new SimpleDateFormat("HH:mm:ss").format(now);
    }

    private static String kind(int typeId) {
        switch (typeId) {
            case 4: return "REFUND";
            case 8: return "PREAUTH";
            case 13: return "PWCB";
            case 14: return "CBWP";
            case 29: return "BALANCE_ENQUIRY";
            case 36: return "CASH_WITHDRAWAL";
            default: return "SALE";
        }
    }

    private static String pan(Map<String, String> r) {
        if (r.containsKey("cardNumber") && !r.get("cardNumber").isEmpty()) {
            return r.get("cardNumber");
        }
        if (r.containsKey("5A")) {
            return r.get("5A").replace("F", "");
        }
        String track = value(r.get("trackData"));
        int end = track.indexOf('=') >= 0 ? track.indexOf('=') : track.indexOf('D');
        return end > 0 ? track.substring(0, end) : track;
    }

    private static JSONArray toJson(List<Transaction> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Transaction t : list) {
            array.put(new JSONObject().put("transactionId", String.valueOf(t.id)).put("transactionType", t.kind)
                    .put("amount", money(t.amount)).put("status", t.status).put("date", t.date).put("time", t.time)
                    .put("cardNumber", mask(t.card)).put("billNumber", t.billNumber).put("offline", t.offline));
        }
        return array;
    }

    private static JSONObject success(String message) throws JSONException {
        return new JSONObject().put("result", "SUCCESS").put("message", message);
    }

    private static JSONObject failure(String result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("message", message).put("responseCode", "91");
    }

    private static String mask(String pan) {
        return pan.length() < 10 ? pan : pan.substring(0, 6) + "XXXXXX" + pan.substring(pan.length() - 4);
    }

    private static String money(long paise) {
        return String.format("%d.%02d", paise / 100, Math.abs(paise % 100));
    }

    private static String value(String text) {
        return text == null ? "" : text;
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(value(text).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(value(text).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "key=value|key=value|" to a map.
     */
    static Map<String, String> fields(String message) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String item : value(message).split("\\|")) {
            int at = item.indexOf('=');
            if (at > 0) {
                fields.put(item.substring(0, at), item.substring(at + 1));
            }
        }
        return fields;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                form.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static Cipher tripleDes(int mode, String hexKey) throws Exception {
        byte[] key = new byte[24];
        for (int i = 0; i < 24; i++) {
            key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher;
    }

    static String encrypt(String hexKey, String text) throws Exception {
        return Base64.getEncoder().encodeToString(tripleDes(Cipher.ENCRYPT_MODE, hexKey).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String hexKey, String text) {
        try {
            return new String(tripleDes(Cipher.DECRYPT_MODE, hexKey).doFinal(Base64.getMimeDecoder().decode(value(text))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
