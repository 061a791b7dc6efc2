/*
 * Callback that receives one scan result as a string.
 */
package com.rennetix.lib;

public interface ScanDataInterface {

    public void handleScannedData(String result);

}
