package nl.pelmerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.RequestObject;
import nl.pelmerex.utils.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportsapi.ReportsServer;

/**
 * Runs each test against a new reports API replacement on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static final String USER = "demo";
	protected static final String PASSWORD = "fietsen1";

	protected ReportsServer server;

	@Before
	public void startServer() throws Exception {
		server = ReportsServer.start(0);
		System.setProperty(RequestObject.SERVER_PROPERTY, server.getUrl());
	}

	@After
	public void stopServer() {
		System.clearProperty(RequestObject.SERVER_PROPERTY);
		server.stop();
	}

	/** Stores the demo account as a login does. */
	protected static void logIn() throws Exception {
		UserInfo userInfo = UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
		userInfo.storeUsername(USER);
		userInfo.storePasswordHash(RequestManager.login(USER, PASSWORD).getPasswordHash());
	}

	/** The texts of the visible text views under the view. */
	public static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		} else if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Runs the main looper until the background work has made the condition true. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
