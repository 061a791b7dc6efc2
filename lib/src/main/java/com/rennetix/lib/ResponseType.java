/*
 * Maps a reply's result text to a constant and sorts it into accepted or failed. Each constant
 * also carries one mutable slot for a reply, and that slot is shared by every user of the
 * constant.
 */
package com.rennetix.lib;

import org.json.JSONObject;

/**
 * The gateway's result codes (the reply's "result"), with the reply last received for each.
 * SUCCESS and DA are accepted, SI means the session is no longer valid, CP asks for a password
 * change; FAILED and any unknown code are failures.
 */
public enum ResponseType {
    SUCCESS,
    DA,
    SI,
    CP,
    FAILED,
    UNKNOWN;

    private JSONObject jsonObject;

    /**
     * Names match case-insensitively, so "da" gives DA, while null or any unmatched text such as
     * "ok" gives UNKNOWN.
     */
    public static ResponseType fromValue(String value) {
        for (ResponseType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public boolean isFailure() {
        return this == SI || this == FAILED || this == UNKNOWN;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Enum constants are single instances, so this replaces the reply for every holder of the
     * constant.
     */
    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * The reply's "message", "NA" when there is none.
     */
    public String getMessage() {
        return jsonObject == null ? "NA" : jsonObject.optString("message", "NA");
    }
}
