/*
 * Tests the first two and first four digits against ranges in a fixed order, so the first rule
 * that matches decides the code.
 */
package com.rennetix.lib;

/**
 * The card scheme of a card number, by its leading digits: 1 VISA, 2 MASTERCARD, 3 AMEX,
 * 4 RUPAY, 5 MAESTRO, 0 unknown.
 */
public class CardNumberUtil {

    public static int getCardType(String pan) {
        // Rejecting short or non-digit prefixes first also keeps both parseInt calls below from
        // throwing.
        if (pan == null || pan.length() < 4 || !pan.substring(0, 4).matches("[0-9]{4}")) {
            return 0;
        }
        int two = Integer.parseInt(pan.substring(0, 2));
        int four = Integer.parseInt(pan.substring(0, 4));
        if (pan.startsWith("4")) {
            return 1;
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return 2;
        } else if (two == 34 || two == 37) {
            return 3;
        } else if (two == 60 || two == 65 || two == 81 || two == 82 || pan.startsWith("508")) {
            return 4;
        } else if (two == 50 || (two >= 56 && two <= 69)) {
            return 5;
        }
        return 0;
    }
}
