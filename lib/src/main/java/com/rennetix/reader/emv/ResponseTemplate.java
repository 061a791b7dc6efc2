/*
 * Maps the template tag at the head of a reader response (E1 to E7) to a constant, with NONE for
 * any tag that matches none of them.
 */
package com.rennetix.reader.emv;

/**
 * The template a reader response's data comes in, by its tag.
 */
public enum ResponseTemplate {
    RESPONSE_DATA("E1"),
    DECISION_REQUIRED("E2"),
    TRANSACTION_APPROVED("E3"),
    ONLINE_AUTHORISATION_REQUIRED("E4"),
    TRANSACTION_DECLINED("E5"),
    TERMINAL_STATUS_CHANGED("E6"),
    P2PE_DATA("E7"),
    NONE("");

    private final String tag;

    ResponseTemplate(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Matches ignoring case, so e3 gives TRANSACTION_APPROVED. NONE is skipped in the scan and
     * returned only when nothing matched, which includes a null tag.
     */
    public static ResponseTemplate fromTag(String tag) {
        for (ResponseTemplate template : values()) {
            if (template != NONE && template.tag.equalsIgnoreCase(tag)) {
                return template;
            }
        }
        return NONE;
    }
}
