/*
 * Creates the server in before(), retrying while its port is taken, starts it, and stops it in
 * after(); tests reach it through the public server field.
 */
package telvadex.app;

import java.io.File;
import java.net.BindException;

import org.junit.rules.ExternalResource;

import telvadex.stubs.StubServer;

/**
 * Runs the stand-in server on localhost:8765 (the host the data names) for the duration of a
 * test: {@code @Rule public StubServerRule server = new StubServerRule();}
 */
public class StubServerRule extends ExternalResource {
	public StubServer server;

	@Override
	protected void before() throws Throwable {
		// Another test run on this machine may hold the port for a moment: wait up to 30 s for it.
		for (int tries = 1; server == null; tries++) {
			try {
				server = new StubServer(StubServer.DEFAULT_PORT, new File(StubServer.DEFAULT_DATA_FOLDER));
			} catch (BindException e) {
				// Tries 1 to 59 each sleep 500 ms, so the 60th bind failure, about 29.5 s in, is
				// rethrown.
				if (tries == 60) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		server.start();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
