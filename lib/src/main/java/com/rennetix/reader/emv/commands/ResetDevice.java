/*
 * Builds the D0 00 reset command, with the caller's reset type string placed in P1 as given;
 * getType tags it RESET_DEVICE.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Resets the reader (D0 00).
 */
public class ResetDevice extends Command {

    public ResetDevice(String type) {
        cla = "D0";
        ins = "00";
        p1 = type;
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.RESET_DEVICE;
    }
}
