/*
 * Contract for a transaction provider: initialise it with parameters, environment and a result
 * callback, then process transactions, read metadata and set up a signature view.
 */
package com.rennetix.lib;

import android.widget.FrameLayout;

public interface TransactionCallback {
    void initialise(String mParams, String env, TransactionResult callback);
    ResultData processTransaction(String userReference, Double amount, Double amountLocalCurrency,
                                  String secureToken, Currency currency);
    String getMetaData(String client);
    void initializeSignatureView(FrameLayout FrameLayout, String signatureUsername, String warningPrompt);

}
