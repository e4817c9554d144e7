/*
 * Registers a new account from a form of eight text fields and a terms checkbox. The register
 * button collects the typed values and acts only once the terms box is checked. It then shows a
 * blocking progress dialog, locks the orientation and sends all values to the server on a
 * background thread. registerCompleted receives the answer on the UI thread and releases the
 * orientation and the dialog. It then shows an error toast, a success dialog that leaves the
 * screen, or the server's per-field validation messages next to the matching inputs.
 * onSaveInstanceState and show share one set of Bundle keys, so the form survives recreation.
 */
package nl.pelmerex.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.RequestErrorsResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.utils.VdbDialog;

/**
 * Register a new account.
 * 
 */
public class RegisterInterface extends AccountInterface {

  /**
   * Input views, kept as fields because the click handler, onSaveInstanceState and the restore
   * step in show all read them.
   */
  private EditText usernameEdit;
  private EditText passwordEdit;
  private EditText emailEdit;
  private EditText nameEdit;
  private EditText addressEdit;
  private EditText cityEdit;
  private EditText zipcodeEdit;
  private EditText phoneEdit;
  private CheckBox termsCheckBox;

  /**
   * One error label per input; showErrors sets their text and visibility.
   */
  private TextView usernameError;
  private TextView passwordError;
  private TextView emailError;
  private TextView nameError;
  private TextView addressError;
  private TextView cityError;
  private TextView zipcodeError;
  private TextView phoneError;

  private AccountTab parent = null;
  private ProgressDialog progressDialog;

  public RegisterInterface(AccountTab activity) {
    parent = activity;
  }

  public void show(Bundle savedInstanceState) {
    // Get layout
    parent.setContentView(R.layout.account_register);

    // Get fields
    usernameEdit = (EditText) parent.findViewById(R.id.accountUsername);
    emailEdit = (EditText) parent.findViewById(R.id.accountEmail);
    passwordEdit = (EditText) parent.findViewById(R.id.accountPassword);
    nameEdit = (EditText) parent.findViewById(R.id.accountName);
    addressEdit = (EditText) parent.findViewById(R.id.accountAddress);
    cityEdit = (EditText) parent.findViewById(R.id.accountCity);
    zipcodeEdit = (EditText) parent.findViewById(R.id.accountZipcode);
    phoneEdit = (EditText) parent.findViewById(R.id.accountPhone);
    termsCheckBox = (CheckBox) parent.findViewById(R.id.accountTerms);

    // Error fields
    usernameError = (TextView) parent.findViewById(R.id.accountUsernameError);
    emailError = (TextView) parent.findViewById(R.id.accountEmailError);
    passwordError = (TextView) parent.findViewById(R.id.accountPasswordError);
    nameError = (TextView) parent.findViewById(R.id.accountNameError);
    addressError = (TextView) parent.findViewById(R.id.accountAddressError);
    zipcodeError = (TextView) parent.findViewById(R.id.accountZipcodeError);
    cityError = (TextView) parent.findViewById(R.id.accountCityError);
    phoneError = (TextView) parent.findViewById(R.id.accountPhoneError);

    // Terms
    TextView termsText = (TextView) parent.findViewById(R.id.accountTermsText);
    // The terms string is parsed as HTML, and LinkMovementMethod makes links inside it respond to
    // taps.
    termsText.setText(Html.fromHtml(parent.getString(R.string.account_register_terms_html)));
    termsText.setMovementMethod(LinkMovementMethod.getInstance());

    // Register button
    Button registerButton = (Button) parent.findViewById(R.id.accountRegisterButton);
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Values are read at click time and passed on as final parameters, so the background
        // thread works on the strings taken before the request starts.
        String username = usernameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String name = nameEdit.getText().toString();
        String address = addressEdit.getText().toString();
        String city = cityEdit.getText().toString();
        String zipcode = zipcodeEdit.getText().toString();
        String phone = phoneEdit.getText().toString();
        register(username, email, password, name, address, city, zipcode, phone);
      }
    });

    // Each key matches one written by onSaveInstanceState; a missing string key restores an empty
    // field and a missing "terms" key leaves the box unchecked.
    if (savedInstanceState != null) {
      // Restore and show the user input
      usernameEdit.setText(savedInstanceState.getString("username"));
      passwordEdit.setText(savedInstanceState.getString("password"));
      emailEdit.setText(savedInstanceState.getString("email"));
      nameEdit.setText(savedInstanceState.getString("name"));
      addressEdit.setText(savedInstanceState.getString("address"));
      cityEdit.setText(savedInstanceState.getString("city"));
      zipcodeEdit.setText(savedInstanceState.getString("zipcode"));
      phoneEdit.setText(savedInstanceState.getString("phone"));
      termsCheckBox.setChecked(savedInstanceState.getBoolean("terms"));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Remember user input
    outState.putString("username", usernameEdit.getText().toString());
    outState.putString("password", passwordEdit.getText().toString());
    outState.putString("email", emailEdit.getText().toString());
    outState.putString("name", nameEdit.getText().toString());
    outState.putString("address", addressEdit.getText().toString());
    outState.putString("city", cityEdit.getText().toString());
    outState.putString("zipcode", zipcodeEdit.getText().toString());
    outState.putString("phone", phoneEdit.getText().toString());
    // The checkbox state is saved too, so a recreated form keeps the user's agreement.
    outState.putBoolean("terms", termsCheckBox.isChecked());
  }

  /**
   * Show all the errors to the user.
   * 
   * @param errors
   */
  private void showErrors(HashMap<String, String> errors) {
    // Hide all before showing.
    usernameError.setVisibility(View.GONE);
    emailError.setVisibility(View.GONE);
    passwordError.setVisibility(View.GONE);
    nameError.setVisibility(View.GONE);
    addressError.setVisibility(View.GONE);
    cityError.setVisibility(View.GONE);
    zipcodeError.setVisibility(View.GONE);
    phoneError.setVisibility(View.GONE);

    // Each server key selects one label; the e-mail error arrives under "emailaddress", not
    // "email", and keys with no matching field are skipped. For example, errors {"username": a,
    // "emailaddress": b} show only the username and e-mail labels. Because all labels were hidden
    // above, messages from an earlier attempt disappear unless the server repeats them.
    for (Map.Entry<String, String> item : errors.entrySet()) {
      TextView view = null;
      if (item.getKey().equals("username")) {
        view = usernameError;
      } else if (item.getKey().equals("emailaddress")) {
        view = emailError;
      } else if (item.getKey().equals("password")) {
        view = passwordError;
      } else if (item.getKey().equals("name")) {
        view = nameError;
      } else if (item.getKey().equals("address")) {
        view = addressError;
      } else if (item.getKey().equals("city")) {
        view = cityError;
      } else if (item.getKey().equals("zipcode")) {
        view = zipcodeError;
      } else if (item.getKey().equals("phone")) {
        view = phoneError;
      }

      if (view != null) {
        view.setText(item.getValue());
        view.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Handle the register process.
   */
  private void register(final String username, final String emailaddress, final String password, final String name, final String address, final String city, final String zipcode, final String phone) {
    // The terms checkbox is the only local check; field contents go to the server as typed. An
    // unchecked box stops here with a toast, before any dialog or lock is set up.
    if (!termsCheckBox.isChecked()) {
      Toast.makeText(parent.getBaseContext(), R.string.account_register_terms_not_agreed, Toast.LENGTH_LONG).show();
      return;
    }

    String message = parent.getString(R.string.account_dialog_please_wait);
    String details = parent.getString(R.string.account_dialog_please_wait_register);
    // Indeterminate and not cancelable, so the form stays blocked until registerCompleted
    // dismisses it.
    progressDialog = ProgressDialog.show(parent, message, details, true, false);

    // Temporary lock orientation.
    Util.lockOrientation(parent);

    Thread registerThread = new Thread() {
      public void run() {
        Message message = new Message();

        try {
          // Network call on the background thread; the result or the APIException becomes the
          // message payload for registerCompleted.
          message.obj = RequestManager.register(username, emailaddress, password, name, address, city, zipcode, phone);
        } catch (APIException exception) {
          message.obj = exception;
        }

        // Delivered on the thread that created registerCompleted, where the views may be updated.
        registerCompleted.sendMessage(message);
      }
    };

    registerThread.start();
  }

  /**
   * Register completed.
   */
  private Handler registerCompleted = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Unlock orientation.
      parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

      // Dismissed only while the dialog still has a window; the orientation was already released
      // above for every answer.
      if (progressDialog.getWindow() != null) {
        progressDialog.dismiss();
      }

      if (msg.obj != null) {
        if (msg.obj instanceof APIException) {
          Toast.makeText(parent, R.string.account_register_exception_toast, Toast.LENGTH_LONG).show();
        } else if (msg.obj.getClass() == RequestErrorsResult.class) {
          RequestErrorsResult result = (RequestErrorsResult) msg.obj;
          if (result.isSuccess()) {
            VdbDialog dialog = new VdbDialog(parent);
            dialog.setTitle(R.string.account_register_success_title);
            dialog.setMessage(R.string.account_register_success_text);
            dialog.setIcon(VdbDialog.DialogIcon.POSITIVE);
            dialog.setNeutralButton(parent.getString(R.string.account_dialog_close), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // After the success dialog closes, the parent's back handling leaves the
                // registration screen.
                parent.onBackPressed();
              }
            });
            dialog.show();
          } else {
            // A failed registration keeps the typed input and shows each server message next to
            // its field, for example an "emailaddress" entry under the e-mail input.
            Toast.makeText(parent, R.string.account_register_validation_error_toast, Toast.LENGTH_LONG).show();
            showErrors(result.getErrors());
          }
        }
      }
    }
  };
}
