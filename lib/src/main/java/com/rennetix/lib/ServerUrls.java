/*
 * Reads the property on every call, so a value set at run time applies to the next call, and an
 * unset property gives local port 8080.
 */
package com.rennetix.lib;

/**
 * The gateway's base URL. It comes from the setting rennetix.server.url (a Java system
 * property), which points at this machine; the key and server type are not read.
 */
public class ServerUrls {

    public static final String SETTING = "rennetix.server.url";

    public static String getBaseUrl(String key, String serverType) {
        return System.getProperty(SETTING, "http://127.0.0.1:8080");
    }
}
