package com.pritabex;

import com.pritabex.server.LDServer;

import java.io.IOException;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Robolectric with the replacement server started in-process once, on a free port, before any app class loads. */
public class LDTestRunner extends RobolectricTestRunner {
    public LDTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (LDTestRunner.class) {
            if (System.getProperty("pritabex.server") == null) {
                String base;
                try {
                    base = "http://127.0.0.1:" + LDServer.start(0).getPort();
                } catch (IOException e) {
                    throw new InitializationError(e);
                }
                System.setProperty("pritabex.server", base);
                System.setProperty("pritabex.pictures", base);
            }
        }
    }
}
