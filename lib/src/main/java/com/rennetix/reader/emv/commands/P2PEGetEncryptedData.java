/*
 * Builds the EE E4 request for encrypted card data; the tags string is sent as the command data
 * exactly as given, without wrapping or checks.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Asks for the encrypted card data of the tags given (EE E4), such as 5A and 57.
 */
public class P2PEGetEncryptedData extends Command {

    public P2PEGetEncryptedData(String tags) {
        cla = "EE";
        ins = "E4";
        data = tags;
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.P2PE_GET_ENCRYPTED_DATA;
    }
}
