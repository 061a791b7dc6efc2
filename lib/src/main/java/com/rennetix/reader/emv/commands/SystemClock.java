/*
 * Builds the D0 01 clock command. With set true, the data is the device's local time now as twelve
 * digits, yyMMddHHmmss; with set false, no data is sent.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sets the reader's clock to now (D0 01), or reads it.
 */
public class SystemClock extends Command {

    public SystemClock(boolean set) {
        cla = "D0";
        ins = "01";
        if (set) {
            data = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        }
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.SYSTEM_CLOCK;
    }
}
