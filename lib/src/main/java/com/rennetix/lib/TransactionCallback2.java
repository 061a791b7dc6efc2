/*
 * The posted type comes back with either reply, so one callback can serve several request kinds.
 */
package com.rennetix.lib;

import org.json.JSONObject;

/**
 * Receives the gateway's reply to one posted type.
 */
public interface TransactionCallback2 {
    void onSuccess(JSONObject jsonResponse, AppContainer.TransactionType transactionType);

    void onFailure(JSONObject jsonError, AppContainer.TransactionType transactionType);
}
