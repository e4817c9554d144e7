/*
 * Exercises the account tab's login, details, editing, registration and password reset screens
 * against the per-test server. Each test builds the tab through open, which keeps the controller
 * for recreation, types into fields by id, clicks buttons and then waits with the base class's
 * looper-idling poll until a background request has changed the stored user info, the visible
 * views or a dialog. Tests seed the stored user info with logIn or direct stores before open and
 * check it afterwards. The shown helper treats an id missing from the current layout as not shown,
 * so it works on any screen.
 */
package nl.pelmerex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import nl.pelmerex.ServerTest;
import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTabTest extends ServerTest {

	/**
	 * Obtained from the application context, as logIn does, so values stored here before open are
	 * the ones the tab reads.
	 */
	private final UserInfo userInfo = UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
	private ActivityController<AccountTab> controller;
	private AccountTab tab;

	private void open() {
		controller = Robolectric.buildActivity(AccountTab.class).setup();
		tab = controller.get();
	}

	private void type(int id, String text) {
		((TextView) tab.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		tab.findViewById(id).performClick();
	}

	private boolean shown(int id) {
		return tab.findViewById(id) != null && tab.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void logInWith(String password) throws InterruptedException {
		type(R.id.accountUsername, USER);
		type(R.id.accountPassword, password);
		click(R.id.accountLoginButton);
	}

	@Test
	public void loginStoresTheProfileAndShowsDetails() throws Exception {
		// The qualifier must be set before open; the test then expects the tab to request
		// landscape orientation.
		RuntimeEnvironment.setQualifiers("+land");
		open();
		logInWith(PASSWORD);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tab.getRequestedOrientation());
		waitFor(() -> userInfo.isUser());
		// The stored hash equals the hash a new login returns, so the hash stays the same from
		// login to login.
		assertEquals(RequestManager.login(USER, PASSWORD).getPasswordHash(), userInfo.getPasswordHash());
		assertEquals("Demo Fietser", userInfo.getName());
		assertTrue(shown(R.id.accountLogoutButton));
		assertEquals("demo@example.org", text(R.id.accountEmail));
	}

	@Test
	public void loginNeedsInputAndShowsTheRefusal() throws Exception {
		open();
		// Empty fields give a toast and send no request, so no dialog appears.
		click(R.id.accountLoginButton);
		assertEquals(tab.getString(R.string.account_login_valid_input), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		logInWith("wrong");
		assertTrue(waitForDialog().contains("Onbekende gebruikersnaam of verkeerd wachtwoord"));
		assertFalse(userInfo.isUser());
	}

	@Test
	public void detailsAreRefreshedByALogin() throws Exception {
		logIn();
		userInfo.storeName("Oude naam");
		open();
		// Opening with a stored login refreshes the details from the server, replacing the stored
		// name and also storing the phone number.
		waitFor(() -> text(R.id.accountName).equals("Demo Fietser"));
		assertEquals("030-1234567", userInfo.getPhone());
	}

	@Test
	public void storedDetailsStayWhenTheRefreshFailsAndLogoutReturnsToLogin() throws Exception {
		logIn();
		userInfo.storeName("Oude naam");
		useUnreachableServer();
		open();
		// The sleep lets the failed refresh finish in the background; waitFor with a true
		// condition then idles the main looper once so its posted result is handled.
		Thread.sleep(200);
		waitFor(() -> true);
		assertEquals("Oude naam", text(R.id.accountName));
		// logIn stores no phone number, so the field shows a dash.
		assertEquals("-", text(R.id.accountPhone));
		assertTrue(userInfo.isUser());
		click(R.id.accountLogoutButton);
		assertFalse(userInfo.isUser());
		assertEquals(tab.getString(R.string.account_details_logged_out), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(R.id.accountLoginButton));
	}

	@Test
	public void refreshEndingAfterTheDetailsScreenChangesNothing() throws Exception {
		logIn();
		open();
		// The details screen is left for the edit screen while the startup refresh may still be
		// running.
		tab.showDetails();
		click(R.id.accountEditButton);
		Thread.sleep(500);
		waitFor(() -> true);
		// A refresh that ends after the switch leaves the edit screen in place.
		assertTrue(shown(R.id.accountPasswordOld));
		tab.onBackPressed();
		click(R.id.accountLogoutButton);
		Thread.sleep(500);
		waitFor(() -> true);
		// After logout a late refresh stores nothing, so the email stays empty.
		assertNull(userInfo.getEmail());
		assertTrue(shown(R.id.accountLoginButton));
	}

	@Test
	public void refusedRefreshLogsOut() throws Exception {
		userInfo.storeUsername(USER);
		// The server refuses this hash, so the refresh at open shows the outdated dialog and ends
		// the login.
		userInfo.storePasswordHash("outdated");
		open();
		assertTrue(waitForDialog().contains(tab.getString(R.string.account_outdated_dialog_text)));
		assertFalse(userInfo.isUser());
		assertTrue(shown(R.id.accountLoginButton));
	}

	@Test
	public void editDetailsWithNewPassword() throws Exception {
		logIn();
		open();
		click(R.id.accountEditButton);
		type(R.id.accountName, "Nieuwe Naam");
		type(R.id.accountPasswordOld, PASSWORD);
		type(R.id.accountPasswordNew, "nieuw123");
		click(R.id.accountEditButton);
		assertTrue(waitForDialog().contains(tab.getString(R.string.account_details_edit_success_text)));
		// The stored hash is replaced by the hash for the new password.
		assertEquals(RequestManager.login(USER, "nieuw123").getPasswordHash(), userInfo.getPasswordHash());
		assertEquals("Nieuwe Naam", userInfo.getName());
		assertTrue(shown(R.id.accountLogoutButton));
	}

	@Test
	public void editDetailsShowsFieldErrors() throws Exception {
		logIn();
		open();
		click(R.id.accountEditButton);
		type(R.id.accountName, "");
		type(R.id.accountPasswordOld, "wrong");
		type(R.id.accountPasswordNew, "nieuw123");
		click(R.id.accountEditButton);
		// Errors appear only for the fields the server rejected: the empty name and the wrong old
		// password, not the new password or the city.
		waitFor(() -> shown(R.id.accountNameError));
		assertEquals("Het huidige wachtwoord klopt niet", text(R.id.accountPasswordOldError));
		assertFalse(shown(R.id.accountPasswordNewError));
		assertFalse(shown(R.id.accountCityError));
		assertEquals(tab.getString(R.string.account_details_edit_validation_error_toast), ShadowToast.getTextOfLatestToast());
	}

	private void fillRegistration(String username, String email) {
		type(R.id.accountUsername, username);
		type(R.id.accountEmail, email);
		type(R.id.accountPassword, "geheim12");
		type(R.id.accountName, "Anna");
		type(R.id.accountAddress, "Dorpsstraat 2");
		type(R.id.accountCity, "Utrecht");
		type(R.id.accountZipcode, "3500 AA");
	}

	@Test
	public void registerThenBackToLogin() throws Exception {
		open();
		click(R.id.accountRegisterButton);
		fillRegistration("anna", "anna@example.org");
		click(R.id.accountRegisterButton);
		// Without the terms box checked, registration stops at a toast.
		assertEquals(tab.getString(R.string.account_register_terms_not_agreed), ShadowToast.getTextOfLatestToast());
		((CheckBox) tab.findViewById(R.id.accountTerms)).setChecked(true);
		click(R.id.accountRegisterButton);
		assertTrue(waitForDialog().contains(tab.getString(R.string.account_register_success_text)));
		// The neutral button of the success dialog returns to the login screen, and the new
		// account can log in.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shown(R.id.accountLoginButton));
		assertTrue(RequestManager.login("anna", "geheim12").isSuccess());
	}

	@Test
	public void registerShowsFieldErrors() throws Exception {
		open();
		click(R.id.accountRegisterButton);
		// An existing username and a malformed email each get their own error text, while the
		// valid name gets none.
		fillRegistration(USER, "geen adres");
		((CheckBox) tab.findViewById(R.id.accountTerms)).setChecked(true);
		click(R.id.accountRegisterButton);
		waitFor(() -> shown(R.id.accountUsernameError));
		assertEquals("Deze gebruikersnaam is al in gebruik", text(R.id.accountUsernameError));
		assertEquals("Vul een geldig e-mailadres in", text(R.id.accountEmailError));
		assertFalse(shown(R.id.accountNameError));
	}

	@Test
	public void passwordForgotten() throws Exception {
		open();
		click(R.id.accountPasswordForgottenButton);
		type(R.id.accountEmail, "geen adres");
		click(R.id.accountSendButton);
		// A malformed email is refused locally with a toast before any request.
		assertEquals(tab.getString(R.string.account_password_forgotten_valid_email), ShadowToast.getTextOfLatestToast());
		type(R.id.accountEmail, "nobody@example.org");
		click(R.id.accountSendButton);
		assertTrue(waitForDialog().contains("Er is geen account met dit e-mailadres"));
		// After an unknown email the form stays open for another try.
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shown(R.id.accountSendButton));
		type(R.id.accountEmail, "demo@example.org");
		click(R.id.accountSendButton);
		List<String> texts = waitForDialog();
		assertTrue(texts.contains(tab.getString(R.string.account_password_forgotten_success_text)));
		clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shown(R.id.accountLoginButton));
		// A successful reset returns to the login screen and the old password no longer works.
		assertFalse(RequestManager.login(USER, PASSWORD).isSuccess());
	}

	@Test
	public void typedInputSurvivesRecreation() throws Exception {
		open();
		click(R.id.accountRegisterButton);
		type(R.id.accountUsername, "anna");
		((CheckBox) tab.findViewById(R.id.accountTerms)).setChecked(true);
		// Recreation keeps both the typed username and the checked terms box.
		controller.recreate();
		tab = controller.get();
		assertEquals("anna", text(R.id.accountUsername));
		assertTrue(((CheckBox) tab.findViewById(R.id.accountTerms)).isChecked());
		// Back from registration returns to the login screen.
		tab.onBackPressed();
		assertNotNull(tab.findViewById(R.id.accountLoginButton));
	}
}
