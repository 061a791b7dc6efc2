/*
 * Classifies an unsolicited reader frame by the tags in its data map; fromData is the only entry
 * point and returns one constant per frame.
 */
package com.rennetix.reader.emv.commands;

import java.util.Map;

/**
 * What an unsolicited frame reports, known by the tag it carries: 48 card status, C3 device
 * status, DFA205 a key press, DFA101 PIN entry, anything else the battery.
 */
public enum UnSolicitedType {
    CARD_STATUS, BATTERY_STATUS, DEVICE_STATUS, KEYBOARD_STATUS, PIN_ENTRY_STATUS;

    /**
     * The checks run in a fixed order, so a map holding both 48 and C3 is reported as CARD_STATUS.
     * An empty map, or one with none of the four tags, gives BATTERY_STATUS, and a null map
     * throws.
     */
    public static UnSolicitedType fromData(Map<String, String> dataMap) {
        if (dataMap.containsKey("48")) {
            return CARD_STATUS;
        } else if (dataMap.containsKey("C3")) {
            return DEVICE_STATUS;
        } else if (dataMap.containsKey("DFA205")) {
            return KEYBOARD_STATUS;
        } else if (dataMap.containsKey("DFA101")) {
            return PIN_ENTRY_STATUS;
        }
        return BATTERY_STATUS;
    }
}
