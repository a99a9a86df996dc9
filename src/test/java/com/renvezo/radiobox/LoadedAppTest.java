package com.renvezo.radiobox;

import com.renvezo.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;

/**
 * Tests that start from an app whose first full load ran against the API stand-in server.
 */
public abstract class LoadedAppTest {
    protected final Harness harness = new Harness();
    protected final Application app = Harness.app();
    protected ApiServer server;

    @Before
    public void loadApp() throws Exception {
        server = harness.loaded();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
