/*
 * Tests AioProxy end to end over loopback. A local HttpServer target replies with the request path
 * followed by a large body. Two proxies are started with the argument "99": a server end, and a
 * client end that is given the server end's host and port. Each test writes raw request text,
 * reads until the socket closes and checks the reply. Bytes sent to or read from the server-end
 * port are XORed with 99; the client-end port is used in plain text.
 */
package org.jd.http.proxy.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AioProxyTest {
    /**
     * 200000 copies of ten digits make 2,000,000 characters, so each reply arrives over many
     * reads.
     */
    static final String BODY = String.join("", Collections.nCopies(200000, "0123456789"));
    static int targetPort, serverPort, clientPort;

    @BeforeClass
    public static void start() throws Exception {
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", x -> {
            byte[] body = (x.getRequestURI() + BODY).getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        target.start();
        targetPort = target.getAddress().getPort();
        serverPort = freePort();
        clientPort = freePort();
        run(serverPort + "", "99");
        run(clientPort + "", "127.0.0.1", serverPort + "", "99");
        // The proxies run on background threads and give no readiness signal, so the tests wait
        // before connecting.
        Thread.sleep(500);
    }

    @Test
    public void httpThroughBothEnds() throws Exception {
        String reply = exchange(clientPort, "GET http://127.0.0.1:" + targetPort + "/file HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\n/file" + BODY));
    }

    @Test
    public void tunnelToServerEndWithSplitRequestLine() throws Exception {
        // The CONNECT line is split across two writes 300 ms apart, so the request line has to be
        // assembled across reads.
        String reply = exchange(serverPort, "CONNECT 127.0.0.1:" + targetPort, " HTTP/1.1\r\n\r\n",
                "GET /tunnel HTTP/1.1\r\nConnection: close\r\n\r\n");
        assertTrue(reply.startsWith("HTTP/1.1 200 Connection Established \r\n\r\nHTTP/1.1 200")
                && reply.endsWith("\r\n\r\n/tunnel" + BODY));
    }

    @Test
    public void badRequestLineClosesConnection() throws Exception {
        // A request line with a relative path gets no reply; the socket closes, so the read
        // returns an empty string.
        assertEquals("", exchange(serverPort, "GET /relative HTTP/1.1\r\n\r\n"));
    }

    static String exchange(int port, String... writes) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            for (String s : writes) {
                socket.getOutputStream().write(xor(s.getBytes(), port));
                Thread.sleep(300);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading stops at end of stream; the 5-second timeout throws if the peer never
            // closes.
            for (int n; (n = socket.getInputStream().read(buffer)) > 0;)
                out.write(buffer, 0, n);
            return new String(xor(out.toByteArray(), port));
        }
    }

    static byte[] xor(byte[] bytes, int port) {
        // The port check is in the loop condition, so other ports return the bytes unchanged; for
        // the server-end port the same call both encodes and decodes.
        for (int i = 0; port == serverPort && i < bytes.length; i++)
            bytes[i] ^= 99;
        return bytes;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed so a proxy can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0, 1, null)) {
            return socket.getLocalPort();
        }
    }

    static void run(String... args) {
        Thread thread = new Thread(() -> {
            try {
                AioProxy.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon threads let the JVM exit after the tests while the proxies are still running.
        thread.setDaemon(true);
        thread.start();
    }
}
