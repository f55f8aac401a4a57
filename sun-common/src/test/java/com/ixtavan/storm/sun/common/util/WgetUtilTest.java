/*
 * Starts an in-process JDK HttpServer on a free local port and serves a 64 MiB body. It checks
 * that WgetUtil.getFile saves all of that body and returns false for a path the server does not
 * serve.
 */
package com.ixtavan.storm.sun.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class WgetUtilTest {

    /**
     * 64 << 20 is 67,108,864 bytes, sent as 1,024 chunks of 65,536 zero bytes.
     */
    private static final int SIZE = 64 << 20;

    /** A large file is fetched whole, however much progress wget prints; a failed fetch says so. */
    @Test(timeout = 20000)
    public void fetchesLargeFileAndReportsFailure() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big", exchange -> {
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[1 << 16];
                for (int sent = 0; sent < SIZE; sent += chunk.length) {
                    out.write(chunk);
                }
            }
        });
        server.start();
        File to = File.createTempFile("wget", ".bin");
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertTrue(WgetUtil.getFile(base + "/big", to.getPath()));
            assertEquals(SIZE, to.length());
            // No context matches /missing, so the server answers 404.
            assertFalse(WgetUtil.getFile(base + "/missing", to.getPath()));
        } finally {
            server.stop(0);
            to.delete();
        }
    }
}
