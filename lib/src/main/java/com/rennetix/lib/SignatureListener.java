/*
 * Gets true after a pad's first stroke and false on clear.
 */
package com.rennetix.lib;

/**
 * Told by SignatureView whether something is drawn on it.
 */
public interface SignatureListener {
    void onSignature(boolean value);
}
