/*
 * Pairs each transaction screen or step with a two-digit code string. ApiClient maps these
 * constants onto its own transaction types, and that mapping returns null for any constant it has
 * no case for.
 */
package com.rennetix.lib;

/**
 * The screens and steps of a transaction, each with its code.
 */
public enum ActivityType {
    HAND_SHAKE("01"),
    LOGIN("02"),
    SALE("10"),
    PRE_AUTH("11"),
    REFUND("20"),
    CAPTURE_SIGNATURE("30"),
    RECEIPT("40"),
    TRANSACTION_RECEIPT("41"),
    EMAIL("42"),
    SMS("43"),
    SALE_COMPLETE_LIST("50"),
    SALE_COMPLETE("51"),
    VOID_LIST("60"),
    VOID("61"),
    SETTLEMENT("70"),
    HISTORY("80"),
    RESET_PIN("90");

    private final String code;

    ActivityType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
