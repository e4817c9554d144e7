/*
 * Launches the splash screen twice in one test and checks that only the first launch sends the
 * main screen a welcome. The launch helper idles the main looper through the splash delay and
 * returns the intent the splash started. The test builds the main activity from the first intent
 * to read its welcome dialog, and then reads the counter that both launches leave in the VDB
 * preferences file.
 */
package nl.pelmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import nl.pelmerex.fietsersbond.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the splash screen and returns what it starts after its delay of 1.5 s. */
	private static Intent launch() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Before the delay has run, nothing may have been started yet.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstLaunchWelcomesSecondDoesNot() {
		Intent first = launch();
		assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("welcome", first.getAction());
		Robolectric.buildActivity(MainActivity.class, first).setup();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialogWelcomeText),
				((TextView) welcome.findViewById(android.R.id.message)).getText().toString());

		// The second launch sees the count left by the first, so its intent has no action, and
		// after two launches the counter reads 2.
		assertNull(launch().getAction());
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("VDB", Context.MODE_PRIVATE).getInt("counter", 0));
	}
}
