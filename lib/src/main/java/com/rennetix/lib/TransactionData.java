package com.rennetix.lib;

/**
 * The transaction a request is built for; RequestBuilder reads the request's fields from
 * ApiClient, so callers pass none.
 */
public class TransactionData {
}
