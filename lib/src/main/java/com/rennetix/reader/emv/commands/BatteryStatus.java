/*
 * Builds the battery-state query, class D0 and instruction 62, with the caller's mode string sent
 * unchanged as P1.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Asks for the battery state (D0 62).
 */
public class BatteryStatus extends Command {

    public BatteryStatus(String mode) {
        cla = "D0";
        ins = "62";
        p1 = mode;
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.BATTERY_STATUS;
    }
}
