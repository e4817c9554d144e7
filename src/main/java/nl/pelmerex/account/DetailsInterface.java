/*
 * Shows the stored account details of a logged-in user and refreshes them from the server each
 * time the screen is shown. show builds the layout and fills the fields from the locally stored
 * UserInfo. It then starts a background login with the stored username and password hash. The
 * answer comes back on the handler. On success the handler stores the fresh profile fields and
 * refills the screen; on a refused login it hands over to UserInfoUtil and the parent's
 * checkLogin. The userInfo field is shared by the click handlers, the refresh and the handler, so
 * show must run before any of them.
 */
package nl.pelmerex.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.objects.RequestLoginResult;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.utils.UserInfo;
import nl.pelmerex.utils.UserInfoUtil;

/**
 * Show the details the user logged in with.
 * 
 */
public class DetailsInterface extends AccountInterface {

  /**
   * Activity that owns the views; every findViewById and screen switch goes through it.
   */
  private AccountTab parent = null;
  private UserInfo userInfo;

  public DetailsInterface(AccountTab activity) {
    parent = activity;
  }

  public void show(Bundle savedInstanceState) {
    // Get layout
    parent.setContentView(R.layout.account_details);
    // Loaded before the buttons are wired and before setValues runs, since both read this field.
    userInfo = UserInfo.getUserInfo(parent.getBaseContext());

    // Logout button
    Button logoutButton = (Button) parent.findViewById(R.id.accountLogoutButton);
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        userInfo.removeInfo();
        Toast.makeText(parent.getBaseContext(), R.string.account_details_logged_out, Toast.LENGTH_SHORT).show();
        parent.showLogin();
      }
    });

    // Edit details button
    Button editButton = (Button) parent.findViewById(R.id.accountEditButton);
    editButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        parent.showDetailsEdit();
      }
    });

    // Fills the fields from the cached values first, so the screen is complete while the refresh
    // below runs in the background.
    setValues();

    // Update the user details.
    updateUserInfo();
  }

  /**
   * Nothing needs saving because every shown value is read back from UserInfo when show runs
   * again.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Nothing to store.
  }

  /**
   * Update user details in the field.
   */
  private void setValues() {
    TextView username = (TextView) parent.findViewById(R.id.accountUsername);
    TextView email = (TextView) parent.findViewById(R.id.accountEmail);
    TextView name = (TextView) parent.findViewById(R.id.accountName);
    TextView address = (TextView) parent.findViewById(R.id.accountAddress);
    TextView city = (TextView) parent.findViewById(R.id.accountCity);
    TextView zipcode = (TextView) parent.findViewById(R.id.accountZipcode);
    TextView phone = (TextView) parent.findViewById(R.id.accountPhone);

    // Each null value shows as "-"; an empty string is shown as it is, which leaves that field
    // blank.
    username.setText(userInfo.getUsername() != null ? userInfo.getUsername() : "-");
    email.setText(userInfo.getEmail() != null ? userInfo.getEmail() : "-");
    name.setText(userInfo.getName() != null ? userInfo.getName() : "-");
    address.setText(userInfo.getAddress() != null ? userInfo.getAddress() : "-");
    city.setText(userInfo.getCity() != null ? userInfo.getCity() : "-");
    zipcode.setText(userInfo.getZipcode() != null ? userInfo.getZipcode() : "-");
    phone.setText(userInfo.getPhone() != null ? userInfo.getPhone() : "-");
  }

  /**
   * Process the data received on login completed.
   * 
   * @param result
   */
  private void procesUserInfo(RequestLoginResult result) {
    // Only the profile fields are replaced; the stored username and password hash stay as they
    // were, so the next refresh logs in with the same credentials.
    userInfo.storeEmail(result.getEmailaddress());
    userInfo.storeName(result.getName());
    userInfo.storeAddress(result.getAddress());
    userInfo.storeCity(result.getCity());
    userInfo.storeZipcode(result.getZipcode());
    userInfo.storePhone(result.getPhone());
    // Refills the screen from UserInfo, so what is shown is exactly what was just stored.
    setValues();
  }

  /**
   * Trigger an update of the data by calling the login function.
   */
  private void updateUserInfo() {
    Thread loginThread = new Thread() {
      public void run() {
        Message message = new Message();

        try {
          // Runs off the UI thread because it is a network request; the stored hash is sent here
          // where the login screen sends the typed password.
          message.obj = RequestManager.login(userInfo.getUsername(), userInfo.getPasswordHash());
        } catch (APIException exception) {
          // The exception itself becomes the message payload, so the handler tells failures from
          // results by type.
          message.obj = exception;
        }

        // Handler delivers the message on the thread it was created on, where the views may be
        // touched.
        updateUserInfoCompleted.sendMessage(message);
      }
    };

    loginThread.start();
  }

  /**
   * Updating user details completed. Check for errors and push to user if needed.
   */
  private Handler updateUserInfoCompleted = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // A result that comes after a logout or a switch to another screen is dropped: the details
      // screen, whose views it fills, is gone.
      if (msg.obj != null && parent.findViewById(R.id.accountLogoutButton) != null) {
        // A forbidden error and an unsuccessful result are handled the same way: UserInfoUtil
        // reacts to the refused login and the parent rechecks the login state. Any other payload
        // leaves the cached values on screen.
        if (msg.obj instanceof ForbiddenException) {
          UserInfoUtil.handleForbiddenException(parent);
          parent.checkLogin();
        } else if (msg.obj.getClass() == RequestLoginResult.class) {
          RequestLoginResult result = (RequestLoginResult) msg.obj;
          if (result.isSuccess()) {
            procesUserInfo(result);
          } else {
            UserInfoUtil.handleForbiddenException(parent);
            parent.checkLogin();
          }
        }
      }
    }
  };
}
