package telvadex.app;

import java.io.File;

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
		server = new StubServer(StubServer.DEFAULT_PORT, new File(StubServer.DEFAULT_DATA_FOLDER));
		server.start();
	}

	@Override
	protected void after() {
		server.stop();
	}
}
