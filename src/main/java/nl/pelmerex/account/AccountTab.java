package nl.pelmerex.account;

import android.app.Activity;
import android.os.Bundle;

import java.util.regex.Pattern;

import nl.pelmerex.utils.UserInfo;

/**
 * Deze tab toont het login beheerscherm. 
 */
public class AccountTab extends Activity {
	
    /**
     * Local part of 1 to 256 characters, then "@", then a domain label that starts alphanumeric,
     * then one or more dot-separated labels.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	private AccountState state;
	
	private AccountInterface details;
	private AccountInterface detailsEdit;
	private AccountInterface login;
	private AccountInterface register;
	private AccountInterface passwordForgotten;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All sub-interfaces exist before a saved state is restored, because getCurrentInterface
		// must return a non-null one.
		this.details = new DetailsInterface(this);
		this.detailsEdit = new DetailsEditInterface(this);
		this.login = new LoginInterface(this);
		this.register = new RegisterInterface(this);
		this.passwordForgotten = new PasswordForgottenInterface(this);
		if(savedInstanceState == null) {
			// Initialiseer de nieuwe activity

	        if(UserInfo.getUserInfo(getBaseContext()).isUser()) {
	        	// De gebruiker is nog ingelogd. Toon de gegevens.
	        	showDetails();
	        }
	        else {
	        	// De gebruiker is uitgelogd
	        	showLogin();
	        }
		}
		else {
			// Herlaad de activity na rotatie

			state = AccountState.valueOf(savedInstanceState.getString("state"));
			getCurrentInterface(state).show(savedInstanceState);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkLogin();
	}
	
	private AccountInterface getCurrentInterface(AccountState state) {
		// An unmatched state, including null, falls back to the login interface.
		return state == AccountState.DETAILS ? details : 
			state == AccountState.DETAILS_EDIT ? detailsEdit : 
			state == AccountState.LOGIN ? login : 
			state == AccountState.REGISTER ? register : 
			state == AccountState.PASSWORD_FORGOTTEN ? passwordForgotten :
			login;
	}
	
	public void checkLogin() {
        // Als de gebruiker is uitgelogd en de activity nog gegevens toont, breng dan naar login.
		if(state == AccountState.DETAILS || state == AccountState.DETAILS_EDIT) {
            if(!UserInfo.getUserInfo(getBaseContext()).isUser()) {
            	showLogin();
            }
		}
	}
	
	public void showDetails() {
		this.details.show();
		// The state is set after show() so checkLogin below sees the new screen.
		state = AccountState.DETAILS;
		
		// Bekijk of er nog een gebruiker is ingelogd, stuur terug naar login
		checkLogin();
	}
	
	public void showDetailsEdit() {
		this.detailsEdit.show();
		state = AccountState.DETAILS_EDIT;
		
		// Bekijk of er nog een gebruiker is ingelogd, stuur terug naar login
		checkLogin();
	}
	
	public void showLogin() {
		this.login.show();
		state = AccountState.LOGIN;
	}
	
	public void showRegister() {
		this.register.show();
		state = AccountState.REGISTER;
	}
	
	public void showPasswordForgotten() {
		this.passwordForgotten.show();
		state = AccountState.PASSWORD_FORGOTTEN;

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current interface writes its fields first. The state name decides which interface
		// restores them.
		getCurrentInterface(state).onSaveInstanceState(outState);
		outState.putString("state", state.name());
	}
	
	@Override
    public void onBackPressed() {
		// Sub-screens go back to the screen they came from. Only the root screens pass Back to the
		// parent.
		if(state == AccountState.PASSWORD_FORGOTTEN || state == AccountState.REGISTER) {
			showLogin();
		}
		else if(state == AccountState.DETAILS_EDIT) {
			showDetails();
		}
		else {
			getParent().onBackPressed();
		}
	}
	
	private enum AccountState {
		DETAILS,
		DETAILS_EDIT,
		LOGIN,
		PASSWORD_FORGOTTEN,
		REGISTER
	}
}
