/*
 * Hosts four tabs (maps, submit issue, my issues and account), each filled by an activity started
 * from its own intent. Other code can switch tabs, show help or open the about screen by sending
 * an intent whose action is a tab tag or a command, which onNewIntent handles. After such an
 * outside switch, the next back press returns to the tab shown before. Otherwise back must be
 * pressed twice within three seconds to leave. The help and welcome messages both use showDialog.
 */
package nl.pelmerex;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.Date;

import nl.pelmerex.account.AccountTab;
import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.utils.ConfigurationUtil;

public class MainActivity extends TabActivity {

	/**
	 * Tab tags. onNewIntent also accepts them as intent actions for selecting a tab.
	 */
	public static final String TAB_MAPS = "maps";
	public static final String TAB_ACCOUNT = "account";
	public static final String TAB_SUBMIT_ISSUE = "submitIssue";
	public static final String TAB_MY_ISSUES = "myIssues";

	/**
	 * Time in milliseconds of the last back press that only showed the exit hint.
	 */
	private long lastBackClick;
	/**
	 * Tab that was showing before an outside intent switched tabs. One back press returns to it
	 * and clears it.
	 */
	private String previousTab;

	private TabHost tabHost;

	// Activity methods *********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		String action = getIntent().getAction();

		// A launch intent with the action "welcome" shows the welcome dialog when the activity is
		// created.
		if (action != null && action.equals("welcome")) {
			showDialog(getString(R.string.dialogWelcomeTitle),
					getString(R.string.dialogWelcomeText));
		}

		Resources res = getResources();
		tabHost = getTabHost();

		Intent intent;
		TabHost.TabSpec spec;

		intent = ConfigurationUtil.getMapsIntent(this);

		spec = tabHost.newTabSpec(TAB_MAPS);
		spec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_maps));
		spec.setContent(intent);

		tabHost.addTab(spec);

		intent = new Intent().setClass(this, SubmitIssueTab.class);
		spec = tabHost.newTabSpec(TAB_SUBMIT_ISSUE);
		spec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_submitissue));
		spec.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MyIssuesTab.class);
		spec = tabHost.newTabSpec(TAB_MY_ISSUES);
		spec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_myissues));
		spec.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, AccountTab.class);
		spec = tabHost.newTabSpec(TAB_ACCOUNT);
		spec.setIndicator(null, res.getDrawable(R.drawable.tab_icon_settings));
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	// Intent is used to switch to a tab within this activity from outside this activity
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (action != null) {
			// Only the four known tags switch tabs, so an unknown action can't select a missing
			// tab.
			if (action.equals(TAB_MAPS) || action.equals(TAB_SUBMIT_ISSUE) || action.equals(TAB_MY_ISSUES)
					|| action.equals(TAB_ACCOUNT)) {
				previousTab = getTabHost().getCurrentTabTag();
				getTabHost().setCurrentTabByTag(action);
			} else if (action.equals("help")) {
				showDialog(getString(R.string.dialogHelpTitle), getString(R.string.dialogHelpText));
			} else if (action.equals("about")) {
				startActivity(new Intent(this, AboutActivity.class));
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (previousTab != null) {
			getTabHost().setCurrentTabByTag(previousTab);
			previousTab = null;
		} else {
			long backClick = new Date().getTime();
			// Example: presses at 10000 and 12500 ms are 2500 ms apart, which is under 3000, so
			// the second press leaves. A press at 14000 after one at 10000 only shows the hint and
			// becomes the new reference time.
			if (backClick - lastBackClick < 3000) {
				super.onBackPressed();
			} else {
				Toast.makeText(getBaseContext(), R.string.backButtonMessage, Toast.LENGTH_SHORT).show();
				lastBackClick = backClick;
			}
		}
	}

	// Options menu methods *********************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// About and help match the "about" and "help" actions that onNewIntent handles. Every
		// other item goes to the default handling.
		if (item.getItemId() == R.id.about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			handled = true;
		} else if (item.getItemId() == R.id.help) {
			showDialog(getString(R.string.dialogHelpTitle), getString(R.string.dialogHelpText));
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	// Dialog methods *********************************************************************
	private void showDialog(String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.icoon);

		alertDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		alertDialog.create();
		alertDialog.show();
	}
}
