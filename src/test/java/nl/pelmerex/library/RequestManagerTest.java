package nl.pelmerex.library;

import static org.junit.Assert.fail;

import java.net.ServerSocket;

import nl.pelmerex.library.objects.exceptions.ConnectionException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

	@After
	public void clearServer() {
		System.clearProperty(RequestObject.SERVER_PROPERTY);
	}

	@Test
	public void unreachableServerGivesConnectionException() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(RequestObject.SERVER_PROPERTY, "http://localhost:" + port);
		try {
			RequestManager.login("demo", "fietsen1");
			fail("no ConnectionException");
		} catch (ConnectionException expected) {
		}
	}
}
