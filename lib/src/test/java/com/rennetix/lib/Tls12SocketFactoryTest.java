/*
 * Opens a socket to a throwaway server on a free port (port 0) and checks that Tls12SocketFactory
 * leaves TLSv1.2 as the only enabled protocol. No handshake is needed to read that list.
 */
package com.rennetix.lib;

import static org.junit.Assert.assertArrayEquals;

import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class Tls12SocketFactoryTest {

    @Test
    public void socketsEnableTls12Alone() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Tls12SocketFactory factory = new Tls12SocketFactory(SSLContext.getDefault().getSocketFactory());
            try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
                assertArrayEquals(new String[]{"TLSv1.2"}, socket.getEnabledProtocols());
            }
        }
    }
}
