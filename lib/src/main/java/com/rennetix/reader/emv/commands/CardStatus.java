/*
 * Builds the card-event request, class D0 and instruction 60, with the caller's event mask sent
 * unchanged as P1; getType tags it CARD_STATUS.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.Command;

/**
 * Asks the reader to report card events (D0 60); P1 is the event mask.
 */
public class CardStatus extends Command {

    public CardStatus(String events) {
        cla = "D0";
        ins = "60";
        p1 = events;
    }

    @Override
    public SolicitedType getType() {
        return SolicitedType.CARD_STATUS;
    }
}
