/*
 * Asks the server to reset the password for an e-mail address and reports the outcome. The send
 * button first validates the address against AccountTab.EMAIL_PATTERN. It then shows a blocking
 * progress dialog, locks the orientation and starts the request on a background thread.
 * requestPasswordCompleted receives the result or the exception on the UI thread. On an exception
 * the orientation is released at once, but on a server answer only when the user closes the result
 * dialog. After a successful reset, that close button also leaves the screen through
 * onBackPressed.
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
import nl.pelmerex.library.objects.RequestErrorResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.utils.VdbDialog;

/**
 * Request a new password.
 * 
 */
public class PasswordForgottenInterface extends AccountInterface {

  /**
   * Kept as a field so onSaveInstanceState can save the typed address.
   */
  private EditText emailEdit;

  private AccountTab parent = null;
  private ProgressDialog progressDialog;

  public PasswordForgottenInterface(AccountTab activity) {
    parent = activity;
  }

  public void show(Bundle savedInstanceState) {
    // Get layout
    parent.setContentView(R.layout.account_password_forgotten);

    // Get fields
    emailEdit = (EditText) parent.findViewById(R.id.accountEmail);

    // Send button
    Button sendButton = (Button) parent.findViewById(R.id.accountSendButton);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestPassword(emailEdit.getText().toString());
      }
    });

    if (savedInstanceState != null) {
      // Restores the address saved under "email"; without that key the field is left empty.
      emailEdit.setText(savedInstanceState.getString("email"));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("email", emailEdit.getText().toString());
  }

  /**
   * Start the request password thread.
   */
  private void requestPassword(final String emailaddress) {
    // The whole string must match the pattern, so an empty string or an address with extra text
    // around it is rejected before any request is made.
    if (emailaddress == null || !AccountTab.EMAIL_PATTERN.matcher(emailaddress).matches()) {
      Toast.makeText(parent.getBaseContext(), R.string.account_password_forgotten_valid_email, Toast.LENGTH_SHORT).show();
      return;
    }

    String message = parent.getString(R.string.account_dialog_please_wait);
    String details = parent.getString(R.string.account_dialog_please_wait_password_forgotten);
    // Shown before the orientation lock; both are undone in requestPasswordCompleted.
    progressDialog = ProgressDialog.show(parent, message, details, true, false);

    // Temporary lock orientation.
    Util.lockOrientation(parent);

    Thread requestPasswordThread = new Thread() {
      public void run() {
        Message message = new Message();

        try {
          System.out.println("put in email");
          // Network call kept off the UI thread; its result or exception becomes the message
          // payload.
          message.obj = RequestManager.resetPassword(emailaddress);
        } catch (APIException exception) {
          System.out.println("Error on request manager");
          message.obj = exception;
        }

        // Delivered to requestPasswordCompleted on the thread that created that handler.
        requestPasswordCompleted.sendMessage(message);
      }
    };

    requestPasswordThread.start();
  }

  /**
   * Request the password completed. Check for errors and push to user if needed.
   */
  private Handler requestPasswordCompleted = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Dismissed only while the dialog still has a window.
      if (progressDialog.getWindow() != null) {
        progressDialog.dismiss();
      }

      if (msg.obj != null) {
        if (msg.obj instanceof APIException) {
          Toast.makeText(parent, R.string.account_password_forgotten_exception_toast, Toast.LENGTH_LONG).show();
          // Unlock orientation.
          parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (msg.obj.getClass() == RequestErrorResult.class) {
          RequestErrorResult result = (RequestErrorResult) msg.obj;
          if (result.isSuccess()) {
            VdbDialog dialog = new VdbDialog(parent);
            dialog.setTitle(R.string.account_password_forgotten_success_title);
            dialog.setMessage(R.string.account_password_forgotten_success_text);
            dialog.setIcon(VdbDialog.DialogIcon.POSITIVE);
            dialog.setNeutralButton(parent.getString(R.string.account_dialog_close), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Leaves this screen through the parent's back handling, then releases the
                // orientation.
                parent.onBackPressed();
                // Unlock orientation
                parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              }
            });
            dialog.show();
          } else {
            VdbDialog dialog = new VdbDialog(parent);
            dialog.setTitle(R.string.account_password_forgotten_failed_title);
            // The failure dialog shows the server's own error text; the typed address stays in the
            // field so the user can correct it.
            dialog.setMessage(result.getError());
            dialog.setIcon(VdbDialog.DialogIcon.NEGATIVE);
            dialog.setNeutralButton(parent.getString(R.string.account_dialog_close), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Unlock orientation
                parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
              }
            });
            dialog.show();
          }
        }
      }
    }
  };
}
