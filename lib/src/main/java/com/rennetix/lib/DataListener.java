/*
 * Declares a single no-argument callback, notifyUpdate, for signalling implementers; it passes no
 * data.
 */
package com.rennetix.lib;

public interface DataListener {
    void notifyUpdate();
}
