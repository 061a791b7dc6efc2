/*
 * A mutable holder of one transaction outcome, filled through setters and read by the app. Nothing
 * is checked, so each field stays at its default, false or null, until it is set.
 */
package com.rennetix.lib;

/**
 * One outcome handed to TransactionResult.onResult.
 */
public class ResultData {
    /**
     * Defaults to false, so an instance whose result is never set reads as a failure.
     */
    private boolean result;
    private String reasonCode;
    private String reason;
    private String transactionId;
    /**
     * Kept as text, and no numeric format is enforced here.
     */
    private String amount;
    private String transactionData;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * The reply's JSON as text, "null" when there is none.
     */
    public String getTransactionData() {
        return transactionData;
    }

    public void setTransactionData(String transactionData) {
        this.transactionData = transactionData;
    }

    @Override
    public String toString() {
        // Prints every field, including all of transactionData, and unset strings appear as null.
        return "ResultData{result=" + result + ", reasonCode=" + reasonCode + ", reason=" + reason
                + ", transactionId=" + transactionId + ", amount=" + amount
                + ", transactionData=" + transactionData + "}";
    }
}
