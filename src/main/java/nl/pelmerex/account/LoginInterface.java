/*
 * Shows the login form, sends the typed username and password to the server on a background thread
 * and acts on the answer on the UI thread. Before the request starts, the click path validates the
 * input, locks the screen orientation and shows a blocking progress dialog. The loginCompleted
 * handler undoes both, then shows an error toast or a failure dialog with the server's message. On
 * success it stores the returned profile through procesLogin and moves on to the details screen.
 * progressDialog is set in login and read by the handler, so the handler relies on login having
 * run first.
 */
package nl.pelmerex.account;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.RequestLoginResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.utils.UserInfo;
import nl.pelmerex.utils.VdbDialog;

/**
 * Login to VDB and show the fields for username and password.
 * 
 */
public class LoginInterface extends AccountInterface {

  /**
   * Kept as fields so onSaveInstanceState can read the current input.
   */
  private EditText usernameEdit;
  private EditText passwordEdit;

  private AccountTab parent = null;
  private ProgressDialog progressDialog;

  public LoginInterface(AccountTab activity) {
    parent = activity;
  }

  public void show(Bundle savedInstanceState) {
    // Get layout
    parent.setContentView(R.layout.account_login);

    // Find the fields
    usernameEdit = (EditText) parent.findViewById(R.id.accountUsername);
    passwordEdit = (EditText) parent.findViewById(R.id.accountPassword);

    // Login button
    Button loginButton = (Button) parent.findViewById(R.id.accountLoginButton);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Looks the fields up again by id; these are the same views that show stored in the
        // fields.
        EditText usernameEdit = (EditText) parent.findViewById(R.id.accountUsername);
        EditText passwordEdit = (EditText) parent.findViewById(R.id.accountPassword);
        login(usernameEdit.getText().toString(), passwordEdit.getText().toString());
      }
    });

    // Request password button
    Button passwordForgottenButton = (Button) parent.findViewById(R.id.accountPasswordForgottenButton);
    passwordForgottenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        parent.showPasswordForgotten();
      }
    });

    // Register button
    Button registerButton = (Button) parent.findViewById(R.id.accountRegisterButton);
    registerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        parent.showRegister();
      }
    });

    // Restores input saved by onSaveInstanceState under the same "username" and "password" keys; a
    // missing key yields null, which leaves the field empty.
    if (savedInstanceState != null) {
      usernameEdit.setText(savedInstanceState.getString("username"));
      passwordEdit.setText(savedInstanceState.getString("password"));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Remember username and password
    outState.putString("username", usernameEdit.getText().toString());
    outState.putString("password", passwordEdit.getText().toString());
  }

  /**
   * Process the data received on successful login.
   * 
   * @param result
   */
  private void procesLogin(RequestLoginResult result) {
    UserInfo userInfo = UserInfo.getUserInfo(parent);
    // The username comes from the form at the moment the answer arrives, while the password hash
    // comes from the server answer; the non-cancelable progress dialog blocks input to the form in
    // between.
    userInfo.storeUsername(((EditText) parent.findViewById(R.id.accountUsername)).getText().toString());
    userInfo.storePasswordHash(result.getPasswordHash());
    userInfo.storeEmail(result.getEmailaddress());
    userInfo.storeName(result.getName());
    userInfo.storeAddress(result.getAddress());
    userInfo.storeCity(result.getCity());
    userInfo.storeZipcode(result.getZipcode());
    userInfo.storePhone(result.getPhone());
    // Called last so the details screen reads the values just stored.
    parent.showDetails();
  }

  /**
   * Start the login thread.
   */
  private void login(final String username, final String password) {
    // Null or empty input stops here with a toast; no request is made and no orientation lock or
    // dialog is set up.
    if (username == null || username.length() == 0 || password == null || password.length() == 0) {
      Toast.makeText(parent.getBaseContext(), R.string.account_login_valid_input, Toast.LENGTH_SHORT).show();
      return;
    }

    // The lock is released in loginCompleted by restoring sensor orientation.
    Util.lockOrientation(parent);

    String message = parent.getString(R.string.account_dialog_please_wait);
    String details = parent.getString(R.string.account_dialog_please_wait_login);
    // Indeterminate and not cancelable, so the user waits until the handler dismisses it.
    progressDialog = ProgressDialog.show(parent, message, details, true, false);

    Thread loginThread = new Thread() {
      public void run() {
        Message message = new Message();

        try {
          message.obj = RequestManager.login(username, password);
        } catch (APIException exception) {
          exception.printStackTrace();
          message.obj = exception;
        }

        // Sends the result or the exception to loginCompleted, which runs on the thread the
        // handler was created on.
        loginCompleted.sendMessage(message);
      }
    };

    loginThread.start();
  }

  /**
   * Logging in completed. Check for errors and push to user if needed.
   */
  private Handler loginCompleted = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Released first, so every outcome, including an ignored payload, restores sensor-driven
      // orientation.
      parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

      // Dismissed only while the dialog still has a window.
      if (progressDialog.getWindow() != null) {
        progressDialog.dismiss();
      }

      if (msg.obj != null) {
        if (msg.obj instanceof APIException) {
          Toast.makeText(parent, R.string.account_login_exception_toast, Toast.LENGTH_LONG).show();
        } else if (msg.obj.getClass() == RequestLoginResult.class) {
          RequestLoginResult result = (RequestLoginResult) msg.obj;
          if (result.isSuccess()) {
            procesLogin(result);
          } else {
            // A refused login shows the server's error text in a dialog; the typed input stays in
            // the form for another try.
            VdbDialog dialog = new VdbDialog(parent);
            dialog.setTitle(R.string.account_login_failed_title);
            dialog.setMessage(result.getError());
            dialog.setIcon(VdbDialog.DialogIcon.NEGATIVE);
            dialog.setNeutralButton(parent.getString(R.string.account_dialog_close), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
            dialog.show();
          }
        }
      }
    }
  };
}
