/*
 * Builds the DE D2 command: each valid map entry becomes a TLV, and their concatenation is wrapped
 * in one outer E0 TLV as the command data.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

import java.util.Map;

/**
 * Hands the host's reply (8A and the issuer data) to the chip (DE D2).
 */
public class ContinueTransaction extends Command {

    public ContinueTransaction(Map<String, String> hostData) {
        cla = "DE";
        ins = "D2";
        StringBuilder tags = new StringBuilder();
        for (Map.Entry<String, String> entry : hostData.entrySet()) {
            // Only uppercase-hex tags with non-null, even-length hex values are kept; others are
            // dropped silently. An empty or fully rejected map still sends an empty E0.
            if (entry.getKey().matches("[0-9A-F]+") && entry.getValue() != null && entry.getValue().matches("([0-9A-Fa-f]{2})*")) {
                tags.append(tlv(entry.getKey(), entry.getValue()));
            }
        }
        data = tlv("E0", tags.toString());
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.CONTINUE_TRANSCTION;
    }
}
