/*
 * Builds the DE D5 PIN request: amount (9F02), masked PAN (5A), track 2 (57) and currency (5F2A)
 * TLVs wrapped in one E0 TLV.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Asks the reader to take the online PIN for the amount and card (DE D5).
 */
public class OnlinePin extends Command {

    public OnlinePin(String amount, String maskedPan, String track2, String currencyCode) {
        cla = "DE";
        ins = "D5";
        // The decimal point is deleted before padLeft to width 12, so 12.50 becomes 1250 first; a
        // null amount throws.
        String amountDigits = padLeft(amount.replace(".", ""), 12);
        data = tlv("E0", tlv("9F02", amountDigits) + tlv("5A", maskedPan) + tlv("57", track2) + tlv("5F2A", currencyCode));
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.ONLINE_PIN;
    }
}
