package nl.pelmerex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.RequestObject;
import nl.pelmerex.utils.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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

	/** Points the app at a port where nothing listens. */
	protected static void useUnreachableServer() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty(RequestObject.SERVER_PROPERTY, "http://localhost:" + socket.getLocalPort());
		}
	}

	/** Points the app at a server that takes connections but answers none, and closes after 2 s. */
	protected static void useSilentServer() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		System.setProperty(RequestObject.SERVER_PROPERTY, "http://localhost:" + socket.getLocalPort());
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}, 2000);
	}

	/** A GPS location at the point. */
	protected static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** Makes the point the last known fix of the GPS provider. */
	protected static void fix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude));
	}

	/** Writes a small JPEG picture to the file and returns the file. */
	protected static File writePicture(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** The activity's saved state after a trip through a parcel, as after the end of its process. */
	protected static Bundle parceledState(ActivityController<?> controller) {
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return parcel.readBundle(ServerTest.class.getClassLoader());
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

	/** Waits until a dialog other than a progress dialog shows, and returns its texts. */
	protected static List<String> waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Clicks a button of the latest dialog. */
	protected static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
