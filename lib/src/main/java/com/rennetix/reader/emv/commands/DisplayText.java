/*
 * Builds the D2 01 display command: P1 carries the row, and the text is converted by toHex and
 * sent as data.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Shows text on the reader's display (D2 01); '|' starts a new line; with clear the screen is cleared first.
 */
public class DisplayText extends Command {

    public DisplayText(String row, String column, String text, boolean clear) {
        cla = "D2";
        ins = "01";
        p1 = row;
        // With clear set, P2 is sent as 80, and the column argument is ignored.
        p2 = clear ? "80" : column;
        data = toHex(text);
    }

    public DisplayText(String row, String column, String text) {
        this(row, column, text, false);
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.DISPLAY_TEXT;
    }
}
