/*
 * Lets the logged-in user edit their profile and password, as one screen that AccountTab switches
 * to. show() inflates the form into the parent activity and fills it. The button calls save(),
 * which sends the values to RequestManager.editSettings on a background thread and hands the
 * outcome to the saveCompleted handler on the thread that built this object. That handler closes
 * the progress dialog, releases the orientation, and either stores the result and returns to the
 * details screen or shows the API's errors. show() must run before save() or onSaveInstanceState,
 * because the view fields stay null until then.
 */
package nl.pelmerex.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.RequestEditSettingsResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.utils.UserInfo;
import nl.pelmerex.utils.UserInfoUtil;
import nl.pelmerex.utils.VdbDialog;

/**
 * Toon het formulier om de gegevens van de ingelogde gebruiker te wijzigen.
 */

public class DetailsEditInterface extends AccountInterface {
	/**
	 * The AccountTab that owns the screen: this class inflates layouts into it, finds its views,
	 * and navigates through its showDetails and checkLogin.
	 */
	private AccountTab parent;
	/**
	 * Set in show(). The click listener reads the credentials from it, and saveCompleted stores a
	 * returned password hash on it.
	 */
	private UserInfo userInfo;
	/**
	 * Created in save() and closed in saveCompleted, so the handler assumes save() has already
	 * run.
	 */
	private ProgressDialog progressDialog;
	private EditText nameEdit;
	private EditText addressEdit;
	private EditText cityEdit;
	private EditText zipcodeEdit;
	private EditText phoneEdit;
	private TextView nameError;
	private TextView addressError;
	private TextView cityError;
	private TextView zipcodeError;
	private TextView phoneError;
	private EditText passwordOldEdit;
	private EditText passwordNewEdit;
	private TextView passwordOldError;
	private TextView passwordNewError;
	
	/**
	 * Only keeps the activity. No views are touched until show() is called.
	 */
	public DetailsEditInterface(AccountTab activity) {
		parent = activity;
	}
	
	/**
	 * Calling this again replaces the whole content view and rebinds every field, so references
	 * from an earlier layout are dropped.
	 */
	public void show(Bundle savedInstanceState) {
		// Toon de layer behorende bij het formulier om de gegevens te wijzigen
		parent.setContentView(R.layout.account_details_edit);
		userInfo = UserInfo.getUserInfo(parent.getBaseContext());
		// Stel de velden in en verwijzingen naar de tekst voor foutmeldingen
		nameEdit = (EditText) parent.findViewById(R.id.accountName);
		addressEdit = (EditText) parent.findViewById(R.id.accountAddress);
		cityEdit = (EditText)  parent.findViewById(R.id.accountCity);
		zipcodeEdit = (EditText)  parent.findViewById(R.id.accountZipcode);
		phoneEdit = (EditText)  parent.findViewById(R.id.accountPhone);
		passwordOldEdit = (EditText) parent.findViewById(R.id.accountPasswordOld);
		passwordNewEdit = (EditText) parent.findViewById(R.id.accountPasswordNew);
		passwordOldError = (TextView) parent.findViewById(R.id.accountPasswordOldError);
		passwordNewError = (TextView) parent.findViewById(R.id.accountPasswordNewError);
		nameError = (TextView) parent.findViewById(R.id.accountNameError);
		addressError = (TextView) parent.findViewById(R.id.accountAddressError);
		cityError = (TextView) parent.findViewById(R.id.accountCityError);
		zipcodeError = (TextView) parent.findViewById(R.id.accountZipcodeError);
		phoneError = (TextView) parent.findViewById(R.id.accountPhoneError);
		// Saved state wins over the stored profile, so edits still in progress survive a rotation.
		// The password fields are not restored, because onSaveInstanceState never writes them.
		if(savedInstanceState != null) {
			// Vul de velden terug in als de activiteit is geladen na rotatie
			nameEdit.setText(savedInstanceState.getString("name"));
			addressEdit.setText(savedInstanceState.getString("address"));
			cityEdit.setText(savedInstanceState.getString("city"));
			zipcodeEdit.setText(savedInstanceState.getString("zipcode"));
			phoneEdit.setText(savedInstanceState.getString("phone"));
		}
		else {
			// Vul de nieuwe velden in als de activiteit is geladen vanaf de normale tab view
			nameEdit.setText(userInfo.getName());
			addressEdit.setText(userInfo.getAddress());
			cityEdit.setText(userInfo.getCity());
			zipcodeEdit.setText(userInfo.getZipcode());
			phoneEdit.setText(userInfo.getPhone());
		}
		final Button editButton = (Button) parent.findViewById(R.id.accountEditButton);
		editButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// The credentials are read at click time, so a hash stored after an earlier
					// save is used for the next request.
					final String username = userInfo.getUsername();
					final String passwordHash = userInfo.getPasswordHash();
					// Lees de opgegeven wachtwoorden
					final String passwordOld = passwordOldEdit.getText().toString();
					final String passwordNew = passwordNewEdit.getText().toString();
					final String name = nameEdit.getText().toString();
					final String address = addressEdit.getText().toString();
					final String city = cityEdit.getText().toString();
					final String zipcode = zipcodeEdit.getText().toString();
					final String phone = phoneEdit.getText().toString();
					// Nothing is checked locally. Every validation message comes back from the API
					// in the result's errors.
					save(username, passwordHash, passwordOld, passwordNew, name, address, city, zipcode, phone);
				}
			}
		);	
	}
	
	/**
	 * Stores the values currently in the form, not values echoed by the server, then switches the
	 * parent back to the details screen.
	 */
	private void procesSave() {
		// Sla de nieuwe instellingen op de USerInfo op.
		UserInfo userInfo = UserInfo.getUserInfo(parent);
		userInfo.storeName(nameEdit.getText().toString());
		userInfo.storeAddress(addressEdit.getText().toString());
		userInfo.storeCity(cityEdit.getText().toString());
		userInfo.storeZipcode(zipcodeEdit.getText().toString());
		userInfo.storePhone(phoneEdit.getText().toString());
		parent.showDetails();
	}
	
	/**
	 * Hides all seven error labels first, so errors from an earlier attempt don't stay visible.
	 */
	private void showErrors(HashMap<String, String> errors) {
		passwordNewError.setVisibility(View.GONE);
		passwordOldError.setVisibility(View.GONE);
		nameError.setVisibility(View.GONE);
		addressError.setVisibility(View.GONE);
		cityError.setVisibility(View.GONE);
		zipcodeError.setVisibility(View.GONE);
		phoneError.setVisibility(View.GONE);
		// Keys with no matching label are ignored. For example, {"zipcode": "...", "email": "..."}
		// shows only zipcodeError.
		for (Map.Entry<String, String> item : errors.entrySet()) {
			// Controleer de foutmeldingen vanuit de API en zorg dat ze bij de juiste keys begrepen worden
			TextView view = null;
			if (item.getKey().equals("password_old")) { view = passwordOldError; }
			else if (item.getKey().equals("password_new")) { view = passwordNewError; }
			else if (item.getKey().equals("name")) { view = nameError; }
			else if (item.getKey().equals("address")) { view = addressError; }
			else if (item.getKey().equals("city")) { view = cityError; }
			else if (item.getKey().equals("zipcode")) { view = zipcodeError; }
			else if (item.getKey().equals("phone")) { view = phoneError; }
			// Vul de foutmeldingen in
			if (view != null) {
				view.setText(item.getValue());
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	 private void save(final String username, final String passwordHash, final String passwordOld, final String passwordNew, final String name, final String address, final String city, final String zipcode, final String phone) {
    	// Stuur de nieuwe instellingen op de achtergrond naar de API
		String title = parent.getString(R.string.account_dialog_please_wait);
		String message = parent.getString(R.string.account_dialog_please_wait_saving);
		// Indeterminate and not cancelable, so the user cannot send the form again while a request
		// is running.
		progressDialog = ProgressDialog.show(parent, title, message, true, false);
		// Paired with the reset to SCREEN_ORIENTATION_SENSOR in saveCompleted.
		Util.lockOrientation(parent);
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				// Only APIException is caught. Any other exception ends the thread without a
				// message, and the dialog then stays open.
				try {
					message.obj = RequestManager.editSettings(username, passwordHash, passwordOld, passwordNew, name, address, city, zipcode, phone);
				} catch (APIException e) {
					message.obj = e;
				}
				// The no-argument Handler is bound to the looper of the thread that constructed
				// this object, so handleMessage can touch views.
				saveCompleted.sendMessage(message);
			}
		}.start();
    }
	
	/**
	 * De methode die uitgevoerd wordt als de API een antwoord heeft gestuurd in de vorm van een
	 * RequestEditSettingsResult, of als er een fout is opgetreden. Bij validatiefouten bevat het
	 * resultaat per attribuut de beschrijving van de fout.
	 */
	private Handler saveCompleted = new Handler() {
		public void handleMessage(Message msg) {
			// The window is checked before dismissing, so a dialog that is already gone is left
			// alone.
			if (progressDialog.getWindow() != null) { progressDialog.dismiss(); }
			parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			if(msg.obj != null) {					
				// Must be tested before the generic APIException branch: it can only arrive
				// through the APIException catch, so that branch would also match it.
				if (msg.obj instanceof ForbiddenException) {
					// De gebruiker is uitgelogd
					UserInfoUtil.handleForbiddenException(parent);
					// checkLogin moves to the login screen when UserInfo no longer reports a
					// logged-in user.
					parent.checkLogin();	
				}
				else if (msg.obj instanceof APIException) {
					Toast.makeText(parent, R.string.account_details_edit_exception_toast, Toast.LENGTH_LONG).show();
				}
				else if(msg.obj.getClass() == RequestEditSettingsResult.class) {
					RequestEditSettingsResult result = (RequestEditSettingsResult) msg.obj;
					if(result.isSuccess()) {
						// Sla de nieuwe instellingen op de gebruiker op
						if(result.getPasswordHash() != null) {
							userInfo.storePasswordHash(result.getPasswordHash());
						}						
						procesSave();
						// Toon een succes melding
						VdbDialog dialog = new VdbDialog(parent);
						dialog.setTitle(R.string.account_details_edit_success_title);
						dialog.setMessage(R.string.account_details_edit_success_text);
						dialog.setIcon(VdbDialog.DialogIcon.POSITIVE);
						dialog.setNeutralButton(parent.getString(R.string.account_dialog_close), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
						);
						dialog.show();
						parent.showDetails();
					}
					else {
						// Toon de foutieve velden
						Toast.makeText(parent, 
							R.string.account_details_edit_validation_error_toast, 
							Toast.LENGTH_LONG).show();
						// A failed result carries one message per attribute, which showErrors maps
						// onto the form's labels.
						showErrors(result.getErrors());		
					}
				}
			}
		}
	};
	
	/**
	 * Only the five profile fields are written. The typed passwords are lost on rotation, and
	 * AccountTab adds the state name after this call.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("name", nameEdit.getText().toString());
		outState.putString("address", addressEdit.getText().toString());
		outState.putString("city", cityEdit.getText().toString());
		outState.putString("zipcode", zipcodeEdit.getText().toString());
		outState.putString("phone", phoneEdit.getText().toString());
	}
}
