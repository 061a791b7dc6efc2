/*
 * Builds the command that ends the reader's transaction, class D0 and instruction FF, with no
 * parameters or data.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Ends the transaction on the reader (D0 FF).
 */
public class Abort extends Command {

    public Abort() {
        cla = "D0";
        ins = "FF";
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.ABORT;
    }
}
