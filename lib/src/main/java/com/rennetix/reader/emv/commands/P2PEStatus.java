/*
 * Builds the EE E0 key-status query, which carries no parameters or data; getType tags it
 * P2PE_STATUS.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Asks for the P2PE key status (EE E0).
 */
public class P2PEStatus extends Command {

    public P2PEStatus() {
        cla = "EE";
        ins = "E0";
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.P2PE_STATUS;
    }
}
