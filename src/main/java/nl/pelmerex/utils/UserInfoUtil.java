/*
 * Shows dialogs for a missing or outdated login; both offer to open MainActivity with the action
 * "account" or to cancel. The handleLoginRequired overloads pass a default string resource or a
 * resource id down to the String version. handleForbiddenException clears the stored UserInfo
 * before showing its dialog, so isUser is false whichever button is pressed.
 */
package nl.pelmerex.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import nl.pelmerex.MainActivity;
import nl.pelmerex.fietsersbond.R;

public class UserInfoUtil {
	
	public static void handleLoginRequired(final Context context) {
		// Uses the default login-required text.
		handleLoginRequired(context, R.string.account_login_required_dialog_text);
	}
	
	public static void handleLoginRequired(final Context context, int message) {
		// Resolves the resource id to text before building the dialog.
		handleLoginRequired(context, context.getString(message));
	}
	
	public static void handleLoginRequired(final Context context, String message) {
		VdbDialog alertDialog = new VdbDialog(context);

		// VdbDialog's setTitle writes into the builder's message area, and setMessage into its own
		// text view.
		alertDialog.setTitle(R.string.account_login_required_dialog_title);
		alertDialog.setMessage(message);
		alertDialog.setIcon(VdbDialog.DialogIcon.NEGATIVE);
		
		// Yes he wants to
		alertDialog.setPositiveButton(R.string.account_login_required_dialog_login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Opens MainActivity with the action "account" so the user can log in.
				Intent i = new Intent().setClass(context, MainActivity.class);
				i.setAction("account");
				context.startActivity(i);
			}
		});

		// No he doesn't want to
		alertDialog.setNegativeButton(R.string.account_login_required_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Cancel only closes the dialog; nothing else changes.
				dialog.cancel();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Removes the stored UserInfo and asks the user to log in again.
	 */
	public static void handleForbiddenException(final Context context) {
		// Remove user info, the stored login is outdated
		UserInfo.getUserInfo(context).removeInfo();
		
		VdbDialog alertDialog = new VdbDialog(context);

		alertDialog.setTitle(R.string.account_outdated_dialog_title);
		alertDialog.setMessage(R.string.account_outdated_dialog_text);
		alertDialog.setIcon(VdbDialog.DialogIcon.NEGATIVE);
		
		// Yes he wants to
		alertDialog.setPositiveButton(R.string.account_outdated_dialog_login, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Intent i = new Intent().setClass(context, MainActivity.class);
				i.setAction("account");
				context.startActivity(i);
			}
		});

		// No he doesn't want to
		alertDialog.setNegativeButton(R.string.account_outdated_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		
		alertDialog.show();
	}

}
