/*
 * Starts one LDServer per JVM when the first runner is built and gives its base address to the app
 * through the "pritabex.server" and "pritabex.pictures" system properties. It also puts an outage
 * switch in the properties under "pritabex.server.down", which test helpers fetch to turn the
 * server off and on.
 */
package com.pritabex;

import com.pritabex.server.LDServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Consumer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric with the replacement server started in-process once, on a free port, before any app class loads. */
public class LDTestRunner extends RobolectricTestRunner {
    public LDTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The class lock together with the property check means only the first runner starts a
        // server, even when several test classes each build a runner.
        synchronized (LDTestRunner.class) {
            if (System.getProperty("pritabex.server") == null) {
                LDServer server;
                try {
                    // Port 0 lets the system choose a free port, and `getPort` reports which one
                    // it chose.
                    server = LDServer.start(0);
                } catch (IOException e) {
                    throw new InitializationError(e);
                }
                String base = "http://127.0.0.1:" + server.getPort();
                System.setProperty("pritabex.server", base);
                System.setProperty("pritabex.pictures", base);
                // `put` is used here instead of `setProperty` because the value is a Consumer, not
                // a String.
                System.getProperties().put("pritabex.server.down", outage(server));
            }
        }
    }

    /** Switches the server off (true: every request on its port answers 503) and on again, its data kept. */
    private static Consumer<Boolean> outage(LDServer server) {
        // The port is kept so that both the 503 responder and the restarted server bind the same
        // address the app already uses.
        int port = server.getPort();
        // The one-slot array carries the 503 server from the "off" call to the matching "on" call.
        HttpServer[] outage = new HttpServer[1];
        return down -> {
            try {
                if (down) {
                    server.stop();
                    // This only works after `server.stop()` has released the port. If the bind
                    // fails, the IOException comes out as an UncheckedIOException.
                    outage[0] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                    outage[0].createContext("/", ex -> {
                        // A length of -1 sends the 503 with no body.
                        ex.sendResponseHeaders(503, -1);
                        ex.close();
                    });
                    outage[0].start();
                } else {
                    // Assumes an earlier `true` call filled the slot. `stop(0)` frees the port at
                    // once, so the server can listen on it again.
                    outage[0].stop(0);
                    server.listen(port);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
