/*
 * Implemented by the app to receive results and progress from the library.
 */
package com.rennetix.lib;

/**
 * The app's callback: every outcome arrives in onResult, progress text in onCommand.
 */
public interface TransactionResult {
    void onResult(ResultData resultData);

    void onCommand(String command);
}
