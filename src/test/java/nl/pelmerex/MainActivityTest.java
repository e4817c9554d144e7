/*
 * Checks the main tab screen without a server: its four tabs and their activities, switching tabs
 * by intent action, the help and about actions from intents and the options menu, and leaving with
 * back. JUnit makes a new instance per test, so each test gets its own MainActivity from the field
 * initializers.
 */
package nl.pelmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import nl.pelmerex.account.AccountTab;
import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.maps.ArcGISMapsTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity activity = controller.get();

	/**
	 * Text of the latest dialog's standard message view; it throws a NullPointerException if no
	 * dialog was shown.
	 */
	private String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void fourTabsWithTheirActivities() {
		TabHost tabHost = activity.getTabHost();
		String[] tags = { MainActivity.TAB_MAPS, MainActivity.TAB_SUBMIT_ISSUE, MainActivity.TAB_MY_ISSUES, MainActivity.TAB_ACCOUNT };
		Class<?>[] activities = { ArcGISMapsTab.class, SubmitIssueTab.class, MyIssuesTab.class, AccountTab.class };
		// Tags and classes are parallel arrays: tab i must hold an intent for activity i.
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
			assertEquals(activities[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The maps tab is current at start and no dialog has been shown.
		assertEquals(MainActivity.TAB_MAPS, tabHost.getCurrentTabTag());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tabActionSwitchesTabAndBackReturns() {
		// An intent whose action is a tab tag, sent to the running activity, must switch to that
		// tab; back then returns to maps without finishing.
		controller.newIntent(new Intent(MainActivity.TAB_MY_ISSUES));
		assertEquals(MainActivity.TAB_MY_ISSUES, activity.getTabHost().getCurrentTabTag());
		activity.onBackPressed();
		assertEquals(MainActivity.TAB_MAPS, activity.getTabHost().getCurrentTabTag());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void helpAndAboutByActionAndMenu() {
		controller.newIntent(new Intent("help"));
		assertEquals(activity.getString(R.string.dialogHelpText), dialogText());
		controller.newIntent(new Intent("about"));
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Cleared so the menu's help dialog is checked on its own and not the one the help intent
		// showed.
		ShadowDialog.reset();
		shadowOf(activity).clickMenuItem(R.id.help);
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertEquals(activity.getString(R.string.dialogHelpText), dialogText());
		shadowOf(activity).clickMenuItem(R.id.about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertTrue(ServerTest.shownTexts(aboutActivity.getWindow().getDecorView()).contains(activity.getString(R.string.aboutText)));
	}

	@Test
	public void backTwiceWithinThreeSecondsLeaves() {
		// The first back press only shows the toast; a second press straight after must finish the
		// activity.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.backButtonMessage), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
