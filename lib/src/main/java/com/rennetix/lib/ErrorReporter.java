/*
 * Logs the exception, then sends an MD09 failure tagged Error plus the step name, but only when
 * apiClient and its transaction result are present.
 */
package com.rennetix.lib;

/**
 * Reports an exception caught in a step as a failure result through ApiClient.
 */
public class ErrorReporter {

    public ErrorReporter(Exception exception, String where, ApiClient apiClient) {
        TraceLogger.logException(exception);
        if (apiClient != null && apiClient.getTransactionResult() != null) {
            apiClient.sendResult("Error" + where, false, "MD09",
                    apiClient.getHashmap("MD09") + where + ": " + exception, "", "", null);
        }
    }
}
