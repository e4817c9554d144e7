package nl.pelmerex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import java.time.Duration;

import nl.pelmerex.library.RequestObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import reportsapi.ReportsServer;

/**
 * Starts the app as a device would and prints what it shows: the host's part and no more.
 * Robolectric's TabHost starts no tab activity, so the current tab's activity is built here from
 * its tab's intent. Run it with mvn test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ReportsServer server = null;
		if (System.getProperty(RequestObject.SERVER_PROPERTY) == null) {
			server = ReportsServer.start(0);
			System.setProperty(RequestObject.SERVER_PROPERTY, server.getUrl());
		}
		System.out.println("Reports API at " + System.getProperty(RequestObject.SERVER_PROPERTY));

		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = start(launcher);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

		Activity main = start(shadowOf(splash).getNextStartedActivity());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + ServerTest.shownTexts(dialog.getWindow().getDecorView()));
		}

		TabHost tabHost = ((TabActivity) main).getTabHost();
		for (String tag : new String[] { MainActivity.TAB_MAPS, MainActivity.TAB_SUBMIT_ISSUE, MainActivity.TAB_MY_ISSUES, MainActivity.TAB_ACCOUNT }) {
			System.out.println("Tab " + tag + ": " + shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent().getComponent().getClassName());
		}
		start(shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent());

		if (server != null) {
			server.stop();
		}
	}

	/** Builds, starts and shows the activity of the intent, and prints the texts it shows. */
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("Started " + type.getName() + ": " + ServerTest.shownTexts(activity.getWindow().getDecorView()));
		return activity;
	}
}
